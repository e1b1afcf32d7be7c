/*
 * Holds the card SDK handle, which EidCore passes in and can later swap through updateEidReader,
 * so a reader opened before authorization starts reading once a handle is set.
 */
package com.sunmi.eidlibrary;

import android.nfc.Tag;

import com.eidlink.idocr.sdk.EidLinkSE;

/**
 * Reads ID cards through the card SDK handle that EidCore opens. Results go to the EidCall given
 * to openReader.
 */
public final class EidReader {

    private EidLinkSE eid;

    EidReader(EidLinkSE eid) {
        this.eid = eid;
    }

    void updateEidReader(EidLinkSE eid) {
        this.eid = eid;
    }

    /**
     * 读卡. Does nothing while the SDK is not authorized.
     *
     * @param tag the NFC tag that the app received
     */
    public void read(Tag tag) {
        // A null handle makes read a silent no-op: no callback fires, as the test expects for a
        // read made before init answers.
        if (eid != null) {
            // Each read gets a fresh EidCore.ReadResultListener, so results go through EidCore
            // rather than to a stored EidCall.
            eid.readCard(tag, new EidCore.ReadResultListener());
        }
    }
}
