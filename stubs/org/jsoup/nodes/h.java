package org.jsoup.nodes;

/**
 * Stand-in for jsoup's Element under the short name {@code h}: wraps a real
 * org.jsoup.nodes.Element.
 */
public class h {
    private final Element element;

    public h(Element element) {
        this.element = element;
    }

    /** html: the inner HTML. */
    public String t() {
        return element.html();
    }

    /** text: the combined text. */
    public String r() {
        return element.text();
    }

    /** child: the child element at the index. */
    public h a(int index) {
        return new h(element.child(index));
    }
}
