/*
 * Checks a content buffer against its fragments, yielding good and bad ones; clone copies the
 * validator.
 */
package xyz.belretra.http.download;

import xyz.belretra.cbuffer.ContentBuffer;
import xyz.belretra.http.ContentFragments;

/**
 * Валидатор скачиваемого контента.
 */
public interface ContentValidator {
    public ContentValidation validate(ContentBuffer buffer, ContentFragments fragments);
    public ContentValidator clone();
}
