/*
 * A ProxySelector that gives one configured proxy for every URI, except URIs matched by an
 * exception pattern, which get a direct connection. The proxy and the exception collection are
 * guarded by the instance monitor. select copies both under that lock and then matches the URI
 * outside it. An unset proxy is created lazily as a direct proxy to localhost port 0.
 */
package xyz.belretra.http;

import java.io.IOException;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Выбор одного прокси сервера
 * 
 * для адресов из списка исключений прокси не используется
 * 
 */
public class OneProxy extends ProxySelector
{

    private static final Logger logger = Logger.getLogger(OneProxy.class.getName());
    /**
     * As in the other classes of this package, the level is read once at class load, and a null
     * level makes every flag true.
     */
    private static final java.util.logging.Level logLevel = logger.getLevel();
    private static final boolean isLogSevere = logLevel == null ? true : logLevel.intValue() <= Level.SEVERE.intValue();
    private static final boolean isLogWarning = logLevel == null ? true : logLevel.intValue() <= Level.WARNING.intValue();
    private static final boolean isLogInfo = logLevel == null ? true : logLevel.intValue() <= Level.INFO.intValue();
    private static final boolean isLogFine = logLevel == null ? true : logLevel.intValue() <= Level.FINE.intValue();
    private static final boolean isLogFiner = logLevel == null ? true : logLevel.intValue() <= Level.FINER.intValue();
    private static final boolean isLogFinest = logLevel == null ? true : logLevel.intValue() <= Level.FINEST.intValue();

    private static void logFine(String message, Object ... args)
    {
        logger.log(Level.FINE, message, args);
    }

    private static void logFiner(String message, Object ... args)
    {
        logger.log(Level.FINER, message, args);
    }

    private static void logFinest(String message, Object ... args)
    {
        logger.log(Level.FINEST, message, args);
    }

    private static void logInfo(String message, Object ... args)
    {
        logger.log(Level.INFO, message, args);
    }

    private static void logWarning(String message, Object ... args)
    {
        logger.log(Level.WARNING, message, args);
    }

    private static void logSevere(String message, Object ... args)
    {
        logger.log(Level.SEVERE, message, args);
    }

    private static void logException(Throwable ex)
    {
        logger.log(java.util.logging.Level.SEVERE, null, ex);
    }

    public OneProxy()
    {
    }

    /**
     * A null source gives a selector with no exceptions and a lazily made default proxy. Otherwise
     * the same pattern objects are added, and the proxy is the clone of src.getProxy(), which is
     * never null.
     */
    public OneProxy(OneProxy src)
    {
        if (src != null)
        {
            // Holding the source's lock keeps its exceptions and proxy consistent while they are
            // read.
            synchronized (src)
            {
                getExcepts().addAll(src.getExcepts());
                this.proxy = src.getProxy().clone();
            }
        }
    }

    @Override
    public OneProxy clone()
    {
        return new OneProxy(this);
    }

    private volatile Proxy proxy;

    public Proxy getProxy()
    {
        synchronized (this)
        {
            // The default is a direct proxy to localhost port 0.
            if (proxy == null)
            {
                proxy = new Proxy(Proxy.Type.direct, new InetAddress("localhost", 0));
            }
            return proxy;
        }
    }

    public void setProxy(Proxy proxy)
    {
        synchronized (this)
        {
            this.proxy = proxy;
        }
    }
    /**
     * LinkedHashSet keeps insertion order, which is the order select tests the patterns in.
     */
    private Collection<UrlPattern> excepts = new LinkedHashSet<UrlPattern>();

    public Collection<UrlPattern> getExcepts()
    {
        synchronized (this)
        {
            // After setExcepts(null), an empty set is recreated here on the next read.
            if (excepts == null)
            {
                excepts = new LinkedHashSet<UrlPattern>();
            }
            return excepts;
        }
    }

    public void setExcepts(Collection<UrlPattern> exceptSet)
    {
        synchronized (this)
        {
            // The caller's collection is stored as given, so later changes to it take effect in
            // select.
            this.excepts = exceptSet;
        }
    }

    @Override
    public List<java.net.Proxy> select(URI uri)
    {
        List<java.net.Proxy> lp = new ArrayList<java.net.Proxy>();
        java.net.Proxy tprx = null;
        ArrayList<UrlPattern> urls = new ArrayList<UrlPattern>();

        // The proxy and the patterns are cloned under the lock, so the matching below runs outside
        // it on private copies. toArray avoids iterating the live collection, and null entries are
        // dropped.
        synchronized (this)
        {
            tprx = this.getProxy().clone();
            Collection<UrlPattern> exc = getExcepts();
            for (UrlPattern uptr : exc.toArray(new UrlPattern[0]))
            {
                if (uptr != null)
                {
                    urls.add(uptr.clone());
                }
            }
        }

        if (uri == null)
        {
            // With no URI there is nothing to match, so the configured proxy is returned.
            lp.add(tprx);
            return lp;
        }

        for (UrlPattern up : urls)
        {
            if (up == null)
            {
                continue;
            }
            // The first matching pattern wins and the result is the single entry NO_PROXY.
            if (up.matched(uri))
            {
                lp.add(java.net.Proxy.NO_PROXY);
                return lp;
            }
        }
        // lp is still empty whenever this point is reached, so the result is always exactly one
        // entry.
        if (lp.isEmpty())
        {
            lp.add(tprx);
        }
        return lp;
    }

    /**
     * Failures are not recorded, so later select calls return the same result.
     */
    @Override
    public void connectFailed(URI uri, SocketAddress sa, IOException ioe)
    {
    }

    @Override
    public String toString()
    {
        // Reads the fields directly, so a proxy that was never requested shows as null.
        return "OneProxy{" + "proxy=" + proxy + ", excepts=" + excepts + '}';
    }
}
