/* Stand-in of a class of the target app, which the hooks name; it holds only what they look up, set or call. */
package com.bilibili.ship.theseus2.united.page.intro.module.relate;

import java.util.ArrayList;
import java.util.List;

/** Takes a loaded module of related cards and gives the links that the page will show. */
public class DetailRelateRepository {
    public List<String> showCards(RelateCardsModule module) {
        List<String> links = new ArrayList<>();
        for (RelateTab tab : module.getTabs()) {
            for (RelateCard card : tab.getCards()) links.add(card.getUri());
        }
        return links;
    }
}
