/*
 * Stand-in for FingerprintJS Pro's FingerprintJSFactory (com.fingerprintjs.android.fpjs_pro), which
 * no registry here serves. Creates the stand-in client for a context.
 */
package com.fingerprintjs.android.fpjs_pro;

import android.content.Context;

public class FingerprintJSFactory {
    private final Context context;

    public FingerprintJSFactory(Context context) {
        this.context = context;
    }

    public FingerprintJS createInstance(Configuration configuration) {
        return new FingerprintJS(context, configuration);
    }
}
