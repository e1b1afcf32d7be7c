/*
 * Map.of builds an immutable table, so get gives null for any code not listed, such as -7; the
 * tests expect such codes reported as "code:msg" instead.
 */
package com.sunmi.eidlibrary;

import java.util.Map;

final class EidConstants {

    // 读卡SDK错误码与提示信息
    static final Map<Integer, String> ERROR_CODE = Map.of(
            -3, "Card read failed, please place the card again.",
            -13001, "CID is empty.",
            -13002, "CID is invalid.",
            -13003, "CID has expired.",
            -53009, "Server IP is invalid.",
            -53010, "Server port is invalid.",
            -53011, "Server cannot be reached.");
}
