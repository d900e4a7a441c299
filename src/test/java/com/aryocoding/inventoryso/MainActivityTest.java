/*
 * Robolectric tests for MainActivity that start it the way the launcher does and then drive its
 * WebViewClient and WebChromeClient callbacks directly with fake requests, errors, JavaScript
 * results and chooser results. Each test checks the visible result: view visibility, dialogs,
 * toasts, URLs loaded and activities started. Dialog button clicks are delivered through handler
 * messages, so tests idle the main looper after clicking before they assert.
 */
package com.aryocoding.inventoryso;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Saved as web_url by most tests; its host is the one that link routing and location grants
     * are compared against.
     */
    static final String WEB_URL = "http://localhost/inventory/";

    /** Saves web_url (unless null) and starts the launcher activity as the launcher does. */
    static MainActivity launch(String webUrl) throws Exception {
        // commit() rather than apply() makes the URL readable before onCreate runs; a null URL
        // leaves the key absent to simulate a first run.
        Context context = RuntimeEnvironment.getApplication();
        if (webUrl != null) new AppSettings(context).preferences.edit().putString("web_url", webUrl).commit();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Resolving the launcher from the package manager checks that the manifest's launcher is
        // MainActivity; the cast below fails if it is not.
        Class<? extends Activity> launcher =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return (MainActivity) Robolectric.buildActivity(launcher, intent).setup().get();
    }

    /**
     * A fake request where only the URL and the main-frame flag vary; the headers are null because
     * the clients under test do not read them.
     */
    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    /**
     * A fake error that carries only a code and a description, the two values the error screen is
     * built from.
     */
    static WebResourceError error(int code, String description) {
        return new WebResourceError() {
            public int getErrorCode() { return code; }
            public CharSequence getDescription() { return description; }
        };
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Loading page progress: a page start shows the bar, progress values pass straight through,
     * and 100 hides it.
     */
    @Test
    public void startLoadsSavedUrlAndProgressFollowsThePage() throws Exception {
        MainActivity activity = launch(WEB_URL);
        assertEquals(WEB_URL, shadowOf(activity.webView).getLastLoadedUrl());
        assertTrue(activity.webView.getSettings().getJavaScriptEnabled());
        assertTrue(activity.webView.getSettings().getDomStorageEnabled());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        WebChromeClient chrome = shadowOf(activity.webView).getWebChromeClient();
        // The callbacks are called directly because Robolectric's WebView loads nothing, so no
        // real page events arrive.
        client.onPageStarted(activity.webView, WEB_URL, null);
        assertEquals(View.VISIBLE, activity.progressBar.getVisibility());
        chrome.onProgressChanged(activity.webView, 40);
        assertEquals(40, activity.progressBar.getProgress());
        chrome.onProgressChanged(activity.webView, 100);
        assertEquals(View.GONE, activity.progressBar.getVisibility());
    }

    /**
     * With no saved URL, the settings dialog cannot be cancelled; an empty entry keeps it open and
     * saves nothing, and a trimmed entry is saved and loaded.
     */
    @Test
    public void firstRunSettingsRefusesEmptyUrlThenSavesAndLoads() throws Exception {
        MainActivity activity = launch(null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals("Keluar", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        EditText input = (EditText) shadowOf(dialog).getView();

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("URL tidak boleh kosong", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertFalse(activity.settings.preferences.contains("web_url"));

        // The leading space checks trimming: the saved and loaded value must equal WEB_URL
        // exactly.
        input.setText(" " + WEB_URL);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(WEB_URL, activity.settings.preferences.getString("web_url", ""));
        assertEquals(WEB_URL, shadowOf(activity.webView).getLastLoadedUrl());
    }

    /**
     * Only a main-frame failure swaps in the error screen: it stops the refresh spinner and shows
     * a title, a hint and the failed URL, and it survives a later onPageFinished. The retry and
     * settings buttons then act on it.
     */
    @Test
    public void failedMainPageShowsErrorScreenWhoseButtonsRetryAndOpenSettings() throws Exception {
        MainActivity activity = launch(WEB_URL);
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();

        // A failed subresource, such as an image with the main-frame flag false, must leave the
        // page visible.
        client.onReceivedError(activity.webView, request(WEB_URL + "logo.png", false), error(WebViewClient.ERROR_HOST_LOOKUP, "x"));
        assertEquals(View.GONE, activity.errorLayout.getVisibility());

        activity.swipeRefreshLayout.setRefreshing(true);
        client.onReceivedError(activity.webView, request(WEB_URL, true), error(WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED"));
        assertEquals(View.VISIBLE, activity.errorLayout.getVisibility());
        assertEquals(View.GONE, activity.webView.getVisibility());
        assertFalse(activity.swipeRefreshLayout.isRefreshing());
        assertEquals("Host tidak ditemukan", text(activity, R.id.errorTitle));
        assertTrue(text(activity, R.id.errorMessage).startsWith("Periksa URL"));
        assertEquals(WEB_URL, text(activity, R.id.errorUrl));
        client.onPageFinished(activity.webView, WEB_URL);
        assertEquals(View.VISIBLE, activity.errorLayout.getVisibility());
        assertEquals(View.GONE, activity.webView.getVisibility());

        activity.findViewById(R.id.retryButton).performClick();
        assertEquals(1, shadowOf(activity.webView).getReloadInvocations());
        assertEquals(View.GONE, activity.errorLayout.getVisibility());
        assertEquals(View.VISIBLE, activity.webView.getVisibility());

        activity.findViewById(R.id.settingsButton).performClick();
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(settings).isCancelable());
        assertEquals("Batal", settings.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        assertEquals(WEB_URL, ((EditText) shadowOf(settings).getView()).getText().toString());
    }

    /**
     * An error code with no friendly title falls back to "Error: " plus the numeric code, -15 for
     * ERROR_TOO_MANY_REQUESTS, with the raw description as the message.
     */
    @Test
    public void errorTitleFallsBackToCodeAndDescription() throws Exception {
        MainActivity activity = launch(WEB_URL);
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        client.onReceivedError(activity.webView, request(WEB_URL, true), error(WebViewClient.ERROR_TOO_MANY_REQUESTS, "too many requests"));
        assertEquals("Error: -15", text(activity, R.id.errorTitle));
        assertEquals("too many requests", text(activity, R.id.errorMessage));
    }

    /**
     * A pull to refresh reloads the page, and the finished page turns the spinner off.
     */
    @Test
    public void pullToRefreshReloadsAndFinishedPageStopsSpinner() throws Exception {
        MainActivity activity = launch(WEB_URL);
        activity.swipeRefreshLayout.setRefreshing(true);
        activity.onRefresh();
        assertEquals(1, shadowOf(activity.webView).getReloadInvocations());
        shadowOf(activity.webView).getWebViewClient().onPageFinished(activity.webView, WEB_URL);
        assertFalse(activity.swipeRefreshLayout.isRefreshing());
    }

    @Test
    public void onlyOutsideAppLinksOpenInAnotherApp() throws Exception {
        MainActivity activity = launch(WEB_URL);
        shadowOf(activity).clearNextStartedActivities();
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        String[] leaving = {"tel:0811", "mailto:a@b.id", "whatsapp://send?phone=62",
                "https://wa.me/62811", "https://t.me/toko", "https://play.google.com/store"};
        for (String url : leaving) {
            assertTrue(url, client.shouldOverrideUrlLoading(activity.webView, request(url, true)));
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals(url, started.getDataString());
        }
        // The intent URI is opened by its target scheme, so its data string becomes the scheme
        // plus host and path, with the Intent fragment dropped.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("intent://scan/#Intent;scheme=zxing;end", true)));
        assertEquals("zxing://scan/", shadowOf(activity).getNextStartedActivity().getDataString());
        // The last link points at an outside-app host, yet it stays in the app; it differs from
        // the leaving links in that its text holds the configured host.
        String[] staying = {WEB_URL + "barang", "https://example.com/", "https://wa.me/?text=localhost"};
        for (String url : staying) {
            assertFalse(url, client.shouldOverrideUrlLoading(activity.webView, request(url, true)));
        }
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A saved URL with no scheme must still count as the app's own host.
        activity.settings.preferences.edit().putString("web_url", "localhost/inventory/").commit();
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, request(WEB_URL + "barang", true)));
    }

    /**
     * Page alert and confirm calls become native dialogs with the titles "Informasi" and
     * "Konfirmasi", and each button click answers the page's JsResult.
     */
    @Test
    public void alertAndConfirmShowNativeDialogsAndAnswerThePage() throws Exception {
        MainActivity activity = launch(WEB_URL);
        WebChromeClient chrome = shadowOf(activity.webView).getWebChromeClient();
        List<Boolean> answers = new ArrayList<>();
        JsResult.ResultReceiver receiver = result -> answers.add(result.getResult());

        assertTrue(chrome.onJsAlert(activity.webView, WEB_URL, "Tersimpan", new JsResult(receiver)));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Informasi", shadowOf(alert).getTitle().toString());
        assertEquals("Tersimpan", shadowOf(alert).getMessage().toString());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        JsResult refused = new JsResult(receiver);
        assertTrue(chrome.onJsConfirm(activity.webView, WEB_URL, "Hapus?", refused));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Konfirmasi", shadowOf(confirm).getTitle().toString());
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The refused confirm is checked through the shadow's cancel flag, so answers ends up
        // holding only the two accepted results.
        assertTrue(shadowOf(refused).wasCancelled());

        assertTrue(chrome.onJsConfirm(activity.webView, WEB_URL, "Simpan?", new JsResult(receiver)));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(true, true), answers);
    }

    /**
     * Location permission is requested at start, and page location prompts are allowed only for
     * origins whose host equals the configured host, ignoring case, and are never retained.
     */
    @Test
    public void locationIsRequestedAndAllowedOnlyForTheConfiguredHost() throws Exception {
        MainActivity activity = launch(WEB_URL);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        WebChromeClient chrome = shadowOf(activity.webView).getWebChromeClient();
        List<String> answers = new ArrayList<>();
        // The uppercase origin must pass, a host that only begins with the configured host must
        // fail, and the literal origin "null" must fail.
        for (String origin : new String[]{"http://LOCALHOST", "https://localhost.evil.com", "null"}) {
            chrome.onGeolocationPermissionsShowPrompt(origin,
                    (o, allow, retain) -> answers.add(o + "=" + allow + "/" + retain));
        }
        assertEquals(List.of("http://LOCALHOST=true/false", "https://localhost.evil.com=false/false",
                "null=false/false"), answers);

        // With no saved URL there is no host to match, so even a matching origin is refused.
        activity.settings.preferences.edit().putString("web_url", "").commit();
        chrome.onGeolocationPermissionsShowPrompt("http://localhost",
                (o, allow, retain) -> answers.add(o + "=" + allow));
        assertEquals("http://localhost=false", answers.get(3));
    }

    /** Plays the WebView engine's parse of the chooser's result, which Robolectric's host lacks. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class ShadowFileChooserParams {
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            return resultCode == Activity.RESULT_OK && data != null && data.getData() != null
                    ? new Uri[]{data.getData()} : null;
        }
    }

    /**
     * An upload request starts a chooser for a result, and the picked URI or a null for a cancel
     * reaches the page's callback, after which the stored callback is cleared.
     */
    @Test
    @Config(shadows = ShadowFileChooserParams.class)
    public void fileUploadOpensChooserAndHandsResultToThePage() throws Exception {
        MainActivity activity = launch(WEB_URL);
        WebChromeClient chrome = shadowOf(activity.webView).getWebChromeClient();
        List<Uri[]> received = new ArrayList<>();
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        };

        assertTrue(chrome.onShowFileChooser(activity.webView, received::add, params));
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        Uri photo = Uri.parse("content://media/external/images/1");
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(photo));
        assertArrayEquals(new Uri[]{photo}, received.get(0));
        assertNull(activity.filePathCallback);

        // A second request after the first was answered shows that clearing the callback lets a
        // new chooser start.
        assertTrue(chrome.onShowFileChooser(activity.webView, received::add, params));
        chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertNull(received.get(1));
    }

    /**
     * Back walks the WebView history first; without history it shows the exit dialog, whose
     * neutral button reloads, negative button opens a cancellable settings dialog, and positive
     * button finishes the activity.
     */
    @Test
    public void backGoesBackInHistoryThenOffersExitRetryAndSettings() throws Exception {
        MainActivity activity = launch(WEB_URL);
        shadowOf(activity.webView).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        shadowOf(activity.webView).setCanGoBack(false);
        activity.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Muat Ulang", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(activity.webView).getReloadInvocations());

        activity.onBackPressed();
        // The settings dialog opened from here is a later run, so its negative button reads
        // "Batal" rather than "Keluar".
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Batal", ShadowAlertDialog.getLatestAlertDialog()
                .getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());

        activity.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
