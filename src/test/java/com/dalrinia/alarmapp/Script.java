package com.dalrinia.alarmapp;

import com.dalrinia.alarmapp.example.Host;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

/** Runs script lines through the example's host and hands back what it printed. */
class Script {

    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private final Host host;

    Script() throws Exception {
        host = new Host(new PrintStream(printed, true, "UTF-8"));
    }

    /** Runs the lines, and returns what was printed since the last call. */
    synchronized String run(String... lines) throws Exception {
        for (String line : lines) {
            host.run(line);
        }
        String output = printed.toString(StandardCharsets.UTF_8);
        printed.reset();
        return output;
    }
}
