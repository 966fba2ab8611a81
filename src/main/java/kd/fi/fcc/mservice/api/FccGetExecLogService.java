package kd.fi.fcc.mservice.api;

import java.util.Map;

/**
 * 程序任务执行日志服务
 */
public interface FccGetExecLogService {

    /**
     * 结账计划下各分录任务的执行错误信息
     *
     * @param planId 结账计划ID
     * @return 分录ID_任务ID -> {failCount: 失败次数, taskMessage: 最近一次的错误信息}
     */
    Map<String, Map<String, String>> getExecErrorMsg(Long planId);
}
