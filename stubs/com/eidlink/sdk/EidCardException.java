/* Stand-in for the eID card SDK's error (see EidCard). */
package com.eidlink.sdk;

public class EidCardException extends Exception {
    public EidCardException(String message) {
        super(message);
    }
}
