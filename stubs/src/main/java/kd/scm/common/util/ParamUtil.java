/* Replacement for the scm common module's ParamUtil: system parameters kept as records of pmm_sysparam. */
package kd.scm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * A parameter is a pmm_sysparam record with fields appid, name and value (text), found by the app
 * id and name exactly as given. An absent parameter reads as null.
 */
public final class ParamUtil {
    private static final String PARAM_ENTITY = "pmm_sysparam";

    private ParamUtil() {
    }

    public static String getParam(String appId, String name) {
        return read(appId, name);
    }

    public static String getSysCtrlParam(String appId, String name) {
        return read(appId, name);
    }

    private static String read(String appId, String name) {
        QFilter filter = new QFilter("appid", "=", appId);
        filter.and(new QFilter("name", "=", name));
        DynamicObject param = QueryServiceHelper.queryOne(PARAM_ENTITY, "value", filter.toArray());
        return param == null ? null : param.getString("value");
    }
}
