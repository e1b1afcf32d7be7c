/*
 * Static facade that only forwards to EidCore; the tests call init, then openReader, destroy in
 * teardown, and init again after destroy.
 */
package com.sunmi.eidlibrary;

import android.content.Context;

/**
 * The SDK's entry: authorize an appId, open the card reader, release all.
 */
public final class EidSDKFactory {

    public static void init(Context context, String appId, EidCall call) {
        EidCore.init(context, appId, call);
    }

    /**
     * count is passed through unchanged; the tests and the example always pass 1.
     */
    public static EidReader openReader(int count, EidCall call) {
        return EidCore.openReader(count, call);
    }

    public static void destroy() {
        EidCore.destroy();
    }
}
