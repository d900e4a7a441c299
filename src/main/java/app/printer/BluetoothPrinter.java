/*
 * Drives a receipt printer over a Bluetooth serial socket and supplies the 32-column text-layout
 * helpers that PrintTask uses. A print request made without a live socket is parked in
 * pendingAction while BluetoothDeviceActivity lets the user pick a device. The chosen address
 * reaches onDeviceSelected, which hands it to a ConnectTask on a new thread. ConnectResultTask
 * then runs the parked request, which finds the socket open and starts a PrintTask on a new
 * thread. btSocket, btOutputStream and connected are shared between these threads, and handler
 * carries results back to the main thread.
 */
package app.printer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.aryocoding.inventoryso.BluetoothDeviceActivity;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.UUID;

import org.json.JSONObject;

/**
 * ESC/POS printing over a Bluetooth SPP connection.
 */
public class BluetoothPrinter {

    /**
     * This request code is used when launching BluetoothDeviceActivity, so a result carrying it
     * belongs to the device picker.
     */
    public static final int REQUEST_SELECT_DEVICE = 2001;


    /**
     * Characters per printed line. Every layout helper below pads, truncates or fills to this
     * width.
     */
    static final int PAPER_WIDTH = 32;

    // ESC/POS Commands
    public static final byte[] INIT_CMD          = {0x1B, 0x40};
    public static final byte[] ALIGN_LEFT_CMD    = {0x1B, 0x61, 0x00};
    public static final byte[] ALIGN_CENTER_CMD  = {0x1B, 0x61, 0x01};
    public static final byte[] ALIGN_RIGHT_CMD   = {0x1B, 0x61, 0x02};
    public static final byte[] BOLD_ON_CMD       = {0x1B, 0x45, 0x01};
    public static final byte[] BOLD_OFF_CMD      = {0x1B, 0x45, 0x00};
    public static final byte[] DOUBLE_SIZE_ON    = {0x1D, 0x21, 0x11};

    public static final byte[] DOUBLE_SIZE_OFF   = {0x1D, 0x21, 0x00};
    public static final byte[] CUT_PAPER_CMD     = {0x1D, 0x56, 0x01};
    public static final byte[] NEW_LINE_CMD      = {0x0A};

    // UUID SPP standar bluetooth
    public static final UUID SPP_UUID =
            UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public final Activity activity;
    public final Handler handler;

    public final BluetoothAdapter bluetoothAdapter;
    /**
     * The socket and its stream are opened by connect and closed and set to null by disconnect.
     */
    public BluetoothSocket  btSocket;
    public OutputStream     btOutputStream;

    /**
     * The flag only records a successful connect. isConnected also checks the socket itself.
     */
    public boolean connected     = false;
    /**
     * The print job waiting for a connection. selectDeviceAndPrint sets it, and ConnectResultTask
     * runs and clears it.
     */
    public Runnable pendingAction = null;

