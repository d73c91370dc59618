/* Replacement for the mal module's IMalSearchService: mall goods search by a parameter map over GoodsSearchIndex. */
package kd.scm.common.es.storage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Registered as service IMalSearchService in dispatch-services.properties. The map holds
 * esFilterFields (a List of EsFilterField), pageSize (a number; none gives an empty page) and an
 * optional sort "field_true" (ascending) or "field_false" (descending). The first page is
 * returned.
 */
public class MalSearchServiceImpl {

    @SuppressWarnings("unchecked")
    public EsResultVo search(Map<String, Object> param) {
        List<EsSortField> sorts = new ArrayList<>();
        Object sort = param.get("sort");
        if (sort != null && String.valueOf(sort).lastIndexOf('_') > 0) {
            String text = String.valueOf(sort);
            int split = text.lastIndexOf('_');
            sorts.add(new EsSortField(text.substring(0, split), Boolean.parseBoolean(text.substring(split + 1))));
        }
        Object pageSize = param.get("pageSize");
        int size = pageSize == null ? 0 : Integer.parseInt(String.valueOf(pageSize));
        return GoodsSearchIndex.search((List<EsFilterField>) param.get("esFilterFields"), sorts, 0, size);
    }
}
