package xyz.belretra.http;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import xyz.belretra.cbuffer.ContentBuffer;
import xyz.belretra.collection.Func1;

/**
 * HTTP ответ.
 * <p>
 * Sends the request on the connection that {@link HttpRequest#openURLConnection()} prepared and
 * reads the answer: status, headers, and the body into a {@link ContentBuffer}. A request that is
 * not async is answered in the constructor; an async one on the thread that the client's
 * createResponseThread() makes. Each change of state is fired to the listeners of the request and
 * of its client.
 * </p>
 */
public class HttpResponse implements IsFinished {
    private static void logFine(String message, Object... args) { Logger.getLogger(HttpResponse.class.getName()).log(Level.FINE, message, args); }
    private static void logFiner(String message, Object... args) { Logger.getLogger(HttpResponse.class.getName()).log(Level.FINER, message, args); }
    private static void logFinest(String message, Object... args) { Logger.getLogger(HttpResponse.class.getName()).log(Level.FINEST, message, args); }
    private static void logInfo(String message, Object... args) { Logger.getLogger(HttpResponse.class.getName()).log(Level.INFO, message, args); }
    private static void logWarning(String message, Object... args) { Logger.getLogger(HttpResponse.class.getName()).log(Level.WARNING, message, args); }
    private static void logSevere(String message, Object... args) { Logger.getLogger(HttpResponse.class.getName()).log(Level.SEVERE, message, args); }
    private static void logException(Throwable ex) { Logger.getLogger(HttpResponse.class.getName()).log(Level.SEVERE, null, ex); }

    /**
     * Состояние ответа
     */
    public enum State {
        /**
         * States run in this order. Download is skipped when sending fails, and the IOException
         * constructor goes straight to Finished.
         */
        Prepare,
        Connect,
        Download,
        Finished
    }

    /**
     * Счётчик идентификаторов ответов
     */
    protected static final AtomicLong sequenceID = new AtomicLong();

    /**
     * Идентификатор ответа
     */
    public final long id = sequenceID.incrementAndGet();

    protected final Lock lock = new ReentrantLock();
    /**
     * Signalled on every state change; waitFinished loops until the state is Finished.
     */
    protected final Condition finished = lock.newCondition();
    protected final HttpRequest request;
    protected final URLConnection connection;

    /**
     * Sends the request on the connection: at once when the request is not async, else on the
     * response thread, which this constructor starts.
     *
     * @param request the request
     * @param connection the connection that the request prepared
     */
    public HttpResponse(HttpRequest request, URLConnection connection) {
        if (request == null) throw new IllegalArgumentException("request==null");
        if (connection == null) throw new IllegalArgumentException("connection==null");
        this.request = request;
        this.connection = connection;
        Runnable receive = new Runnable() {
            @Override
            public void run() {
                receive();
            }
        };
        // When the request is not async, receive runs here, so the constructor returns only once
        // the response is Finished.
        if (request.isAsync()) {
            request.getHttpClient().createResponseThread().apply(this, receive).start();
        } else {
            receive.run();
        }
    }

    /**
     * A finished response with the error and no headers.
     *
     * @param request the request
     * @param error why the connection could not be opened
     */
    public HttpResponse(HttpRequest request, IOException error) {
        if (request == null) throw new IllegalArgumentException("request==null");
        this.request = request;
        // With no connection, receive never runs, and listeners hear only the Finished event.
        this.connection = null;
        addError(error);
        setState(State.Finished);
    }

    /**
     * @return offset of the body in the buffer: contentOffsetStart, 0 when it is -1
     */
    protected long getContentOffset() {
        long start = request.getContentOffsetStart();
        // Any negative start, -1 included, means the body starts at 0.
        return start < 0 ? 0 : start;
    }

