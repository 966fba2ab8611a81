/*
 * Runs program-type checkout tasks, either from a request map or from an explicit org, plan, date,
 * check type and entry ids.
 */
package kd.fi.fcc.mservice.api;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 执行程序类结账任务服务
 */
public interface FccExcuteProgramTasksService {

    Map<String, Object> execute(Map<String, Object> params);

    Map<String, Object> executeV1(Long orgId, Long planId, Date inputDate, String checkType, List<Long> entryIds);
}
