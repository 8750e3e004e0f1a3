/*
 * Callback that receives the ContentValidatorEvent objects delivered to it.
 */
package xyz.belretra.http.download;

public interface ContentValidatorListener {
    public void contentValidatorEvent(ContentValidatorEvent event);
}
