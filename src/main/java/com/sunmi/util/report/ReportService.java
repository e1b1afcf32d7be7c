/*
 * Posts a ReportInfo and only logs the outcome, so a failed upload is neither retried nor passed
 * to any EidCall.
 */
package com.sunmi.util.report;

import com.sunmi.eidlibrary.EidConfig;
import com.sunmi.util.HttpClient;
import com.sunmi.util.Logger;

/**
 * Uploads reports to the report endpoint.
 */
public final class ReportService {

    public static final class Holder {
        /**
         * Holder idiom: instance is built on first access to Holder, and class initialization
         * makes that thread-safe.
         */
        public static final ReportService instance = new ReportService();
    }

    public void upload(ReportInfo info) {
        // The base URL is read at each upload, so it follows later changes to eid.baseUrl, and it
        // must end with "/" for the path to join.
        HttpClient.post(EidConfig.getBaseUrl() + "v2/api/eid/report", info,
                (code, message) -> Logger.debug("ReportService", "upload: code:" + code + ",msg:" + message));
    }
}
