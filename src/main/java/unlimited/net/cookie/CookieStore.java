package unlimited.net.cookie;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLConnection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The JVM's cookie handler: it keeps every cookie a server sets, and sends
 * them only where addCookies is called, so that none goes out twice.
 */
public class CookieStore extends CookieHandler {

    private static CookieStore instance;

    private final CookieManager cookies = new CookieManager(null, CookiePolicy.ACCEPT_ALL);

    /**
     * @return the one store, installed as the JVM's cookie handler
     */
    public static synchronized CookieStore getInstance() {
        if (instance == null) {
            instance = new CookieStore();
            CookieHandler.setDefault(instance);
        }
        return instance;
    }

    @Override
    public Map<String, List<String>> get(URI uri, Map<String, List<String>> requestHeaders) {
        return Collections.emptyMap();
    }

    @Override
    public void put(URI uri, Map<String, List<String>> responseHeaders) throws IOException {
        cookies.put(uri, responseHeaders);
    }

    /**
     * Sets the cookies stored for the connection's url as its Cookie header.
     *
     * @param connection a connection not yet opened
     */
    public void addCookies(URLConnection connection) throws IOException {
        List<HttpCookie> stored;
        try {
            stored = cookies.getCookieStore().get(connection.getURL().toURI());
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
        StringBuilder header = new StringBuilder();
        for (HttpCookie cookie : stored) {
            header.append(header.length() == 0 ? "" : "; ").append(cookie.getName()).append('=').append(cookie.getValue());
        }
        if (header.length() != 0) {
            connection.setRequestProperty("Cookie", header.toString());
        }
    }
}
