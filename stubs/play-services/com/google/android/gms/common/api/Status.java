/*
 * Stand-in for Google Play Services, a host program on the device that these machines lack:
 * only the members that the app calls. See the README.
 */
package com.google.android.gms.common.api;

/** The outcome of a call into Play Services, as the place picker reports an error. */
public final class Status {
    private final String statusMessage;

    /**
     * The library's Status constructors take a status code; this one takes a message only.
     */
    public Status(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    public String getStatusMessage() {
        return statusMessage;
    }
}
