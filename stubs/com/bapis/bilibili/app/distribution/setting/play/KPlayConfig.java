/* Stand-in of a class of the target app, which the hooks name; it holds only what they look up, set or call. */
package com.bapis.bilibili.app.distribution.setting.play;

import com.bapis.bilibili.app.distribution.KBoolValue;

public class KPlayConfig {
    private final KBoolValue shouldAutoStory;
    private final KBoolValue landscapeAutoStory;

    public KPlayConfig(KBoolValue shouldAutoStory, KBoolValue landscapeAutoStory) {
        this.shouldAutoStory = shouldAutoStory;
        this.landscapeAutoStory = landscapeAutoStory;
    }

    public KBoolValue getShouldAutoStory() {
        return shouldAutoStory;
    }

    public KBoolValue getLandscapeAutoStory() {
        return landscapeAutoStory;
    }
}
