/* Stand-in of a class of the target app, which the hooks name; it holds only what they look up, set or call. */
package com.bapis.bilibili.app.distribution;

public class KBoolValue {
    private final boolean value;

    public KBoolValue() {
        this(false);
    }

    public KBoolValue(boolean value) {
        this.value = value;
    }

    public boolean getValue() {
        return value;
    }
}
