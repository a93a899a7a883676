// Stand-in for the hybrid-app runtime's plug-in base class (the runtime is not served by any
// registry): only the members that the plug-in uses.
package io.dcloud.common.DHInterface;

import android.content.Context;
import android.os.Bundle;

public class StandardFeature {

    public Context mApplicationContext;

    /** Called by the runtime when the app starts; keeps the application context for the plug-in. */
    public void onStart(Context pContext, Bundle pSavedInstanceState, String[] pRuntimeArgs) {
        mApplicationContext = pContext.getApplicationContext();
    }
}
