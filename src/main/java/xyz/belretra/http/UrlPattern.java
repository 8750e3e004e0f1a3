package xyz.belretra.http;

import java.net.URI;

/**
 * URI test used by OneProxy, which clones each pattern before matching.
 */
public interface UrlPattern {
  /**
   * Тестируемый URI удовлетворяет условию
   * @param uri Тестируемый URI
   * @return true - удовлетворяет, false иначе
   */
  public boolean matched(URI uri);
  
  /**
   * Копирует образец
   * @return клон образца
   */
  public UrlPattern clone();
}
