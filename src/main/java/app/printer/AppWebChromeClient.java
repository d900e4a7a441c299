/*
 * Handles the WebView's browser-side callbacks for MainActivity, reading and writing fields on the
 * activity it holds. JavaScript alerts and confirms become native dialogs whose buttons resolve
 * the JsResult through JsResultClickListener. Page progress drives the activity's progress bar.
 * Geolocation is granted only to the host of the saved web_url setting. File inputs launch the
 * system chooser and leave the callback on the activity until a result arrives.
 */
package app.printer;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import com.aryocoding.inventoryso.MainActivity;

/**
 * Custom WebChromeClient for the main WebView.
 *
 * Handles JS dialogs (alert / confirm), progress bar updates, geolocation
 * permission grants, and file-chooser intents from web-page input[type=file].
 */
public final class AppWebChromeClient extends WebChromeClient {

    public final MainActivity activity;

    public AppWebChromeClient(MainActivity activity) {
        this.activity = activity;
    }

    // -------------------------------------------------------------------------
    // WebChromeClient overrides
    // -------------------------------------------------------------------------

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin,
            GeolocationPermissions.Callback callback) {
        String webUrlStr = activity.settings.preferences.getString("web_url", "");
        String appHost = null;
        String originHost = null;
        try { appHost = Uri.parse(webUrlStr).getHost(); } catch (Exception ignored) {}
        try { originHost = Uri.parse(origin).getHost(); } catch (Exception ignored) {}
        boolean allow = appHost != null && !appHost.isEmpty() && appHost.equalsIgnoreCase(originHost);
        // The final false means the decision is not retained, so the page's next request prompts
        // again.
        callback.invoke(origin, allow, false);
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        // The dialog cannot be dismissed without pressing its button, so the JsResult is resolved
        // and the page's alert call returns.
        new AlertDialog.Builder(activity)
                .setTitle("Informasi")
                .setMessage(message)
                .setPositiveButton("OK", new JsResultClickListener(result, 2))
                .setCancelable(false)
                .show();
        return true;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        new AlertDialog.Builder(activity)
                .setTitle("Konfirmasi")
                .setMessage(message)
                .setPositiveButton("Ya",    new JsResultClickListener(result, 0))
                .setNegativeButton("Tidak", new JsResultClickListener(result, 1))
                .setCancelable(false)
                .show();
        return true;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        activity.progressBar.setProgress(newProgress);
        // The bar is hidden at 100, and AppWebViewClient.onPageStarted makes it visible again for
        // the next load.
        if (newProgress == 100) {
            activity.progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onShowFileChooser(WebView webView,
            ValueCallback<Uri[]> filePathCallback,
            WebChromeClient.FileChooserParams fileChooserParams) {
        // A chooser still waiting is answered with null first, so the WebView's earlier request is
        // closed before the new callback replaces it.
        if (activity.filePathCallback != null) {
            activity.filePathCallback.onReceiveValue(null);
        }
        activity.filePathCallback = filePathCallback;
        Intent intent = fileChooserParams.createIntent();
        try {
            // The chosen files come back to MainActivity.onActivityResult.
            activity.startActivityForResult(intent, MainActivity.REQUEST_FILE_CHOOSER);
        } catch (Exception e) {
            // If the launch fails, the stored callback is dropped and false is returned, so the
            // WebView treats the request as not handled.
            activity.filePathCallback = null;
            Toast.makeText(activity, "Tidak dapat membuka file chooser", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }
}
