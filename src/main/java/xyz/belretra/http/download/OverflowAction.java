package xyz.belretra.http.download;

/**
 * Действие при переполнении счетчика
 */
public enum OverflowAction {
    /**
     * Прекратить обработку
     */
    Stop,
    
    /**
     * Пропустить счетчик
     */
    Skip
}
