/*
 * Robolectric tests of the printing path that call the page's "Android" interface, pick the paired
 * printer in BluetoothDeviceActivity, let the background connect finish, and read the bytes
 * written to the Bluetooth socket. They check the 32-column layout of the receipt and of the
 * delivery note, the toasts, and that a failed connect keeps the print queued. Because the connect
 * runs on a worker thread, tests poll for toasts while idling the main looper instead of asserting
 * at once. One test skips Bluetooth by pointing the printer's output stream at a byte buffer and
 * running PrintTask directly.
 */
package com.aryocoding.inventoryso;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Set;

import app.printer.BluetoothPrinter;
import app.printer.PrintTask;

@RunWith(RobolectricTestRunner.class)
public class PrintTest {

    static final String PRINTER = "00:11:22:33:44:55";
    /**
     * The JSON uses unquoted keys and single quotes, which org.json accepts, as the page may send
     * them.
     */
    static final String RECEIPT = "{store_name:'TOKO MAJU',store_phone:'0811',faktur:'FK0012345',tanggal:'2026-12-16',"
            + "pelanggan:'Budi',items:[{nama_barang:'Gula',jumlah:3,harga:15000}]}";

    BluetoothAdapter adapter;
    BluetoothSocket socket;
    MainActivity activity;

    /**
     * Setup gives the emulated adapter one enabled, paired printer and creates its SPP socket,
     * whose output sink readPrinted later reads, and only then launches the activity.
     */
    @Before
    public void setUp() throws Exception {
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(PRINTER);
        shadowOf(device).setName("RPP02N");
        shadowOf(adapter).setBondedDevices(Set.of(device));
        socket = device.createRfcommSocketToServiceRecord(BluetoothPrinter.SPP_UUID);
        activity = MainActivityTest.launch(MainActivityTest.WEB_URL);
    }

    /** Calls the method of the page's "Android" interface as the page's script does. */
    void callPage(String method, String json) throws Exception {
        Object android = shadowOf(activity.webView).getJavascriptInterface("Android");
        Method m = android.getClass().getMethod(method, String.class);
        assertNotNull(m.getAnnotation(JavascriptInterface.class));
        m.invoke(android, json);
    }

    /** Picks the paired printer in the picker that the app opened, and hands the pick back. */
    void pickPrinter() {
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(2001, picker.requestCode);
        BluetoothDeviceActivity devices =
                Robolectric.buildActivity(BluetoothDeviceActivity.class, picker.intent).setup().get();
        // The picker has no layout file, so its ListView is the single child of the content frame.
        ListView list = (ListView) ((ViewGroup) devices.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("RPP02N\n" + PRINTER, list.getAdapter().getItem(0));
        shadowOf(list).performItemClick(0);
        assertTrue(devices.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(devices).getResultCode());
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, shadowOf(devices).getResultIntent());
    }

