package com.alderel.um.dao;

/**
 * Holds the result string of the last request, set by MainActivity before it wakes the caller.
 */
public class Result {
    private static volatile String payResult = "";

    public static void setPayResult(String result) {
        payResult = result;
    }

    public static String getPayResult() {
        return payResult;
    }
}
