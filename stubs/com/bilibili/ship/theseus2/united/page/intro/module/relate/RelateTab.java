/* Stand-in of a class of the target app, which the hooks name; it holds only what they look up, set or call. */
package com.bilibili.ship.theseus2.united.page.intro.module.relate;

import java.util.List;

public class RelateTab {
    private final List<RelateCard> cards;

    public RelateTab(List<RelateCard> cards) {
        this.cards = cards;
    }

    public List<RelateCard> getCards() {
        return cards;
    }
}
