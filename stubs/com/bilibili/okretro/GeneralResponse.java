/* Stand-in of a class of the target app, which the hooks name; it holds only what they look up, set or call. */
package com.bilibili.okretro;

public class GeneralResponse<T> {
    public T data;
}
