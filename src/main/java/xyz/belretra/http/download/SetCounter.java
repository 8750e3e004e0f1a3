package xyz.belretra.http.download;

/**
 * интерфейс установки значения счетчика
 */
public interface SetCounter<T extends Number> {
    /**
     * Assigns nValue to the counter and returns a value of type T.
     */
    public T set(T nValue);
}
