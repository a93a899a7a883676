// Part of the working replacement of the FastBle Bluetooth LE library (not served by any registry),
// written from the plug-in's calls.
package com.clj.fastble.scan;

public class BleScanRuleConfig {

    private boolean autoConnect = false;
    private long scanTimeOut = 10000;

    public boolean isAutoConnect() {
        return autoConnect;
    }

    public long getScanTimeOut() {
        return scanTimeOut;
    }

    public static class Builder {

        private final BleScanRuleConfig config = new BleScanRuleConfig();

        /** The autoConnect argument of each connection. */
        public Builder setAutoConnect(boolean autoConnect) {
            config.autoConnect = autoConnect;
            return this;
        }

        /** How long a scan runs, in milliseconds. */
        public Builder setScanTimeOut(long scanTimeOut) {
            config.scanTimeOut = scanTimeOut;
            return this;
        }

        public BleScanRuleConfig build() {
            return config;
        }
    }
}
