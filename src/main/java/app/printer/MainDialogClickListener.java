package app.printer;

import android.view.View;

import com.aryocoding.inventoryso.MainActivity;

/**
 * Multi-purpose OnClickListener for MainActivity dialogs.
 *
 * mode 0 – finishes the activity.
 * mode 1 – hides the error layout, shows the web view and reloads it.
 * other  – calls openSettings(false).
 */
public final class MainDialogClickListener implements android.content.DialogInterface.OnClickListener {
    public final int          mode;
    public final MainActivity activity;

    public MainDialogClickListener(MainActivity activity, int mode) {
        this.mode     = mode;
        this.activity = activity;
    }

    @Override
    public void onClick(android.content.DialogInterface dialog, int which) {
        // Mode 1 is the same retry as MainViewClickListener's mode 0, so the two listeners number
        // their modes differently. Check the class before passing a mode.
        switch (mode) {
            case 0:
                activity.finish();
                break;

            case 1:
                activity.errorLayout.setVisibility(View.GONE);
                activity.webView.setVisibility(View.VISIBLE);
                activity.reloadWebView();
                break;

            default:
                activity.openSettings(false);
                break;
        }
    }
}
