/*
 * Reports the outcome of a printer connection with a toast. On success it runs the job that
 * BluetoothPrinter parked in pendingAction, then clears it so the job runs once.
 */
package app.printer;

/**
 * Runs on the UI thread after a connect attempt finishes.
 */
public final class ConnectResultTask implements Runnable {
    public final BluetoothPrinter printer;
    public final boolean          connected;

    public ConnectResultTask(BluetoothPrinter printer, boolean connected) {
        this.printer   = printer;
        this.connected = connected;
    }

    @Override
    public void run() {
        if (connected) {
            printer.showToast("Printer terhubung!");
            if (printer.pendingAction != null) {
                printer.pendingAction.run();
                printer.pendingAction = null;
            }
        } else {
            printer.showToast("Gagal terhubung ke printer");
        }
    }
}
