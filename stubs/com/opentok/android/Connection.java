// Stand-in for the OpenTok Android SDK (the SDK and its video service can't be had here): one
// client's connection to a session.
package com.opentok.android;

import java.util.UUID;

public class Connection {
    private final String connectionId = UUID.randomUUID().toString();

    public String getConnectionId() {
        return connectionId;
    }
}
