/* Replacement for the scm common module's EsResultVo: one page of a goods search. */
package kd.scm.common.es.storage;

import java.util.List;
import java.util.Map;

/**
 * The documents of the requested page and the number of documents that matched in all.
 */
public class EsResultVo {
    private final List<Map<String, Object>> resultData;
    private final long totalHits;

    EsResultVo(List<Map<String, Object>> resultData, long totalHits) {
        this.resultData = resultData;
        this.totalHits = totalHits;
    }

    public List<Map<String, Object>> getResultData() {
        return resultData;
    }

    public long getTotalHits() {
        return totalHits;
    }
}
