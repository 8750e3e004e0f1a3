package xyz.belretra.http;

import java.net.InetSocketAddress;

/**
 * Proxy server: its type and address. {@link #type()} and {@link #address()} give java.net's
 * view, DIRECT with no address for a direct connection.
 */
public class Proxy extends java.net.Proxy {
    /**
     * Тип прокси
     */
    public enum Type {
        direct,
        http,
        socks
    }

    /**
     * Type.direct needs no address; http and socks read proxyAddress in address().
     */
    protected final Type proxyType;
    protected final InetAddress proxyAddress;

    /**
     * @param type proxy type
     * @param address proxy address; not read for direct
     */
    public Proxy(Type type, InetAddress address) {
        // java.net.Proxy takes no DIRECT type, so the base gets a placeholder and type() and
        // address() answer from the fields.
        super(java.net.Proxy.Type.HTTP, InetSocketAddress.createUnresolved("localhost", 0));
        if (type == null) throw new IllegalArgumentException("type==null");
        this.proxyType = type;
        this.proxyAddress = address;
    }

    @Override
    public Proxy clone() {
        return new Proxy(proxyType, proxyAddress != null ? proxyAddress.clone() : null);
    }

    @Override
    public java.net.Proxy.Type type() {
        // Maps the own type to java.net's; any other value, which is direct, gives DIRECT.
        switch (proxyType) {
            case http:
                return java.net.Proxy.Type.HTTP;
            case socks:
                return java.net.Proxy.Type.SOCKS;
            default:
                return java.net.Proxy.Type.DIRECT;
        }
    }

    @Override
    public InetSocketAddress address() {
        // Direct gives null, as java.net gives for a DIRECT proxy.
        return proxyType == Type.direct ? null : proxyAddress.getInetSocketAddress();
    }
}
