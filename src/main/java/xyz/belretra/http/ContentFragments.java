/*
 * Builds and queries a list of content fragments, where each fragment is a byte range of a body
 * that carries its download progress or an MD5 digest. The constructors forward to Fragments and
 * pass one lock for both lock arguments. createFagment makes new entries as ContentFragment
 * instances that share the list's lock. The getters hold that lock, when it is set, for a whole
 * scan. The createMd5 pair splits a file or stream into fixed-size chunks and appends one fragment
 * per chunk, holding its offset range and digest.
 */
package xyz.belretra.http;

import java.io.IOError;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.logging.Level;
import java.util.logging.Logger;

import xyz.belretra.collection.Func1;
import xyz.belretra.collection.Func2;
import xyz.belretra.common.Fragment;
import xyz.belretra.common.Fragments;
import xyz.belretra.common.Hash;
import xyz.belretra.fs.File;

/**
 * Содержит фрагменты загрузки/информации об содержмом запоса
 */
public class ContentFragments extends Fragments { 
    public ContentFragments(){
        super();
    }
    
    public ContentFragments(Lock lock){
        super(lock, lock);
    }
    
    public ContentFragments( Iterable<Fragment> source ){
        super(source);
    }

    public ContentFragments( Iterable<Fragment> source, Lock lock ){
        super(source,lock,lock);
    }

    public ContentFragments( ContentFragments source, Lock lock ){
        super(source,lock,lock);
    }
    
    @Override
    public ContentFragments clone() {
        // Passes a null lock, so the clone is built from this list's contents rather than with
        // this list's lock.
        return new ContentFragments(this, null);
    }

    @Override
    protected Fragment createFagment(long begin, long end) {
        // Each new fragment receives the same lock that the list's scans use.
        return new ContentFragment(begin, end, getLock());
    }
    
    //<editor-fold defaultstate="collapsed" desc="getters">    
    public long getTotalDownloadedSize(){
        // Only ContentFragment entries add their downloaded size; other types and nulls add
        // nothing, so an empty list gives 0.
        try {
            if( lock!=null )lock.lock();
            
            long tot = 0L;
            for( Fragment f : this ){
                if( f instanceof ContentFragment ){
                    ContentFragment cf = (ContentFragment)f;
                    tot += cf.getDownloadedSize();
                }
            }
            return tot;
        } finally {
            if( lock!=null )lock.unlock();
        }
    }
    
    /**
     * Counts every non-null Fragment at its full size, whatever its type.
     */
    public long getTotalSize(){
        try {
            if( lock!=null )lock.lock();
            
            long tot = 0L;
            for( Fragment f : this ){
                if( f!=null ){
                    tot += f.getSize();
                }
            }
            return tot;
        } finally {
            if( lock!=null )lock.unlock();
        }
    }
    
    public List<ContentFragment> getNotDownloaded(){
        try {
            if( lock!=null )lock.lock();            
            // A new list is filled in one locked pass, so later changes to this collection don't
            // alter it, but its elements are the same fragment objects.
            List<ContentFragment> l = new ArrayList<>();
            for( Fragment f : this ){
                if( f instanceof ContentFragment ){
                    ContentFragment cf = (ContentFragment)f;
                    if( !cf.isFullDownloaded() ){
                        l.add(cf);
                    }
                }
            }
            return l;
        } finally {
            if( lock!=null )lock.unlock();
        }
    }
    //</editor-fold>    
    
    private static ContentFragment getMD5(
        byte[] buff, int buffBegin, int buffEndExc, 
        long fileoffset
    ){
        // A null or empty buffer, or an empty or inverted range, gives null instead of an
        // exception, and the createMd5 loop skips null results.
        if( buff==null )return null;
        if( buff.length<1 )return null;
        if( buffBegin>buffEndExc )return null;
        if( buffEndExc-buffBegin<=0 )return null;
        
        Hash h = new Hash();
        byte hash[] = h.md5(buff, buffBegin, buffEndExc);
        String dataMd5str = h.toString(hash);
        int dataLen = buffEndExc - buffBegin;

        // Hashing buffer bytes 0 to 4096 at fileoffset 8192 gives the range 8192 to 12288.
        ContentFragment cf = new ContentFragment(fileoffset, fileoffset+dataLen);
        cf.setMd5(dataMd5str);

        return cf;
    }    
    
