/* Stand-in of a class of the target app, which the hooks name; it holds only what they look up, set or call. */
package com.bilibili.okretro.call;

/** A network call; here it answers with the body it was made with. */
public class BiliCall {
    private final Object body;

    public BiliCall(Object body) {
        this.body = body;
    }

    public Result execute() {
        return new Result(body);
    }

    public static final class Result {
        private final Object body;

        Result(Object body) {
            this.body = body;
        }

        public Object body() {
            return body;
        }
    }
}
