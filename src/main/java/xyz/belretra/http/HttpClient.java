/*
 * Holds per-client connection settings behind one ReentrantLock: user agent, default charset,
 * connect and read timeouts, proxy selector and response-thread priority. Each getter fills in its
 * default the first time it reads an unset value. The client creates HttpRequest and
 * HttpDownloader objects bound to itself. It also supplies thread factories whose
 * uncaught-exception handler marks the response or downloader Finished and then starts a watchdog
 * that interrupts and finally stops the failed thread. Listener management is delegated to one
 * HttpListenersHelper per client. Loading the class installs a process-wide cookie handler and a
 * default HTTPS socket factory.
 */
package xyz.belretra.http;

import java.io.Closeable;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.MalformedURLException;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import xyz.belretra.collection.Func2;
import xyz.belretra.http.download.Mirrors;

/**
 * Клиент - инициализация параметров соединений
 */
public class HttpClient { 
    
    /**
     * Send messages to this class's logger at a fixed level; logException logs the throwable at
     * SEVERE with no message.
     */
    private static void logFine(String message, Object... args) { Logger.getLogger(HttpClient.class.getName()).log(Level.FINE, message, args); }
    private static void logFiner(String message, Object... args) { Logger.getLogger(HttpClient.class.getName()).log(Level.FINER, message, args); }
    private static void logFinest(String message, Object... args) { Logger.getLogger(HttpClient.class.getName()).log(Level.FINEST, message, args); }
    private static void logInfo(String message, Object... args) { Logger.getLogger(HttpClient.class.getName()).log(Level.INFO, message, args); }
    private static void logWarning(String message, Object... args) { Logger.getLogger(HttpClient.class.getName()).log(Level.WARNING, message, args); }
    private static void logSevere(String message, Object... args) { Logger.getLogger(HttpClient.class.getName()).log(Level.SEVERE, message, args); }
    private static void logException(Throwable ex) { Logger.getLogger(HttpClient.class.getName()).log(Level.SEVERE, null, ex); }

    /**
     * Счётчик идентификаторов клиентов
     */
    protected static final AtomicLong sequenceID = new AtomicLong();
    
    /**
     * Идентификатор клиента
     */
    public final long id = sequenceID.incrementAndGet();
    
    public HttpClient(){
        lock = new ReentrantLock();
    }
    
    /**
     * Holds the source's lock while reading five fields, so they come from one consistent state.
     * Nulls are copied as nulls, so defaults the source never filled in are filled in by the copy
     * on first read. proxySelector is not among the copied fields. The new client has its own
     * lock, listeners, id and thread-factory fields.
     */
    public HttpClient(HttpClient source){
        if( source == null ) throw new IllegalArgumentException("source==null");
        lock = new ReentrantLock();
        try {
            source.lock.lock();
            
            this.userAgent = source.userAgent;
            this.defCharset = source.defCharset;
            this.responseThreadPriority = source.responseThreadPriority;
            this.connectTimeout = source.connectTimeout;
            this.readTimeout = source.readTimeout;
        } finally {
            source.lock.unlock();
        }
    }
    
    @Override
    public HttpClient clone() {
        return new HttpClient(this);
    }
    
    /**
     * Guards every settings field of this instance; it is reentrant, so a thread that already
     * holds it can call another getter or setter.
     */
    protected final Lock lock;
    
    /**
     * Each client keeps its own listener set; fireEvent is protected so that subclasses can send
     * events to it.
     */
    protected final HttpListenersHelper httpListenerHelper = new HttpListenersHelper();
    public Set<HttpListener> getListeners(){ return httpListenerHelper.getListeners(); }
    public Closeable addListener(HttpListener listener){ return httpListenerHelper.addListener(listener); }
    public Closeable addListener(HttpListener listener, boolean weakLink){ return httpListenerHelper.addListener(listener,weakLink); }
    public void removeListener(HttpListener listener){ httpListenerHelper.removeListener(listener); }
    protected void fireEvent( HttpEvent event ){ httpListenerHelper.fireEvent(event); }
    
