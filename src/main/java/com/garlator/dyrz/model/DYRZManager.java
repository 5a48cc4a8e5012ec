/*
 * One process-wide instance holds the running check's transaction id, build and trust flag; each
 * DYRZSDK.start overwrites all three.
 */
package com.garlator.dyrz.model;

/** Holds the values of the running check, set by DYRZSDK.start. */
public class DYRZManager {
    private static final DYRZManager INSTANCE = new DYRZManager();
    private String transactionId;
    /**
     * Zero until set, which AuthRequest treats as a release build.
     */
    private int build;
    private boolean appTrust;

    public static DYRZManager getInstance() {
        return INSTANCE;
    }

    public void set(String transactionId, int build, boolean appTrust) {
        this.transactionId = transactionId;
        this.build = build;
        this.appTrust = appTrust;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public int getBuild() {
        return build;
    }

    public boolean getAppTrust() {
        return appTrust;
    }
}
