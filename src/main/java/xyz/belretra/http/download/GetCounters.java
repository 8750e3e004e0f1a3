/*
 * Exposes counters by string name through a map of Counter objects.
 */
package xyz.belretra.http.download;

import java.util.Map;

public interface GetCounters {
    public Map<String,Counter> getCounters();
}
