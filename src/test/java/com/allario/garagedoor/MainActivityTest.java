package com.allario.garagedoor;

import static com.allario.garagedoor.Host.idle;
import static com.allario.garagedoor.Host.waitMillis;
import static com.allario.garagedoor.Host.written;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        Host.phone();
    }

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

    @Test
    public void doorButtonRunsTheOnOffCycleOnRelayOne() throws Exception {
        Host.saveDevice("Garage", 1, 0.2f, "ABCDEFGH");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View button = activity.findViewById(R.id.relayButton);

        button.performClick();
        idle();
        assertFalse(button.isEnabled());
        Host.deviceConnects();
        assertArrayEquals(frame(4, "ABCDEFGH"), written());

        waitMillis(400);
        assertArrayEquals(frame(6, "ABCDEFGH"), written());
        waitMillis(400);
        assertTrue(button.isEnabled());
        assertEquals(1, shadowOf(Host.app()).getUnboundServiceConnections().size());
    }
}
