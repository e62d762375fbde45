/* Stand-in of a class of the target app, which the hooks name; it holds only what they look up, set or call. */
package com.bilibili.ship.theseus2.united.page.intro.module.relate;

public class RelateCard {
    private final String title;
    private final String uri;

    public RelateCard(String title, String uri) {
        this.title = title;
        this.uri = uri;
    }

    public String getUri() {
        return uri;
    }
}
