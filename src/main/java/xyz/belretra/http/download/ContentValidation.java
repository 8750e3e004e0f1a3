/*
 * Result of content validation, split into good and bad fragments.
 */
package xyz.belretra.http.download;

import xyz.belretra.http.ContentFragment;

public interface ContentValidation {
    public Iterable<ContentFragment> getGood();
    public Iterable<ContentFragment> getBad();
}
