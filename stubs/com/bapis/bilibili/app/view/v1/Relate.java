/* Stand-in of a class of the target app, which the hooks name; it holds only what they look up, set or call. */
package com.bapis.bilibili.app.view.v1;

public class Relate {
    private final String uri;
    private final String goto_;

    public Relate(String uri, String goto_) {
        this.uri = uri;
        this.goto_ = goto_;
    }

    public String getUri() {
        return uri;
    }

    public String getGoto() {
        return goto_;
    }
}