    private static final String defaultCharset = "ISO-8859-1";
    
    protected Charset defCharset = null;
    /**
     * Fills in ISO-8859-1 when no charset is set; setting null makes the next call fill it in
     * again.
     */
    public Charset getDefaultCharset(){
        try {
            lock.lock();
            if( defCharset==null ){ defCharset = Charset.forName(defaultCharset); }
            return defCharset;
        } finally {
            lock.unlock();
        }
    }
    public void setDefaultCharset( Charset cs ){
        try {
            lock.lock();
            defCharset = cs;
        } finally {
            lock.unlock();
        }
    }    
    
    protected String userAgent = null;
    public String getUserAgent(){
        try {
            lock.lock();
            // The default has the form "xyz.belretra.http.HttpClient/<version>", with a fixed suffix
            // when no build version is available. Setting null rebuilds it on the next call.
            if( userAgent==null ){
                String ver = BuildInfo.getVersion();
                if( ver!=null ){
                    userAgent = HttpClient.class.getName()+"/"+ver;
                }else{
                    userAgent = HttpClient.class.getName()+"/0.1-SNAPSHOT";
                }
            }
            return userAgent;
        } finally {
            lock.unlock();
        }        
    }
    public void setUserAgent( String userAgent ){
        try {
            lock.lock();
            this.userAgent = userAgent;
        } finally {
            lock.unlock();
        }                
    }
    
    /**
     * Null means unset; the getter stores and returns 30000 ms on first read. The setter rejects
     * negatives and accepts 0.
     */
    protected Integer connectTimeout = null;
    public int getConnectTimeout(){
        try {
            lock.lock();
            if( connectTimeout==null )connectTimeout = 30000;
            return connectTimeout;
        } finally {
            lock.unlock();
        }          
    }
    public void setConnectTimeout( int connectTimeoutMS ){
        if( connectTimeoutMS<0 )throw new IllegalArgumentException("connectTimeoutMS<0");
        try {
            lock.lock();
            connectTimeout = connectTimeoutMS;
        } finally {
            lock.unlock();
        }          
    }
    
    protected Integer readTimeout = null;
    /**
     * Same lazy default of 30000 ms as the connect timeout.
     */
    public int getReadTimeout(){
        try {
            lock.lock();
            if( readTimeout==null )readTimeout = 30000;
            return readTimeout;
        } finally {
            lock.unlock();
        }          
    }
    public void setReadTimeout( int readTimeoutMS ){
        if( readTimeoutMS<0 )throw new IllegalArgumentException("readTimeoutMS<0");
        try {
            lock.lock();
            readTimeout = readTimeoutMS;
        } finally {
            lock.unlock();
        }          
    }    
    
    protected ProxySelector proxySelector = null;
    
    public ProxySelector getProxySelector(){
        try{
            lock.lock();
            // A SystemProxySelector is created on first use; after setProxySelector(null), the
            // next call creates a fresh one.
            if( proxySelector==null ) proxySelector = new SystemProxySelector();
            return proxySelector;            
        }finally{
            lock.unlock();
        }
    }
    
    public void setProxySelector( ProxySelector proxySelector ){
        try{
            lock.lock();
            this.proxySelector = proxySelector;
        }finally{
            lock.unlock();
        }        
    }
    
    protected Integer responseThreadPriority = null;
    
    public int getResponseThreadPriority(){
        try{
            lock.lock();
            // Defaults to Thread.MIN_PRIORITY. The setter does no range check, so a value outside
            // the Thread priority range is rejected only when a factory's Thread.setPriority call
            // throws IllegalArgumentException.
            if( responseThreadPriority==null )responseThreadPriority = Thread.MIN_PRIORITY;
            return responseThreadPriority;
        } finally {
            lock.unlock();
        }
    }
    
