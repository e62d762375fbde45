/* Stand-in of a class of the target app, which the hooks name; it holds only what they look up, set or call. */
package com.bilibili.pegasus.api.model;

import java.util.HashMap;
import java.util.Map;

/** A homepage feed card; getUri keeps the link in stringUriCache once read. */
public class BasicIndexItem {
    public String uri;
    public String cardGoto;
    public String goTo;
    public int cardGotoType;
    public int gotoType;
    public String param;
    public String storyCardIcon;
    public String stringUriCache;
    public Map<Object, Object> uriCache = new HashMap<>();

    public String getUri() {
        if (stringUriCache == null) stringUriCache = uri;
        return stringUriCache;
    }
}
