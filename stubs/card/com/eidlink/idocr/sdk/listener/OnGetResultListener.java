package com.eidlink.idocr.sdk.listener;

import com.eidlink.idocr.sdk.bean.EidlinkResult;

/**
 * Stand-in for the card SDK's read listener.
 */
public abstract class OnGetResultListener {

    public void onStart() {
    }

    public abstract void onSuccess(EidlinkResult result);

    public abstract void onFailed(int code, String msg);
}
