package kd.scm.pmm.business.service;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;

/**
 * @description spu变动校验服务
 */
public interface IPmmSpuValidatorService {

    /**
     * 提交校验主方法
     *
     * @param billObj 单据，包括本次选中单据与上/下架关联被影响的单据
     * @param configMap 对应关系
     * @return 校验结果
     */
    Map<String, Object> submitHandleAndValid(DynamicObject[] billObj, Map<Long, Integer> configMap);

    /**
     * 提交校验结果分流展示
     *
     * @param resultMap 校验结果
     * @param openBillFormView 触发校验操作界面
     * @param configMap 对应关系
     */
    void submitMessageShow(Map<String, Object> resultMap, IFormView openBillFormView, Map<Long, Integer> configMap);

    /**
     * 暂存前校验主方法
     *
     * @param billObj 单据，包括本次选中单据与上/下架关联被影响的单据
     * @param configMap 对应关系
     * @return 校验结果
     */
    Map<String, Object> unSubmitHandleAndValid(DynamicObject[] billObj, Map<Long, Integer> configMap);

    /**
     * 暂存前校验结果分流展示
     *
     * @param resultMap 校验结果
     * @param openBillFormView 触发校验操作界面
     * @param configMap 对应关系
     */
    void unSubmitMessageShow(Map<String, Object> resultMap, IFormView openBillFormView, Map<Long, Integer> configMap);
}
