/*
 * Tests the plug-in's Bluetooth calls through `Script`: before each test Bluetooth is on and two
 * tags sharing one service and characteristic are in range. After each test all connections are
 * cancelled. Each test checks the callback lines the host prints, with their status, keep flag and
 * message.
 */
package com.dalrinia.alarmapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {

    /**
     * Tag A is reported at RSSI -60 and tag B at -70, so their scan entries can be told apart.
     */
    private static final String A = "AA:BB:CC:DD:EE:01";
    private static final String B = "AA:BB:CC:DD:EE:02";
    private static final String SERVICE = "0000fff0-0000-1000-8000-00805f9b34fb";
    private static final String CHAR = "0000fff1-0000-1000-8000-00805f9b34fb";
    /**
     * An unterminated JSON array of callback id "c", tag A's MAC, service and characteristic.
     * Tests swap the id and close it with "]" or with a hex value and "]".
     */
    private static final String CHAR_A = "[\"c\",\"" + A + "\",\"" + SERVICE + "\",\"" + CHAR + "\"";

    private Script script;

    @Before
    public void tagsInRange() throws Exception {
        script = new Script();
        script.run("bluetooth on", "tag " + A + " one -60 " + SERVICE + " " + CHAR, "tag " + B + " two -70 " + SERVICE + " " + CHAR);
    }

    @After
    public void dropLinks() throws Exception {
        // Every test ends by cancelling every connection it made.
        script.run("cancelAllConnect [\"end\"]");
    }

    @Test
    public void stateTellsOnOffAndNoLe() throws Exception {
        // Keep is true only while the adapter is on, and the three states give messages 1001, 1002
        // and 1003.
        assertTrue(script.run("state [\"s1\"]").contains("callback s1 1 true 1001"));
        assertTrue(script.run("bluetooth off", "state [\"s2\"]").contains("callback s2 1 false 1002"));
        assertTrue(script.run("bluetooth none", "state [\"s3\"]").contains("callback s3 1 false 1003"));
    }

    @Test
    public void scanReportsTheMapThenFinishesUnlessCancelled() throws Exception {
        String output = script.run("scan [\"s1\"]");
        // After 1011, each map entry is keyed by MAC and holds [name, rssi, MAC]; the second map
        // holds both tags.
        assertTrue(output, output.contains("callback s1 1 true 1011"));
        assertTrue(output, output.contains("callback s1 1 true {\"" + A + "\":[\"one\",-60,\"" + A + "\"]}"));
        assertTrue(output, output.contains("callback s1 1 true {\"" + B + "\":[\"two\",-70,\"" + B + "\"],\"" + A + "\":[\"one\",-60,\"" + A + "\"]}"));

        // A connectNow to a MAC no tag answers still gets 1023 and 1025. The trailing newline in
        // those checks rules out a longer message sharing the prefix.
        output = script.run("cancelScan [\"x\"]", "connectNow [\"n\",\"AA:BB:CC:DD:EE:09\"]", "scan [\"s2\"]", "wait 30000");
        assertTrue(output, output.contains("callback x 1 false 1013"));
        assertTrue(output, output.contains("callback n 1 true 1023\n"));
        assertTrue(output, output.contains("callback n 1 true 1025\n"));
        assertTrue(output, output.contains("callback s2 1 true 1012"));
        // The scan cancelled before the wait never reports 1012, while s2 does within 30 s.
        assertFalse(output, output.contains("callback s1 1 true 1012"));
    }

    @Test
    public void connectSendsServicesThenRefusesRepeatsAndUnknownMacs() throws Exception {
        script.run("scan [\"s\"]");
        String output = script.run("connect [\"c1\",\"" + A + "\"]", "wait 700");
        assertTrue(output, output.contains("callback c1 1 true 1023"));
        assertTrue(output, output.contains("callback c1 1 true 1024"));
        // The "26" equals the characteristic's property bits READ, WRITE and NOTIFY: 2 + 8 + 16.
        assertTrue(output, output.contains("callback c1 1 true {\"" + SERVICE + "\":{\"" + CHAR + "\":[\"26\",\"" + CHAR + "\"]}}"));

        assertTrue(script.run("connect [\"c2\",\"" + A + "\"]").contains("callback c2 1 true 1027"));
        String unknown = script.run("connect [\"c3\",\"AA:BB:CC:DD:EE:09\"]", "wait 500");
        // The regex removes every line that is not a c3 callback, so the unknown MAC must fail
        // exactly once, with 1026.
        assertEquals("callback c3 1 false 1026\n", unknown.replaceAll("(?m)^(?!callback c3 ).*\n", ""));
    }

    @Test
    public void isConnectFollowsTheLinkUntilItIsCancelled() throws Exception {
        // isConnect gives 1022 before a link exists and 1021 once connected; cancelling A answers
        // its connectNow callback with 1032 and leaves B linked.
        assertTrue(script.run("isConnect [\"i0\",\"" + A + "\"]").contains("callback i0 1 false 1022"));
        script.run("scan [\"s\"]", "connectNow [\"a\",\"" + A + "\"]", "connectNow [\"b\",\"" + B + "\"]");
        assertTrue(script.run("isConnect [\"i1\",\"" + A + "\"]").contains("callback i1 1 false 1021"));

        String output = script.run("cancelConnect [\"x\",\"" + A + "\"]", "isConnect [\"i2\",\"" + A + "\"]", "isConnect [\"i3\",\"" + B + "\"]");
        assertTrue(output, output.contains("callback a 1 true 1032"));
        assertTrue(output, output.contains("callback i2 1 false 1022"));
        assertTrue(output, output.contains("callback i3 1 false 1021"));

        output = script.run("cancelAllConnect [\"all\"]", "isConnect [\"i4\",\"" + B + "\"]");
        assertTrue(output, output.contains("callback all 1 false all connect cancelled"));
        assertTrue(output, output.contains("callback b 1 true 1032"));
        assertTrue(output, output.contains("callback i4 1 false 1022"));
    }

    @Test
    public void notifyWriteAndReadGoThroughTheTag() throws Exception {
        script.run("scan [\"s\"]", "connectNow [\"a\",\"" + A + "\"]");
        assertTrue(script.run("notify " + CHAR_A.replace("\"c\"", "\"n\"") + "]").contains("callback n 1 true 1041"));

        String output = script.run("write " + CHAR_A.replace("\"c\"", "\"w\"") + ",\"0AFF\"]", "read " + CHAR_A.replace("\"c\"", "\"r\"") + "]");
        assertTrue(output, output.contains("callback w 1 false write success"));
        // The write reaches the subscription opened by notify, and the written hex comes back
        // lowercase; the read returns the same value.
        assertTrue(output, output.contains("callback n 1 true 0aff"));
        assertTrue(output, output.contains("callback r 1 false 0aff"));

        assertTrue(script.run("cancelNotify " + CHAR_A.replace("\"c\"", "\"x\"") + "]").contains("callback x 1 false 1043"));
        output = script.run("write " + CHAR_A.replace("\"c\"", "\"w\"") + ",\"A1B2\"]", "read " + CHAR_A.replace("\"c\"", "\"r\"") + "]");
        assertTrue(output, output.contains("callback r 1 false a1b2"));
        // After cancelNotify the write is still stored and read back, but no notification line
        // appears.
        assertFalse(output, output.contains("callback n "));
    }

    @Test
    public void operationsOnADeviceNotConnectedOrUnknownFailOnce() throws Exception {
        script.run("scan [\"s\"]");
        String output = script.run("write " + CHAR_A + ",\"0AFF\"]", "read " + CHAR_A + "]", "notify " + CHAR_A + "]", "cancelNotify " + CHAR_A + "]", "wait 100");
        // Only callback lines are kept, so each of the four operations on a scanned but
        // unconnected tag must fail exactly once, with 1028.
        assertEquals("callback c 1 false 1028\n".repeat(4), output.replaceAll("(?m)^(?!callback).*\n", ""));
        String unknown = CHAR_A.replace(A, "AA:BB:CC:DD:EE:09");
        output = script.run("write " + unknown + ",\"0AFF\"]", "read " + unknown + "]", "notify " + unknown + "]", "wait 100");
        // On an unknown MAC the three operations each fail once, with 1026.
        assertEquals("callback c 1 false 1026\n".repeat(3), output.replaceAll("(?m)^(?!callback).*\n", ""));
    }
}
