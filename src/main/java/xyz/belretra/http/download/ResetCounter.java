package xyz.belretra.http.download;

/**
 * Интерфейс для очистки счетчика (изменение значение на 0) 
 */
public interface ResetCounter {
    /**
     * Обнуление счетчика 
     */
    public void reset();
}
