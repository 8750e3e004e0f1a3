package xyz.belretra.http.download;

import xyz.belretra.http.ContentFragment;

/**
 * Интерфейс проверки загруженной части файла.
 * (аналогично чексум, по для каждой части файла)
 * <p>
 * Интерфейс вызывается при проверки загруженного фрагмента.
 * </p>
 * <p>
 * Клиенту необходимо загрузить фрагмент, передать его методу validate и получить аргумент.
 * Если аргумент - {@code true} - фрагмент правильный, если {@code false} то неправильный.
 * </p>
 */
public interface FragmentValidator {
    /**
     * Проверка фрагмента
     * @param part Метаданные фрагмента
     * @param fragment Данные фрагмента (может быть null, если нет данных)
     * @return результат проверки: true - успешная проверка фрагмента
     */
    public boolean validate( GetPart part, ContentFragment fragment );

    /**
     * Клонирование валидатора
     * @return копия
     */
    public FragmentValidator clone();
}
