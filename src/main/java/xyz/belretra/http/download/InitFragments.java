package xyz.belretra.http.download;

import xyz.belretra.http.ContentFragments;
import xyz.belretra.http.HttpResponse;

/**
 * Контейнер для набора загруженных фрагментов файла проинициализирован на загрузку
 */
public interface InitFragments {
    /**
     * Вызывается при инициализации набора фрагментов
     * @param fragments набор фрагментов
     * @param rsp ответ на запрос размера файла
     * @param length Размер файла
     */
    public void initFragments(ContentFragments fragments, HttpResponse rsp, long length);
}
