/* Replacement for the pbd module's PbdEsSearchService: goods search by EsSearchParam over GoodsSearchIndex. */
package kd.scm.common.es.storage;

import java.util.Arrays;
import java.util.Collections;

/**
 * Registered as service PbdEsSearchService in dispatch-services.properties. There is one goods
 * index here, so the search config id is not used.
 */
public class PbdEsSearchServiceImpl {

    public EsResultVo search(EsSearchParam param, Long configId) {
        EsSortField[] sorts = param.getEsSortFields();
        return GoodsSearchIndex.search(param.getEsFilterFields(),
                sorts == null ? Collections.emptyList() : Arrays.asList(sorts), param.getPageNum(), param.getPageSize());
    }
}
