/*
 * Single callback shared by init, openReader and EidReader.read; the tests record each call as
 * "code message".
 */
package com.sunmi.eidlibrary;

/**
 * Receives every result of the SDK as a code and a message.
 */
public interface EidCall {

    void onCallData(int code, String msg);
}
