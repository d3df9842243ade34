package org.a.c;

import org.jsoup.nodes.Element;
import org.jsoup.nodes.h;
import org.jsoup.select.Elements;

import java.util.Iterator;

/**
 * Stand-in for jsoup's Elements under the short name {@code c}: wraps a real
 * org.jsoup.select.Elements and hands out its elements as {@link h}.
 */
public class c implements Iterable<h> {
    private final Elements elements;

    public c(Elements elements) {
        this.elements = elements;
    }

    /** select: the matches of the CSS query within these elements. */
    public c a(String cssQuery) {
        return new c(elements.select(cssQuery));
    }

    /** first: the first element, or null when there is none. */
    public h c() {
        Element first = elements.first();
        return first == null ? null : new h(first);
    }

    @Override
    public Iterator<h> iterator() {
        final Iterator<Element> it = elements.iterator();
        return new Iterator<h>() {
            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public h next() {
                return new h(it.next());
            }
        };
    }
}
