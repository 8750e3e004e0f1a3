package xyz.belretra.http;

import java.io.Closeable;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import xyz.belretra.cbuffer.ContentBuffer;
import xyz.belretra.http.download.BasicFragmentValidator;
import xyz.belretra.http.download.BindHttpDownloader;
import xyz.belretra.http.download.ContentValidator;
import xyz.belretra.http.download.Counter;
import xyz.belretra.http.download.FragmentValidator;
import xyz.belretra.http.download.GetCounters;
import xyz.belretra.http.download.GetPartMirror;
import xyz.belretra.http.download.InitFragments;
import xyz.belretra.http.download.Mirrors;
import xyz.belretra.http.download.ResetCounters;

/**
 * Загрузчик одного ресурса с нескольких зеркал по фрагментам.
 * <p>
 * Reads the size with HEAD, splits the resource into fragments, fetches each fragment from the
 * mirrors in turn with a Range request into the {@link ContentBuffer}, and checks each with the
 * {@link FragmentValidator}; passes repeat while they complete fragments. With a
 * {@link ContentValidator} set, the whole content is checked at the end and each bad fragment is
 * fetched once more.
 * </p>
 */
public class HttpDownloader implements Runnable, GetCounters, IsFinished {
    private static void logFine(String message, Object... args) { Logger.getLogger(HttpDownloader.class.getName()).log(Level.FINE, message, args); }
    private static void logFiner(String message, Object... args) { Logger.getLogger(HttpDownloader.class.getName()).log(Level.FINER, message, args); }
    private static void logFinest(String message, Object... args) { Logger.getLogger(HttpDownloader.class.getName()).log(Level.FINEST, message, args); }
    private static void logInfo(String message, Object... args) { Logger.getLogger(HttpDownloader.class.getName()).log(Level.INFO, message, args); }
    private static void logWarning(String message, Object... args) { Logger.getLogger(HttpDownloader.class.getName()).log(Level.WARNING, message, args); }
    private static void logSevere(String message, Object... args) { Logger.getLogger(HttpDownloader.class.getName()).log(Level.SEVERE, message, args); }
    private static void logException(Throwable ex) { Logger.getLogger(HttpDownloader.class.getName()).log(Level.SEVERE, null, ex); }

    /**
     * Состояние загрузчика
     */
    public enum State {
        Prepare,
        Download,
        Finished
    }

    /**
     * Счётчик идентификаторов загрузчиков
     */
    protected static final AtomicLong sequenceID = new AtomicLong();

    /**
     * Идентификатор загрузчика
     */
    public final long id = sequenceID.incrementAndGet();

    /**
     * Redirects followed at most for one fetch before its response is taken as it is.
     */
    protected static final int maxRedirects = 5;

    /**
     * Guards state and the fields made on first use. It is not held while fragments download.
     */
    protected final Lock lock = new ReentrantLock();
    protected final Mirrors mirrors;

    /**
     * The n handed to {@link Mirrors#getNRequest(int)}; it counts up, so fragments go to the mirrors
     * in turn.
     */
    protected final AtomicInteger nextMirror = new AtomicInteger();

    /**
     * @param mirrors the mirrors of the resource
     */
    public HttpDownloader(Mirrors mirrors) {
        if (mirrors == null) throw new IllegalArgumentException("mirrors==null");
        this.mirrors = mirrors;
    }

    /**
     * run moves the state from Prepare to Download, then to Finished.
     */
    protected State state = State.Prepare;

    /**
     * @return the state; Finished at the end
     */
    public State getState() {
        try {
            lock.lock();
            return state;
        } finally {
            lock.unlock();
        }
    }

