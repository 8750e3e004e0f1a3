package xyz.belretra.http.download;

import java.util.EventObject;

/**
 * Event sent by a content validator to its listeners.
 */
public class ContentValidatorEvent extends EventObject {
    /**
     * @param validator the validator that sends the event
     */
    public ContentValidatorEvent(ContentValidator validator) {
        // The validator becomes the event source, returned by getSource().
        super(validator);
    }
}