    public static ContentFragments createMd5(File sourceFile, int fragmentSize, Func2<Object,Long,Long> progress){
        if( fragmentSize<1 )throw new IllegalArgumentException("fragmentSize<1");
        if( sourceFile==null )throw new IllegalArgumentException("sourceFile==null");
        try {
            sourceFile.getLength();
            InputStream fin = sourceFile.openRead();        
            try {
                // Each progress report passes the offset reached and the file length read again at
                // that moment; anything the callback or getLength throws is logged, and hashing
                // continues.
                return createMd5(fin, fragmentSize, new Func1<Object, Long>(){
                    @Override public Object apply(Long offset) {
                        if( progress!=null ){
                            try {
                                long fsize = sourceFile.getLength();            
                                progress.apply(offset,fsize);
                            } catch( Throwable err ){
                                logException(err);
                            }
                        }
                        return null;}
                    });
            } finally {
                // Closes the stream whether hashing returns or throws; an IOException reaches the
                // caller wrapped in an unchecked IOError.
                fin.close();
            }
        } catch (IOException ex) {
            throw new IOError(ex);
        }
    }
    
    public static ContentFragments createMd5(
        InputStream data, int fragmentSize, Func1<Object,Long> progress
    ) throws IOException {
        if( fragmentSize<1 )throw new IllegalArgumentException("fragmentSize<1");
        if( data==null )throw new IllegalArgumentException("data==null");
        
        ContentFragments cfs = new ContentFragments();
        if( fragmentSize<1 )return null;
        
        byte[] buff = new byte[fragmentSize];
        int bptr = 0;
        long fileoffset = 0;
        int zeroreaded=0;
        
        // An interrupt ends the loop without an exception, and the bytes read so far are still
        // hashed, so the result may cover only a prefix of the stream.
        while( !Thread.currentThread().isInterrupted() ){
            // A full buffer is flushed before the next read, so every fragment except the last is
            // fragmentSize long. With fragmentSize 4096 and 10000 bytes, the fragments are 0–4096,
            // 4096–8192 and 8192–10000, and progress reports 4096, 8192 and 10000.
            if( bptr>=buff.length ){
                ContentFragment cf = getMD5(buff, 0, bptr, fileoffset);
                if( cf!=null )cfs.add(cf);
                fileoffset += bptr;
                bptr = 0;

                if( progress!=null )progress.apply(fileoffset);
            }

            int readed = data.read(buff, bptr, buff.length - bptr);
            if( readed<0 )break;
            if( readed!=0 ){
                zeroreaded = 0;
                bptr += readed;
            }else{
                // Ten reads in a row that return 0 bytes end the loop as if the stream had ended;
                // any non-zero read resets the count.
                zeroreaded++;
                if( zeroreaded>=10 )break;
            }
        }

        // Hashes the partial last chunk; when the length is an exact multiple of fragmentSize,
        // bptr is 0 here and nothing is added.
        if( bptr>0 ){
            ContentFragment cf = getMD5(buff, 0, bptr, fileoffset);
            if( cf!=null )cfs.add(cf);
            if( progress!=null )progress.apply(cf.getEnd());
        }    
        
        return cfs;
    }    
    
    /**
     * Send messages to this class's java.util.logging logger at a fixed level; logException
     * records the throwable at SEVERE with no message.
     */
    private static void logFine(String message, Object... args) { Logger.getLogger(ContentFragments.class.getName()).log(Level.FINE, message, args); }
    private static void logFiner(String message, Object... args) { Logger.getLogger(ContentFragments.class.getName()).log(Level.FINER, message, args); }
    private static void logFinest(String message, Object... args) { Logger.getLogger(ContentFragments.class.getName()).log(Level.FINEST, message, args); }
    private static void logInfo(String message, Object... args) { Logger.getLogger(ContentFragments.class.getName()).log(Level.INFO, message, args); }
    private static void logWarning(String message, Object... args) { Logger.getLogger(ContentFragments.class.getName()).log(Level.WARNING, message, args); }
    private static void logSevere(String message, Object... args) { Logger.getLogger(ContentFragments.class.getName()).log(Level.SEVERE, message, args); }
    private static void logException(Throwable ex) { Logger.getLogger(ContentFragments.class.getName()).log(Level.SEVERE, null, ex); }    
}
