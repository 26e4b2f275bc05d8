// Stand-in for the OpenTok Android SDK (the SDK and its video service can't be had here): the
// receiving side of one stream. The view is a plain View (renderer stand-in).
package com.opentok.android;

import android.content.Context;
import android.view.View;

public class SubscriberKit {
    public interface VideoListener {
        void onVideoDataReceived(SubscriberKit subscriber);

        void onVideoDisabled(SubscriberKit subscriber, String reason);

        void onVideoEnabled(SubscriberKit subscriber, String reason);

        void onVideoDisableWarning(SubscriberKit subscriber);

        void onVideoDisableWarningLifted(SubscriberKit subscriber);
    }

    private final View view;
    private final Stream stream;
    private VideoListener videoListener;

    SubscriberKit(Context context, Stream stream) {
        this.view = new View(context);
        this.stream = stream;
    }

    public void setVideoListener(VideoListener listener) {
        this.videoListener = listener;
    }

    VideoListener getVideoListener() {
        return videoListener;
    }

    public View getView() {
        return view;
    }

    public Stream getStream() {
        return stream;
    }
}