    /**
     * Sends the request and reads the answer; a failure is added to the errors, and the response
     * ends Finished whatever happens.
     */
    protected void receive() {
        InputStream in = null;
        try {
            setState(State.Connect);
            long start = request.getContentOffsetStart();
            long max = request.getMaxDownloadSize();
            // Only a non-negative start asks for a range. Start 1000 with max 1000 gives
            // "bytes=1000-1999"; with max -1 it gives the open "bytes=1000-".
            if (start >= 0) {
                connection.setRequestProperty("Range", "bytes=" + start + "-" + (max >= 0 ? String.valueOf(start + max - 1) : ""));
            }

            Func1<Object, URLConnection> data = request.getData();
            // The data hook runs after the Range header is set and before getResponseCode, which
            // connects and sends the request.
            if (data != null) data.apply(connection);

            // These stay -1 and null for a connection that is not an HttpURLConnection. The code
            // is then below 400, so the error-stream cast further down happens only for
            // HttpURLConnection.
            int code = -1;
            String message = null;
            if (connection instanceof HttpURLConnection) {
                code = ((HttpURLConnection) connection).getResponseCode();
                message = ((HttpURLConnection) connection).getResponseMessage();
            }
            // Status and headers are published under the lock before Download is fired, so
            // listeners of Download can read them.
            HttpHeaders hh = new HttpHeaders(connection.getHeaderFields());
            try {
                lock.lock();
                statusCode = code;
                statusMessage = message;
                httpHeaders = hh;
            } finally {
                lock.unlock();
            }

            // 4xx and 5xx are answers too: their body comes from the error stream.
            in = code >= 400 ? ((HttpURLConnection) connection).getErrorStream() : connection.getInputStream();
            setState(State.Download);
            // A missing stream leaves a body of 0 bytes; the finally block still sets Finished.
            if (in == null) return;

            ContentBuffer buffer = getContentBuffer();
            long offset = getContentOffset();
            // Reads go in 8192-byte chunks, and a read never asks past max. With max 1000, the
            // first read asks for 1000, so no more than max bytes are written even if the server
            // sends more.
            byte[] buf = new byte[8192];
            long downloaded = 0;
            while (max < 0 || downloaded < max) {
                int readed = in.read(buf, 0, max < 0 ? buf.length : (int) Math.min(buf.length, max - downloaded));
                if (readed < 0) break;
                // Bytes land at offset + downloaded: with contentOffsetStart 2000, the first chunk
                // goes to 2000 in the buffer.
                buffer.write(offset + downloaded, buf, 0, readed);
                downloaded += readed;
                // Updated after each chunk, so getDownloadedSize shows progress while an async
                // response is still reading.
                try {
                    lock.lock();
                    downloadedSize = downloaded;
                } finally {
                    lock.unlock();
                }
            }
        } catch (Exception ex) {
            logFine("response error {0} url={1}", ex, request.getUrl());
            // The failure is kept, not thrown; callers read getErrors once the response is
            // Finished.
            addError(ex);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ex) {
                    logException(ex);
                }
            }
            // Finished is set last, after the stream is closed, so waitFinished never returns
            // while the stream is still open.
            setState(State.Finished);
        }
    }

    /**
     * @return the request
     */
    public HttpRequest getRequest() {
        return request;
    }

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
     * Sets the state and fires it to the listeners of the request and of its client.
     */
    public void setState(State state) {
        try {
            lock.lock();
            this.state = state;
            // Wakes every waiter on each change; only Finished ends their wait.
            finished.signalAll();
        } finally {
            lock.unlock();
        }
        // Events are fired after the lock is released: request listeners first, then the client's.
        HttpEvent event = new HttpEvent(this, state);
        request.fireEvent(event);
        request.getHttpClient().fireEvent(event);
    }

    @Override
    public boolean isFinished() {
        return getState() == State.Finished;
    }

    /**
     * Waits until the response is finished.
     *
     * @throws InterruptedException when the wait is interrupted
     */
    public void waitFinished() throws InterruptedException {
        try {
            // The state is checked in a loop, so wakeups for other states and spurious ones go
            // back to waiting.
            lock.lock();
            while (state != State.Finished) finished.await();
        } finally {
            lock.unlock();
        }
    }

    protected final List<Throwable> errors = new ArrayList<>();

    /**
     * @return a copy of the errors, never null
     */
    public List<Throwable> getErrors() {
        try {
            lock.lock();
            return new ArrayList<>(errors);
        } finally {
            lock.unlock();
        }
    }

    /**
     * @param error a failure of the response
     */
    public void addError(Throwable error) {
        try {
            lock.lock();
            errors.add(error);
        } finally {
            lock.unlock();
        }
    }

    protected int statusCode = -1;

    /**
     * @return the status code, or -1 when no answer came
     */
    public int getStatusCode() {
        try {
            lock.lock();
            return statusCode;
        } finally {
            lock.unlock();
        }
    }

    protected String statusMessage;

    /**
     * @return the status message, or null
     */
    public String getStatusMessage() {
        try {
            lock.lock();
            return statusMessage;
        } finally {
            lock.unlock();
        }
    }

    protected HttpHeaders httpHeaders;

    /**
     * @return the response's headers, or null when no answer came
     */
    public HttpHeaders getHttpHeaders() {
        try {
            lock.lock();
            return httpHeaders;
        } finally {
            lock.unlock();
        }
    }

    protected ContentBuffer contentBuffer;

    /**
     * @return the request's buffer, or when it has none a new one that this response keeps
     */
    public ContentBuffer getContentBuffer() {
        try {
            lock.lock();
            // Resolved once under the lock, so the reading thread and other callers share the same
            // buffer.
            if (contentBuffer == null) contentBuffer = request.getContentBuffer();
            if (contentBuffer == null) contentBuffer = new ContentBuffer();
            return contentBuffer;
        } finally {
            lock.unlock();
        }
    }

    protected long downloadedSize;

    /**
     * @return bytes of the body written to the buffer
     */
    public long getDownloadedSize() {
        try {
            lock.lock();
            return downloadedSize;
        } finally {
            lock.unlock();
        }
    }

    /**
     * @return the body's bytes
     */
    public byte[] getBody() {
        // Reads downloadedSize bytes from the body's offset: contentOffsetStart 1000 with 500
        // bytes downloaded reads 1000 to 1499.
        return getContentBuffer().read(getContentOffset(), (int) getDownloadedSize());
    }

    /**
     * @return the body decoded with the Content-Type charset, else with the client's default
     * charset
     */
    public String getBodyText() {
        Charset cs = request.getHttpClient().getDefaultCharset();
        HttpHeaders hh = getHttpHeaders();
        String type = hh != null ? hh.get("Content-Type") : null;
        int i = type != null ? type.toLowerCase().indexOf("charset=") : -1;
        if (i >= 0) {
            try {
                // "text/html; charset=\"UTF-8\"; q=1" gives UTF-8. Here 8 is the length of
                // "charset=", and the rest is cut at ";" and unquoted. An unknown or malformed
                // name throws a subclass of IllegalArgumentException, so the default stays.
                cs = Charset.forName(type.substring(i + 8).split(";")[0].replace("\"", "").trim());
            } catch (IllegalArgumentException ex) {
                logException(ex);
            }
        }
        return new String(getBody(), cs);
    }
}
