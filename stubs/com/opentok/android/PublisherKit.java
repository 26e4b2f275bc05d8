// Stand-in for the OpenTok Android SDK (the SDK and its video service can't be had here): the
// camera and microphone side of a call. The view is a plain View (renderer stand-in).
package com.opentok.android;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;

public class PublisherKit {
    public interface PublisherListener {
        void onStreamCreated(PublisherKit publisher, Stream stream);

        void onStreamDestroyed(PublisherKit publisher, Stream stream);

        void onError(PublisherKit publisher, OpentokError error);
    }

    final Publisher.CameraCaptureResolution resolution;
    private final View view;
    private PublisherListener publisherListener;
    private boolean publishAudio = true;
    private boolean publishVideo = true;
    Stream stream;

    PublisherKit(Context context, Publisher.CameraCaptureResolution resolution) {
        this.view = new View(context);
        this.resolution = resolution;
    }

    public void setPublisherListener(PublisherListener listener) {
        this.publisherListener = listener;
    }

    PublisherListener getPublisherListener() {
        return publisherListener;
    }

    public View getView() {
        return view;
    }

    public boolean getPublishAudio() {
        return publishAudio;
    }

    public void setPublishAudio(boolean publishAudio) {
        this.publishAudio = publishAudio;
    }

    public boolean getPublishVideo() {
        return publishVideo;
    }

    /**
     * Subscribers to this publisher's stream hear the change, as the service reports it.
     */
    public void setPublishVideo(boolean publishVideo) {
        boolean changed = this.publishVideo != publishVideo;
        this.publishVideo = publishVideo;
        if (changed && stream != null) {
            for (SubscriberKit subscriber : new ArrayList<>(stream.subscribers)) {
                SubscriberKit.VideoListener listener = subscriber.getVideoListener();
                if (listener == null) continue;
                if (publishVideo) listener.onVideoEnabled(subscriber, "publishVideo");
                else listener.onVideoDisabled(subscriber, "publishVideo");
            }
        }
    }
}
