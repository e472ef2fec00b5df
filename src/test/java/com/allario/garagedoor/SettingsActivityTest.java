/*
 * Robolectric tests for SettingsActivity, which edits the selected saved device and changes its ID
 * and password over Bluetooth. Tests save a device through Host and start the activity. They type
 * into fields with enter() or fill the credentials dialog with changeCredentials(). They then
 * check labels, the seek bar and what AppUtils.getSelectedDevice() returns. For the credentials,
 * Host.deviceConnects() and Host.deviceReplies() act as the device, and written() gives the frame
 * that was sent.
 */
package com.allario.garagedoor;

import static com.allario.garagedoor.Host.idle;
import static com.allario.garagedoor.Host.written;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import model.BleDevice;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Before
    public void setUp() {
        Host.phone();
    }

    private static SettingsActivity start() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        idle();
        return activity;
    }

    private static String text(SettingsActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Sets the text and then fires the Done action; the tests rely on that action to make the
     * activity check and save the value.
     */
    private static void enter(SettingsActivity activity, int id, String value) {
        EditText input = activity.findViewById(id);
        input.setText(value);
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    /**
     * Opens the change-password dialog, fills in the two boxes and presses the positive button, so
     * each caller reaches the same point after idle().
     */
    private static void changeCredentials(SettingsActivity activity, String id, String password) {
        activity.onClickChangePassword(null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The first EditText that Host.views returns gets the ID and the second gets the password,
        // so that order decides which box is which.
        List<EditText> inputs = Host.views(dialog.getWindow().getDecorView(), EditText.class);
        inputs.get(0).setText(id);
        inputs.get(1).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void editsOfTheSelectedDeviceAreSaved() {
        Host.saveDevice("Garage", 1, 1.0f, "12345678");
        SettingsActivity activity = start();
        assertEquals("Garage", text(activity, R.id.deviceNameLabel));
        assertEquals(Host.ADDRESS, text(activity, R.id.deviceIdLabel));
        // A 1.0 second pulse is labelled 1 and sits at slider progress 8.
        assertEquals("Pulse time (s): 1", text(activity, R.id.progressLabel));
        assertEquals(8, ((SeekBar) activity.findViewById(R.id.pulseSeekBar)).getProgress());

        // Spaces around the alias are trimmed before it is saved, giving Back gate.
        enter(activity, R.id.deviceIpInput, " Back gate ");
        enter(activity, R.id.devicePasswordInput, "ABCDEFGH");
        // The both-relays button stores relay 3.
        activity.findViewById(R.id.relayBothButton).performClick();
        SeekBar seekBar = activity.findViewById(R.id.pulseSeekBar);
        // Both callbacks are fired with fromUser true, as a drag would. Progress p maps to 0.2 +
        // 0.1 × p seconds, so 3 gives 0.5 and 8 gives 1.0.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3, true);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);

        BleDevice saved = AppUtils.getSelectedDevice();
        assertEquals("Back gate", saved.getAlias());
        assertEquals("ABCDEFGH", saved.getPassword());
        assertEquals(3, saved.getRelay());
        assertEquals(0.5f, saved.getPulseTime(), 0.0001f);
        assertEquals("Pulse time (s): 0.5", text(activity, R.id.progressLabel));
    }

    @Test
    public void pulseSliderCoversTwoTenthsToTwoSeconds() {
        Host.saveDevice("Garage", 1, 2.0f, "12345678");
        SettingsActivity activity = start();
        SeekBar seekBar = activity.findViewById(R.id.pulseSeekBar);
        // 2.0 s sits at progress 18 and progress 0 gives 0.2 s, the two ends of the slider.
        assertEquals(18, seekBar.getProgress());

        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 0, true);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        assertEquals(0.2f, AppUtils.getSelectedDevice().getPulseTime(), 0.0001f);
        // A programmatic change is not a user's and saves nothing.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 18, false);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        assertEquals(0.2f, AppUtils.getSelectedDevice().getPulseTime(), 0.0001f);
    }

    @Test
    public void emptyOrShortEntriesKeepTheSavedValues() {
        Host.saveDevice("Garage", 1, 1.0f, "87654321");
        SettingsActivity activity = start();

        // An empty alias is refused and the field shows the saved Garage again.
        enter(activity, R.id.deviceIpInput, "");
        assertEquals("Garage", text(activity, R.id.deviceIpInput));
        enter(activity, R.id.devicePasswordInput, "");
        assertEquals("87654321", text(activity, R.id.devicePasswordInput));
        // Seven characters are refused too: the field returns to the saved password and the status
        // line states the rule.
        enter(activity, R.id.devicePasswordInput, "1234567");
        assertEquals("87654321", text(activity, R.id.devicePasswordInput));
        assertEquals("ID and password need 8 characters", text(activity, R.id.statusText));

        BleDevice saved = AppUtils.getSelectedDevice();
        assertEquals("Garage", saved.getAlias());
        assertEquals("87654321", saved.getPassword());
    }

    @Test
    public void deleteAsksThenRemovesTheDevice() {
        Host.saveDevice("Garage", 1, 1.0f, "12345678");
        SettingsActivity activity = start();

        // The dialog asks first, and the device stays stored until OK is pressed.
        activity.onClickDeleteDevice(null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(1, AppUtils.loadDevices().size());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // After OK the list is empty, no device is selected and the device details are hidden.
        assertTrue(AppUtils.loadDevices().isEmpty());
        assertNull(AppUtils.getSelectedDevice());
        assertEquals(android.view.View.INVISIBLE, activity.findViewById(R.id.deviceInfoLayout).getVisibility());
    }

    @Test
    public void buttonsOpenScanAndAboutAndGoBack() {
        SettingsActivity activity = start();
        // Each button starts one activity, read off the queue in order, and going back finishes
        // SettingsActivity.
        activity.onClickScanDevice(null);
        assertEquals(DeviceScanActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.onClickAbout(null);
        assertEquals(AboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.onClickGoBack(null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void changeIdAndPasswordWritesTheCredentialsFrameAndReadsTheReply() {
        Host.saveDevice("Garage", 1, 1.0f, "12345678");
        SettingsActivity activity = start();

        changeCredentials(activity, "11112222", "33334444");
        Host.deviceConnects();
        // The credentials frame is 18 bytes: 0xC5, the eight ID characters, the eight password
        // characters and then 0xAA. It has no command byte, unlike the relay frame.
        assertArrayEquals(new byte[]{(byte) 0xC5, '1', '1', '1', '1', '2', '2', '2', '2',
                '3', '3', '3', '3', '4', '4', '4', '4', (byte) 0xAA}, written());

        // This reply makes the activity save the new password and show it in the dialog title.
        Host.deviceReplies((byte) 0x3f, (byte) 0x3f, (byte) 0x0c, (byte) 0x3f);
        assertEquals("33334444", AppUtils.getSelectedDevice().getPassword());
        TextView title = ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle);
        assertEquals("Password: 33334444", title.getText().toString());
    }

    @Test
    public void repliesTellCorrectAndIncorrectPasswords() {
        Host.saveDevice("Garage", 1, 1.0f, "12345678");
        SettingsActivity activity = start();
        changeCredentials(activity, "11112222", "33334444");
        Host.deviceConnects();

        // An empty reply tells nothing and saves nothing.
        Host.deviceReplies();
        assertEquals(android.view.View.INVISIBLE, activity.findViewById(R.id.statusText).getVisibility());
        assertEquals("12345678", AppUtils.getSelectedDevice().getPassword());

        // These replies differ only in their third byte, which picks the correct or the incorrect
        // message; neither reply saves the new password.
        Host.deviceReplies((byte) 0x3f, (byte) 0x3f, (byte) 0x0e, (byte) 0x3f);
        assertEquals("The password is correct", text(activity, R.id.statusText));
        Host.deviceReplies((byte) 0x3f, (byte) 0x3f, (byte) 0x0d, (byte) 0x3f);
        assertEquals("The password is incorrect", text(activity, R.id.statusText));
        assertEquals("12345678", AppUtils.getSelectedDevice().getPassword());
    }

    @Test
    public void credentialsThatAreNotEightDigitsAreRefused() {
        Host.saveDevice("Garage", 1, 1.0f, "12345678");
        SettingsActivity activity = start();

        // A seven-character ID is refused before any connection: the status line states the rule
        // and Host.gatt() stays null.
        changeCredentials(activity, "1111222", "33334444");
        assertEquals("ID and password need 8 characters", text(activity, R.id.statusText));
        assertNull(Host.gatt());
    }

    @Test
    public void removeAdsBeforeBillingIsReadyShowsTheNotReadyDialog() {
        // Bluetooth is reported as unsupported before the activity starts, and pressing remove-ads
        // then shows the not-ready dialog.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        SettingsActivity activity = start();
        activity.buttonIapRemoveAdsClicked(null);
        assertEquals("In-app purchases are not ready yet",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
