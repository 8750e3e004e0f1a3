/*
 * Holds a host string and a port number, guarded by the instance's own monitor, so every getter,
 * setter, hashCode, toString and comparison reads or writes under synchronized (this). An instance
 * can start empty, be copied from another one, be taken from an InetSocketAddress (the IP text if
 * the address is resolved, else the host string), or be built from a host and port.
 * getInetSocketAddress checks both fields and yields an unresolved socket address. equals and
 * compareTo first copy the other operand and then compare the copy.
 */
package xyz.belretra.http;

import java.net.InetSocketAddress;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Хост : порт
 */
public class InetAddress implements Comparable<InetAddress>
{
    private static final Logger logger = Logger.getLogger(InetAddress.class.getName());
    /**
     * The level is read once when the class loads. A null level, meaning it is inherited from a
     * parent logger, makes every flag below true.
     */
    private static final java.util.logging.Level logLevel = logger.getLevel();
    private static final boolean isLogSevere = logLevel == null ? true : logLevel.intValue() <= Level.SEVERE.intValue();
    private static final boolean isLogWarning = logLevel == null ? true : logLevel.intValue() <= Level.WARNING.intValue();
    private static final boolean isLogInfo = logLevel == null ? true : logLevel.intValue() <= Level.INFO.intValue();
    private static final boolean isLogFine = logLevel == null ? true : logLevel.intValue() <= Level.FINE.intValue();
    private static final boolean isLogFiner = logLevel == null ? true : logLevel.intValue() <= Level.FINER.intValue();
    private static final boolean isLogFinest = logLevel == null ? true : logLevel.intValue() <= Level.FINEST.intValue();

    /**
     * The args fill MessageFormat placeholders such as {0} in the message.
     */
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

    /**
     * Logs at SEVERE with a null message, so the record's text comes from the throwable.
     */
    private static void logException(Throwable ex)
    {
        logger.log(java.util.logging.Level.SEVERE, null, ex);
    }

    /**
     * Пустой конструктор
     */
    public InetAddress()
    {
    }

    /**
     * Копирование
     *
     * @param src что копируется
     */
    public InetAddress(InetAddress src)
    {
        // Unlike the InetSocketAddress constructor, which accepts null, this copy constructor
        // rejects it.
        if (src == null)
        {
            throw new IllegalArgumentException("src==null");
        }
        // Holding the source's lock reads host and port as one consistent pair.
        synchronized (src)
        {
            this.host = src != null ? src.host : host;
            this.port = src != null ? src.port : port;
        }
    }

    /**
     * Конструктор
     *
     * @param src адрес
     */
    public InetAddress(InetSocketAddress src)
    {
        // With null the fields stay at host null and port 0, and getInetSocketAddress then throws
        // because the host is not set.
        if (src != null)
        {
            // неразрешенный адрес не содержит IP, тогда берется имя хоста
            host = src.getAddress() != null ? src.getAddress().getHostAddress() : src.getHostString();
            port = src.getPort();
        }
    }

    /**
     * Конструктор
     *
     * @param host хост
     * @param port порт
     */
    public InetAddress(String host, int port)
    {
        // No checks are made here; the host and the 0..65535 port range are checked only by
        // getInetSocketAddress.
        this.host = host;
        this.port = port;
    }

    /**
     * Клонирование
     *
     * @return клон
     */
    @Override
    public InetAddress clone()
    {
        // Copies through the copy constructor rather than Object.clone, and the class does not
        // declare Cloneable.
        return new InetAddress(this);
    }

    private String host;

    /**
     * Возвращает хост
     *
     * @return хост
     */
    public final String getHost()
    {
        synchronized (this)
        {
            return host;
        }
    }

    /**
     * Указывыает хост
     *
     * @param host хост
     */
    public final void setHost(String host)
    {
        synchronized (this)
        {
            this.host = host;
        }
    }

    private int port;

    /**
     * Возвращает порт
     *
     * @return порт
     */
    public final int getPort()
    {
        synchronized (this)
        {
            return port;
        }
    }

    /**
     * Указывыает порт
     *
     * @param port порт
     */
    public final void setPort(int port)
    {
        synchronized (this)
        {
            this.port = port;
        }
    }

    /**
     * Возвращает адрес
     *
     * @return адрес
     */
    public InetSocketAddress getInetSocketAddress()
    {
        synchronized (this)
        {
            // A host, and a port from 0 to 65535 inclusive, are required: port 65536 or -1 throws,
            // while 0 passes.
            if (host == null)
            {
                throw new IllegalStateException("host property not set");
            }
            if (port < 0)
            {
                throw new IllegalStateException("port property less then 0");
            }
            if (port > 65535)
            {
                throw new IllegalStateException("port property more then 65535");
            }

            // The result is unresolved, so no name lookup happens here.
            return InetSocketAddress.createUnresolved(host, port);
        }
    }

    @Override
    public int hashCode()
    {
        synchronized (this)
        {
            // Example: host null and port 80 gives 59*3 = 177, then 59*177 + 80 = 10523.
            int hash = 3;
            hash = 59 * hash + (this.host != null ? this.host.hashCode() : 0);
            hash = 59 * hash + this.port;
            return hash;
        }
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == null)
        {
            return false;
        }
        // The classes must match exactly, so an instance of a subclass never equals a base
        // instance.
        if (getClass() != obj.getClass())
        {
            return false;
        }
        // A copy, read under obj's own lock, so that no thread ever holds two addresses' locks.
        final InetAddress other = new InetAddress((InetAddress) obj);
        // The copy is local to this call, so taking its lock after this one cannot contend with
        // another thread.
        synchronized (this)
        {
            synchronized (other)
            {
                if (this.host == null ? other.host != null : !this.host.equals(other.host))
                {
                    return false;
                }
                if (this.port != other.port)
                {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public int compareTo(InetAddress adr)
    {
        // A null argument makes this address sort before null.
        if (adr == null)
        {
            return -1;
        }
        // A copy, read under adr's own lock, so that no thread ever holds two addresses' locks.
        adr = new InetAddress(adr);

        synchronized (this)
        {
            synchronized (adr)
            {
                String h1 = this.host;
                String h2 = adr.host;

                // Compares the ports with explicit branches, giving -1, 0 or 1 without
                // subtraction.
                int cmpp = this.port == adr.port ? 0 : (this.port < adr.port ? -1 : 1);
                if (h1 == null && h2 == null)
                {
                    return cmpp;
                }
                // An address with a host sorts before one whose host is null.
                if (h1 != null && h2 == null)
                {
                    return -1;
                }
                if (h1 == null && h2 != null)
                {
                    return 1;
                }

                // Host text is compared ignoring case and the port breaks ties, e.g. "HostA":80
                // against "hosta":443 gives cmph 0, so the result is -1.
                int cmph = h1.compareToIgnoreCase(h2);
                return cmph == 0 ? cmpp : cmph;
            }
        }
    }

    @Override
    public String toString()
    {
        synchronized (this)
        {
            return "InetAddress{" + "host=" + host + ", port=" + port + '}';
        }
    }
}
