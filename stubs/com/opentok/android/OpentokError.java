// Stand-in for the OpenTok Android SDK (the SDK and its video service can't be had here): an error
// reported by the service.
package com.opentok.android;

public class OpentokError {
    private final String message;

    public OpentokError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
