package app.printer;

import android.webkit.JsResult;

/**
 * Multi-purpose OnClickListener for JS dialog responses.
 *
 * mode 0 – onJsConfirm positive: confirms
 * mode 1 – onJsConfirm negative: cancels
 * other  – onJsAlert positive: confirms
 */
public final class JsResultClickListener implements android.content.DialogInterface.OnClickListener {
    public final int mode;
    public final JsResult result;

    public JsResultClickListener(JsResult result, int mode) {
        this.mode   = mode;
        this.result = result;
    }

    @Override
    public void onClick(android.content.DialogInterface dialog, int which) {
        // Each JsResult must be answered exactly once or the page's script stays blocked. The
        // dialogs are not cancelable, so a button always answers. Mode 2 is used for alerts.
        switch (mode) {
            case 0: result.confirm(); break;   // Ya
            case 1: result.cancel();  break;   // Tidak
            default: result.confirm(); break;  // OK (alert)
        }
    }
}
