package xyz.belretra.http;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import xyz.belretra.common.Fragment;

/**
 * Fragment of downloaded content: how much of it is downloaded and its MD5.
 */
public class ContentFragment extends Fragment {
    protected final Lock lock;

    /**
     * @param begin first byte
     * @param end byte after the last one
     */
    public ContentFragment(long begin, long end) {
        this(begin, end, null);
    }

    /**
     * @param begin first byte
     * @param end byte after the last one
     * @param lock lock that guards the fragment, or null for a new one
     */
    public ContentFragment(long begin, long end, Lock lock) {
        super(begin, end);
        // Several fragments may share one lock that is passed in. With null, each fragment gets
        // its own lock.
        this.lock = lock != null ? lock : new ReentrantLock();
    }

    /**
     * Starts at 0. The downloader sets it back to 0 to mark a fragment missing again.
     */
    protected long downloadedSize;

    /**
     * @return bytes downloaded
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
     * @param downloadedSize bytes downloaded
     */
    public void setDownloadedSize(long downloadedSize) {
        try {
            lock.lock();
            this.downloadedSize = downloadedSize;
        } finally {
            lock.unlock();
        }
    }

    /**
     * @return true once the downloaded size reaches the fragment's size
     */
    public boolean isFullDownloaded() {
        // begin and end are final and need no lock. A fragment [0, 1000) counts as full at 1000 or
        // more.
        return getDownloadedSize() >= getSize();
    }

    /**
     * Stays null until something calls setMd5.
     */
    protected String md5;

    /**
     * @return MD5 of the fragment's bytes as lowercase hex, or null
     */
    public String getMd5() {
        try {
            lock.lock();
            return md5;
        } finally {
            lock.unlock();
        }
    }

    /**
     * @param md5 MD5 of the fragment's bytes as lowercase hex
     */
    public void setMd5(String md5) {
        try {
            lock.lock();
            this.md5 = md5;
        } finally {
            lock.unlock();
        }
    }
}
