/* Stand-in of a class of the target app, which the hooks name; it holds only what they look up, set or call. */
package com.bilibili.pegasus.api.modelv2;

import com.bilibili.pegasus.api.model.BasicIndexItem;
import java.util.ArrayList;
import java.util.List;

public class PegasusFeedResponse {
    public List<BasicIndexItem> items = new ArrayList<>();
}
