/* Stand-in of a class of the target app, which the hooks name; it holds only what they look up, set or call. */
package com.bilibili.lib.blrouter;

import android.net.Uri;

public class RouteRequest {
    private final Uri targetUri;

    RouteRequest(Uri targetUri) {
        this.targetUri = targetUri;
    }

    public Uri getTargetUri() {
        return targetUri;
    }

    public Builder newBuilder() {
        return new Builder(targetUri);
    }

    public static class Builder {
        private Uri targetUri;

        public Builder(Uri targetUri) {
            this.targetUri = targetUri;
        }

        public Builder(String targetUri) {
            this(Uri.parse(targetUri));
        }

        public Builder setTargetUri(Uri targetUri) {
            this.targetUri = targetUri;
            return this;
        }

        public RouteRequest build() {
            return new RouteRequest(targetUri);
        }
    }
}
