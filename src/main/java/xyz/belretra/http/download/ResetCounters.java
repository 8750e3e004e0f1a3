package xyz.belretra.http.download;

/**
 * Интерфейс для сброса все счетчиков
 */
public interface ResetCounters {
    /**
     * Сброс счетчиков
     */
    public void resetCounters();
}
