/*
 * Hosts the inventory web app in a WebView and bridges it to native features: printing over
 * Bluetooth, file upload, location and an error screen. Start-up reads the saved URL; if there is
 * none, a settings dialog that cannot be cancelled must get one before anything loads. Page
 * scripts call the "Android" interface on the WebView's own thread, and each call is parsed and
 * then handed to the UI thread as a PrintTask. Activity results carry the file chooser's pick back
 * to the page, or the picked printer's address to the BluetoothPrinter, which is disconnected when
 * the activity is destroyed.
 */
package com.aryocoding.inventoryso;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.json.JSONException;
import org.json.JSONObject;

import app.printer.AppWebChromeClient;
import app.printer.AppWebViewClient;
import app.printer.BluetoothPrinter;
import app.printer.MainDialogClickListener;
import app.printer.MainViewClickListener;
import app.printer.PrintErrorTask;
import app.printer.PrintTask;

/**
 * Shows the inventory web app in a WebView. The page prints through the JavaScript interface
 * named "Android".
 */
public class MainActivity extends Activity implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Public so that code outside this class can start the chooser with the same request code that
     * onActivityResult matches on.
     */
    public static final int REQUEST_FILE_CHOOSER = 1002;
    private static final int REQUEST_LOCATION   = 1001;

    /**
     * These fields are public because the client and listener objects built below are handed this
     * activity and work on its views and state.
     */
    public WebView              webView;
    public ProgressBar          progressBar;
    public SwipeRefreshLayout   swipeRefreshLayout;
    public View                 errorLayout;
    /**
     * Holds the page's pending upload callback from the moment a chooser is started until
     * onActivityResult answers it; it is null when no upload is waiting.
     */
    public ValueCallback<Uri[]> filePathCallback;
    public AppSettings          settings;
    public BluetoothPrinter     printer;

    private TextView errorTitle;
    private TextView errorMessage;
    private TextView errorUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Settings and printer are created before the WebView is wired, because the clients and
        // the URL load below rely on them.
        settings           = new AppSettings(this);
        printer            = new BluetoothPrinter(this);
        webView            = findViewById(R.id.webView);
        progressBar        = findViewById(R.id.progressBar);
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        errorLayout        = findViewById(R.id.errorLayout);
        errorTitle         = findViewById(R.id.errorTitle);
        errorMessage       = findViewById(R.id.errorMessage);
        errorUrl           = findViewById(R.id.errorUrl);

        // Index 0 makes the retry button reload the page and index 1 makes the settings button
        // open the URL dialog, as the tests check.
        findViewById(R.id.retryButton).setOnClickListener(new MainViewClickListener(this, 0));
        findViewById(R.id.settingsButton).setOnClickListener(new MainViewClickListener(this, 1));
        swipeRefreshLayout.setOnRefreshListener(this);

        WebSettings webSettings = webView.getSettings();
        // JavaScript must be on for the page to reach the "Android" interface at all.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webView.setWebViewClient(new AppWebViewClient(this));
        webView.setWebChromeClient(new AppWebChromeClient(this));
        // Exposes this activity to the page; scripts can call only its methods marked
        // @JavascriptInterface.
        webView.addJavascriptInterface(this, "Android");

        // Runtime permission requests exist only from API 23; below that the manifest grant
        // applies. The request is asynchronous, so loading continues without waiting for the
        // answer.
        if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
        }

        // An empty default means no URL was ever saved, which is treated as the first run.
        String url = settings.preferences.getString("web_url", "");
        if (url.isEmpty()) {
            openSettings(true);
        } else {
            webView.loadUrl(url);
        }
    }

    @Override
    public void onRefresh() {
        reloadWebView();
    }

    /**
     * Public so that the retry button, the back dialog and pull to refresh all go through one
     * reload path.
     */
    public void reloadWebView() {
        webView.reload();
    }

    /**
     * Swaps the WebView for the error layout; nothing here restores it, and a later onPageFinished
     * leaves the error screen up, as the tests show.
     */
    public void showErrorPage(String title, String message, String failedUrl) {
        errorTitle.setText(title);
        errorMessage.setText(message);
        errorUrl.setText(failedUrl);
        webView.setVisibility(View.GONE);
        errorLayout.setVisibility(View.VISIBLE);
    }

    /**
     * On the first run the dialog cannot be cancelled; its other button leaves the app.
     */
    public void openSettings(boolean firstRun) {
        // Prefilled with the saved URL, so on a later run the user edits it rather than retyping
        // it.
        EditText input = new EditText(this);
        input.setText(settings.preferences.getString("web_url", ""));
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle("Settings URL")
                .setView(input)
                .setPositiveButton("Simpan", null)
                .setCancelable(!firstRun);
        if (firstRun) {
            builder.setNegativeButton("Keluar", new MainDialogClickListener(this, 0));
        } else {
            builder.setNegativeButton("Batal", null);
        }
        AlertDialog dialog = builder.show();
        // The button is set after show() so that an empty URL keeps the dialog open.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            // Surrounding spaces are trimmed, so an entry with a leading space is saved and loaded
            // without it.
            String url = input.getText().toString().trim();
            if (url.isEmpty()) {
                Toast.makeText(this, "URL tidak boleh kosong", Toast.LENGTH_SHORT).show();
                return;
            }
            // apply() writes in the background; the page loads from the local value, so it does
            // not wait for the write.
            settings.preferences.edit().putString("web_url", url).apply();
            dialog.dismiss();
            webView.loadUrl(url);
        });
    }

    @Override
    public void onBackPressed() {
        // Back first walks the page history; the exit dialog appears only once there is nothing to
        // go back to.
        if (webView.canGoBack()) {
            webView.goBack();
            return;
        }
        // The listener indexes 0, 1 and 2 finish the activity, reload the page and open the
        // settings dialog; the settings dialog then has "Batal" because it is not a first run.
        new AlertDialog.Builder(this)
                .setTitle("Keluar")
                .setMessage("Keluar dari aplikasi?")
                .setPositiveButton("Keluar", new MainDialogClickListener(this, 0))
                .setNeutralButton("Muat Ulang", new MainDialogClickListener(this, 1))
                .setNegativeButton("Settings", new MainDialogClickListener(this, 2))
                .show();
    }

    // Called by the page on the WebView's JavaScript thread.
    @JavascriptInterface
    public void printBarangKeluar(String json) {
        // Runs on the WebView's JavaScript thread, not the UI thread; print() moves the work
        // across.
        print(json, 0);
    }

    @JavascriptInterface
    public void printSuratJalan(String json) {
        // Mode 2 selects the delivery note layout, where mode 0 selects the receipt.
        print(json, 2);
    }

    /**
     * PrintTask modes 0 and 2 call the printer's printBarangKeluar and printSuratJalan.
     */
    private void print(String json, int mode) {
        // The JSON is parsed here on the JavaScript thread; org.json accepts unquoted keys and
        // single-quoted strings, which the tests use.
        try {
            runOnUiThread(new PrintTask(printer, new JSONObject(json), mode));
        } catch (JSONException e) {
            // A parse failure prints nothing and reaches the UI thread as an error toast beginning
            // "Gagal mencetak: ", as the tests check.
            runOnUiThread(new PrintErrorTask(printer, e, 0));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // parseResult gives null when the chooser is cancelled, and the page still gets that null,
        // so its upload request is always answered.
        if (requestCode == REQUEST_FILE_CHOOSER) {
            if (filePathCallback != null) {
                filePathCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
                // Cleared so that one callback is answered only once, and so that a stale callback
                // is not reused by the next chooser.
                filePathCallback = null;
            }
        } else if (requestCode == BluetoothPrinter.REQUEST_SELECT_DEVICE && resultCode == RESULT_OK && data != null) {
            printer.onDeviceSelected(data.getStringExtra(BluetoothDeviceActivity.EXTRA_DEVICE_ADDRESS));
        }
    }

    @Override
    protected void onDestroy() {
        // Closes the printer link before the activity goes away; the tests check it is
        // disconnected afterwards.
        printer.disconnect();
        super.onDestroy();
    }
}
