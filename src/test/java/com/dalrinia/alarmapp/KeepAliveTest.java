/*
 * Tests the keep-alive behaviour through `Script`: the first state call and the music service, the
 * certificate digest, the one-pixel activity on screen off, the process importance, and
 * relaunching the app from LOGmsg and JavaWakeup. The checks rest on the toast, activity, service
 * and log lines the host prints.
 */
package com.dalrinia.alarmapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.WindowManager;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import java.util.Collection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class KeepAliveTest {

    /**
     * The line the host prints when the app starts its entry activity with a REBOOT extra.
     */
    private static final String RELAUNCH = "activity io.dcloud.application.EntryActivity Bundle[{REBOOT=reboot}]";

    @Test
    public void firstStateCallStartsTheMusicServiceOnce() throws Exception {
        Script script = new Script();
        // The first state call raises a toast, starts the music service, which logs that it plays,
        // and logs isInit; a second state call does none of these.
        String output = script.run("state [\"s1\"]");
        assertTrue(output, output.contains("toast GPS模块正常"));
        assertTrue(output, output.contains("service com.dalrinia.alarmapp.PlayerMusicService"));
        assertTrue(output, output.contains("PlayerMusicService: playing silent music"));
        assertTrue(output, output.contains("【android】isInit"));

        output = script.run("state [\"s2\"]");
        assertTrue(output, output.contains("callback s2 "));
        assertFalse(output, output.contains("toast") || output.contains("PlayerMusicService") || output.contains("isInit"));
    }

    @Test
    public void sha1IsTheCertificateDigestInColonPairs() throws Exception {
        Script script = new Script();
        // Before any certificate is set there is no digest; after "cert 010203" the result is 20
        // uppercase hex pairs joined by colons.
        assertNull(BluetoothScanMain.sHA1(RuntimeEnvironment.getApplication()));
        script.run("cert 010203");
        String sha1 = BluetoothScanMain.sHA1(RuntimeEnvironment.getApplication());
        assertEquals("70:37:80:71:98:C2:2A:7D:2B:08:07:37:1D:76:37:79:A8:4F:DF:CF", sha1);
    }

    @Test
    public void screenOffOpensTheOnePixelActivityAndScreenOnClosesIt() throws Exception {
        Script script = new Script();
        script.run("state [\"s\"]");
        String output = script.run("screen off");
        assertTrue(output, output.contains("activity com.dalrinia.alarmapp.OnePiexlActivity"));
        // The activity is reached through the lifecycle monitor to check that its window is 1 by
        // 1.
        Collection<Activity> resumed = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED);
        WindowManager.LayoutParams window = resumed.iterator().next().getWindow().getAttributes();
        assertEquals(1, window.width);
        assertEquals(1, window.height);

        output = script.run("screen on");
        assertTrue(output, output.contains("finished com.dalrinia.alarmapp.OnePiexlActivity"));
        // Screen on finishes the one-pixel activity and starts an implicit activity with the home
        // category.
        assertTrue(output, output.contains("activity {android.intent.category.HOME}"));
    }

    @Test
    public void isBackgroundFollowsTheProcessImportance() throws Exception {
        Script script = new Script();
        // The background importance gives message 2001, and the foreground importance gives 2002.
        assertTrue(script.run("app background", "isBackground [\"b1\"]").contains("callback b1 1 false 2001"));
        assertTrue(script.run("app foreground", "isBackground [\"b2\"]").contains("callback b2 1 false 2002"));
    }

    @Test
    public void logMsgRelaunchesTheAppOncePerScreenOff() throws Exception {
        Script script = new Script();
        String output = script.run("LOGmsg [\"m\",\"lit\"]", "screen off", "LOGmsg [\"m\",\"dark\"]");
        assertTrue(output, output.contains("BLE: LOGmsg: lit"));
        // While the screen is off, LOGmsg logs through LOGmsg2 and relaunches the app right after.
        // It does not relaunch again until the screen has been on and gone off once more.
        assertTrue(output, output.contains("BLE: LOGmsg2: dark\n" + RELAUNCH));
        assertFalse(script.run("LOGmsg [\"m\",\"still dark\"]").contains(RELAUNCH));
        assertTrue(script.run("screen on", "LOGmsg [\"m\",\"lit\"]", "screen off", "LOGmsg [\"m\",\"dark\"]").contains(RELAUNCH));
    }

    @Test
    public void javaWakeupWakesTheScreenAndRelaunchesTheApp() throws Exception {
        String output = new Script().run("JavaWakeup [\"w\"]");
        assertTrue(output, output.contains(RELAUNCH));
        // The wake lock taken for the wakeup is no longer held afterwards.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
