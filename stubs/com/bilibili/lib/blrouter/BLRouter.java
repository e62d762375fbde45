/* Stand-in of a class of the target app, which the hooks name; it holds only what they look up, set or call. */
package com.bilibili.lib.blrouter;

/** The app's router; newCall gives the request that the call will open. */
public class BLRouter {
    public RouteRequest newCall(RouteRequest request) {
        return request;
    }
}
