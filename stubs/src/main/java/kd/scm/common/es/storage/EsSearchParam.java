/* Replacement for the scm common module's EsSearchParam: what a goods search asks for. */
package kd.scm.common.es.storage;

import java.util.List;

/**
 * Filters (ANDed), sort keys (in order), page number (from 0) and page size. A parameter left
 * unset has no filters and page size 0, so it finds the hit count but returns no documents.
 */
public class EsSearchParam {
    private List<EsFilterField> esFilterFields;
    private EsSortField[] esSortFields;
    private int pageNum;
    private int pageSize;

    public List<EsFilterField> getEsFilterFields() {
        return esFilterFields;
    }

    public void setEsFilterFields(List<EsFilterField> esFilterFields) {
        this.esFilterFields = esFilterFields;
    }

    public EsSortField[] getEsSortFields() {
        return esSortFields;
    }

    public void setEsSortFields(EsSortField[] esSortFields) {
        this.esSortFields = esSortFields;
    }

    public int getPageNum() {
        return pageNum;
    }

    public void setPageNum(int pageNum) {
        this.pageNum = pageNum;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }
}
