// Stand-in for the OpenTok Android SDK (the SDK and its video service can't be had here): a stream
// that a publisher sends into a session; it follows its publisher's audio and video state.
package com.opentok.android;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Stream {
    private final String streamId = UUID.randomUUID().toString();
    private final PublisherKit publisher;
    final List<SubscriberKit> subscribers = new ArrayList<>();

    Stream(PublisherKit publisher) {
        this.publisher = publisher;
    }

    public String getStreamId() {
        return streamId;
    }

    public boolean hasVideo() {
        return publisher.getPublishVideo();
    }

    public boolean hasAudio() {
        return publisher.getPublishAudio();
    }

    public int getVideoHeight() {
        return publisher.getPublishVideo() ? publisher.resolution.height : 0;
    }
}
