/*
 * Sets up the host side of the app's Robolectric tests. phone resets the device and app state
 * before each test, and saveDevice seeds the preferences. gatt, deviceConnects, deviceReplies and
 * written act as the door device on the GATT the app opened last. The door helpers need the app to
 * have called connect first, because gatt returns null until a GATT exists.
 */
package com.allario.garagedoor;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import com.android.billingclient.api.BillingClient;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import model.BleDevice;

/**
 * Plays the host's part for the tests: a phone with Bluetooth LE and an enabled adapter, the
 * bound GarageService, and the door device behind Robolectric's Bluetooth shadows.
 */
final class Host {
    static final String ADDRESS = "00:11:22:33:44:55";
    /**
     * These are the same UUIDs GarageService uses, so the shadow GATT offers what the service
     * looks for.
     */
    static final UUID SERIAL_SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    static final UUID SERIAL_CHARACTERISTIC = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Every permission granted, location on, no saved device, and the app's static state as at a
     * process start.
     */
    static void phone() {
        Application app = app();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(adapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION);
        Settings.Secure.putInt(app.getContentResolver(), "location_mode", Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        // A real GarageService is created here, and binding to it from any screen returns this
        // instance's binder.
        GarageService service = Robolectric.buildService(GarageService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, GarageService.class), service.onBind(null));
        // Static AppUtils state survives between tests in one JVM, so each of these fields is
        // reset here.
        AppUtils.setAppContext(app);
        AppUtils.removeAdsPurchased = true;
        AppUtils.appLovinInitialized = false;
        AppUtils.mobileAdsInitialized = false;
        // Empties the billing library's owned purchases, so the app finds no earlier purchase.
        BillingClient.ownedPurchases.clear();
    }

    static BluetoothAdapter adapter() {
        return ((BluetoothManager) app().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lets the app's real-time timers run, then the main looper.
     */
    static void waitMillis(long millis) throws InterruptedException {
        // Thread.sleep lets wall-clock timers fall due, which idling the looper alone does not do.
        Thread.sleep(millis);
        idle();
    }

    static BleDevice saveDevice(String name, int relay, float pulseTime, String password) {
        List<BleDevice> devices = AppUtils.loadDevices();
        if (devices == null) {
            devices = new ArrayList<>();
        }
        BleDevice device = new BleDevice(name, name, ADDRESS);
        device.setRelay(relay);
        device.setPulseTime(pulseTime);
        device.setPassword(password);
        devices.add(device);
        AppUtils.saveDevices(devices);
        // The new device becomes the selection, since its index is the last in the list.
        AppUtils.putPrefInt("SelectedBleDeviceIndex", devices.size() - 1);
        return device;
    }

    static BluetoothGatt gatt() {
        List<BluetoothGatt> gatts = shadowOf(adapter().getRemoteDevice(ADDRESS)).getBluetoothGatts();
        // Each new connection, to another address or after an unbind, makes a new GATT, so the
        // latest one is the app's current GATT.
        return gatts.isEmpty() ? null : gatts.get(gatts.size() - 1);
    }

    /**
     * The door device accepts the connection and offers its serial service.
     */
    static void deviceConnects() {
        BluetoothGattService service = new BluetoothGattService(SERIAL_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(SERIAL_CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        // The service is added before the connection is announced, so the discovery that
        // GarageService starts on connect finds it.
        shadowOf(gatt()).addDiscoverableService(service);
        shadowOf(gatt()).notifyConnection(ADDRESS);
        idle();
    }

    /**
     * The door device notifies bytes on its serial characteristic.
     */
    static void deviceReplies(byte... bytes) {
        BluetoothGatt gatt = gatt();
        // deviceConnects must have run first; otherwise getService returns null and this line
        // throws.
        BluetoothGattCharacteristic characteristic = gatt.getService(SERIAL_SERVICE).getCharacteristic(SERIAL_CHARACTERISTIC);
        characteristic.setValue(bytes);
        // Calls the app's callback directly, as a notification from the device would, then idles
        // so the resulting broadcast is delivered.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
        idle();
    }

    static byte[] written() {
        // Returns null when the app has not opened a GATT yet; otherwise it returns the last bytes
        // written to a characteristic.
        return gatt() == null ? null : shadowOf(gatt()).getLatestWrittenBytes();
    }

    /**
     * Collects every view of the given type in depth-first order, root first, including views that
     * are not visible.
     */
    static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }
}
