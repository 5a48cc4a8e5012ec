/* Stand-in for okhttputils' RequestCall (see OkHttpUtils): timeouts, then an okhttp3 call. */
package com.zhy.http.okhttp.request;

import android.os.Handler;
import android.os.Looper;

import com.zhy.http.okhttp.callback.StringCallback;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class RequestCall {
    private static final OkHttpClient CLIENT = new OkHttpClient();
    private final Request request;
    private final OkHttpClient.Builder client = CLIENT.newBuilder();

    public RequestCall(Request request) {
        this.request = request;
    }

    /**
     * Zero turns this timeout off in OkHttp, whereas okhttputils treats zero as unset and keeps
     * its default.
     */
    public RequestCall connTimeOut(long ms) {
        client.connectTimeout(ms, TimeUnit.MILLISECONDS);
        return this;
    }

    public RequestCall writeTimeOut(long ms) {
        client.writeTimeout(ms, TimeUnit.MILLISECONDS);
        return this;
    }

    public RequestCall readTimeOut(long ms) {
        client.readTimeout(ms, TimeUnit.MILLISECONDS);
        return this;
    }

    /**
     * A null callback fails here, whereas okhttputils substitutes a no-op default callback.
     */
    public void execute(final StringCallback callback) {
        final Handler main = new Handler(Looper.getMainLooper());
        client.build().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, final IOException e) {
                main.post(() -> callback.onError(call, e, 0));
            }

            @Override
            public void onResponse(final Call call, Response response) {
                try {
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    final String body = response.body().string();
                    main.post(() -> callback.onResponse(body, 0));
                } catch (final IOException e) {
                    main.post(() -> callback.onError(call, e, 0));
                } finally {
                    response.close();
                }
            }
        });
    }
}
