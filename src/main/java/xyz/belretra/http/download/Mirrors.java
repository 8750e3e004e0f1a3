/*
 * Keeps a list of mirror requests and picks one per call by its index modulo the list size,
 * returning either that mirror or a redirect recorded for it, together with the mirror's id. One
 * lock guards the list, the id lookups and the redirect map. Copy constructors and clone copy the
 * request references under the source's lock into a new list with its own or a given lock, without
 * the recorded redirects. redirect clones a mirror's request with a new URL and referer and stores
 * it keyed by the original.
 */
package xyz.belretra.http.download;

import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.WeakHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import xyz.belretra.collection.list.LockList;
import xyz.belretra.http.HttpRequest;

/**
 * Объект хранящий список зеркал
 */
public class Mirrors {
    private static final Logger logger = Logger.getLogger(Mirrors.class.getName());
    private static final java.util.logging.Level logLevel = logger.getLevel();
    /**
     * Flags are computed once at class load: a logger with no level of its own (null) enables
     * every flag, otherwise a flag is true when the logger's level is at or below that severity.
     */
    private static final boolean isLogSevere =   logLevel==null ? true : logLevel.intValue()<=       Level.SEVERE.intValue();
    private static final boolean isLogWarning =  logLevel==null ? true : logLevel.intValue()<=      Level.WARNING.intValue();
    private static final boolean isLogInfo =     logLevel==null ? true : logLevel.intValue()<=         Level.INFO.intValue();
    private static final boolean isLogFine =     logLevel==null ? true : logLevel.intValue()<=         Level.FINE.intValue();
    private static final boolean isLogFiner =    logLevel==null ? true : logLevel.intValue()<=        Level.FINER.intValue();
    private static final boolean isLogFinest =   logLevel==null ? true : logLevel.intValue()<=       Level.FINEST.intValue();
    private static void logFine(String message, Object ... parameters){ logger.log(Level.FINE,message,parameters); };
    private static void logFiner(String message, Object ... parameters){ logger.log(Level.FINER,message,parameters); };
    private static void logFinest(String message, Object ... parameters){ logger.log(Level.FINEST,message,parameters); };
    private static void logInfo(String message, Object ... parameters){ logger.log(Level.INFO,message,parameters); };
    private static void logWarning(String message, Object ... parameters){ logger.log(Level.WARNING,message,parameters); };
    private static void logSevere(String message, Object ... parameters){ logger.log(Level.SEVERE,message,parameters); };
    private static void logException(Throwable ex){ logger.log(Level.SEVERE,null,ex); };

    /**
     * Passed to the LockList wrapper of the mirror list and used around the redirect map; a caller
     * can share one lock across objects, and a null lock is replaced by a new ReentrantLock.
     */
    protected final Lock lock;
    private final Random rnd;
    
    public Mirrors(){
        lock = new ReentrantLock();
        Random secrnd = new SecureRandom();
        // SecureRandom only draws a seed, so each instance starts unpredictably while
        // getNRequest() draws from the plain Random.
        rnd = new Random(secrnd.nextLong());
        
        mirrors = new LockList<HttpRequest>(new ArrayList<HttpRequest>(), lock);
    }
    
    public Mirrors(Lock lock){
        this.lock = lock==null ? new ReentrantLock() : lock;

        Random secrnd = new SecureRandom();
        rnd = new Random(secrnd.nextLong());
        
        mirrors = new LockList<HttpRequest>(new ArrayList<HttpRequest>(), this.lock);
    }
    
    public Mirrors(HttpRequest ... requests){
        lock = new ReentrantLock();

        Random secrnd = new SecureRandom();
        rnd = new Random(secrnd.nextLong());
        
        mirrors = new LockList<HttpRequest>(new ArrayList<HttpRequest>(), lock);
        
        if( requests!=null ){
            for( HttpRequest req : requests ){
                // Null entries are skipped, and a null array gives an empty list.
                if( req!=null )mirrors.add(req);
            }
        }
    }

    public Mirrors(Lock lock, HttpRequest ... requests){
        this.lock = lock==null ? new ReentrantLock() : lock;

        Random secrnd = new SecureRandom();
        rnd = new Random(secrnd.nextLong());
        
        mirrors = new LockList<HttpRequest>(new ArrayList<HttpRequest>(), this.lock);
        
        if( requests!=null ){
            for( HttpRequest req : requests ){
                if( req!=null )mirrors.add(req);
            }
        }
    }
    
    public Mirrors(Mirrors src){
        lock = new ReentrantLock();

        Random secrnd = new SecureRandom();
        rnd = new Random(secrnd.nextLong());

        mirrors = new LockList<HttpRequest>(new ArrayList<HttpRequest>(), lock);
        
        if( src!=null ){
            try{
                // The source's lock is held while its list is read so it cannot change mid-copy;
                // the new list holds the same request objects, and the redirect map starts empty.
                src.lock.lock();
                mirrors.addAll(src.mirrors);
            }finally{
                src.lock.unlock();
            }
        }
    }

