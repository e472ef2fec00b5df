/*
 * Drives AboutActivity on a Host phone and checks its texts, the back button, the consent button
 * and the remove-ads button. Each test starts the screen through Robolectric and idles the main
 * looper, so posted work such as ad loading has run before the asserts.
 */
package com.allario.garagedoor;

import static com.allario.garagedoor.Host.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Before
    public void setUp() {
        Host.phone();
    }

    private static AboutActivity start() {
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        idle();
        return activity;
    }

    private static String text(AboutActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsVersionContactAndRights() {
        AboutActivity activity = start();
        assertEquals("Garage Door v1.0", text(activity, R.id.aboutVersionLabel2));
        assertEquals("support@appmaker.example", text(activity, R.id.aboutSupportEmailAddress));
        assertEquals("Garage Door", text(activity, R.id.aboutAppName));
        // The rights text ends with the later of a fixed year and the current year, so this check
        // keeps holding as years pass.
        int year = Math.max(2023, Calendar.getInstance().get(Calendar.YEAR));
        assertTrue(text(activity, R.id.aboutAllRightsReserved).startsWith(" © 2017 - " + year));
        assertTrue(text(activity, R.id.informationSettings).startsWith("If you like the app"));
        assertTrue(text(activity, R.id.informationOpenSource).endsWith("LICENSE-2.0"));

        // The handler accepts a null view and only finishes the activity.
        activity.onClickGoBack(null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void consentButtonShowsThePrivacyOptionsAndReloadsTheBanner() {
        // The main screen gathers consent first.
        Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        AboutActivity activity = start();
        // Host.phone set the flag to true, but with no owned purchases, starting the screens has
        // cleared it, so ads show.
        assertFalse(AppUtils.removeAdsPurchased);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.privateBannerLayout).getVisibility());
        View banner = activity.findViewById(R.id.adMobBanner);

        activity.buttonChangeOrRevokeConsentClicked(null);
        idle();
        // A different banner view is now in place, which shows the banner was reloaded after the
        // privacy options.
        assertNotSame(banner, activity.findViewById(R.id.adMobBanner));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fallbackContainer).getVisibility());
    }

    @Test
    public void removeAdsRunsThePurchaseFlowWhichStaysUnpaid() {
        AboutActivity activity = start();
        // The flag is set to true first, so the assertion below shows that the purchase flow
        // itself reset it to unpaid.
        AppUtils.removeAdsPurchased = true;
        activity.buttonIapRemoveAdsClicked(null);
        idle();
        assertFalse(AppUtils.removeAdsPurchased);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bannerContainer).getVisibility());
    }

}
