package xyz.belretra.http;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * HTTP headers: each name has a list of values; names match without regard to case. A null name,
 * as URLConnection gives for the status line, is kept like any other.
 */
public class HttpHeaders {
    protected final Lock lock = new ReentrantLock();
    /**
     * The insertion order is kept. A key keeps the spelling it was stored with.
     */
    protected final Map<String, List<String>> headers = new LinkedHashMap<>();

    public HttpHeaders() {
    }

    /**
     * @param headers name to values, copied
     */
    public HttpHeaders(Map<String, List<String>> headers) {
        if (headers != null) {
            for (Map.Entry<String, List<String>> e : headers.entrySet()) {
                // A null value list becomes an empty list. Each list is copied, so later changes
                // to the source don't reach these headers.
                this.headers.put(e.getKey(), new ArrayList<>(e.getValue() != null ? e.getValue() : new ArrayList<String>()));
            }
        }
    }

    /**
     * @return a copy; changing it leaves these headers alone
     */
    @Override
    public HttpHeaders clone() {
        return new HttpHeaders(getMultiMap());
    }

    /**
     * @return a copy of name to values
     */
    public Map<String, List<String>> getMultiMap() {
        try {
            lock.lock();
            // The copying constructor copies both the map and each list, so the caller can change
            // the result freely.
            return new HttpHeaders(headers).headers;
        } finally {
            lock.unlock();
        }
    }

    /**
     * @return the name as it is stored that matches name, or null
     */
    protected String findName(String name) {
        // Callers hold the lock. The stored spelling is returned, so map lookups and removals use
        // the real key.
        for (String k : headers.keySet()) {
            // A null name matches only the null key, which holds the status line.
            if (k == null ? name == null : k.equalsIgnoreCase(name)) return k;
        }
        return null;
    }

    /**
     * @return the first value of the header, or null
     */
    public String get(String name) {
        try {
            lock.lock();
            List<String> values = headers.get(findName(name));
            return values == null || values.isEmpty() ? null : values.get(0);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Replaces the header's values with value; null removes the header.
     */
    public void set(String name, String value) {
        try {
            lock.lock();
            // Removed first, so two spellings such as "content-length" and "Content-Length" never
            // remain together. The new spelling replaces the old.
            headers.remove(findName(name));
            if (value != null) {
                List<String> values = new ArrayList<>();
                values.add(value);
                headers.put(name, values);
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * @return User-Agent, or null
     */
    public String getUserAgent() {
        return get("User-Agent");
    }

    /**
     * @param userAgent User-Agent; null removes it
     */
    public void setUserAgent(String userAgent) {
        set("User-Agent", userAgent);
    }

    /**
     * @return Cookie, or null
     */
    public String getCookie() {
        return get("Cookie");
    }

    /**
     * @param cookie Cookie; null removes it
     */
    public void setCookie(String cookie) {
        set("Cookie", cookie);
    }

    /**
     * @param referer Referer; null removes it
     */
    public void setReferer(String referer) {
        set("Referer", referer);
    }

    /**
     * @return Location, or null
     */
    public String getLocation() {
        return get("Location");
    }

    /**
     * @return Content-Length, or -1 when it is absent or malformed
     */
    public long getContentLength() {
        String v = get("Content-Length");
        try {
            // Whitespace around the number is trimmed, so "12 " gives 12 and "abc" gives -1. A
            // negative number parses as it is, so callers check for >= 0.
            return v != null ? Long.parseLong(v.trim()) : -1;
        } catch (NumberFormatException ex) {
            return -1;
        }
    }

    /**
     * Content-Range: bytes FROM-TO/TOTAL
     */
    public static class ContentRange {
        public long from;
        public long to;
        public long total;
    }

    private static final Pattern contentRangePattern = Pattern.compile("bytes\\s+(\\d+)-(\\d+)/(\\d+)");

    /**
     * @return Content-Range, or null when it is absent or malformed
     */
    public ContentRange getContentRange() {
        String v = get("Content-Range");
        if (v == null) return null;
        Matcher m = contentRangePattern.matcher(v.trim());
        if (!m.matches()) return null;
        ContentRange cr = new ContentRange();
        cr.from = Long.parseLong(m.group(1));
        cr.to = Long.parseLong(m.group(2));
        cr.total = Long.parseLong(m.group(3));
        return cr;
    }
}
