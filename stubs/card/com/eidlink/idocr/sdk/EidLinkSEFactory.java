package com.eidlink.idocr.sdk;

import android.text.TextUtils;

import com.eidlink.idocr.sdk.bean.EidlinkInitParams;
import com.eidlink.idocr.sdk.listener.OnEidInitListener;

/**
 * Stand-in for the card SDK's factory (an NFC card-reading device and its maker's cloud, which
 * can't be had here): the handle is ready for a non-empty cid.
 */
public final class EidLinkSEFactory {

    public static EidLinkSE getEidLinkSE(EidlinkInitParams params, OnEidInitListener listener) {
        if (TextUtils.isEmpty(params.cid)) {
            listener.onFailed(-13001);
        } else {
            listener.onSuccess();
        }
        return new EidLinkSE(params.cid);
    }
}
