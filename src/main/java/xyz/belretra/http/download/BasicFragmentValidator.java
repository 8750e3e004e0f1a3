/*
 * Checks whether a finished fragment download, a GetPart, holds exactly the content that a
 * ContentFragment asked for. validate runs a fixed chain of checks and stops at the first one that
 * fails. Each failed check adds one to its own OverflowCounter and, when the part is a
 * GetPartMirror, to a per-mirror fail counter; a part that passes every check adds to a per-mirror
 * fetch counter instead. All counters, the lazily built name map and the set of bound downloaders
 * are guarded by the one lock. bindHttpDownloader publishes the counters into a downloader's own
 * counter map under the "fv." prefix, and a counter past its limit can end validation by throwing
 * Error.
 */
package xyz.belretra.http.download;

import java.io.Closeable;
import java.io.IOException;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import xyz.belretra.http.ContentFragment;
import xyz.belretra.http.HttpDownloader;
import xyz.belretra.http.HttpHeaders;
import xyz.belretra.http.HttpRequest;
import xyz.belretra.http.HttpResponse;

public class BasicFragmentValidator implements FragmentValidator, ResetCounters, GetCounters, BindHttpDownloader {
    private static final Logger logger = Logger.getLogger(BasicFragmentValidator.class.getName());

    /**
     * The logger level is read once, when the class loads, so later level changes do not move
     * these flags; a null level, which means it is inherited from a parent logger, turns every
     * flag on.
     */
    private static final Level logLevel = logger.getLevel();
    private static final boolean isLogSevere = logLevel == null ? true : logLevel.intValue() <= Level.SEVERE.intValue();
    private static final boolean isLogWarning = logLevel == null ? true : logLevel.intValue() <= Level.WARNING.intValue();
    private static final boolean isLogInfo = logLevel == null ? true : logLevel.intValue() <= Level.INFO.intValue();
    private static final boolean isLogFine = logLevel == null ? true : logLevel.intValue() <= Level.FINE.intValue();
    private static final boolean isLogFiner = logLevel == null ? true : logLevel.intValue() <= Level.FINER.intValue();
    private static final boolean isLogFinest = logLevel == null ? true : logLevel.intValue() <= Level.FINEST.intValue();

    private static void logFine(String message, Object... args) {
        logger.log(Level.FINE, message, args);
    }

    private static void logFiner(String message, Object... args) {
        logger.log(Level.FINER, message, args);
    }

    private static void logFinest(String message, Object... args) {
        logger.log(Level.FINEST, message, args);
    }

    private static void logInfo(String message, Object... args) {
        logger.log(Level.INFO, message, args);
    }

    private static void logWarning(String message, Object... args) {
        logger.log(Level.WARNING, message, args);
    }

    private static void logSevere(String message, Object... args) {
        logger.log(Level.SEVERE, message, args);
    }

    private static void logException(Throwable ex) {
        logger.log(Level.SEVERE, null, ex);
    }

    /**
     * Shared with every counter this validator creates. The methods here nest lock() calls
     * (setErrors holds it while calling getErrors), so a lock passed in must be reentrant.
     */
    protected final Lock lock;

    public BasicFragmentValidator() {
        lock = new ReentrantLock();
    }

    /**
     * A null lock falls back to a new ReentrantLock, so the field is never null.
     */
    public BasicFragmentValidator(Lock lock) {
        this.lock = lock != null ? lock : new ReentrantLock();
    }

    /**
     * Clones the six counters from src while holding src's lock, and passes this validator's lock
     * to each clone. The name map and the bound downloaders are not copied, so the copy starts
     * unbound; a null src leaves every counter to be created lazily.
     */
    public BasicFragmentValidator(BasicFragmentValidator src, Lock lock) {
        this.lock = lock != null ? lock : new ReentrantLock();
        if (src != null) {
            Lock lck = src.lock;
            try {
                if (lck != null) lck.lock();
                this.errors = src.getErrors().clone(this.lock);
                this.downloadedNotMatchRequired = src.getDownloadedNotMatchRequired().clone(this.lock);
                this.invalidRangeContentStart = src.getInvalidRangeContentStart().clone(this.lock);
                this.notPartialContent = src.getNotPartialContent().clone(this.lock);
                this.nullHttpHeaders = src.getNullHttpHeaders().clone(this.lock);
                this.statusCodeInvalid = src.getStatusCodeInvalid().clone(this.lock);
            } finally {
                if (lck != null) lck.unlock();
            }
        }
    }

