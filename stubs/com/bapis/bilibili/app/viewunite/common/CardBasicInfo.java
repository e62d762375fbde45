/* Stand-in of a class of the target app, which the hooks name; it holds only what they look up, set or call. */
package com.bapis.bilibili.app.viewunite.common;

public class CardBasicInfo {
    private final String uri;

    public CardBasicInfo(String uri) {
        this.uri = uri;
    }

    public String getUri() {
        return uri;
    }
}
