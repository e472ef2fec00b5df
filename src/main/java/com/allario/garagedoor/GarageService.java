/*
 * Keeps one GATT connection to a door device and passes its events to the app's screens as
 * broadcasts limited to this package. A client binds, calls failedToInitialize to fetch the
 * adapter, then calls connect with an address; connect returns false until that adapter has been
 * set. On connect the GATT callback starts service discovery, then turns on notifications for the
 * serial characteristic and rebroadcasts each notified value as a string extra. writeData only
 * sends once discovery has filled in the GATT's services. Unbinding the last client closes the
 * GATT and forgets the address.
 */
package com.allario.garagedoor;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Bound service that talks to the door device over Bluetooth LE. GATT events are broadcast inside
 * this app with the actions the screens' receivers listen for.
 */
@SuppressLint("MissingPermission")
public class GarageService extends Service {
    // Serial service and characteristic of common BLE relay modules
    private static final UUID SERIAL_SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    /**
     * Notifications arrive on this characteristic, and writeData writes to it.
     */
    private static final UUID SERIAL_CHARACTERISTIC = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    /**
     * Descriptor of the serial characteristic that onServicesDiscovered writes
     * ENABLE_NOTIFICATION_VALUE to.
     */
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final IBinder binder = new LocalBinder();
    private final String tag = "GarageService";
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Set by connect and cleared by onUnbind; while it is null, getSerialCharacteristic finds
     * nothing and writes are dropped.
     */
    private BluetoothGatt bluetoothGatt;
    /**
     * Lets connect reuse the existing GATT when the same address is asked for again.
     */
    private String deviceAddress;

    public class LocalBinder extends Binder {
        GarageService getService() {
            return GarageService.this;
        }
    }

    /**
     * These callbacks arrive off the main thread; each one only sends a broadcast or makes a GATT
     * call.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                broadcast("com.example.bluetooth.le.ACTION_GATT_CONNECTED", null);
                // getService can only return the serial service after discovery, so discovery
                // starts as soon as the link is up.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                broadcast("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED", null);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.w(tag, "onServicesDiscovered received: " + status);
                return;
            }
            BluetoothGattCharacteristic characteristic = getSerialCharacteristic();
            // A device without the serial service still gets the discovered broadcast, only
            // without notifications.
            if (characteristic != null) {
                gatt.setCharacteristicNotification(characteristic, true);
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG);
                if (descriptor != null) {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    // setCharacteristicNotification only acts on the phone's side; without this
                    // descriptor write the device sends no notifications, so
                    // onCharacteristicChanged never fires.
                    gatt.writeDescriptor(descriptor);
                }
            }
            broadcast("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED", null);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            broadcast("com.example.bluetooth.le.ACTION_DATA_AVAILABLE", characteristic.getValue());
        }
    };

    /**
     * The receivers read the extra one char per byte (ISO-8859-1).
     */
    private void broadcast(String action, byte[] data) {
        Intent intent = new Intent(action);
        // Restricting the intent to this package keeps the broadcast inside the app.
        intent.setPackage(getPackageName());
        if (data != null) {
            // ISO-8859-1 maps each byte 0 to 255 to exactly one char, so receivers can get the raw
            // bytes back; for example, byte 0xFF becomes char U+00FF.
            intent.putExtra("com.example.bluetooth.le.EXTRA_DATA", new String(data, StandardCharsets.ISO_8859_1));
        }
        sendBroadcast(intent);
    }

    private BluetoothGattCharacteristic getSerialCharacteristic() {
        if (bluetoothGatt == null) {
            return null;
        }
        BluetoothGattService service = bluetoothGatt.getService(SERIAL_SERVICE);
        return service == null ? null : service.getCharacteristic(SERIAL_CHARACTERISTIC);
    }

    /**
     * True when the BluetoothManager or its adapter is missing.
     */
    public boolean failedToInitialize() {
        // The manager is fetched once and kept, while the adapter is read again on every call.
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        }
        if (bluetoothManager != null) {
            bluetoothAdapter = bluetoothManager.getAdapter();
        }
        return bluetoothManager == null || bluetoothAdapter == null;
    }

    /**
     * Connects a GATT to the device, reusing the GATT of the same address.
     */
    public boolean connect(String address) {
        if (bluetoothAdapter == null || address == null) {
            Log.w(tag, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }
        // The same address with a live GATT reconnects that GATT instead of opening a second one;
        // the result is whatever BluetoothGatt.connect returns.
        if (address.equals(deviceAddress) && bluetoothGatt != null) {
            return bluetoothGatt.connect();
        }
        // autoConnect false asks for a direct connection; true is returned before the link is up,
        // and the callback reports the outcome.
        bluetoothGatt = bluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, gattCallback);
        deviceAddress = address;
        return true;
    }

    /**
     * Writes a frame to the serial characteristic.
     */
    public void writeData(byte[] data) {
        BluetoothGattCharacteristic characteristic = getSerialCharacteristic();
        if (characteristic == null) {
            Log.w(tag, "Serial characteristic not found");
            return;
        }
        // The value is set on the characteristic first, and writeCharacteristic then sends it as
        // given.
        characteristic.setValue(data);
        bluetoothGatt.writeCharacteristic(characteristic);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Called when the last client unbinds: the GATT is closed.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // Closing releases the GATT; clearing deviceAddress makes the next connect open a new one.
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
            bluetoothGatt = null;
            deviceAddress = null;
        }
        return super.onUnbind(intent);
    }
}