    public void setResponseThreadPriority( int responseThreadPriority ){
        try{
            lock.lock();
            this.responseThreadPriority = responseThreadPriority;
        } finally {
            lock.unlock();
        }
    }
    
    /**
     * Returns an unstarted daemon thread named after the response id. Its priority is read from
     * the settings each time a thread is made, so later changes affect only threads made
     * afterwards.
     */
    protected Func2<Thread,HttpResponse,Runnable> defCreateResponseThread = new Func2<Thread, HttpResponse, Runnable>(){
        @Override public Thread apply(final HttpResponse it, Runnable run) {
            final long responseId = it.id;
            
            final Thread thread = new Thread(run);
            thread.setDaemon(true);
            thread.setName("httpResponse(id:"+responseId+")");
            thread.setPriority( getResponseThreadPriority() );
            
            // Runs on the failing thread itself. It logs the error, records it on the response and
            // marks the response Finished, logging any failure in doing so, and then starts the
            // watchdog.
            thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread t, Throwable e) {
                    logException(e);
                    if( it!=null ){
                        try {
                            it.addError(e);
                            it.setState(HttpResponse.State.Finished);
                        } catch (Throwable err) {
                            logException(err);
                        }
                    }

                    // The watchdog's 15-second budget is counted from the moment the handler
                    // starts, not from the moment the watchdog starts.
                    final long tbegin = System.currentTimeMillis();

                    // The handler runs on t itself, so the watchdog loop runs on a thread of its own.
                    Thread watchdog = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            long tmax = 15000;
                            long sleep = 50;
                            // Interrupts t about every 50 ms while it is alive. Once the budget
                            // has passed, each pass calls stop with no sleep until t dies. If the
                            // watchdog itself is interrupted, it stops t at once and exits.
                            while(t.isAlive()){
                                t.interrupt();

                                long tnow = System.currentTimeMillis();
                                long diff = tnow - tbegin;
                                if( diff > tmax ){
                                    t.stop();
                                }else{
                                    try {
                                        Thread.sleep(sleep);
                                    } catch (InterruptedException ex ) {
                                        t.stop();
                                        break;
                                    }
                                }
                            }
                        }
                    });
                    watchdog.setDaemon(true);
                    watchdog.start();
                }
            });
            
            return thread;
        }
    };    
    
    public Func2<Thread,HttpResponse,Runnable> createResponseThread(){
        synchronized(this){
            // Returns the factory under this object's monitor, not under the settings lock; the
            // thread it builds is not started here.
            return defCreateResponseThread;        
        }
    }
    
    protected Func2<Thread,HttpDownloader,Runnable> defCreateDownloaderThread = new Func2<Thread, HttpDownloader, Runnable>(){
        // Works like the response factory, except that on an uncaught exception it only sets the
        // downloader's state to Finished and records no error.
        @Override public Thread apply(final HttpDownloader it, Runnable run) {
            final long downloaderId = it.id;
            
            final Thread thread = new Thread(run);
            thread.setDaemon(true);
            thread.setName("httpDownloader(id:"+downloaderId+")");
            thread.setPriority( getResponseThreadPriority() );
            
            thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread t, Throwable e) {
                    logException(e);
                    if( it!=null ){
                        try {
                            it.setState(HttpDownloader.State.Finished);
                        } catch (Throwable err) {
                            logException(err);
                        }
                    }

                    final long tbegin = System.currentTimeMillis();

                    // The handler runs on t itself, so the watchdog loop runs on a thread of its own.
                    Thread watchdog = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            long tmax = 15000;
                            long sleep = 50;
                            while(t.isAlive()){
                                t.interrupt();

                                long tnow = System.currentTimeMillis();
                                long diff = tnow - tbegin;
                                if( diff > tmax ){
                                    t.stop();
                                }else{
                                    try {
                                        Thread.sleep(sleep);
                                    } catch (InterruptedException ex ) {
                                        t.stop();
                                        break;
                                    }
                                }
                            }
                        }
                    });
                    watchdog.setDaemon(true);
                    watchdog.start();
                }
            });
            
            return thread;
        }
    };    
    
    /**
     * Read under this object's monitor; the thread the factory builds is not started here.
     */
    public Func2<Thread,HttpDownloader,Runnable> createDownloaderThread(){
        synchronized(this){
            return defCreateDownloaderThread;        
        }
    }
    
    static {
        // Runs once, when the class loads. It installs a CookieManager that accepts every cookie
        // and keeps them in memory for the whole process, because a null store selects the
        // built-in in-memory one.
        logFine("init cookie");
        CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));

        try {
            // Sets a system property that disables the SNI extension in JSSE for the whole
            // process.
            System.setProperty("jsse.enableSNIExtension", "false");

            SSLContext sc = SSLContext.getInstance("SSL");
            // Null key and trust managers make the context use the platform defaults. The
            // resulting factory becomes the default for every HttpsURLConnection, and a failure
            // here aborts class initialization.
            sc.init(null, null, new SecureRandom());

            logFine("init ssl socket factory");
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());

        } catch (GeneralSecurityException e) {
            throw new ExceptionInInitializerError(e);
        }

    }    
    
    //<editor-fold defaultstate="collapsed" desc="create request / downloader">    
    
    public HttpRequest createRequest( URI uri ){
        // A null URI throws, and URI.toURL throws IllegalArgumentException for a relative URI; a
        // MalformedURLException is logged and gives null.
        if( uri == null )throw new IllegalArgumentException("uri==null");
        try {
            return new HttpRequest(uri.toURL(), this);
        } catch (MalformedURLException ex) {
            Logger.getLogger(HttpClient.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
    }
    
    public HttpRequest createRequest( URL url ){
        if( url == null )throw new IllegalArgumentException("url==null");
        return new HttpRequest(url, this);
    }
    
    public HttpRequest createRequest( String url ){
        try {
            // The IllegalArgumentException for null is thrown inside the try, but only
            // MalformedURLException is caught, so it still reaches the caller; a malformed string
            // gives null.
            if( url == null )throw new IllegalArgumentException("url==null");
            return new HttpRequest(new URL(url), this);
        } catch (MalformedURLException ex) {
            Logger.getLogger(HttpClient.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
    }
        
    public HttpDownloader createDownloader( Iterable<HttpRequest> requests ){
        if( requests==null )throw new IllegalArgumentException("requests==null");
        
        HttpRequest[] reqs = new HttpRequest[0];
        
        if( requests!=null ){
            // Copies the non-null requests in iteration order and grows the array by one per
            // element; an empty iterable yields an empty mirror array.
            for( HttpRequest hr : requests ){
                if( hr==null )continue;
                reqs = Arrays.copyOf(reqs, reqs.length+1);
                reqs[reqs.length - 1] = hr;
            }
        }
        
        return new HttpDownloader(new Mirrors(reqs));
    }
    
    public HttpDownloader createDownloader( HttpRequest request, HttpRequest ... mirrors ){
        if( request==null )throw new IllegalArgumentException("request==null");
        
        // The primary request always comes first, followed by the non-null mirrors in order:
        // request A with mirrors B, null and C gives A, B, C.
        HttpRequest[] reqs = new HttpRequest[0];
        reqs = Arrays.copyOf(reqs, reqs.length+1);
        reqs[reqs.length - 1] = request;
        
        if( mirrors!=null ){
            for( HttpRequest hr : mirrors ){
                if( hr!=null ){
                    reqs = Arrays.copyOf(reqs, reqs.length+1);
                    reqs[reqs.length - 1] = hr;
                }
            }
        }
        
        return new HttpDownloader(new Mirrors(reqs));
    }
    
    public HttpDownloader createDownloader( Mirrors mirrors ){
        if( mirrors==null )throw new IllegalArgumentException("request==null");
        // The given Mirrors is used as is, without copying or filtering.
        return new HttpDownloader(mirrors);
    }
    //</editor-fold>
}
