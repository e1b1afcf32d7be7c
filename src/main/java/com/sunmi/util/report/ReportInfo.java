/*
 * Flat record of one event; copy uses Object.clone, a shallow copy, which suffices because every
 * field is a primitive or an immutable String.
 */
package com.sunmi.util.report;

/**
 * One report of an authorization or a read, uploaded as JSON.
 */
public class ReportInfo implements Cloneable {

    public String msn;
    public String imei;
    public String appId;
    public String packageName;
    public String appName;
    public String model;
    public long timestamp;
    public String message;
    /**
     * The tests expect state 1 in the report after authorization and state 2 after a card read.
     */
    public int state;
    public String result;
    public int resultCode;

    public ReportInfo copy() {
        try {
            return (ReportInfo) clone();
        } catch (CloneNotSupportedException e) {
            // Cannot happen because the class implements Cloneable; AssertionError marks that.
            throw new AssertionError(e);
        }
    }
}
