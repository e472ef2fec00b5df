/*
 * Tests the device scan screen against Robolectric's Bluetooth adapter shadow: what a scan lists,
 * when it stops, what tapping a result saves, and how missing permissions or location services
 * keep scanning off. scanFinds feeds results straight into the screen's one registered LE scan
 * callback. Each test therefore lets the screen start its scan, through start, before results are
 * fed in.
 */
package com.allario.garagedoor;

import static com.allario.garagedoor.Host.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import model.BleDevice;

@RunWith(RobolectricTestRunner.class)
public class DeviceScanActivityTest {

    @Before
    public void setUp() {
        Host.phone();
    }

    private static DeviceScanActivity start() {
        DeviceScanActivity activity = Robolectric.buildActivity(DeviceScanActivity.class).setup().get();
        idle();
        return activity;
    }

    private static String textAt(ListView list, int position, int id) {
        return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
    }

    private static ListView scanFinds(DeviceScanActivity activity) {
        // getSingleLeScanCallback expects exactly one registered callback, so the scan must
        // already be running.
        BluetoothAdapter.LeScanCallback callback = shadowOf(Host.adapter()).getSingleLeScanCallback();
        BluetoothDevice door = Host.adapter().getRemoteDevice(Host.ADDRESS);
        shadowOf(door).setName("Garage");
        // The door is reported twice with different signal strengths and must still appear only
        // once.
        callback.onLeScan(door, -50, new byte[0]);
        callback.onLeScan(door, -40, new byte[0]);
        // This device has no name set, so its row shows the unknown-device text.
        callback.onLeScan(Host.adapter().getRemoteDevice("66:77:88:99:AA:BB"), -70, new byte[0]);
        idle();
        ListView list = activity.getListView();
        // populateItems makes the ListView create its rows, which getChildAt needs.
        shadowOf(list).populateItems();
        return list;
    }

    @Test
    public void scanListsEachFoundDeviceOnceAndStopsAfterTenSeconds() {
        DeviceScanActivity activity = start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pb_scan).getVisibility());
        // The AdMob banner failed to load, so the own banner shows.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fallback_banner).getVisibility());

        ListView list = scanFinds(activity);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Garage", textAt(list, 0, R.id.device_name));
        assertEquals(Host.ADDRESS, textAt(list, 0, R.id.device_address));
        assertEquals("unknown device", textAt(list, 1, R.id.device_name));

        // Advancing the looper clock by ten seconds fires the posted stop, which unregisters the
        // callback and replaces the progress spinner with the scan button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(shadowOf(Host.adapter()).getLeScanCallbacks().isEmpty());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_scan).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.pb_scan).getVisibility());

        // Leaving the screen while a scan runs stops it.
        Robolectric.buildActivity(DeviceScanActivity.class).setup().destroy();
        assertTrue(shadowOf(Host.adapter()).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void tappingAFoundDeviceSavesAndSelectsIt() {
        // An older device is already saved at index 0, so the tapped device is appended at index 1
        // and selected.
        Host.saveDevice("Old", 2, 1.5f, "87654321");
        DeviceScanActivity activity = start();
        ListView list = scanFinds(activity);

        shadowOf(list).performItemClick(0);

        assertTrue(activity.isFinishing());
        assertEquals(2, AppUtils.loadDevices().size());
        assertEquals(1, AppUtils.getPrefInt("SelectedBleDeviceIndex", -1));
        BleDevice saved = AppUtils.getSelectedDevice();
        assertEquals("Garage", saved.getName());
        assertEquals(Host.ADDRESS, saved.getAddress());
        // A newly found device keeps BleDevice's defaults: the factory password, relay 1 and a
        // one-second pulse.
        assertEquals("12345678", saved.getPassword());
        assertEquals(1, saved.getRelay());
        assertEquals(1.0f, saved.getPulseTime(), 0f);
    }

    @Test
    public void missingPermissionsAreAskedForAndNothingIsScanned() {
        // Host.phone granted every permission, so only the scan permission is missing and only it
        // is requested.
        shadowOf(Host.app()).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
        DeviceScanActivity activity = start();
        assertArrayEquals(new String[]{Manifest.permission.BLUETOOTH_SCAN},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertTrue(shadowOf(Host.adapter()).getLeScanCallbacks().isEmpty());

        shadowOf(Host.app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With scanning still denied and location now denied too, tapping scan shows the location
        // dialog and registers no callback.
        activity.findViewById(R.id.btn_scan).performClick();
        assertEquals("Scanning for devices needs the location permission",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(shadowOf(Host.adapter()).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void locationOffShowsTheLocationDialog() {
        // A location_mode of off means location services are off, even though every permission is
        // granted.
        Settings.Secure.putInt(Host.app().getContentResolver(), "location_mode", Settings.Secure.LOCATION_MODE_OFF);
        start();
        assertEquals("Please turn on location services to scan for devices",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(shadowOf(Host.adapter()).getLeScanCallbacks().isEmpty());
    }
}
