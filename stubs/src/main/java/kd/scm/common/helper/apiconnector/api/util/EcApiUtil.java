/* Replacement for the scm common module's EcApiUtil: which e-commerce platform a record belongs to. */
package kd.scm.common.helper.apiconnector.api.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class EcApiUtil {

    private EcApiUtil() {
    }

    /**
     * The platform code of a goods category standard: field platform of its
     * pbd_goodsclassstandard record; null when the id is blank or no record has it.
     */
    public static String getSource(String standardId) {
        if (StringUtils.isBlank(standardId)) {
            return null;
        }
        DynamicObject standard = QueryServiceHelper.queryOne("pbd_goodsclassstandard", "platform",
                new QFilter("id", "=", Long.valueOf(standardId)).toArray());
        return standard == null ? null : standard.getString("platform");
    }

    /**
     * The name of a mall platform: the name of the mall supplier admitted for that platform
     * (pmm_ecadmit.malsupplier); null when the platform has no admission.
     */
    public static String getMalName(String platform) {
        DynamicObject admit = QueryServiceHelper.queryOne("pmm_ecadmit", "malsupplier.name",
                new QFilter("platform", "=", platform).toArray());
        return admit == null ? null : admit.getString("malsupplier.name");
    }
}
