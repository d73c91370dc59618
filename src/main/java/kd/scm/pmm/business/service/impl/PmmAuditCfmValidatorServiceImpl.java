/*
 * Checks bills before confirmation. Any bill with an entry row that has no product pool is set to
 * status D with a return suggestion, and its bill number is added to the returned message together
 * with the goods names of those rows. The returned builder is empty when no bill is changed.
 */
package kd.scm.pmm.business.service.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.scm.common.store.SRMStoreDataTraceHelper;
import kd.scm.pmm.business.service.PmmAuditCfmValidatorService;

/**
 * @Description 验证协议关联商品的服务实现
 **/
public class PmmAuditCfmValidatorServiceImpl implements PmmAuditCfmValidatorService {

    @Override
    public StringBuilder checkGoodsProtocol(DynamicObject[] dynamicObjects) {
        StringBuilder sb = new StringBuilder();
        // 判断单据行是否包含商品
        for (DynamicObject dynamicObject : dynamicObjects) {
            DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
            // hasChange turns true on the first row without a product pool and marks the whole
            // bill for return.
            boolean hasChange = false;
            StringBuilder numbers = new StringBuilder(ResManager.loadKDString("单据编号：", "PmmAuditCfmValidatorServiceImpl_0", "scm-pmm-business"));
            numbers.append(dynamicObject.getString("billno"))
                    .append(" ")
                    .append(ResManager.loadKDString("商品编码：", "PmmAuditCfmValidatorServiceImpl_1", "scm-pmm-business"));
            for (DynamicObject entry : entryentity) {
                // 验证是否有改动
                if (entry.getDynamicObject("prodpool") == null) {
                    numbers.append(entry.getString("goods.name")).append("\n");
                    hasChange = true;
                }
            }
            if (hasChange) {
                sb.append(numbers).append("\n");
                dynamicObject.set("cfmstatus", "D");
                dynamicObject.set("suggestion", ResManager.loadKDString("因部分商品已关联协议，数据变化，打回重新申请。",
                        "PmmAuditCfmValidatorServiceImpl_2", "scm-pmm-business"));
            }
        }
        // The whole input array is saved once, and only when at least one bill was changed;
        // unchanged bills are included in that save.
        if (sb.length() > 0) {
            SRMStoreDataTraceHelper.saveStoreData(dynamicObjects);
        }
        return sb;
    }

}
