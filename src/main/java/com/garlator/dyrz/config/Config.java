/*
 * AuthRequest.post appends each path to the base URL plus "/v1", so auth_token posts to
 * ".../v1/auth/token".
 */
package com.garlator.dyrz.config;

/** Paths of the check server's endpoints, below "/v1". */
public class Config {
    public static final String auth_tencent = "/auth/tencent/biztoken";
    public static final String auth_detect_info = "/auth/tencent/detectinfo";
    public static final String auth_token = "/auth/token";
    public static final String auth_mobile = "/auth/mobile";
    public static final String auth_bank = "/auth/bankcard";
    public static final String auth_alipay = "/auth/alipay";
    public static final String auth_eshimin = "/auth/eshimin";
}
