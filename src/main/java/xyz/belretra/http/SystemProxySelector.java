package xyz.belretra.http;

import java.io.IOException;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * The JVM's own proxy settings: hands on to {@link ProxySelector#getDefault()}, and gives no proxy
 * when there is none.
 */
public class SystemProxySelector extends ProxySelector {
    @Override
    public List<java.net.Proxy> select(URI uri) {
        // The default is read on every call, so a later ProxySelector.setDefault takes effect.
        // With no default, select gives an empty list and connectFailed does nothing.
        ProxySelector ps = ProxySelector.getDefault();
        return ps != null ? ps.select(uri) : new ArrayList<java.net.Proxy>();
    }

    @Override
    public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
        ProxySelector ps = ProxySelector.getDefault();
        if (ps != null) ps.connectFailed(uri, sa, ioe);
    }
}
