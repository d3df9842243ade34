package org.a;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.f;

import java.io.IOException;

/**
 * Stand-in for jsoup's entry point and Connection under the short name {@code c_2}: hands on to
 * the real jsoup library.
 */
public class c_2 {
    private final Connection connection;

    private c_2(Connection connection) {
        this.connection = connection;
    }

    /** Jsoup.connect: a connection to the URL. */
    public static c_2 a(String url) {
        return new c_2(Jsoup.connect(url));
    }

    /** userAgent. */
    public c_2 b(String userAgent) {
        connection.userAgent(userAgent);
        return this;
    }

    /** get: fetches and parses the page. */
    public f a() throws IOException {
        return new f(connection.get());
    }
}
