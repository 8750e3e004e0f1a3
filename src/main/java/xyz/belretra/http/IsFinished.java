/*
 * Contract for an object that reports whether its work is done.
 */
package xyz.belretra.http;

public interface IsFinished
{

    public boolean isFinished();
}
