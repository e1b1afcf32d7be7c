package com.eidlink.idocr.sdk.bean;

/**
 * Stand-in for the card SDK's read result.
 */
public class EidlinkResult {

    public String reqId;
}
