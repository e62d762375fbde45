/* Stand-in of a class of the target app, which the hooks name; it holds only what they look up, set or call. */
package com.bilibili.ship.theseus2.united.page.intro.module.relate;

import java.util.List;

public class RelateCardsModule {
    private final List<RelateTab> tabs;

    public RelateCardsModule(List<RelateTab> tabs) {
        this.tabs = tabs;
    }

    public List<RelateTab> getTabs() {
        return tabs;
    }
}
