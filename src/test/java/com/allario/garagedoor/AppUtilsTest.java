/*
 * Tests AppUtils' purchase handling, number formatting, density conversion and saved-device
 * storage on a Host phone. The purchase tests feed one Purchase at a time and count the IAP-check
 * broadcasts the app sends. The device tests go through the preferences and the shared selection
 * index.
 */
package com.allario.garagedoor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.List;

import model.BleDevice;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {

    @Before
    public void setUp() {
        Host.phone();
    }

    private static void handle(int purchaseState) throws Exception {
        // This signature was not made with the app's key, so even a purchased state fails
        // verification.
        Purchase purchase = new Purchase("{\"productIds\":[\"com.allario.garagedoor.removeads\"],\"purchaseState\":"
                + purchaseState + ",\"purchaseToken\":\"token\"}", "c2lnbmF0dXJl");
        // Starting from true shows that each call actively clears the flag.
        AppUtils.removeAdsPurchased = true;
        AppUtils.handlePurchases(Collections.singletonList(purchase), BillingClient.newBuilder(Host.app()).build());
    }

    private static int iapNotices() {
        int count = 0;
        for (Intent intent : shadowOf(Host.app()).getBroadcastIntents()) {
            // Only broadcasts whose message extra is this notice are counted, so other broadcasts
            // from the run are ignored.
            if ("VSCheckIapStateNotification".equals(intent.getStringExtra("message"))) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void purchasesThatArePendingUnknownOrUnverifiedKeepTheAds() throws Exception {
        // State 2 is pending and state 0 is unknown; neither one removes the ads.
        handle(2);
        assertFalse(AppUtils.removeAdsPurchased);
        handle(0);
        assertFalse(AppUtils.removeAdsPurchased);
        // Purchased, but the signature does not verify against the app's key.
        handle(1);
        assertFalse(AppUtils.removeAdsPurchased);
        // The pending, unknown and failed-verification purchases each sent one notice, three in
        // all.
        assertEquals(3, iapNotices());

        // Any other state sends no notice.
        handle(4);
        assertFalse(AppUtils.removeAdsPurchased);
        assertEquals(3, iapNotices());
    }

    @Test
    public void purchaseWithoutProductsKeepsTheAds() throws Exception {
        AppUtils.removeAdsPurchased = true;
        // A purchased state with no productIds still fails: the flag drops and one notice is sent.
        AppUtils.handlePurchases(Collections.singletonList(new Purchase("{\"purchaseState\":1}", "")),
                BillingClient.newBuilder(Host.app()).build());
        assertFalse(AppUtils.removeAdsPurchased);
        assertEquals(1, iapNotices());
    }

    @Test
    public void formatFloatStripsTrailingZeros() {
        // Trailing zeros after the decimal point are dropped, and so is the point itself when
        // nothing is left after it, as 3.0 becomes 3.
        assertEquals("2.5", AppUtils.formatFloat(2.50f, 2));
        assertEquals("3", AppUtils.formatFloat(3.0f, 2));
        assertEquals("120", AppUtils.formatFloat(120f, 0));
        // A negative digit count still gives the plain value here.
        assertEquals("1.5", AppUtils.formatFloat(1.5f, -1));
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void dpAndPxFollowTheDisplayDensity() {
        // xhdpi has a density of 2, so 10 dp is 20 px and 100 px is 50 dp.
        assertEquals(20, AppUtils.dpToPx(10));
        assertEquals(50, AppUtils.pxToDp(100));
        // The physical dpi does not count.
        Host.app().getResources().getDisplayMetrics().xdpi = 440f;
        assertEquals(50, AppUtils.pxToDp(100));
        // Without an app context, both conversions fall back to a factor of 1.
        AppUtils.setAppContext(null);
        assertEquals(10, AppUtils.dpToPx(10));
        assertEquals(100, AppUtils.pxToDp(100));
    }

    @Test
    public void savedDevicesAreStoredAndSelectedByIndex() {
        assertNull(AppUtils.loadDevices());
        assertNull(AppUtils.getSelectedDevice());
        Host.saveDevice("First", 1, 1.0f, "12345678");
        Host.saveDevice("Second", 3, 0.4f, "87654321");

        List<BleDevice> devices = AppUtils.loadDevices();
        assertEquals(2, devices.size());
        assertEquals("Second", AppUtils.getSelectedDevice().getName());
        assertEquals(3, AppUtils.getSelectedDevice().getRelay());
        assertEquals(0.4f, AppUtils.getSelectedDevice().getPulseTime(), 0f);

        // An index out of range selects nothing and updates nothing.
        AppUtils.putPrefInt("SelectedBleDeviceIndex", 2);
        assertNull(AppUtils.getSelectedDevice());
        AppUtils.updateSelectedDevice(new BleDevice("Third", "Third", Host.ADDRESS));
        AppUtils.removeSelectedDevice();
        assertEquals(2, AppUtils.loadDevices().size());
        assertEquals("Second", AppUtils.loadDevices().get(1).getName());

        // Removing moves the selection to the last device.
        AppUtils.putPrefInt("SelectedBleDeviceIndex", 0);
        AppUtils.removeSelectedDevice();
        assertEquals("Second", AppUtils.getSelectedDevice().getName());
        // Removing the only device leaves no selection.
        AppUtils.removeSelectedDevice();
        assertEquals(-1, AppUtils.getPrefInt("SelectedBleDeviceIndex", 0));
        assertNull(AppUtils.getSelectedDevice());
    }
}
