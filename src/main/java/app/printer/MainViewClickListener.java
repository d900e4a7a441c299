package app.printer;

import android.view.View;

import com.aryocoding.inventoryso.MainActivity;

/**
 * Multi-purpose OnClickListener for MainActivity views.
 *
 * mode 0 – hides the error layout, shows the web view and reloads it.
 * other  – calls openSettings(false).
 */
public final class MainViewClickListener implements View.OnClickListener {
    public final int          mode;
    public final MainActivity activity;

    public MainViewClickListener(MainActivity activity, int mode) {
        this.mode     = mode;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // Mode 1 and any other value both open settings. The retry is mode 0 here but mode 1 in
        // MainDialogClickListener.
        switch (mode) {
            case 0:
                activity.errorLayout.setVisibility(View.GONE);
                activity.webView.setVisibility(View.VISIBLE);
                activity.reloadWebView();
                break;

            case 1:
                activity.openSettings(false);
                break;

            default:
                activity.openSettings(false);
                break;
        }
    }
}
