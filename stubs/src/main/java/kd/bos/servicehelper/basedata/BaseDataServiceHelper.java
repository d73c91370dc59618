/* Stand-in for the host platform: base data control. Orgs are the bos_org records of the
   in-memory store; every org may use every base data, and a base data record belongs to the org
   in its createorg field (an empty createorg shares it with all orgs). */
package kd.bos.servicehelper.basedata;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.StoreQuery;
import kd.bos.orm.query.QFilter;

public final class BaseDataServiceHelper {

    private BaseDataServiceHelper() {
    }

    /**
     * Rows id, number, name of every bos_org record.
     *
     * @param entityName the base data entity (every org uses every one here)
     */
    public static DynamicObjectCollection getAllUseOrg(String entityName) {
        return StoreQuery.query("bos_org", "id,number,name", null, null);
    }

    /**
     * The records of the base data visible to the org: createorg is the org or is empty.
     */
    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        return new QFilter("createorg", "in", Arrays.asList(orgId == null ? 0L : orgId, 0L));
    }
}
