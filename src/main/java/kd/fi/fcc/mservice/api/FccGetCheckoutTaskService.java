package kd.fi.fcc.mservice.api;

import java.util.List;
import java.util.Map;

/**
 * 结账任务获取服务
 */
public interface FccGetCheckoutTaskService {

    /**
     * 已发布结账流程中，每个前置分录的后续任务数
     */
    Map<Long, Integer> getFollowTaskCntMap(Long planId);

    /**
     * 已发布结账流程中，每个分录的前置任务信息
     */
    Map<Long, List<Map<String, Object>>> getPreTaskInfoMap(Long planId);
}