    public Mirrors(Mirrors src, Lock lock){
        this.lock = lock==null ? new ReentrantLock() : lock;

        Random secrnd = new SecureRandom();
        rnd = new Random(secrnd.nextLong());
        
        mirrors = new LockList<HttpRequest>(new ArrayList<HttpRequest>(), this.lock);
        
        if( src!=null ){
            try{
                src.lock.lock();
                mirrors.addAll(src.mirrors);
            }finally{
                src.lock.unlock();
            }
        }
    }
    
    @Override
    public Mirrors clone(){
        // The clone gets a new ReentrantLock; clone(Lock) uses the given lock, or a new one when
        // it is null.
        return new Mirrors(this);
    }
    
    public Mirrors clone(Lock lock){
        return new Mirrors(this, lock);
    }
    
    private final List<HttpRequest> mirrors;
    
    /**
     * Возвращает текущий список зеркал 
     * @return массив зеркал
     */
    public HttpRequest[] getMirrors(){
        // The array is a snapshot: writing into it does not change the mirror list.
        return mirrors.toArray(new HttpRequest[]{});
    }
    
    /**
     * Возвращает идентификаторы зеркал
     * @return идентификаторы зеркал 
     */
    public long[] getMirrorIds(){
        try{
            lock.lock();
            
            // The array grows by one slot per non-null request, so for ids 5, 7 and 9 the result
            // is [5, 7, 9], and an empty list gives an empty array.
            long[] ids = new long[0];
            for( HttpRequest req : mirrors ){
                if( req==null )continue;
                ids = Arrays.copyOf(ids, ids.length + 1);
                ids[ ids.length - 1 ] = req.id;
            }
            
            return ids;
        }finally{
            lock.unlock();
        }
    }
    
    /**
     * Возвращает зеркало по идентификатору
     * @param id Идентификатор
     * @return Зеркало или null
     */
    public HttpRequest getMirrorById(long id){
        try{
            lock.lock();
            
            HttpRequest r = null;
            // The first request with a matching id wins if ids repeat; null comes back when none
            // matches.
            for( HttpRequest req : mirrors ){
                if( req==null ){
                    continue;
                }
                if( req.id==id ){
                    r=req;
                    break;
                }
            }
            
            return r;
        }finally{
            lock.unlock();
        }        
    }
    
    /**
     * Инфо о запросе
     */
    public static class NRequest {
        /**
         * Pairs the request to send, possibly a redirect clone, with the original mirror's id,
         * which a caller can pass back to redirect().
         */
        private HttpRequest request;
        public HttpRequest getRequest(){ return request; }
        
        private long mirrorId;
        public long getMirrorId(){ return mirrorId; }

        public NRequest(HttpRequest req, long mirrorId){
            request = req; 
            this.mirrorId = mirrorId;
        }
    }
    
    /**
     * Возвращает зеркало на основе случайного алгоритма
     */
    public NRequest getNRequest(){ return getNRequest(rnd.nextInt()); }
    
    /**
     * Возвращает запрос на основе N
     * @param n число, по остатку от деления которого выбирается зеркало
     * @return зеркало
     */
    public NRequest getNRequest(int n){ 
        try{
            // The lock stays held from reading the size through the redirect lookup, so the index
            // and its redirect come from one list state; an empty list gives null.
            lock.lock();
            
            int msize = mirrors.size();
            if( msize<0 ){
                msize=-msize;
            }
            
            if( msize==0 ){
                return null;             
            }
            
            int mod=0;
            if( msize==1 ){
                mod=0;
            }else{
                // Java's % keeps the sign of n, so adding msize moves a negative remainder into
                // range: with 3 mirrors, n = 7 picks index 1, and n = -7 gives -1, then index 2.
                mod = n % msize;
                
                if( mod< 0 ){
                    mod = msize + mod;
                }
                
                if( mod < 0 ){
                    mod = msize - mod;
                }
            }
            
            HttpRequest req = mirrors.get(mod);
            
            // When a redirect exists its clone is sent, but the id is still the original mirror's,
            // so later redirects stay attached to that mirror.
            HttpRequest redirect = redirects.get(req);
            
            return new NRequest( redirect!=null ? redirect : req , req.id );
        }finally{
            lock.unlock();
        }
    }
    
    /**
     * Being a WeakHashMap, an entry can be dropped once its original request is no longer strongly
     * reachable; keys match through HttpRequest's equals and hashCode.
     */
    protected final Map<HttpRequest,HttpRequest> redirects = new WeakHashMap<HttpRequest, HttpRequest>();
    
    public void redirect(long mirrorId, URL from, URL target){
        if( from==null )throw new IllegalArgumentException("from==null");
        if( target==null )throw new IllegalArgumentException("target==null");
        
        // An unknown id is ignored. Each call clones the original request, not an earlier
        // redirect, and replaces any redirect stored before for that mirror.
        HttpRequest req = getMirrorById(mirrorId);
        if( req!=null ){
            HttpRequest rrq = req.clone();
            rrq.setUrl(target);
            
            // The new request names the URL it was redirected from in its Referer header.
            rrq.getHttpHeaders().setReferer(from.toString());
            
            try{
                lock.lock();
                redirects.put(req, rrq);
            }finally{
                lock.unlock();
            }
        }
    }
}
