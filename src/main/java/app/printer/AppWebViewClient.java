/*
 * Follows the main WebView's page loads and link clicks and updates MainActivity's views to match.
 * A load start shows the progress bar. A failed main-frame request sets mainPageFailed and passes
 * a localized title and hint to showErrorPage. The finish that follows hides the progress and
 * refresh indicators, restores the WebView only if no failure was recorded, and clears the flag.
 * Off-host links that match the listed schemes or domains go to another app, and every other link
 * loads in the WebView.
 */
package app.printer;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.aryocoding.inventoryso.MainActivity;

/**
 * Custom WebViewClient for the main WebView.
 *
 * Handles loading indicators, error display, and opening
 * external-link schemes (tel:, mailto:, WhatsApp, etc.) in the
 * corresponding external app instead of the WebView.
 */
public final class AppWebViewClient extends WebViewClient {

    public final MainActivity activity;

    // Set when the main page fails, so that the finish that follows keeps the error screen.
    private boolean mainPageFailed;

    public AppWebViewClient(MainActivity activity) {
        this.activity = activity;
    }

    // -------------------------------------------------------------------------
    // WebViewClient overrides
    // -------------------------------------------------------------------------

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // The bar is shown on every start, and AppWebChromeClient hides it again once progress
        // reaches 100.
        activity.progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        activity.progressBar.setVisibility(View.GONE);
        // A pull-to-refresh spinner ends here whether the load succeeded or failed.
        activity.swipeRefreshLayout.setRefreshing(false);
        if (!mainPageFailed) {
            activity.errorLayout.setVisibility(View.GONE);
            activity.webView.setVisibility(View.VISIBLE);
        }
        // The flag is reset on every finish so that one failure does not keep the error screen up
        // through the next, successful load.
        mainPageFailed = false;
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        // Only main-frame failures change the screen. A failing image, script or other subresource
        // leaves the page as it is.
        if (request.isForMainFrame()) {
            mainPageFailed = true;
            String title   = "URL tidak dapat diakses";
            String message = "";
            // With no error object, the generic title stays, the message is empty and nothing is
            // logged.
            if (error != null) {
                int    code = error.getErrorCode();
                String desc = error.getDescription().toString();
                // Any other code shows its number and the platform description.
                switch (code) {
                    case ERROR_HOST_LOOKUP:
                        title = "Host tidak ditemukan";
                        message = "Periksa URL yang Anda atur di Settings\nPastikan domain/IP benar"; break;
                    case ERROR_CONNECT:
                        title = "Tidak dapat terhubung";
                        message = "Periksa:\n• Koneksi Internet\n• URL di Settings\n• Server berjalan"; break;
                    case ERROR_TIMEOUT:
                        title = "Koneksi timeout";
                        message = "Server tidak merespons\nPeriksa koneksi internet Anda"; break;
                    case ERROR_REDIRECT_LOOP:
                        title = "Terlalu banyak redirect";
                        message = "Periksa konfigurasi URL di Settings"; break;
                    case ERROR_BAD_URL:
                        title = "URL tidak valid";
                        message = "Format URL tidak benar\nContoh: http://192.168.1.100/app"; break;
                    case ERROR_FILE_NOT_FOUND:
                        title = "File tidak ditemukan (404)";
                        message = "URL benar tapi path aplikasi salah"; break;
                    case ERROR_UNSUPPORTED_AUTH_SCHEME:
                        title = "Autentikasi tidak didukung";
                        message = "URL memerlukan autentikasi yang tidak didukung"; break;
                    case ERROR_AUTHENTICATION:
                        title = "Gagal autentikasi";
                        message = "Username/password salah atau server ditolak"; break;
                    case ERROR_IO:
                        title = "Error I/O";
                        message = "Gagal komunikasi dengan server\nCoba refresh atau ubah URL"; break;
                    default:
                        title = "Error: " + code;
                        message = desc; break;
                }
                Log.e("InventorySO", "WebView Error [" + code + "]: " + desc + " - URL: " + request.getUrl());
            }
            String failedUrl = request.getUrl().toString();
            activity.showErrorPage(title, message, failedUrl);
            // The spinner is stopped right away rather than waiting for onPageFinished.
            activity.swipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();
        String webUrlStr = activity.settings.preferences.getString("web_url", "");
        String host = webUrlStr;
        try { host = Uri.parse(webUrlStr).getHost(); } catch (Exception ignored) {}

        // This is a plain substring test, so any URL whose text contains the host anywhere counts
        // as in-app. With no host in the setting, no URL counts as in-app.
        if (host == null || !url.contains(host)) {
            // Only these schemes and domain fragments are sent out. Any other off-host URL falls
            // through to false and loads inside the WebView.
            if (url.startsWith("tel:") || url.startsWith("mailto:")
                    || url.startsWith("whatsapp:") || url.startsWith("intent:")
                    || url.contains("wa.me") || url.contains("t.me")
                    || url.contains("play.google.com")) {
                try {
                    // An intent: link is parsed as an intent, limited to what a browser may open.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    if (url.startsWith("intent:")) {
                        intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setComponent(null);
                        intent.setSelector(null);
                    }
                    // startActivity throws when no app can handle the intent. The exception is
                    // only logged.
                    activity.startActivity(intent);
                } catch (Exception e) {
                    Log.e("InventorySO", "Cannot open URL: " + url, e);
                }
                // True is returned even when the launch failed, so the WebView does not load these
                // links itself.
                return true;
            }
        }
        // False lets the WebView load the URL in place.
        return false;
    }
}