    /**
     * @param state the state
     */
    public void setState(State state) {
        try {
            lock.lock();
            this.state = state;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public boolean isFinished() {
        return getState() == State.Finished;
    }

    /**
     * The skip list keeps names sorted and lets callers read the counters while the download
     * updates them.
     */
    protected final Map<String, Counter> counters = new ConcurrentSkipListMap<>();

    /**
     * @return the live, thread-safe counters, sorted by name
     */
    @Override
    public Map<String, Counter> getCounters() {
        return counters;
    }

    protected Integer fragmentSize = null;

    /**
     * @return bytes of a fragment; 1 MiB by default
     */
    public int getFragmentSize() {
        try {
            lock.lock();
            // The default is set on first read under the lock. A size set before run takes
            // precedence. 1024 * 1024 = 1,048,576 bytes.
            if (fragmentSize == null) fragmentSize = 1024 * 1024;
            return fragmentSize;
        } finally {
            lock.unlock();
        }
    }

    /**
     * @param fragmentSize bytes of a fragment, 1 or more
     */
    public void setFragmentSize(int fragmentSize) {
        if (fragmentSize < 1) throw new IllegalArgumentException("fragmentSize<1");
        try {
            lock.lock();
            this.fragmentSize = fragmentSize;
        } finally {
            lock.unlock();
        }
    }

    protected ContentBuffer contentBuffer = null;

    /**
     * @return where the content is written; a new buffer by default
     */
    public ContentBuffer getContentBuffer() {
        try {
            lock.lock();
            // Made on first read. After setContentBuffer(null) the next read makes a new buffer.
            if (contentBuffer == null) contentBuffer = new ContentBuffer();
            return contentBuffer;
        } finally {
            lock.unlock();
        }
    }

    /**
     * @param contentBuffer where the content is written; null for a new one
     */
    public void setContentBuffer(ContentBuffer contentBuffer) {
        try {
            lock.lock();
            this.contentBuffer = contentBuffer;
        } finally {
            lock.unlock();
        }
    }

    protected FragmentValidator fragmentValidator = null;

    /**
     * What {@link BindHttpDownloader#bindHttpDownloader(HttpDownloader)} returned for the current
     * fragment validator.
     */
    protected Closeable fragmentValidatorBinding = null;

    /**
     * @return the check of each fragment; a new {@link BasicFragmentValidator} by default
     */
    public FragmentValidator getFragmentValidator() {
        try {
            lock.lock();
            if (fragmentValidator == null) fragmentValidator = new BasicFragmentValidator();
            return fragmentValidator;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Unbinds the validator replaced.
     */
    public void setFragmentValidator(FragmentValidator fragmentValidator) {
        try {
            lock.lock();
            // The old binding is closed before the swap. An IOException is only logged, and the
            // new validator is set anyway.
            if (fragmentValidatorBinding != null) {
                try {
                    fragmentValidatorBinding.close();
                } catch (IOException ex) {
                    logException(ex);
                }
                // Cleared so that download binds the new validator afresh.
                fragmentValidatorBinding = null;
            }
            this.fragmentValidator = fragmentValidator;
        } finally {
            lock.unlock();
        }
    }

    protected ContentValidator contentValidator = null;

    /**
     * @return the check of the whole content, or null (the default) for none
     */
    public ContentValidator getContentValidator() {
        try {
            lock.lock();
            return contentValidator;
        } finally {
            lock.unlock();
        }
    }

    /**
     * @param contentValidator the check of the whole content, or null
     */
    public void setContentValidator(ContentValidator contentValidator) {
        try {
            lock.lock();
            this.contentValidator = contentValidator;
        } finally {
            lock.unlock();
        }
    }

    protected ContentFragments fragments = null;

    /**
     * @return the fragments of the content and how much of each is downloaded
     */
    public ContentFragments getFragments() {
        try {
            lock.lock();
            // The fragments get their own lock, separate from this downloader's lock.
            if (fragments == null) fragments = new ContentFragments(new ReentrantLock());
            return fragments;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Starts the download on the thread that the first mirror's client makes.
     */
    public void start() {
        HttpRequest[] reqs = mirrors.getMirrors();
        // With no mirrors, a fresh client makes the thread.
        HttpClient client = reqs.length > 0 ? reqs[0].getHttpClient() : new HttpClient();
        client.createDownloaderThread().apply(this, this).start();
    }

    /**
     * Downloads on the caller's thread; the state is Finished at the end, whatever happened.
     */
    @Override
    public void run() {
        try {
            setState(State.Download);
            download();
        } catch (InterruptedException ex) {
            // Restores the interrupt flag for the caller. The download stops where it was.
            Thread.currentThread().interrupt();
        } catch (Error err) {
            // An overflowed counter (OverflowAction.Stop) ends the download.
            logException(err);
        } finally {
            // Set on every exit path, so isFinished becomes true even after an exception.
            setState(State.Finished);
        }
    }

    protected void download() throws InterruptedException {
        // Taken before locking. A validator is bound at most once, until setFragmentValidator
        // clears the binding.
        FragmentValidator fv = getFragmentValidator();
        try {
            lock.lock();
            if (fragmentValidatorBinding == null && fv instanceof BindHttpDownloader) {
                fragmentValidatorBinding = ((BindHttpDownloader) fv).bindHttpDownloader(this);
            }
        } finally {
            lock.unlock();
        }
        // Counters start from zero on each run.
        if (fv instanceof ResetCounters) ((ResetCounters) fv).resetCounters();

        // Size: HEAD to the mirrors in turn, each once.
        HttpResponse sizeResponse = null;
        long length = -1;
        int count = mirrors.getMirrorIds().length;
        // Stops at the first mirror that answers 2xx with a Content-Length. A 3xx is followed
        // inside fetch.
        for (int n = 0; n < count && length < 0; n++) {
            HttpResponse rsp = fetch(n, null).getResponse();
            HttpHeaders hh = rsp.getHttpHeaders();
            if (rsp.getStatusCode() / 100 == 2 && hh != null && hh.getContentLength() >= 0) {
                length = hh.getContentLength();
                sizeResponse = rsp;
            }
        }
        logFine("downloader id={0} length={1}", id, length);
        // No size from any mirror: nothing is fetched, and run still ends Finished.
        if (length < 0) return;

        ContentFragments fragments = getFragments();
        // Split comes before initFragments, so the buffer and validators see the final fragments.
        fragments.split(length, getFragmentSize());
        ContentBuffer buffer = getContentBuffer();
        ContentValidator cv = getContentValidator();
        // Each is initialized only when it implements InitFragments. A null cv is skipped, because
        // instanceof is false for null.
        for (Object o : new Object[]{buffer, fv, cv}) {
            if (o instanceof InitFragments) ((InitFragments) o).initFragments(fragments, sizeResponse, length);
        }

        // Passes repeat while fragments are missing; a pass that completes none ends the download.
        List<ContentFragment> missing = fragments.getNotDownloaded();
        while (!missing.isEmpty()) {
            int done = 0;
            for (ContentFragment cf : missing) {
                if (fetchFragment(cf, fv)) done++;
            }
            // A pass that completes nothing ends the loop. Otherwise a fragment that no mirror
            // delivers would repeat forever.
            if (done == 0) break;
            missing = fragments.getNotDownloaded();
        }

        // Each bad fragment is fetched once more and checked again; one still bad stays missing.
        if (cv != null && fragments.getNotDownloaded().isEmpty()) {
            // At most two checks. The first resets bad fragments and fetches them again. The
            // second only resets, so a fragment still bad stays at 0 and counts as missing.
            for (int check = 0; check < 2; check++) {
                boolean bad = false;
                for (ContentFragment cf : cv.validate(buffer, fragments).getBad()) {
                    cf.setDownloadedSize(0);
                    bad = true;
                }
                if (!bad) break;
                if (check == 0) {
                    // The result is ignored here. The second check decides.
                    for (ContentFragment cf : fragments.getNotDownloaded()) fetchFragment(cf, fv);
                }
            }
        }
    }

    /**
     * Fetches the fragment from the next mirror until the validator passes it, each mirror once.
     *
     * @return true when the fragment is downloaded
     */
    protected boolean fetchFragment(ContentFragment cf, FragmentValidator fv) throws InterruptedException {
        // nextMirror is shared, so successive fragments start at different mirrors. With 3
        // mirrors, fragment A tries 0 first and fragment B tries 1.
        int count = mirrors.getMirrorIds().length;
        for (int i = 0; i < count; i++) {
            GetPartMirror part = fetch(nextMirror.getAndIncrement(), cf);
            if (fv.validate(part, cf)) {
                // Passing the validator marks the whole fragment downloaded.
                cf.setDownloadedSize(cf.getSize());
                return true;
            }
        }
        return false;
    }

    /**
     * Sends a clone of mirror n: a Range request for the fragment into the content buffer, or HEAD
     * when the fragment is null. A 3xx with Location, when the mirror follows redirects, goes
     * through {@link Mirrors#redirect(long, URL, URL)} and is sent again, a few times at most.
     */
    protected GetPartMirror fetch(int n, ContentFragment cf) throws InterruptedException {
        // Each redirect changes mirror n through Mirrors.redirect. The next pass then takes the
        // request afresh from getNRequest.
        for (int redirects = 0; ; redirects++) {
            Mirrors.NRequest nreq = mirrors.getNRequest(n);
            // Cloned, so setting the method, offset and buffer leaves the mirror's stored request
            // unchanged.
            HttpRequest req = nreq.getRequest().clone();
            if (cf == null) {
                req.setMethod("HEAD");
            } else {
                req.setContentOffsetStart(cf.getBegin());
                req.setMaxDownloadSize(cf.getSize());
                req.setContentBuffer(getContentBuffer());
            }
            GetPartMirror part = new GetPartMirror(nreq, cf, req);

            HttpResponse rsp = part.getResponse();
            HttpHeaders hh = rsp.getHttpHeaders();
            String location = hh != null ? hh.getLocation() : null;
            // Redirects are followed while redirects is 0 to 4, so at most 5. After that, the
            // response is returned as it is, even a 3xx.
            if (redirects >= maxRedirects || location == null || rsp.getStatusCode() / 100 != 3 || !nreq.getRequest().isFollowRedirect()) {
                return part;
            }
            try {
                // A relative Location is resolved against the URL just requested.
                mirrors.redirect(nreq.getMirrorId(), req.getUrl(), new URL(req.getUrl(), location));
            } catch (MalformedURLException ex) {
                logException(ex);
                return part;
            }
        }
    }
}