    /**
     * Holds this validator's lock during the copy and passes null, so the copy gets a new
     * ReentrantLock of its own.
     */
    @Override
    public BasicFragmentValidator clone() {
        try {
            lock.lock();
            return new BasicFragmentValidator(this, null);
        } finally {
            lock.unlock();
        }
    }

    /**
     * The given lock is taken around the copy and becomes the copy's lock. It must not be null
     * here, because lock() is called on it before the constructor's null fallback.
     */
    public BasicFragmentValidator clone(Lock lock) {
        try {
            lock.lock();
            return new BasicFragmentValidator(this, lock);
        } finally {
            lock.unlock();
        }
    }

    /**
     * A GetPart counts as finished only when both it and its response report finished; a finished
     * part with no response throws rather than returning false.
     */
    protected boolean isFinished(GetPart gp) {
        if (gp == null) return false;
        if (!gp.isFinished()) return false;

        HttpResponse res = gp.getResponse();
        if (res == null)
            throw new IllegalStateException("HttpResponse not exists for GetPart id=" + gp.id + " from=" + gp.getFragment().getBegin() + " size=" + gp.getFragment().getSize());

        if (!res.isFinished()) {
            return false;
        }

        return true;
    }

    /**
     * Weak keys let a downloader that is dropped without closing its binding be collected. Only
     * the key set is ever read; the Boolean is just a marker.
     */
    private WeakHashMap<HttpDownloader, Boolean> bindedDownloaders = new WeakHashMap<>();
    /**
     * Built on the first getCounters call and then returned as the same map. It holds the six
     * counter objects themselves, not copies of them.
     */
    private Map<String, Counter> counters;
    protected OverflowCounter errors;
    protected OverflowCounter statusCodeInvalid;
    protected OverflowCounter nullHttpHeaders;
    protected OverflowCounter notPartialContent;
    protected OverflowCounter invalidRangeContentStart;
    protected OverflowCounter downloadedNotMatchRequired;

    protected final static String COUNTER_PREFIX = "fv.";

    /**
     * Puts each named counter into the downloader's map as "fv." plus its name, so "errors"
     * becomes "fv.errors", and records those names for the returned Closeable. The counter objects
     * are shared, not copied, so the downloader sees later increments. A null downloader returns
     * null, not a no-op Closeable.
     */
    @Override
    public Closeable bindHttpDownloader(HttpDownloader downloader) {
        if (downloader == null) return null;

        Map<String, Counter> cntrs = getCounters();
        LinkedHashSet<String> cntNames = new LinkedHashSet<>();
        for (Map.Entry<String, Counter> me : cntrs.entrySet()) {
            String cname = me.getKey();
            Counter cnt = me.getValue();
            if (cname == null || cnt == null) continue;
            cname = COUNTER_PREFIX + cname;
            cntNames.add(cname);
            downloader.getCounters().put(cname, cnt);
        }

        // Registering in the weak map is what lets markFailMirror and markSuccessMirror reach this
        // downloader.
        try {
            lock.lock();
            bindedDownloaders.put(downloader, true);
        } finally {
            lock.unlock();
        }

        // Closing removes only the prefixed names recorded at bind time. Per-mirror counters added
        // later by markFailMirror or markSuccessMirror stay in the downloader's map.
        return new Closeable() {
            @Override
            public void close() throws IOException {
                Map<String, Counter> cnts = downloader.getCounters();
                for (String n : cntNames) {
                    cnts.remove(n);
                }
                try {
                    lock.lock();
                    bindedDownloaders.remove(downloader);
                } finally {
                    lock.unlock();
                }
            }
        };
    }

    /**
     * Built lazily under the lock. The LinkedHashMap keeps insertion order, with errors first, and
     * bindHttpDownloader publishes the counters in that order.
     */
    @Override
    public Map<String, Counter> getCounters() {
        try {
            lock.lock();
            if (counters != null) return counters;
            counters = new LinkedHashMap<>();
            counters.put("errors", getErrors());
            counters.put("statusCodeInvalid", getStatusCodeInvalid());
            counters.put("nullHttpHeaders", getNullHttpHeaders());
            counters.put("notPartialContent", getNotPartialContent());
            counters.put("invalidRangeContentStart", getInvalidRangeContentStart());
            counters.put("downloadedNotMatchRequired", getDownloadedNotMatchRequired());
        } finally {
            lock.unlock();
        }
        return counters;
    }

