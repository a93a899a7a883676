// Stand-in for the hybrid-app runtime's entry activity, which hosts the pages (the runtime is not
// served by any registry).
package io.dcloud.application;

import android.app.Activity;

public class EntryActivity extends Activity {
}
