package com.garlator.dyrz.utils;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;

/** Maps the check server's codes to the SDK's, and builds the data the eID check signs. */
public class Utils {
    private static final SecureRandom RANDOM = new SecureRandom();

    /** The SDK code for a server error code: "1001" bad request, "1002" bad signature, "3002" otherwise. */
    public static String getServerErrCode(String errCode) {
        if ("invalid_request".equals(errCode)) {
            return "1001";
        } else if ("invalid_sign".equals(errCode)) {
            return "1002";
        }
        return "3002";
    }

    /** The SDK code for a verify result other than 1 (passed). */
    public static String getVerifyErrCode(int verify) {
        switch (verify) {
            case 2:
                return "2005";
            case 3:
                return "2006";
            default:
                return "2007";
        }
    }

    public static String getVerifyErrInfo(int verify) {
        switch (verify) {
            case 2:
                return "信息不一致";
            case 3:
                return "查无此人";
            default:
                return "认证未通过";
        }
    }

    public static String getBizTime() {
        return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
    }

    public static String getRandom16Number() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            sb.append(RANDOM.nextInt(10));
        }
        return sb.toString();
    }
}