    /**
     * Polls for up to 500 rounds of 10 ms, about five seconds, running posted main-looper work
     * each time, because the connect result arrives from a worker thread.
     */
    static void idleUntilToast(String text) throws InterruptedException {
        for (int i = 0; i < 500 && !ShadowToast.showedToast(text); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(text, ShadowToast.showedToast(text));
    }

    /** Reads what the app writes to the printer up to its paper cut. */
    String readPrinted() throws IOException {
        InputStream in = shadowOf(socket).getOutputStreamSink();
        String cut = new String(BluetoothPrinter.CUT_PAPER_CMD, ISO_8859_1);
        StringBuilder printed = new StringBuilder();
        while (!printed.toString().endsWith(cut)) printed.append((char) in.read());
        return printed.toString();
    }

    /**
     * A receipt call opens the picker, connects, and prints init bytes first and then 32-column
     * rows; for example "3 x Rp 15.000" is padded so that "Rp 45.000" ends at column 32.
     */
    @Test
    public void pageCallPicksPrinterConnectsAndPrintsReceipt() throws Exception {
        callPage("printBarangKeluar", RECEIPT);
        pickPrinter();
        idleUntilToast("Printer terhubung!");
        String printed = readPrinted();
        assertTrue(printed.startsWith(new String(BluetoothPrinter.INIT_CMD, ISO_8859_1)));
        assertTrue(printed.contains("TOKO MAJU\n"));
        assertTrue(printed.contains("Telp: 0811\n"));
        assertTrue(printed.contains("         NOTA PENJUALAN         \n"));
        // The faktur value in RECEIPT is printed as "#12345", right-aligned after the label.
        assertTrue(printed.contains("No Nota:                  #12345\n"));
        assertTrue(printed.contains("Gula\n 3 x Rp 15.000         Rp 45.000\n"));
        assertTrue(printed.contains("TOTAL:                 Rp 45.000\n"));
        assertFalse(printed.contains("Supir:"));
        idleUntilToast("Struk berhasil dicetak!");
        // After a successful print no action is left pending, and destroying the activity
        // disconnects the printer.
        assertNull(activity.printer.pendingAction);
        activity.onDestroy();
        assertFalse(activity.printer.isConnected());
    }

    /**
     * A delivery note prints whole quantities, such as 10 rather than 10.0, right-aligned to
     * column 28 with the unit after them; a long unit such as "karton" may run past column 32.
     */
    @Test
    public void pageCallPrintsDeliveryNoteWithWholeQuantities() throws Exception {
        callPage("printSuratJalan", "{no_surat_jalan:'SJ-7',tujuan:'Gudang A\\n Jl. Merdeka 1\\n \\n',supir:'Andi',"
                + "items:[{nama_barang:'Semen',jumlah:10,satuan:'sak'},{nama_barang:'Bata',jumlah:1200,satuan:'karton'}]}");
        pickPrinter();
        idleUntilToast("Printer terhubung!");
        String printed = readPrinted();
        assertTrue(printed.contains("          SURAT JALAN           \n"));
        assertTrue(printed.contains("No SJ:                      SJ-7\n"));
        // Extra destination lines are indented eight spaces, the width of "Tujuan: ", and blank
        // lines are dropped.
        assertTrue(printed.contains("Tujuan: Gudang A\n        Jl. Merdeka 1\nSupir:                      Andi\n"));
        assertFalse(printed.contains("Kendaraan:"));
        assertTrue(printed.contains("1.  Semen                 10 sak\n"));
        assertTrue(printed.contains("2.  Bata                1200 karton\n"));
        idleUntilToast("Surat jalan berhasil dicetak!");
    }

    /**
     * Bad JSON gives an error toast and queues nothing; a valid print whose connect fails, because
     * the adapter was turned off after the pick, keeps its action queued and writes no bytes.
     */
    @Test
    public void failedConnectKeepsPrintQueuedAndInvalidJsonPrintsNothing() throws Exception {
        callPage("printBarangKeluar", "{faktur:");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Gagal mencetak: "));
        assertNull(activity.printer.pendingAction);

        callPage("printBarangKeluar", RECEIPT);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(adapter).setEnabled(false);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(BluetoothDeviceActivity.EXTRA_DEVICE_ADDRESS, PRINTER));
        idleUntilToast("Gagal terhubung ke printer");
        assertFalse(activity.printer.isConnected());
        assertNotNull(activity.printer.pendingAction);
        assertEquals(0, shadowOf(socket).getOutputStreamSink().available());
    }

    /**
     * Each empty picker state shows its own reason: no paired devices, or Bluetooth turned off.
     */
    @Test
    public void pickerSaysWhyItListsNothing() {
        shadowOf(adapter).setBondedDevices(Set.of());
        Robolectric.buildActivity(BluetoothDeviceActivity.class).setup();
        assertEquals("Tidak ada printer yang dipasangkan", ShadowToast.getTextOfLatestToast());
        shadowOf(adapter).setEnabled(false);
        Robolectric.buildActivity(BluetoothDeviceActivity.class).setup();
        assertEquals("Bluetooth tidak aktif", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Modes 1 and 3 write a receipt and a delivery note straight to btOutputStream without any
     * connection, checking the defaults and the wrapping rules.
     */
    @Test
    public void layoutHidesMissingRowsWrapsLongNamesAndMovesWideTotals() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        activity.printer.btOutputStream = out;
        new PrintTask(activity.printer, new JSONObject("{faktur:'F12',supir:'',"
                + "items:[{nama_barang:'Semen',jumlah:1000,harga:1000000}]}"), 1).run();
        String receipt = out.toString("ISO-8859-1");
        // With no store name the header falls back to "TOKO"; a faktur value of F12 prints as
        // "#F12".
        assertTrue(receipt.contains("TOKO\n"));
        assertTrue(receipt.contains("#F12\n"));
        assertFalse(receipt.contains("Supir:"));
        assertTrue(receipt.contains(" 1000 x Rp 1.000.000\n"
                + new String(BluetoothPrinter.ALIGN_RIGHT_CMD, ISO_8859_1) + "Rp 1.000.000.000\n"));

        out.reset();
        new PrintTask(activity.printer, new JSONObject("{supir:'',no_kendaraan:'B 1234 XY',"
                + "items:[{nama_barang:'Keramik Lantai 40x40 Putih',jumlah:5}]}"), 3).run();
        String note = out.toString("ISO-8859-1");
        // In mode 3 an empty driver still prints its row padded to 32 columns, where mode 1 left
        // it out.
        assertTrue(note.contains("Supir:" + " ".repeat(26) + "\n"));
        assertTrue(note.contains("Kendaraan:             B 1234 XY\n"));
        // A name too long for the row wraps onto a line indented five spaces, and a missing unit
        // prints as "pcs".
        assertTrue(note.contains("1.  Keramik Lantai 40x40   5 pcs\n     Putih\n"));
    }
}
