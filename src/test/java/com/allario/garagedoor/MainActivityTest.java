/*
 * Robolectric tests that drive MainActivity through its buttons and check what reaches the device,
 * the screen and the system. Each test saves devices or preferences through Host and AppUtils,
 * then starts the activity with start() or an explicit lifecycle. It presses views and moves time
 * with idle() and waitMillis(). It then asserts on text views, started intents, toasts, dialogs
 * and the bytes from written(). frame() builds the eleven-byte command the relay tests expect, and
 * setUp calls Host.phone() before every test.
 */
package com.allario.garagedoor;

import static com.allario.garagedoor.Host.idle;
import static com.allario.garagedoor.Host.waitMillis;
import static com.allario.garagedoor.Host.written;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        Host.phone();
    }

    /**
     * setup() takes the activity through create, start and resume, and idle() follows, so every
     * test that uses this helper asserts only after both.
     */
    private static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    /**
     * Builds the expected command: byte 0 is 0xC5, byte 1 is the command, bytes 2 to 9 are the
     * password's first eight characters each cast to one byte, and byte 10 is 0xAA. For example,
     * frame(4, "ABCDEFGH") gives C5 04 41 42 43 44 45 46 47 48 AA. A password under eight
     * characters makes charAt throw, so the short-password test never calls it.
     */
    private static byte[] frame(int command, String password) {
        byte[] frame = new byte[11];
        frame[0] = (byte) 0xC5;
        frame[1] = (byte) command;
        for (int i = 0; i < 8; i++) {
            frame[2 + i] = (byte) password.charAt(i);
        }
        frame[10] = (byte) 0xAA;
        return frame;
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Each getNextStartedActivity call removes one intent from the shadow's queue, and null ends
     * the loop, so a later call finds none of these.
     */
    private static List<Intent> startedActivities(MainActivity activity) {
        List<Intent> intents = new ArrayList<>();
        for (Intent intent = shadowOf(activity).getNextStartedActivity(); intent != null; intent = shadowOf(activity).getNextStartedActivity()) {
            intents.add(intent);
        }
        return intents;
    }

    @Test
    public void startWithNoSavedDeviceOpensSettingsForTheScan() {
        // Nothing is saved, so the activity shows the no-device status and opens SettingsActivity
        // by itself.
        MainActivity activity = start();

        assertTrue(Host.app() instanceof MainApplication);
        assertEquals("No device selected", text(activity, R.id.statusText));
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertTrue(settings.getBooleanExtra("SHOW_DEVICE_SCAN", false));
        // The captured intent is fed to a real SettingsActivity, which goes on to start
        // DeviceScanActivity because SHOW_DEVICE_SCAN is true.
        SettingsActivity settingsActivity = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
        assertEquals(DeviceScanActivity.class.getName(),
                shadowOf(settingsActivity).getNextStartedActivity().getComponent().getClassName());

        // Edge to edge: the content view is padded by the system bars.
        View content = activity.findViewById(android.R.id.content);
        // Insets.of takes left, top, right and bottom, so 24 at the top and 48 at the bottom must
        // come back as the content view's padding.
        ViewCompat.dispatchApplyWindowInsets(content, new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 24, 0, 48)).build());
        assertEquals(24, content.getPaddingTop());
        assertEquals(48, content.getPaddingBottom());
    }

    @Test
    public void doorButtonRunsTheOnOffCycleOnRelayOne() throws Exception {
        // Relay 1 with a 0.2 second pulse; this relay's cycle is command 4 and then command 6.
        Host.saveDevice("Garage", 1, 0.2f, "ABCDEFGH");
        // A pause without a stop, as under the permission dialog, leaves one GATT receiver.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().pause().resume().get();
        idle();
        assertEquals(1, shadowOf(Host.app()).getReceiversForIntent(
                new Intent("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED")).size());
        View button = activity.findViewById(R.id.relayButton);

        button.performClick();
        idle();
        // The button is disabled from the press, before the device even connects, and the later
        // check shows it enabled again once the off frame is written.
        assertFalse(button.isEnabled());
        Host.deviceConnects();
        assertArrayEquals(frame(4, "ABCDEFGH"), written());

        // 800 ms is well past the 0.2 second pulse, so the off frame has replaced the on frame by
        // now.
        waitMillis(800);
        assertArrayEquals(frame(6, "ABCDEFGH"), written());
        assertTrue(button.isEnabled());
        // One unbound service connection shows that the activity released its service binding once
        // the cycle ended.
        assertEquals(1, shadowOf(Host.app()).getUnboundServiceConnections().size());
    }

    @Test
    public void relayTwoAndDualRelayButtonsUseTheirOwnRelay() throws Exception {
        // Relay value 3 shows the secondary controls; relay 2's cycle uses commands 5 and 7
        // instead of 4 and 6.
        Host.saveDevice("Gate", 3, 0.2f, "12345678");
        MainActivity activity = start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.secondaryControlLayout).getVisibility());
        View relay2 = activity.findViewById(R.id.relay2Button);

        relay2.performClick();
        idle();
        // Relay 1's button stays enabled while relay 2 cycles, so only the pressed button is
        // locked.
        assertTrue(activity.findViewById(R.id.relay1Button).isEnabled());
        Host.deviceConnects();
        assertArrayEquals(frame(5, "12345678"), written());
        waitMillis(800);
        assertArrayEquals(frame(7, "12345678"), written());
        assertTrue(relay2.isEnabled());
    }

    @Test
    public void pressWithoutDeviceShowsNoDeviceAfterADelay() throws Exception {
        MainActivity activity = start();
        View button = activity.findViewById(R.id.relayButton);

        button.performClick();
        idle();
        // Right after the press the message is still hidden. It appears only after 2000 ms, and by
        // then the button is usable again.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.messageText).getVisibility());
        waitMillis(2000);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.messageText).getVisibility());
        assertEquals("No device selected", text(activity, R.id.messageText));
        assertTrue(button.isEnabled());
    }

    @Test
    public void deviceThatNeverConnectsShowsTheTimeoutAfterEightSeconds() throws Exception {
        Host.saveDevice("Garage", 1, 0.2f, "12345678");
        MainActivity activity = start();

        activity.findViewById(R.id.relayButton).performClick();
        idle();
        // 8600 ms covers the eight-second connect timeout with margin, and nothing is written
        // because the device never connected.
        waitMillis(8600);
        assertEquals("Could not connect to the device", text(activity, R.id.messageText));
        assertNull(written());
    }

    @Test
    public void shortPasswordWritesNothing() throws Exception {
        // Four characters fail the eight-character rule, so the activity shows a toast instead of
        // writing.
        Host.saveDevice("Garage", 1, 0.2f, "1234");
        MainActivity activity = start();
        activity.findViewById(R.id.relayButton).performClick();
        idle();
        Host.deviceConnects();
        assertEquals("The password needs 8 characters", ShadowToast.getTextOfLatestToast());
        assertNull(written());
        // The off step, from the pulse timer's thread, tells it again.
        waitMillis(800);
        assertEquals(2, ShadowToast.shownToastCount());

        // Relay 2 reports it through the error line, with the password.
        Host.saveDevice("Gate", 2, 0.2f, "1234");
        // The last saved device becomes the selected one, as the list test shows, so this start
        // uses the relay 2 device.
        activity = start();
        activity.findViewById(R.id.relayButton).performClick();
        idle();
        Host.deviceConnects();
        assertEquals("Wrong device ID(1234)", text(activity, R.id.messageText));
        assertNull(written());
    }

    @Test
    public void listButtonSwitchesTheSelectedDevice() {
        Host.saveDevice("First", 1, 1.0f, "12345678");
        Host.saveDevice("Second", 2, 1.0f, "12345678");
        MainActivity activity = start();
        assertEquals("Second", text(activity, R.id.statusText));

        activity.findViewById(R.id.listButton).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.deviceListLayout).getVisibility());
        ListView list = activity.getListView();
        // populateItems lays out the ListView's rows, which performItemClick needs before it can
        // click row 0.
        shadowOf(list).populateItems();
        assertEquals(2, list.getAdapter().getCount());
        shadowOf(list).performItemClick(0);

        // Clicking row 0 stores index 0, shows First as the status and closes the list.
        assertEquals(0, AppUtils.getPrefInt("SelectedBleDeviceIndex", -1));
        assertEquals("First", text(activity, R.id.statusText));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.deviceListLayout).getVisibility());
    }

    @Test
    public void wrongIdReplyShowsTheWrongIdMessage() throws Exception {
        Host.saveDevice("Garage", 1, 0.2f, "12345678");
        MainActivity activity = start();
        activity.findViewById(R.id.relayButton).performClick();
        idle();
        Host.deviceConnects();

        // An empty reply leaves the message hidden; only the two-byte reply below sets the
        // wrong-ID text.
        Host.deviceReplies();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.messageText).getVisibility());
        Host.deviceReplies((byte) 0x3f, (byte) 0x01);
        assertEquals("Wrong device ID", text(activity, R.id.messageText));
        waitMillis(500);
    }

    @Test
    public void twentiethCycleAsksForAReviewAndFallsBackToAppRater() throws Exception {
        // No device is saved, so each press ends on the no-device path within the 2000 ms wait,
        // and the review count starts at 18.
        AppUtils.putPrefInt("RequestReviewCount", 18);
        MainActivity activity = start();
        View button = activity.findViewById(R.id.relayButton);

        button.performClick();
        waitMillis(2000);
        // The first cycle raises the count from 18 to 19 and shows no dialog.
        assertEquals(19, AppUtils.getPrefInt("RequestReviewCount", 0));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        button.performClick();
        waitMillis(2000);
        // On the second cycle the rater dialog is showing, and the count is still 19 rather than
        // 20.
        AlertDialog rater = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(rater.isShowing());
        assertEquals("Rate this app", shadowOf(rater).getTitle().toString());
        assertEquals(19, AppUtils.getPrefInt("RequestReviewCount", 0));
    }

    @Test
    public void bluetoothOffAsksToEnableItAndForTheConnectPermission() {
        Host.saveDevice("Garage", 1, 1.0f, "12345678");
        // Bluetooth is off and BLUETOOTH_CONNECT is denied at the same time, so the activity must
        // both ask to enable Bluetooth and request the permission.
        shadowOf(Host.adapter()).setEnabled(false);
        shadowOf(Host.app()).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        MainActivity activity = start();

        boolean enableRequested = false;
        // The enable request is searched for among all started intents, so its place in the queue
        // does not matter.
        for (Intent intent : startedActivities(activity)) {
            enableRequested |= BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(intent.getAction());
        }
        assertTrue(enableRequested);
        assertEquals("The Bluetooth connect permission is required", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(new String[]{Manifest.permission.BLUETOOTH_CONNECT},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void inAppNoticeRefreshesTheAdVisibility() {
        Host.saveDevice("Garage", 1, 1.0f, "12345678");
        MainActivity activity = start();
        assertFalse(AppUtils.removeAdsPurchased);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adContainer).getVisibility());

        // The static flag is changed directly and then announced with the notification. After
        // idle, the activity has hidden both the ad container and the remove-ads button.
        AppUtils.removeAdsPurchased = true;
        AppUtils.sendNotification("VSCheckIapStateNotification", 0);
        idle();
        assertEquals(View.GONE, activity.findViewById(R.id.adContainer).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.buttonBottom).getVisibility());
    }

    @Test
    public void adsShowTheOwnFallbackBannerAndItsTapOpensTheUrl() {
        Host.saveDevice("Garage", 1, 1.0f, "12345678");
        MainActivity activity = start();
        // Consent already allows ads, so the activity's own fallback banner is shown and the AdMob
        // banner stays gone.
        assertTrue(com.google.android.ump.UserMessagingPlatform.getConsentInformation(activity).canRequestAds());
        View fallback = activity.findViewById(R.id.appLovinBannerContainer);
        assertEquals(View.VISIBLE, fallback.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.adMobBanner).getVisibility());

        // Tapping the fallback banner opens a web page through an ACTION_VIEW intent.
        fallback.performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.appmaker.example/", browser.getDataString());
    }

    @Test
    public void removeAdsRunsThePurchaseFlowWhichStaysUnpaid() throws Exception {
        // queryPurchasesAsync hands this purchase to the activity when its product type matches
        // the query.
        BillingClient.ownedPurchases.add(new Purchase(
                "{\"productIds\":[\"com.allario.garagedoor.removeads\"],\"purchaseState\":1,\"acknowledged\":true}", "c2lnbmF0dXJl"));
        Host.saveDevice("Garage", 1, 1.0f, "12345678");
        MainActivity activity = start();
        // The owned purchase does not verify against the app's key, so the ads stay.
        assertFalse(AppUtils.removeAdsPurchased);
        View removeAds = activity.findViewById(R.id.buttonBottom);
        assertEquals(View.VISIBLE, removeAds.getVisibility());

        // The flag is forced to true first, so finding it false after the click shows that the
        // purchase flow cleared it. launchBillingFlow always ends in USER_CANCELED, and the ads
        // stay visible.
        AppUtils.removeAdsPurchased = true;
        removeAds.performClick();
        idle();
        assertFalse(AppUtils.removeAdsPurchased);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adContainer).getVisibility());
    }
}
