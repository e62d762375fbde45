/* Stand-in of a class of the target app, which the hooks name; it holds only what they look up, set or call. */
package com.bilibili.ship.theseus2.united.page.story;

import java.util.ArrayList;
import java.util.List;

/** The player's story entrance: records each entrance it shows; its flows tell whether the entrance is visible. */
public class StoryEntranceService {
    public final List<StoryControlSource> shown = new ArrayList<>();

    public enum StoryControlSource { BUTTON, AUTO }

    public String showStoryEntrance(StoryControlSource source) {
        shown.add(source);
        return "story entrance from " + source;
    }

    public static class verticalStoryVisibleBaseFlow$1 {
        private final boolean visible;

        public verticalStoryVisibleBaseFlow$1(boolean visible) {
            this.visible = visible;
        }

        public Object invokeSuspend(Object result) {
            return visible;
        }
    }

    public static class landscapeStoryVisibleBaseFlow$1 {
        private final boolean visible;

        public landscapeStoryVisibleBaseFlow$1(boolean visible) {
            this.visible = visible;
        }

        public Object invokeSuspend(Object result) {
            return visible;
        }
    }
}
