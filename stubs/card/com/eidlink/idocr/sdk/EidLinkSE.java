package com.eidlink.idocr.sdk;

import android.nfc.Tag;

import com.eidlink.idocr.sdk.bean.EidlinkResult;
import com.eidlink.idocr.sdk.listener.OnGetResultListener;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

/**
 * Stand-in for the card SDK's reader handle (an NFC card-reading device and its maker's cloud,
 * which can't be had here): a card's request id is derived from the cid and the tag's id.
 */
public class EidLinkSE {

    private final String cid;

    EidLinkSE(String cid) {
        this.cid = cid;
    }

    // The device's settings: the stand-in has no device to set.
    public void setReadCount(int count) {
    }

    public void setDeviceType(int type) {
    }

    public void readCard(Tag tag, OnGetResultListener listener) {
        listener.onStart();
        byte[] id = tag.getId();
        if (id == null || id.length == 0) {
            listener.onFailed(-3, "tag has no id");
            return;
        }
        EidlinkResult result = new EidlinkResult();
        result.reqId = UUID.nameUUIDFromBytes((cid + Arrays.toString(id)).getBytes(StandardCharsets.UTF_8)).toString();
        listener.onSuccess(result);
    }
}