    public BluetoothPrinter(Activity activity) {
        this.activity         = activity;
        // Bound to the main looper so that print threads can post their toasts to the UI thread.
        this.handler          = new Handler(Looper.getMainLooper());
        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    // =========================================================================
    // PUBLIC API
    // =========================================================================

    public void printBarangKeluar(JSONObject data) {
        // Without a live socket the job is parked as mode 0, which calls this method again once
        // connected. By then the socket is open, so the actual printing (mode 1) runs on a new
        // thread instead of the thread running the pending action.
        if (!isConnected()) {
            selectDeviceAndPrint(new PrintTask(this, data, 0));
        } else {
            new Thread(new PrintTask(this, data, 1)).start();
        }
    }

    public void printSuratJalan(JSONObject data) {
        if (!isConnected()) {
            selectDeviceAndPrint(new PrintTask(this, data, 2));
        } else {
            new Thread(new PrintTask(this, data, 3)).start();
        }
    }

    public void onDeviceSelected(String address) {
        // Connecting blocks, so it is done on its own thread. Mode 3 and the address are passed
        // through to ConnectTask.
        new Thread(new tasks.ConnectTask(this, 3, address)).start();
    }

    public boolean isConnected() {
        // The flag alone is not enough: the socket must also exist and report itself connected.
        return connected && btSocket != null && btSocket.isConnected();
    }

    public void disconnect() {
        try {
            if (btOutputStream != null) { btOutputStream.close(); btOutputStream = null; }
            if (btSocket != null)       { btSocket.close();       btSocket = null; }
            connected = false;
        } catch (IOException e) {
            Log.e("BT-Print", "Disconnect error", e);
        }
    }

    // =========================================================================
    // CONNECTION
    // =========================================================================

    public void selectDeviceAndPrint(Runnable printAction) {
        // Only one job waits at a time. A second call before the connect finishes replaces the
        // first.
        this.pendingAction = printAction;
        Intent intent = new Intent(activity, BluetoothDeviceActivity.class);
        activity.startActivityForResult(intent, REQUEST_SELECT_DEVICE);
    }

    @SuppressLint("MissingPermission")
    public boolean connect(String deviceAddress) {
        try {
            if (bluetoothAdapter == null) {
                Log.e("BT-Print", "Bluetooth not supported");
                return false;
            }
            if (!bluetoothAdapter.isEnabled()) {
                Log.e("BT-Print", "Bluetooth is disabled");
                return false;
            }

            // Any earlier socket is closed first so that a reconnect does not leave the previous
            // one open.
            disconnect();

            BluetoothDevice device = bluetoothAdapter.getRemoteDevice(deviceAddress);
            btSocket = device.createRfcommSocketToServiceRecord(SPP_UUID);
            // Discovery is cancelled before connecting because an ongoing scan slows down the
            // connection.
            bluetoothAdapter.cancelDiscovery();
            // This call blocks until the link is up or throws IOException, which sends control to
            // the fallback.
            btSocket.connect();
            btOutputStream = btSocket.getOutputStream();
            connected = true;

            Log.d("BT-Print", "Connected to: " + device.getName());
            return true;

        } catch (IOException e) {
            Log.e("BT-Print", "Connection failed", e);
            disconnect();

            // Fallback reflection method
            try {
                BluetoothDevice device = bluetoothAdapter.getRemoteDevice(deviceAddress);
                // The fallback calls createRfcommSocket through reflection to open RFCOMM channel
                // 1 directly instead of looking up SPP_UUID. Any failure here, including
                // reflection errors, ends with a closed state and false.
                java.lang.reflect.Method m = device.getClass()
                        .getMethod("createRfcommSocket", int.class);
                btSocket = (BluetoothSocket) m.invoke(device, 1);
                btSocket.connect();
                btOutputStream = btSocket.getOutputStream();
                connected = true;
                Log.d("BT-Print", "Connected via fallback to: " + device.getName());
                return true;
            } catch (Exception e2) {
                Log.e("BT-Print", "Fallback connection also failed", e2);
                disconnect();
                return false;
            }
        }
    }

    // =========================================================================
    // HELPERS
    // =========================================================================

    public static String formatRupiah(long amount) {
        // Thousands are grouped with dots. Where the default locale groups with commas, 1500000
        // formats as "1,500,000" and becomes "Rp 1.500.000".
        return "Rp " + String.format("%,d", amount).replace(',', '.');
    }

    public static String alignLeftRight(String left, String right) {
        // The gap is filled so the line is exactly PAPER_WIDTH wide. For example, "TOTAL:" (6) and
        // "Rp 150.000" (10) get 16 spaces. When the two parts together reach 32 or more, a single
        // space is used and the line runs longer.
        int gap = PAPER_WIDTH - left.length() - right.length();
        if (gap <= 0) gap = 1;
        StringBuilder sb = new StringBuilder(left);
        for (int i = 0; i < gap; i++) sb.append(' ');
        sb.append(right);
        return sb.toString();
    }

    public static String centerText(String text) {
        // Text of 32 characters or more is cut to its first 32. Shorter text puts the odd spare
        // space on the right, so "SURAT JALAN" (11) gets 10 spaces before and 11 after.
        if (text.length() >= PAPER_WIDTH) return text.substring(0, PAPER_WIDTH);
        int pad = (PAPER_WIDTH - text.length()) / 2;
        int rem = PAPER_WIDTH - text.length() - pad;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < pad; i++) sb.append(' ');
        sb.append(text);
        for (int i = 0; i < rem; i++) sb.append(' ');
        return sb.toString();
    }

    public static String padLeft(String text, int width) {
        if (text == null) text = "";
        // Overlong text keeps its last width characters, so the right end of a value survives.
        if (text.length() >= width) return text.substring(text.length() - width);
        StringBuilder sb = new StringBuilder();
        while (sb.length() + text.length() < width) sb.append(' ');
        sb.append(text);
        return sb.toString();
    }

    public static String padRight(String text, int width) {
        if (text == null) text = "";
        // Overlong text keeps its first width characters.
        if (text.length() >= width) return text.substring(0, width);
        StringBuilder sb = new StringBuilder(text);
        while (sb.length() < width) sb.append(' ');
        return sb.toString();
    }

    public static String separatorLine(char ch) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < PAPER_WIDTH; i++) sb.append(ch);
        return sb.toString();
    }

    public final void writeBytes(byte[] data) throws IOException {
        // Nothing is written when no stream is open.
        if (btOutputStream != null) btOutputStream.write(data);
    }

    public final void printLine(String text) throws IOException {
        writeBytes(text.getBytes(Charset.forName("UTF-8")));
        writeBytes(NEW_LINE_CMD);
    }

    public final void feed(int lines) throws IOException {
        for (int i = 0; i < lines; i++) writeBytes(NEW_LINE_CMD);
    }

    public final void showToast(String msg) {
        // Called on the UI thread. Print threads reach it by posting tasks to handler.
        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
    }
}
