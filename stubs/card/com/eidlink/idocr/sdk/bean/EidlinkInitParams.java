package com.eidlink.idocr.sdk.bean;

import android.content.Context;

/**
 * Stand-in for the card SDK's init parameters; the stand-in reads only the cid.
 */
public class EidlinkInitParams {

    public final String cid;

    public EidlinkInitParams(Context context, String cid, String ip, int port, int envCode) {
        this.cid = cid;
    }
}
