package org.jsoup.nodes;

import org.a.c.c;

/**
 * Stand-in for jsoup's Document under the short name {@code f}: wraps a real
 * org.jsoup.nodes.Document.
 */
public class f {
    private final Document document;

    public f(Document document) {
        this.document = document;
    }

    /** select: the matches of the CSS query. */
    public c a(String cssQuery) {
        return new c(document.select(cssQuery));
    }
}
