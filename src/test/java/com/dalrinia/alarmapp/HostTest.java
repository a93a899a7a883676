package com.dalrinia.alarmapp;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HostTest {

    @Test
    public void pluginStartsAndAnswersCallsEvenAfterOneThrows() throws Exception {
        Script script = new Script();
        assertTrue(script.run().contains("ERROR: 【android】调用onstart()"));

        String output = script.run("cancelAllConnect [\"c1\"]", "isConnect [\"i1\",\"AA:BB:CC:DD:EE:01\"]", "cancelAllConnect [\"c2\"]");
        assertTrue(output, output.contains("callback c1 1 false all connect cancelled"));
        assertTrue(output, output.contains("error isConnect: java.lang.NullPointerException"));
        assertTrue(output, output.contains("callback c2 1 false all connect cancelled"));
    }
}
