/*
 * Keeps a deprecated comment-template category update method whose empty body makes every call do
 * nothing.
 */
package kd.scm.pmm.business.service;

import java.util.Map;

/**
 * 更新评论模板所使用的品类
 *
 */
@Deprecated
public final class PmmCommentTempUpdateClassService {

    @Deprecated
    public void updateCommentTempOfClass(Map<Long,Long> classIdAndTempIdMap, boolean isAll, boolean isEnable) {
    }
}
