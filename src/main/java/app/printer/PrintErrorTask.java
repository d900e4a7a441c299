/*
 * Shows a failed print job's exception message as a toast. The mode is stored, but every value,
 * including the 0 and 1 that PrintTask posts, gives the same message.
 */
package app.printer;

/**
 * Runs on the UI thread after a print error.
 */
public final class PrintErrorTask implements Runnable {
    public final int              mode;
    public final BluetoothPrinter printer;
    public final Exception        error;

    public PrintErrorTask(BluetoothPrinter printer, Exception error, int mode) {
        this.mode    = mode;
        this.printer = printer;
        this.error   = error;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
            default:
                printer.showToast("Gagal mencetak: " + error.getMessage());
                break;
        }
    }
}
