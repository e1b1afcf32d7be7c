/*
 * Device and app identity sent to the verify endpoint; the tests expect appid, package_name,
 * app_name and model in the posted body.
 */
package com.sunmi.bean;

/**
 * The body of the verify request; the field names are the JSON names.
 */
public class VerifyRequestBean {

    public String msn;
    public String imei;
    public String appid;
    public String package_name;
    public String app_name;
    public String model;
}
