// Stand-in for the OpenTok Android SDK (the SDK and its video service can't be had here): the
// camera publisher and its builder.
package com.opentok.android;

import android.content.Context;

public class Publisher extends PublisherKit {
    public enum CameraCaptureResolution {
        MEDIUM(480);

        final int height;

        CameraCaptureResolution(int height) {
            this.height = height;
        }
    }

    private Publisher(Context context, CameraCaptureResolution resolution) {
        super(context, resolution);
    }

    public static class Builder {
        private final Context context;
        private CameraCaptureResolution resolution = CameraCaptureResolution.MEDIUM;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder resolution(CameraCaptureResolution resolution) {
            this.resolution = resolution;
            return this;
        }

        public Publisher build() {
            return new Publisher(context, resolution);
        }
    }
}
