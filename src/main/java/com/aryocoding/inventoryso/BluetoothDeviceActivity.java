/*
 * A picker screen that lists the phone's already paired Bluetooth devices and returns the tapped
 * one's address to whichever activity started it for a result. It has no layout file: a bare
 * ListView is the whole content. If Bluetooth is missing, off, or has no paired devices, it shows
 * a toast and stays open with an empty list, and the result stays at the platform default,
 * RESULT_CANCELED.
 */
package com.aryocoding.inventoryso;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the paired Bluetooth devices. A tap returns RESULT_OK with the device's address.
 */
public class BluetoothDeviceActivity extends Activity {

    /**
     * Key for the address extra; MainActivity reads the picked address back under this same key in
     * onActivityResult.
     */
    public static final String EXTRA_DEVICE_ADDRESS = "device_address";

    /**
     * Kept in the same order as the display rows, so a tapped list position indexes straight into
     * this list.
     */
    private final List<BluetoothDevice> devices = new ArrayList<>();

    /**
     * The annotation only silences the lint check on the Bluetooth calls below; it grants no
     * permission.
     */
    @SuppressLint("MissingPermission")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView listView = new ListView(this);
        setContentView(listView);

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            showToast("Perangkat tidak mendukung Bluetooth");
            return;
        }
        if (!adapter.isEnabled()) {
            showToast("Bluetooth tidak aktif");
            return;
        }
        // Only bonded devices are listed; no discovery scan is started, so a printer must be
        // paired in system settings first.
        devices.addAll(adapter.getBondedDevices());
        if (devices.isEmpty()) {
            showToast("Tidak ada printer yang dipasangkan");
            return;
        }

        List<String> rows = new ArrayList<>();
        // Each row shows the name above the address, for example the name, a newline, then the
        // address, which the tests match exactly.
        for (BluetoothDevice device : devices) rows.add(device.getName() + "\n" + device.getAddress());
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // Only the address is returned, not the BluetoothDevice object; the caller reconnects
            // by address.
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_DEVICE_ADDRESS, devices.get(position).getAddress()));
            finish();
        });
    }

    private void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }
}
