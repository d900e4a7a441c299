/*
 * Runs a blocking BluetoothPrinter connect on a worker thread and then posts the result to the
 * printer's handler, so it is handled on that handler's thread, the main one in the tests.
 */
package tasks;

import app.printer.BluetoothPrinter;
import app.printer.ConnectResultTask;

/**
 * Connects the printer on a worker thread and reports the outcome on the UI thread.
 */
public final class ConnectTask implements Runnable {
    public final int              mode;
    public final BluetoothPrinter printer;
    public final String           address;

    public ConnectTask(BluetoothPrinter printer, int mode, String address) {
        this.mode    = mode;
        this.printer = printer;
        this.address = address;
    }

    @Override
    public void run() {
        // Blocks until the socket connects or fails, which is why this must run off the UI thread.
        boolean connected = printer.connect(address);
        printer.handler.post(new ConnectResultTask(printer, connected));
    }
}
