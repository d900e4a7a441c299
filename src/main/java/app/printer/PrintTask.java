/*
 * Carries one print request for BluetoothPrinter. Modes 0 and 2 are the parked forms run after a
 * connect: they call printBarangKeluar or printSuratJalan again, which then start mode 1 or 3 on a
 * new thread. Mode 1 and every other mode write a complete sales receipt or delivery note to the
 * open socket. The layout uses the JSON fields at 32 columns, with ESC/POS commands for style and
 * alignment. Each job ends by posting a success or error toast through the printer's handler.
 */
package app.printer;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Print job for BluetoothPrinter.
 *
 * mode 0 – calls printBarangKeluar again (used as pending action after connecting).
 * mode 1 – prints the sales receipt (nota penjualan).
 * mode 2 – calls printSuratJalan again (used as pending action after connecting).
 * other  – prints the delivery note (surat jalan).
 */
public final class PrintTask implements Runnable {
    public final int              mode;
    public final BluetoothPrinter printer;
    public final JSONObject       data;

    public PrintTask(BluetoothPrinter printer, JSONObject data, int mode) {
        this.mode    = mode;
        this.printer = printer;
        this.data    = data;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                printer.printBarangKeluar(data);
                break;
            case 1: {
                try {
                    // Missing header fields print as "-" so every labelled line still has a value.
                    String faktur        = data.optString("faktur", "-");
                    String tanggal       = data.optString("tanggal", "-");
                    String pelanggan     = data.optString("pelanggan", "-");
                    String supir         = data.optString("supir", "-");
                    // items may be null. In that case no item lines print and the total stays 0.
                    JSONArray items      = data.optJSONArray("items");

                    String storeName    = data.optString("store_name",    "TOKO");
                    String storeAddress = data.optString("store_address", "");
                    String storePhone   = data.optString("store_phone",   "");

                    // The job starts with the init command so styles left over from an earlier job
                    // do not carry over.
                    printer.writeBytes(BluetoothPrinter.INIT_CMD);
                    printer.writeBytes(BluetoothPrinter.ALIGN_CENTER_CMD);
                    printer.writeBytes(BluetoothPrinter.BOLD_ON_CMD);
                    printer.writeBytes(BluetoothPrinter.DOUBLE_SIZE_ON);
                    printer.printLine(storeName);
                    // Size and bold are switched off right after the store name so the rest of the
                    // header prints normally.
                    printer.writeBytes(BluetoothPrinter.DOUBLE_SIZE_OFF);
                    printer.writeBytes(BluetoothPrinter.BOLD_OFF_CMD);
                    if (!storeAddress.isEmpty()) printer.printLine(storeAddress);
                    if (!storePhone.isEmpty())   printer.printLine("Telp: " + storePhone);
                    printer.printLine(BluetoothPrinter.separatorLine('='));

                    printer.writeBytes(BluetoothPrinter.BOLD_ON_CMD);
                    printer.printLine(BluetoothPrinter.centerText("NOTA PENJUALAN"));
                    printer.writeBytes(BluetoothPrinter.BOLD_OFF_CMD);
                    printer.printLine(BluetoothPrinter.separatorLine('-'));

                    printer.writeBytes(BluetoothPrinter.ALIGN_LEFT_CMD);
                    // Only the last five characters of the invoice number print, so "FK000123"
                    // shows as "#00123". Shorter numbers print whole.
                    String shortFaktur = faktur.length() > 5
                            ? faktur.substring(faktur.length() - 5) : faktur;
                    printer.printLine(BluetoothPrinter.alignLeftRight("No Nota:", "#" + shortFaktur));
                    printer.printLine(BluetoothPrinter.alignLeftRight("Tanggal:", tanggal));
                    printer.printLine(BluetoothPrinter.alignLeftRight("Pelanggan:", pelanggan));
                    // The driver line is left out when the field is missing ("-") or empty.
                    if (!supir.equals("-") && !supir.isEmpty())
                        printer.printLine(BluetoothPrinter.alignLeftRight("Supir:", supir));
                    printer.printLine(BluetoothPrinter.separatorLine('='));

                    long grandTotal = 0;
                    if (items != null) {
                        for (int i = 0; i < items.length(); i++) {
                            // A non-object entry makes getJSONObject throw. This ends the job in
                            // the error toast after whatever was already printed.
                            JSONObject item = items.getJSONObject(i);
                            String nama     = item.optString("nama_barang", "");
                            int    qty      = item.optInt("jumlah", 0);
                            long   harga    = item.optLong("harga", 0);
                            // qty is widened to long before multiplying, so 3 × 12500 gives 37500.
                            // A missing jumlah or harga counts as 0.
                            long   subtotal = qty * harga;
                            grandTotal += subtotal;

                            printer.printLine(nama);
                            String qtyStr = " " + qty + " x " + BluetoothPrinter.formatRupiah(harga);
                            String totStr = BluetoothPrinter.formatRupiah(subtotal);
                            // Worked case: " 3 x Rp 12.500" is 14 characters, leaving 18. "Rp
                            // 37.500" (9) fits, so it is left-padded into those 18 columns for a
                            // 32-character line.
                            int gap = BluetoothPrinter.PAPER_WIDTH - qtyStr.length();
                            if (gap >= totStr.length()) {
                                printer.printLine(qtyStr + BluetoothPrinter.padLeft(totStr, gap));
                            } else {
                                // A subtotal that does not fit goes on its own line with the
                                // printer's right alignment, which is switched back to left before
                                // the next item.
                                printer.printLine(qtyStr);
                                printer.writeBytes(BluetoothPrinter.ALIGN_RIGHT_CMD);
                                printer.printLine(totStr);
                                printer.writeBytes(BluetoothPrinter.ALIGN_LEFT_CMD);
                            }
                        }
                    }

                    printer.printLine(BluetoothPrinter.separatorLine('='));
                    printer.writeBytes(BluetoothPrinter.BOLD_ON_CMD);
                    // grandTotal is the sum of the printed subtotals, not a value read from the
                    // JSON.
                    printer.printLine(BluetoothPrinter.alignLeftRight("TOTAL:", BluetoothPrinter.formatRupiah(grandTotal)));
                    printer.writeBytes(BluetoothPrinter.BOLD_OFF_CMD);
                    printer.printLine(BluetoothPrinter.separatorLine('-'));
                    printer.feed(1);
                    printer.writeBytes(BluetoothPrinter.ALIGN_CENTER_CMD);
                    printer.printLine("--- Terima Kasih ---");
                    printer.printLine("Barang yang sudah dibeli");
                    printer.printLine("tidak dapat dikembalikan");
                    printer.feed(4);
                    printer.writeBytes(BluetoothPrinter.CUT_PAPER_CMD);

                    // Success is posted only after every write returned without an exception. Mode
                    // 1 selects the receipt message.
                    printer.handler.post(new PrintSuccessTask(printer, 1));

                } catch (Exception e) {
                    Log.e("BT-Print", "Print error", e);
                    // Any exception, whether from JSON parsing or from the socket, ends here with
                    // a toast carrying its message.
                    printer.handler.post(new PrintErrorTask(printer, e, 1));
                }
                break;
            }
            case 2:
                printer.printSuratJalan(data);
                break;
            default: {
                try {
                    // Header fields default to "-", which is also the marker that leaves out the
                    // driver and vehicle lines below.
                    String noSuratJalan = data.optString("no_surat_jalan", "-");
                    String tanggal      = data.optString("tanggal", "-");
                    String tujuan       = data.optString("tujuan", "-");
                    String supir        = data.optString("supir", "-");
                    String noKendaraan  = data.optString("no_kendaraan", "-");
                    JSONArray items     = data.optJSONArray("items");

                    String storeName    = data.optString("store_name",    "TOKO");
                    String storeAddress = data.optString("store_address", "");
                    String storePhone   = data.optString("store_phone",   "");

                    printer.writeBytes(BluetoothPrinter.INIT_CMD);
                    printer.writeBytes(BluetoothPrinter.ALIGN_CENTER_CMD);
                    printer.writeBytes(BluetoothPrinter.BOLD_ON_CMD);
                    printer.writeBytes(BluetoothPrinter.DOUBLE_SIZE_ON);
                    printer.printLine(storeName);
                    printer.writeBytes(BluetoothPrinter.DOUBLE_SIZE_OFF);
                    printer.writeBytes(BluetoothPrinter.BOLD_OFF_CMD);
                    if (!storeAddress.isEmpty()) printer.printLine(storeAddress);
                    if (!storePhone.isEmpty())   printer.printLine("Telp: " + storePhone);
                    printer.printLine(BluetoothPrinter.separatorLine('='));

                    printer.writeBytes(BluetoothPrinter.BOLD_ON_CMD);
                    printer.printLine(BluetoothPrinter.centerText("SURAT JALAN"));
                    printer.writeBytes(BluetoothPrinter.BOLD_OFF_CMD);
                    printer.printLine(BluetoothPrinter.separatorLine('-'));

                    printer.writeBytes(BluetoothPrinter.ALIGN_LEFT_CMD);
                    printer.printLine(BluetoothPrinter.alignLeftRight("No SJ:", noSuratJalan));
                    printer.printLine(BluetoothPrinter.alignLeftRight("Tanggal:", tanggal));

                    // Each newline in tujuan starts a new line indented 8 spaces, the width of
                    // "Tujuan: ", and blank continuation lines are dropped. For example, "Gudang
                    // A\nLantai 2" prints as two lines.
                    String[] tujuanLines = tujuan.split("\n");
                    printer.printLine("Tujuan: " + tujuanLines[0]);
                    for (int i = 1; i < tujuanLines.length; i++) {
                        String extra = tujuanLines[i].trim();
                        if (!extra.isEmpty()) printer.printLine("        " + extra);
                    }

                    // Unlike the receipt, an empty driver still prints a "Supir:" line. Only "-"
                    // hides it.
                    if (!supir.equals("-"))
                        printer.printLine(BluetoothPrinter.alignLeftRight("Supir:", supir));
                    if (!noKendaraan.equals("-"))
                        printer.printLine(BluetoothPrinter.alignLeftRight("Kendaraan:", noKendaraan));

                    printer.printLine(BluetoothPrinter.separatorLine('='));
                    printer.writeBytes(BluetoothPrinter.BOLD_ON_CMD);
                    // The header columns are 4 + 20 + 8 = 32 wide and line up with the item rows
                    // below.
                    printer.printLine(BluetoothPrinter.padRight("No", 4) + BluetoothPrinter.padRight("Nama Barang", 20) + BluetoothPrinter.padLeft("Qty", 8));
                    printer.writeBytes(BluetoothPrinter.BOLD_OFF_CMD);
                    printer.printLine(BluetoothPrinter.separatorLine('-'));

                    if (items != null) {
                        for (int i = 0; i < items.length(); i++) {
                            JSONObject item = items.getJSONObject(i);
                            String nama  = item.optString("nama_barang", "");
                            int    qty   = item.optInt("jumlah", 0);
                            String satuan = item.optString("satuan", "pcs");
                            // Numbers up to "999." fit the first column. Quantity and unit are
                            // right-aligned in 8 characters and print whole when longer, e.g.
                            // "1200 karton", so such a row may wrap on the paper.
                            printer.printLine(
                                    BluetoothPrinter.padRight((i + 1) + ".", 4) +
                                    BluetoothPrinter.padRight(nama.length() > 20 ? nama.substring(0, 20) : nama, 20) +
                                    String.format("%8s", qty + " " + satuan));
                            // Names over 20 characters continue on a second line indented 4
                            // spaces, carrying the rest of the name without a length limit.
                            if (nama.length() > 20)
                                printer.printLine(BluetoothPrinter.padRight("", 4) + nama.substring(20));
                        }
                    }

                    printer.printLine(BluetoothPrinter.separatorLine('='));
                    printer.feed(2);
                    // Two 16-column halves place the sender label at the left edge and the
                    // receiver label at the right.
                    printer.printLine(BluetoothPrinter.padRight("Pengirim", 16) + BluetoothPrinter.padLeft("Penerima", 16));
                    // Four blank lines leave room for signatures above the dotted name lines.
                    printer.feed(4);
                    printer.printLine(BluetoothPrinter.padRight("(..........)", 16) + BluetoothPrinter.padLeft("(..........)", 16));
                    printer.feed(4);
                    printer.writeBytes(BluetoothPrinter.CUT_PAPER_CMD);

                    // Mode 0 selects the delivery-note message.
                    printer.handler.post(new PrintSuccessTask(printer, 0));

                } catch (Exception e) {
                    Log.e("BT-Print", "Print SJ error", e);
                    printer.handler.post(new PrintErrorTask(printer, e, 0));
                }
                break;
            }
        }
    }
}
