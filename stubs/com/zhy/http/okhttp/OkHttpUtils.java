/*
 * Stand-in for okhttputils (com.zhy.http.okhttp), which no registry serves: the members the SDK
 * calls, handing on to okhttp3 and calling back on the main thread.
 */
package com.zhy.http.okhttp;

import com.zhy.http.okhttp.builder.PostFormBuilder;

public class OkHttpUtils {
    public static PostFormBuilder post() {
        return new PostFormBuilder();
    }
}