    /**
     * All six counters are reset while the lock is held. Because the getters create any counter
     * not yet made, a reset also initialises them.
     */
    @Override
    public void resetCounters() {
        try {
            lock.lock();
            getErrors().reset();
            getStatusCodeInvalid().reset();
            getNullHttpHeaders().reset();
            getNotPartialContent().reset();
            getInvalidRangeContentStart().reset();
            getDownloadedNotMatchRequired().reset();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Кол-во ошибок
     *
     * @see ResetCounters#resetCounters()
     */
    public OverflowCounter getErrors() {
        try {
            lock.lock();
            // Created on first use with the shared lock. Every getter below follows this pattern,
            // so the protected fields may be null until first accessed and subclasses should go
            // through the getters.
            if (errors == null) errors = new OverflowCounter(0, -1, lock);
            return errors;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Copies the value of cnt into the existing counter through assign instead of replacing the
     * field. Maps and downloaders that already hold this counter therefore keep seeing it.
     */
    public void setErrors(OverflowCounter cnt) {
        try {
            lock.lock();
            getErrors().assign(cnt);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Проверка ответа на ошибки, учитывается в счетчике {@link #getErrors()}
     *
     * @see ResetCounters#resetCounters()
     */
    protected boolean hasErrors(GetPart gp, ContentFragment cf) {
        HttpResponse res = gp.getResponse();
        if (res == null)
            throw new IllegalStateException("HttpResponse not exists for GetPart id=" + gp.id + " from=" + gp.getFragment().getBegin() + " size=" + gp.getFragment().getSize());

        HttpRequest req = res.getRequest();
        URL reqUrl = req != null ? req.getUrl() : null;

        List<Throwable> resErrs = res.getErrors();
        // Null entries in the error list are skipped, so a list holding only nulls counts as no
        // error and the check passes.
        if (resErrs.size() > 0) {
            int errcnt = 0;
            for (Throwable err : resErrs) {
                if (err == null) continue;
                errcnt++;
                if (isLogFine) {
                    // Placeholders are zero-based, so {1} is the message and {2} the class name.
                    // The quoted braces print as literal braces.
                    logFine("{0}. HttpResponse error'{'class={2} message={1}'}' status='{'{3} {4}'}' id={5} url={6}",
                            errcnt,
                            err.getMessage(),
                            err.getClass().getName(),
                            res.getStatusCode(),
                            res.getStatusMessage(),
                            res.id,
                            reqUrl
                    );
                }
            }

            // One response adds one to the errors counter however many errors it lists. For
            // example, three non-null errors log three lines but increment the counter once.
            if (errcnt > 0) {
                // The mirror is marked before the counter can throw Error, so the fail count is
                // recorded even when validation is stopped. Every check below follows this order.
                if (gp instanceof GetPartMirror) markFailMirror((GetPartMirror) gp);

                OverflowCounter cnt = getErrors().increment();
                int max = cnt.getMax();
                int cur = cnt.get().intValue();
                OverflowAction act = cnt.getOverflowAction();

                // Unlike the other checks, which compare cur with max themselves, this one relies
                // on the counter's own overflow() test. When it overflows, Skip lets the check
                // return true as usual, and any other action throws Error.
                if (cnt.overflow()) {
                    switch (act) {
                        case Skip:
                            break;
                        default:
                            throw new Error("Overflow HttpResponse errors count (current=" + cur + " max=" + max + ")");
                    }
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Кол-во не верных статус кодов
     *
     * @see ResetCounters#resetCounters()
     */
    public OverflowCounter getStatusCodeInvalid() {
        try {
            lock.lock();
            if (statusCodeInvalid == null) statusCodeInvalid = new OverflowCounter(0, -1, lock);
            return statusCodeInvalid;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Assigns into the existing counter, as setErrors does.
     */
    public void seStatusCodeInvalid(OverflowCounter cnt) {
        try {
            lock.lock();
            getStatusCodeInvalid().assign(cnt);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Проверка статус кода ответа, учитывается в счетчике {@link #getStatusCodeInvalid()}
     *
     * @see ResetCounters#resetCounters()
     */
    protected boolean statusCodeInvalid(GetPart gp, ContentFragment cf) {
        HttpResponse res = gp.getResponse();
        if (res == null) throw new IllegalStateException("HttpResponse not exists for GetPart id=" + gp.id + " from=" + gp.getFragment().getBegin() + " size=" + gp.getFragment().getSize());

        int statusCode = res.getStatusCode();
        // Any 2xx code passes here, so a 200 passes and is then rejected by notPartialContent; a
        // 304 or 416 fails here.
        if (statusCode >= 200 && statusCode < 300) return false;

        if (gp instanceof GetPartMirror) markFailMirror((GetPartMirror) gp);

        OverflowCounter cnt = getStatusCodeInvalid().increment();
        OverflowAction act = cnt.getOverflowAction();
        int max = cnt.getMax();
        int cur = cnt.get().intValue();

        // The limit applies only when max is positive. With max 3, the fourth failure gives cur 4
        // and throws unless the action is Skip; a max of zero or below never throws.
        if (max > 0 && cur > max) {
            switch (act) {
                case Skip:
                    break;
                default:
                    throw new Error("Overflow HttpResponse invalid status code count  (current=" + cur + " max=" + max + ")");
            }
        }

        return true;
    }

    /**
     * Кол-во полученных ответов без HttpHeaders
     *
     * @see ResetCounters#resetCounters()
     */
    public OverflowCounter getNullHttpHeaders() {
        try {
            lock.lock();
            if (nullHttpHeaders == null) nullHttpHeaders = new OverflowCounter(0, -1, lock);
            return nullHttpHeaders;
        } finally {
            lock.unlock();
        }
    }

    public void setNullHttpHeaders(OverflowCounter cnt) {
        try {
            lock.lock();
            getNullHttpHeaders().assign(cnt);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Проверка наличия HttpHeaders в ответе, учитывается в счетчике {@link #getNullHttpHeaders()}
     *
     * @see ResetCounters#resetCounters()
     */
    protected boolean nullHttpHeaders(GetPart gp, ContentFragment cf) {
        HttpResponse res = gp.getResponse();
        if (res == null) throw new IllegalStateException("HttpResponse not exists for GetPart id=" + gp.id + " from=" + gp.getFragment().getBegin() + " size=" + gp.getFragment().getSize());

        HttpHeaders hh = res.getHttpHeaders();
        if (hh == null) {
            if (gp instanceof GetPartMirror) markFailMirror((GetPartMirror) gp);

            OverflowCounter cnt = getNullHttpHeaders().increment();
            OverflowAction act = cnt.getOverflowAction();
            int max = cnt.getMax();
            int cur = cnt.get().intValue();

            if (max > 0 && cur > max) {
                switch (act) {
                    case Skip:
                        break;
                    default:
                        throw new Error("Overflow HttpResponse null HttpHeaders count (current=" + cur + " max=" + max + ")");
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Кол-во полученных ответов без Content-range
     *
     * @see ResetCounters#resetCounters()
     */
    public OverflowCounter getNotPartialContent() {
        try {
            lock.lock();
            if (notPartialContent == null) notPartialContent = new OverflowCounter(0, -1, lock);
            return notPartialContent;
        } finally {
            lock.unlock();
        }
    }

    public void setNotPartialContent(OverflowCounter cnt) {
        try {
            lock.lock();
            getNotPartialContent().assign(cnt);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Проверка что ответ частичный (206 и Content-range), учитывается в счетчике {@link #getNotPartialContent()}
     *
     * @see ResetCounters#resetCounters()
     */
    protected boolean notPartialContent(GetPart gp, ContentFragment cf) {
        HttpResponse res = gp.getResponse();
        if (res == null)
            throw new IllegalStateException("HttpResponse not exists for GetPart id=" + gp.id + " from=" + gp.getFragment().getBegin() + " size=" + gp.getFragment().getSize());

        int statusCode = res.getStatusCode();
        HttpHeaders hh = res.getHttpHeaders();
        if (hh == null)
            throw new IllegalStateException("HttpResponse HttpHeaders not exists for GetPart id=" + gp.id + " from=" + gp.getFragment().getBegin() + " size=" + gp.getFragment().getSize());

        // Both conditions are needed: a 206 without Content-Range, or a Content-Range on a 200,
        // counts as not partial.
        boolean statcode_partialContent = statusCode == 206;
        HttpHeaders.ContentRange contentRange = hh.getContentRange();
        boolean contentRange_exists = contentRange != null & statcode_partialContent;

        if (!contentRange_exists) {
            if (gp instanceof GetPartMirror) markFailMirror((GetPartMirror) gp);

            OverflowCounter cnt = getNotPartialContent().increment();
            int max = cnt.getMax();
            int cur = cnt.get().intValue();

            // Here only the Stop action throws, and any other action just returns true; the status
            // and header checks instead throw for every action except Skip.
            if (max > 0 && cur > max && OverflowAction.Stop.equals(cnt.getOverflowAction()))
                throw new Error("Overflow HttpResponse notPartialContent count (current=" + cur + " max=" + max + ")");

            return true;
        }

        return false;
    }

    /**
     * Кол-во ответов с не верным началом данных
     *
     * @see ResetCounters#resetCounters()
     */
    public OverflowCounter getInvalidRangeContentStart() {
        try {
            lock.lock();
            if (invalidRangeContentStart == null) invalidRangeContentStart = new OverflowCounter(0, -1, lock);
            return invalidRangeContentStart;
        } finally {
            lock.unlock();
        }
    }

    public void setInvalidRangeContentStart(OverflowCounter cnt) {
        try {
            lock.lock();
            getInvalidRangeContentStart().assign(cnt);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Проверка начала данных в ответе, учитывается в счетчике {@link #getInvalidRangeContentStart()}
     *
     * @see ResetCounters#resetCounters()
     */
    protected boolean invalidRangeContentStart(GetPart gp, ContentFragment cf) {
        HttpResponse res = gp.getResponse();
        if (res == null)
            throw new IllegalStateException("HttpResponse not exists for GetPart id=" + gp.id + " from=" + gp.getFragment().getBegin() + " size=" + gp.getFragment().getSize());

        // validate calls this only after nullHttpHeaders and notPartialContent have passed, so
        // these two throws guard direct calls from subclasses.
        HttpHeaders hh = res.getHttpHeaders();
        if (hh == null)
            throw new IllegalStateException("HttpResponse HttpHeaders not exists for GetPart id=" + gp.id + " from=" + gp.getFragment().getBegin() + " size=" + gp.getFragment().getSize());

        HttpHeaders.ContentRange contentRange = hh.getContentRange();
        if (contentRange == null)
            throw new IllegalStateException("HttpResponse Content-range not exists for GetPart id=" + gp.id + " from=" + gp.getFragment().getBegin() + " size=" + gp.getFragment().getSize());

        // Only the start offset is compared with the requested fragment, not the end. For a
        // fragment that begins at 1000, a Content-Range from 1000 passes and one from 0 fails.
        if (contentRange.from != gp.getFragment().getBegin()) {
            if (gp instanceof GetPartMirror) markFailMirror((GetPartMirror) gp);

            OverflowCounter cnt = getInvalidRangeContentStart().increment();
            int max = cnt.getMax();
            int cur = cnt.get().intValue();

            if (max > 0 && cur > max && OverflowAction.Stop.equals(cnt.getOverflowAction()))
                throw new Error("Overflow HttpResponse invalidRangeContentStart count (current=" + cur + " max=" + max + ")");

            return true;
        }

        return false;
    }

    /**
     * Кол-во ответов с размером данных не соответствующим требуемому
     *
     * @see ResetCounters#resetCounters()
     */
    public OverflowCounter getDownloadedNotMatchRequired() {
        try {
            lock.lock();
            if (downloadedNotMatchRequired == null) downloadedNotMatchRequired = new OverflowCounter(0, -1, lock);
            return downloadedNotMatchRequired;
        } finally {
            lock.unlock();
        }
    }

    public void setDownloadedNotMatchRequired(OverflowCounter cnt) {
        try {
            lock.lock();
            getDownloadedNotMatchRequired().assign(cnt);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Проверка размера скачанных данных, учитывается в счетчике {@link #getDownloadedNotMatchRequired()}
     *
     * @see ResetCounters#resetCounters()
     */
    protected boolean downloadedNotMatchRequired(GetPart gp, ContentFragment cf) {
        long downloaded = gp.getDownloadedSize();
        // A downloaded size above Integer.MAX_VALUE throws instead of being counted as a mismatch.
        if (downloaded > Integer.MAX_VALUE)
            throw new IllegalStateException("fetched more then Integer.max_value");

        // Compared with the size of cf, the fragment passed to validate, not with
        // gp.getFragment(). For example, with a cf size of 4096, downloading 4000 or 5000 bytes
        // both count as a mismatch.
        long cfsize = cf.getSize();

        if (downloaded != cfsize) {
            if (gp instanceof GetPartMirror) markFailMirror((GetPartMirror) gp);

            OverflowCounter cnt = getDownloadedNotMatchRequired().increment();
            int max = cnt.getMax();
            int cur = cnt.get().intValue();

            if (max > 0 && cur > max && OverflowAction.Stop.equals(cnt.getOverflowAction()))
                throw new Error("Overflow HttpResponse downloadedNotMatchRequired count (current=" + cur + " max=" + max + ")");

            return true;
        }

        return false;
    }

    /**
     * Order matters, because each check assumes the ones before it have passed. notPartialContent
     * and invalidRangeContentStart throw IllegalStateException on missing headers or a missing
     * Content-Range, which earlier checks already reject. Null arguments and unfinished parts
     * return false without touching any counter.
     */
    @Override
    public boolean validate(GetPart gp, ContentFragment cf) {
        if (gp == null) return false;
        if (cf == null) return false;
        if (!isFinished(gp)) return false;
        if (hasErrors(gp, cf)) return false;
        if (statusCodeInvalid(gp, cf)) return false;
        if (nullHttpHeaders(gp, cf)) return false;
        if (notPartialContent(gp, cf)) return false;
        if (invalidRangeContentStart(gp, cf)) return false;
        if (downloadedNotMatchRequired(gp, cf)) return false;
        // The mirror success counter is bumped only after every check has passed.
        if (gp instanceof GetPartMirror) markSuccessMirror((GetPartMirror) gp);
        return true;
    }

    /**
     * Finds the mirror through the part's NRequest and returns early when there is none. For
     * mirror id 7 it bumps "fv.mirror(id=7).fail" in every bound downloader, each of which gets
     * its own LongCounter, tied to this validator's lock, on the first failure.
     */
    protected void markFailMirror(GetPartMirror gpm) {
        Mirrors.NRequest nreq = gpm.getNRequest();
        if (nreq == null) return;

        long mirrorID = nreq.getMirrorId();
        String cntName = COUNTER_PREFIX + "mirror(id=" + mirrorID + ")" + ".fail";

        // The weak map and the check-then-put of each counter are guarded by the lock, which bind
        // and close hold too, so two threads never create the same counter twice.
        try {
            lock.lock();
            // The array holds strong references, so no downloader in it can be collected from the
            // weak map while its counter is being updated.
            for (HttpDownloader downl : bindedDownloaders.keySet().toArray(new HttpDownloader[0])) {
                Object ocnt = downl.getCounters().get(cntName);
                LongCounter cnt = null;
                // A missing entry, or an entry of another type under the same name, is replaced
                // with a new LongCounter.
                if (!(ocnt instanceof LongCounter)) {
                    cnt = new LongCounter(lock);
                    downl.getCounters().put(cntName, cnt);
                } else {
                    cnt = (LongCounter) ocnt;
                }
                cnt.increment();
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Works like markFailMirror for a fully validated part but uses the ".fetch" suffix, for
     * example "fv.mirror(id=7).fetch". Fail and fetch counts for one mirror are kept separately in
     * each bound downloader.
     */
    protected void markSuccessMirror(GetPartMirror gpm) {
        Mirrors.NRequest nreq = gpm.getNRequest();
        if (nreq == null) return;

        long mirrorID = nreq.getMirrorId();
        String cntName = COUNTER_PREFIX + "mirror(id=" + mirrorID + ")" + ".fetch";

        try {
            lock.lock();
            for (HttpDownloader downl : bindedDownloaders.keySet().toArray(new HttpDownloader[0])) {
                Object ocnt = downl.getCounters().get(cntName);
                LongCounter cnt = null;
                if (!(ocnt instanceof LongCounter)) {
                    cnt = new LongCounter(lock);
                    downl.getCounters().put(cntName, cnt);
                } else {
                    cnt = (LongCounter) ocnt;
                }
                cnt.increment();
            }
        } finally {
            lock.unlock();
        }
    }
}
