package com.alderel.um.dao;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * The embedding app's entry: starts MainActivity with the request extras and waits, off the main
 * thread, until MainActivity stores the result and notifies sLock.
 */
public class UniTrust {
    public static final Object sLock = new Object();

    /**
     * Blocks until the request ends and returns its result string. Must not be called on the main
     * thread, since MainActivity runs there.
     */
    public static String request(Context context, Bundle extras) throws InterruptedException {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtras(extras);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        synchronized (sLock) {
            Result.setPayResult("");
            context.startActivity(intent);
            sLock.wait();
        }
        return Result.getPayResult();
    }
}
