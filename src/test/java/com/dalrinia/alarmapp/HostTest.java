/*
 * Checks that constructing the host starts the plug-in, which logs its onstart error line, and
 * that a call is answered.
 */
package com.dalrinia.alarmapp;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HostTest {

    @Test
    public void pluginStartsAndAnswersCalls() throws Exception {
        Script script = new Script();
        // The first `run` with no lines returns what the constructor printed.
        assertTrue(script.run().contains("ERROR: 【android】调用onstart()"));
        assertTrue(script.run("cancelAllConnect [\"c1\"]").contains("callback c1 1 false all connect cancelled"));
    }
}
