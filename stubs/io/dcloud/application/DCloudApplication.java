// Stand-in for the hybrid-app runtime's Application (the runtime is not served by any registry).
package io.dcloud.application;

import android.app.Application;

public class DCloudApplication extends Application {

    private static DCloudApplication self;

    public static DCloudApplication self() {
        return self;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        self = this;
    }
}
