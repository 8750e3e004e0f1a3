package xyz.belretra.http.download;

import java.io.Closeable;

import xyz.belretra.http.HttpDownloader;

/**
 * Возможность связать со счетчиками {@link HttpDownloader}-а
 */
public interface BindHttpDownloader {
    /**
     * Связывание счетчиков {@link HttpDownloader}-а
     *
     * @param downloader загрузчик
     * @return объект для отвязки от загрузчика
     * @see Closeable#close()
     */
    public Closeable bindHttpDownloader(HttpDownloader downloader);
}
