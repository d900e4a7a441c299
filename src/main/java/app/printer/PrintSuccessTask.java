/*
 * Confirms a finished print with a toast. Mode 0, posted after a delivery note, names the delivery
 * note. Any other mode, such as the 1 posted after a receipt, names a receipt.
 */
package app.printer;

/**
 * Runs on the UI thread after a successful print.
 */
public final class PrintSuccessTask implements Runnable {
    public final int              mode;
    public final BluetoothPrinter printer;

    public PrintSuccessTask(BluetoothPrinter printer, int mode) {
        this.mode    = mode;
        this.printer = printer;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                printer.showToast("Surat jalan berhasil dicetak!");
                break;
            default:
                printer.showToast("Struk berhasil dicetak!");
                break;
        }
    }
}
