/*
 * Every getter reads its system property at each call, so a value set later applies to the next
 * request; the tests rely on this to switch eid.baseUrl between server paths.
 */
package com.sunmi.eidlibrary;

/**
 * Where the SDK's servers are, read from Java system properties. The defaults point at this machine.
 */
public final class EidConfig {

    public static String getBaseUrl() {
        return System.getProperty("eid.baseUrl", "http://127.0.0.1:8080/");
    }

    static String getIp() {
        return System.getProperty("eid.ip", "127.0.0.1");
    }

    static int getPort() {
        // Integer.getInteger falls back to the default when the property is missing or not a valid
        // integer.
        return Integer.getInteger("eid.port", 9989);
    }

    static int getEnvCode() {
        return Integer.getInteger("eid.envCode", 1);
    }
}
