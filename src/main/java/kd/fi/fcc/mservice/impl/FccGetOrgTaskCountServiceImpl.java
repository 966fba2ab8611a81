/*
 * Builds per-organization close-out task statistics for a workbench view. getData checks the
 * caller's organization permissions, then getInfo either serves a slice of a previously cached
 * result or calls getInfoV1, which expands the requested orgs into permitted leaf orgs and has
 * getDataList fold their released checkout flow entries into counts, recalculated delay flags and
 * optional task rows per org. When a full result holds more tasks than one page allows, it is
 * stored as JSON in the shared "fcc" cache and handed out in org-aligned batches, and the batch
 * that reaches the end removes the entry. Permission, paging and counter state live in instance
 * fields, so getData must run before getInfo on the same instance.
 */
package kd.fi.fcc.mservice.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.fileservice.extension.FileServiceExtFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.fcc.business.handler.FccApiParamHandler;
import kd.fi.fcc.common.enums.CheckoutFlowStatusEnum;
import kd.fi.fcc.common.enums.TaskStatusEnum;
import kd.fi.fcc.common.enums.TaskTypeEnum;
import kd.fi.fcc.mservice.api.FccGetCheckoutTaskService;
import kd.fi.fcc.mservice.api.FccGetExecLogService;
import kd.fi.fcc.mservice.api.FccGetOrgInfoService;
import kd.fi.fcc.mservice.api.FccGetOrgTaskCountService;

/**
 * 组织结账任务加工服务
 */
public class FccGetOrgTaskCountServiceImpl extends FccWorkBenchServiceImpl implements FccGetOrgTaskCountService, Serializable {

    /**
     * When true, permissions are checked against the personal workbench form and getDataList keeps
     * only entries where the current user is a plan executor or the executor.
     */
    protected boolean isPersonal = false;
    /**
     * 是否返回详细信息，默认 true；返回组织级别的统计结果时为 false
     */
    protected boolean detail = true;

    /**
     * Static distributed cache region "fcc" shared by every instance and user; values are whole
     * org result lists serialized to JSON strings under cacheKey.
     */
    private static final DistributeSessionlessCache fccCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("fcc");
    /**
     * 默认每次请求返回的最大 task 数量（即 checkout_flow_detail 的字表分录数量）
     */
    private int batchNum = 5000;
    /**
     * Incremented in getDataList for every entry that has a task, before the personal and
     * report-org filters, and never reset here; getInfoV1 compares it with batchNum to decide
     * between returning everything and caching.
     */
    private int taskCount = 0;
    /**
     * 组织总数，用于判断 startIndex 之后是否还有余下的数据
     */
    private int orgCount = 0;
    /**
     * 本次返回的最后一个 index，也作为续接返回其余数据的 startIndex
     */
    private int endIndex = 0;

    /**
     * First org row of this response, taken from offset and clamped to at least 0.
     */
    private int startIndex = 0;
    /**
     * Copy of the request type made by getInfoV1; "D" switches getDataList's delay check to the
     * entry's end-of-day time.
     */
    private String checkType = "M";
    /**
     * 缓存失效时间，单位秒（10分钟）
     */
    private static final int timeoutSeconds = 10 * 60;
    /**
     * Placeholder until getInfo builds the real key; the remove calls in getBatchResult and
     * getCachedResult act on whatever key is current.
     */
    private String cacheKey = "NOT_EXIST_CACHE_KEY";
    /**
     * Filled by getData; when hasAllPerms is false, getInfoV1 keeps only leaf orgs in this list,
     * so calling getInfo without getData first leaves nothing and fails with 400.
     */
    private List<Long> hasPermOrgs = new ArrayList<>();
    private boolean hasAllPerms = false;

    /**
     * Entry point: validates orgIds, resolves permissions into the instance fields, then delegates
     * paging and loading to getInfo, returning 403 if the user has neither all-org permission nor
     * any permitted org.
     */
    @Override
    public Map<String, Object> getData(Map<String, Object> params) {
        // A missing or empty list fails immediately, because getInfo builds the cache key from the
        // list.
        List<Long> orgIds = FccApiParamHandler.getLongListOrDefault(params, "orgIds", null);
        if (orgIds == null || orgIds.isEmpty()) {
            return failNotFoundParams("orgIds");
        }
        // 参数信息
        String type = FccApiParamHandler.getStringOrDefault(params, "type", "M");
        // Only the year and month of the date (the day too for type D) reach the cache key;
        // getCheckPlan receives the full date.
        Date date = FccApiParamHandler.getDateOrDefault(params, "date", getFirstDayOfThisMonth());

        // The permission form depends on isPersonal, and the result is copied into fields because
        // getInfoV1 reads them later, after the leaf orgs are known.
        HasPermOrgResult permitResult = getPermitOrgResult(isPersonal ? "fcc_workbench_person" : "fcc_workbench_org", "47150e89000000ac");
        hasPermOrgs = permitResult.getHasPermOrgs();
        hasAllPerms = permitResult.hasAllOrgPerm();
        // 有全部组织权限或至少一个组织的查询权限
        if (permitResult.hasAllOrgPerm() || !permitResult.getHasPermOrgs().isEmpty()) {
            // 是否返回详细结果，目前用在组织级别的任务统计结果
            this.detail = FccApiParamHandler.getBooleanOrDefault(params, "detail", true);
            // limit becomes batchNum and offset becomes startIndex; a caller continues paging by
            // sending the previous response's endIndex as offset.
            int limit = FccApiParamHandler.getIntegerOrDefault(params, "limit", 5000);
            int offset = FccApiParamHandler.getIntegerOrDefault(params, "offset", 0);
            return getInfo(orgIds, type, date, offset, limit);
        } else {
            String msg = isPersonal ? ResManager.loadKDString("当前用户没有个人工作台的查询权限。", "FccGetOrgTaskCountServiceImpl_1", "fi-fcc-mservice", new Object[0]) : ResManager.loadKDString("当前用户没有组织工作台的查询权限。",
                    "FccGetOrgTaskCountServiceImpl_2", "fi-fcc-mservice", new Object[0]);
            // Reached only when the user has no all-org permission and an empty permitted-org
            // list.
            return fail(403, msg);
        }
    }

    /**
     * Resets both flags to their defaults, so a new instance starts in organization mode with task
     * rows included.
     */
    public FccGetOrgTaskCountServiceImpl() {
        this.isPersonal = false;
        this.detail = true;
    }

    /**
     * @param offset 从该下标开始（包含）获取缓存内容返回；如果 offset >= 缓存内容大小，返回空结果
     * @param limit  每次回话返回内容的大小，即分页的 page size
     */
    public Map<String, Object> getInfo(List<Long> orgIds, String type, Date date, int offset, int limit) {
        // 起始 index，初始值为 0
        startIndex = Math.max(offset, 0);
        // 每个分页最多返回大小
        batchNum = limit;
        // Sets the paging fields, then either reads the cached full list or rebuilds it, and
        // finally attaches pagination taken from endIndex and orgCount as set by whichever path
        // ran.
        long userId = UserServiceHelper.getCurrentUserId();
        // Formats the date as year and month, with the day for the day cycle, whose plans go by
        // day; a null date gives an empty period, so such requests share one key per org list and
        // user.
        String period = date == null ? "" : new SimpleDateFormat("D".equals(type) ? "yyyyMMdd" : "yyyyMM").format(date);
        // 组织 + 类型 + 是否明细 + 是否个人 + 用户 + 期间 联合缓存
        cacheKey = "fcc_taskCount_" + orgIds + "_" + type + "_" + detail + "_" + isPersonal + "_" + userId + "_" + period;
        String stringResult = (String) fccCache.get(cacheKey);
        Map<String, Object> result;
        // A hit means an earlier call stored a result too large for one page, so the next slice is
        // cut from it without reloading data.
        if (stringResult != null) {
            List<Map<String, Object>> dataList = getCachedResult(stringResult, startIndex);
            // 封装返回结果
            result = success(dataList);
        } else {
            // 重新加载数据，需要分批时结果写入缓存
            result = getInfoV1(orgIds, type, date, userId);
        }
        // 本次返回数据时的分页信息，比如当前是否还有更多的数据
        Map<String, Object> pagination = new HashMap<>(4);
        pagination.put("startIndex", startIndex);
        // For example, orgCount 10 and endIndex 6 give hasmore true, and the next call passes
        // offset 6; when a failure returns early, both fields keep their earlier values.
        boolean hasMore = endIndex < orgCount;
        pagination.put("hasmore", hasMore);
        pagination.put("endIndex", endIndex);
        pagination.put("orgCount", orgCount);

        result.put("pagination", pagination);
        return result;
    }

    /**
     * Loads the check plan, resolves leaf orgs, builds the full result, then decides between
     * returning it whole and caching it for batched delivery.
     */
    protected Map<String, Object> getInfoV1(List<Long> orgIds, String type, Date date, Long userId) {
        // 结账检查字段判断
        checkType = type;
        // Stores the type in checkType before loading, because getDataList reads the field rather
        // than a parameter.
        DynamicObject checkPlan = getCheckPlan(type, date);
        if (checkPlan == null) {
            String msg = ResManager.loadKDString("要查询的月份没有维护结账计划。", "FccGetOrgTaskCountServiceImpl_0", "fi-fcc-mservice", new Object[0]);
            return fail(400, msg);
        }

        long planId = checkPlan.getLong("id");
        FccGetOrgInfoService orgTreeService = new FccGetOrgInfoServiceImpl();
        List<Long> leafOrgIds = null;
        // Each requested org contributes its leaf orgs under the plan; the first list returned is
        // reused and extended, and addAll keeps ids that appear under several requested orgs.
        for (Long orgId : orgIds) {
            Map<String, Object> orgTreeMap = orgTreeService.getOrgTreeMap(orgId, planId, true);
            // 合并所有的查询组织结果集
            if (leafOrgIds == null) {
                leafOrgIds = orgTreeService.getLeafOrgIdsFromMap(orgTreeMap);
            } else {
                leafOrgIds.addAll(orgTreeService.getLeafOrgIdsFromMap(orgTreeMap));
            }
        }
        // 有权限的组织确定后，再根据用户权限进一次过滤
        if (leafOrgIds != null && !hasAllPerms) {
            // The permission filter runs only after expansion, because permissions are held per
            // leaf org.
            leafOrgIds.removeIf(e -> !hasPermOrgs.contains(e));
        }
        // Fails when no tree was produced or when every leaf org was filtered out.
        if (leafOrgIds == null || leafOrgIds.isEmpty()) {
            String msg = ResManager.loadKDString("要查询的组织结账流程未发布，或当前用户没有相关组织的查看权限。", "FccGetOrgTaskCountServiceImpl_3",
                    "fi-fcc-mservice", new Object[0]);
            return fail(400, msg);
        }

        List<Map<String, Object>> dataList = getDataList(leafOrgIds, planId, isPersonal, userId);
        // Counts org rows, not leaf ids, since orgs without released flows or without counted
        // tasks are dropped in getDataList.
        orgCount = dataList.size();
        // 从头请求且总任务数不超过 batch 时，直接返回全部数据
        boolean returnAll = startIndex == 0 && taskCount <= batchNum;
        // For example, with batchNum 5000, a first request whose taskCount is 4200 returns all
        // rows with no cache write, while a taskCount of 7000 or any non-zero offset caches the
        // list and returns one batch.
        if (returnAll) {
            endIndex = dataList.size();
            return success(dataList);
        }
        // 缓存完整数据，本次返回一批 batch_num 大小的数据
        // 后续请求从缓存提取
        String value = JSON.toJSONString(dataList);
        // Stored for 600 seconds; later calls that build the same key read this copy until the
        // last batch removes it or it expires.
        fccCache.put(cacheKey, value, timeoutSeconds);
        List<Map<String, Object>> batchResult = getBatchResult(dataList, startIndex);
        return success(batchResult);
    }

    /**
     * Greedily takes whole org rows from start until the next row's task list would push the
     * running total past batchNum, then records the end in endIndex and returns a subList view of
     * dataList.
     */
    private List<Map<String, Object>> getBatchResult(List<Map<String, Object>> dataList, int start) {
        int count = 0;
        int end = start;
        // With batchNum 5000 and task counts 3000, 1500 and 800 from index 0, the first two fit
        // (4500) and the third would make 5300, so end is 2; a first row holding 6000 tasks is
        // still taken alone.
        for (int i = start; i < dataList.size(); i++) {
            List<?> tasks = (List<?>) dataList.get(i).get("tasks");
            int taskSize = tasks != null ? tasks.size() : 0;
            // batch 中至少应有一个元素
            if (count + taskSize > batchNum && i > start) {
                // The i > start guard ensures every batch holds at least one row, so paging always
                // advances even when one org exceeds batchNum; when detail is false the task lists
                // are empty, so all remaining rows fit in one batch.
                end = i;
                break;
            }
            count += taskSize;
            end = i + 1;
        }
        // 小于总任务数时，不删除结果集
        if (end >= dataList.size()) {
            // 最后一个元素索引置为总数，代表结束
            end = dataList.size();
            // 当前 batch 刚好处理完成后，移除缓存中的数据
            fccCache.remove(cacheKey);
        }
        // When end reaches the list size, the batch is the last one and the cache entry is removed
        // above, so later calls rebuild from data.
        endIndex = end;
        // An offset past the end of a rebuilt list gives an empty last batch.
        return dataList.subList(Math.min(start, end), end);
    }

    /**
     * Parses the cached JSON back into rows, refreshes orgCount from it, and returns the batch
     * from start, or an empty list when start is already past the last row.
     */
    private List<Map<String, Object>> getCachedResult(String stringResult, int start) {
        List<Map<String, Object>> dataList = JSON.parseObject(stringResult, new TypeReference<List<Map<String, Object>>>() {
        });
        orgCount = dataList.size();
        // An offset at or beyond the row count ends paging: the entry is removed and endIndex
        // equals orgCount, so hasmore becomes false.
        if (start >= dataList.size()) {
            // 当前 batch 刚好处理完成后，移除缓存中的数据
            fccCache.remove(cacheKey);
            endIndex = dataList.size();
            return new ArrayList<>();
        }
        return getBatchResult(dataList, start);
    }

    /**
     * Loads released flow details for the orgs and plan, groups them by org, and folds each org's
     * task entries into counters, time bounds and, when detail is true, task rows; the isPersonal
     * parameter shadows the field of the same name.
     */
    protected List<Map<String, Object>> getDataList(List<Long> orgIds, Long planId, Boolean isPersonal, Long userId) {
        // 查询所有流程都已发布的组织
        DynamicObject[] checkoutFlowDetails = BusinessDataServiceHelper.load("fcc_checkout_flow_detail", "id,org,org.id,org.name,"
                        + "taskentry.id,taskentry.pid,taskentry.tasknumber,taskentry.tasknumber.tasktype,"
                        + "taskentry.tasknumber.name,taskentry.tasknumber.number,taskentry.tasknumber.level,taskentry.tasknumber.group,"
                        + "taskentry.tasknumber.virtualtask,taskentry.tasknumber.bizsystem,taskentry.eorg,taskentry.eorg.name,taskentry.ebizorg,"
                        + "taskentry.type,taskentry.type.name,taskentry.bizbooktype,taskentry.executor,taskentry.executor.name,"
                        // 执行组
                        + "taskentry.executiongroup,taskentry.planexecutiontor,taskentry.planexecutiontor.fbasedataid,taskentry.planexecutiontor.fbasedataid.name,"
                        + "taskentry.starttime,taskentry.endtime,taskentry.enddaytime,taskentry.taskstatus,taskentry.isdelay,"
                        + "taskentry.truestarttime,taskentry.trueendtime,taskentry.checkoutexplain,taskentry.attachment",
                // 组织(可能是直接传入的 orgIds)
                new QFilter[]{new QFilter("org", "in", orgIds), new QFilter("plan", "=", planId),
                        // 结账流程已发布
                        new QFilter("flowstatus", "=", CheckoutFlowStatusEnum.release.getType())});
        // No released flow for any org yields an empty list, which gives orgCount 0 and hasmore
        // false.
        if (checkoutFlowDetails == null || checkoutFlowDetails.length == 0) {
            return Collections.emptyList();
        }

        // 按组织分组，LinkedHashMap 保持组织顺序
        Map<Long, List<DynamicObject>> orgFlowMap = new LinkedHashMap<>();
        // Groups in load order, since one org can have several flow details under the same plan.
        for (DynamicObject flowDetail : checkoutFlowDetails) {
            Long orgId = flowDetail.getLong("org.id");
            orgFlowMap.computeIfAbsent(orgId, k -> new ArrayList<>()).add(flowDetail);
        }

        // SimpleDateFormat 非线程安全，使用局部变量
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Dates in task rows are formatted with a local SimpleDateFormat as year-month-day
        // hours:minutes:seconds.
        List<Map<String, Object>> resultList = new ArrayList<>(checkoutFlowDetails.length);

        // 在循环外获取 task_id 对应的 error_msg 和 failCount
        FccGetExecLogService logService = new FccGetExecLogServiceImpl();
        // Looked up later with keys of the form entry id, underscore, task id; each value carries
        // "taskMessage" and a "failCount" stored as a string.
        Map<String, Map<String, String>> taskErrorMsgMap = logService.getExecErrorMsg(planId);

        FccGetCheckoutTaskService checkoutTaskService = new FccGetCheckoutTaskServiceImpl();
        // Both maps are keyed by task entry id and are loaded once per plan instead of once per
        // entry.
        Map<Long, Integer> followTaskCntMap = checkoutTaskService.getFollowTaskCntMap(planId);
        Map<Long, List<Map<String, Object>>> preTaskInfoMap = checkoutTaskService.getPreTaskInfoMap(planId);

        for (Map.Entry<Long, List<DynamicObject>> entry : orgFlowMap.entrySet()) {
            // The org name comes from the first flow detail of the group.
            Long orgId = entry.getKey();
            List<DynamicObject> flowDetails = entry.getValue();

            // 取第一个 flowDetail 的组织名称
            String orgName = flowDetails.get(0).getString("org.name");

            // 初始化
            int sum = 0;
            int readyCnt = 0;
            int delayCnt = 0;
            int failCnt = 0;
            int noticeCnt = 0;
            int runningCnt = 0;
            int finishCnt = 0;
            Date lastPlanEndTime = null;
            Date lastTrueEndTime = null;
            Date firstTrueStartTime = null;

            List<Map<String, Object>> tasks = new ArrayList<>();
            for (DynamicObject flowDetail : flowDetails) {
                DynamicObjectCollection taskEntries = flowDetail.getDynamicObjectCollection("taskentry");
                // 遍历所有任务，获取任务数据集合
                for (DynamicObject taskEntry : taskEntries) {
                    DynamicObject task = taskEntry.getDynamicObject("tasknumber");
                    if (task == null) {
                        continue;
                    }
                    // Counted before any filtering, so entries later skipped for the personal
                    // check or a missing report org still add to taskCount.
                    taskCount++;
                    // 判断如果当前用户不是执行人，跳过
                    DynamicObjectCollection planExecutors = taskEntry.getDynamicObjectCollection("planexecutiontor");
                    // In personal mode an entry survives if the user appears among the plan
                    // executors or, failing that, is the entry's executor; the check applies only
                    // when the plan executor collection is not null.
                    if (isPersonal && planExecutors != null) {
                        boolean isPlanExecutors = false;
                        for (DynamicObject planExecutor : planExecutors) {

                            if (planExecutor.getLong("fbasedataid_id") == userId.longValue()) {
                                isPlanExecutors = true;
                            }
                        }
                        if (!isPlanExecutors) {
                            DynamicObject executor = taskEntry.getDynamicObject("executor");
                            if (executor == null || executor.getLong("id") != userId.longValue()) {
                                continue;
                            }
                        }
                    }

                    String taskType = task.getString("tasktype");
                    // Task sets are never marked delayed and are left out of all counters, though
                    // they can still appear as task rows.
                    boolean isTaskSet = TaskTypeEnum.TASK_SET.getType().equals(taskType);
                    String taskStatus = taskEntry.getString("taskstatus");
                    Date planEndTime = taskEntry.getDate("endtime");
                    Date trueStartTime = taskEntry.getDate("truestarttime");
                    Date trueEndTime = taskEntry.getDate("trueendtime");
                    // 重新计算延迟标志
                    boolean isDelayCalc = false;
                    // A finished entry with a true end time is judged by that time; every other
                    // entry is judged against the current time, so it becomes delayed once its
                    // deadline passes.
                    if (!isTaskSet) {
                        if ("D".equals(checkType)) {
                            // D 类型：根据 enddaytime 计算当天是否延迟
                            int planDayEndTimeSeconds = taskEntry.getInt("enddaytime");
                            // Under type "D", enddaytime holds seconds since midnight, and zero or
                            // less disables the check.
                            if (planDayEndTimeSeconds > 0) {
                                // 已完成的任务：比较 trueendtime 和 enddaytime
                                // 其他任务：比较当前时间和 enddaytime
                                Date compareTime = TaskStatusEnum.DONE.getType().equals(taskStatus)
                                        && trueEndTime != null ? trueEndTime : new Date();
                                if (planEndTime != null) {
                                    LocalDateTime ldt = LocalDateTime.ofInstant(planEndTime.toInstant(), ZoneId.systemDefault());

                                    // The plan end date keeps its day but takes the time from the
                                    // seconds value: 63000 gives hour 17, minute 1800 / 60 = 30,
                                    // second 0, so the deadline is 17:30:00 in the system zone.
                                    LocalDateTime planDateTime = ldt.withHour(planDayEndTimeSeconds / 3600).withMinute(planDayEndTimeSeconds % 3600 / 60)
                                            .withSecond(planDayEndTimeSeconds % 60);
                                    Date planDayEnd = Date.from(planDateTime.atZone(ZoneId.systemDefault()).toInstant());
                                    isDelayCalc = planDayEnd.before(compareTime);
                                }
                            }
                        } else {
                            // 其他类型：使用计划结束时间判断
                            if (planEndTime != null) {
                                Date compareTime = TaskStatusEnum.DONE.getType().equals(taskStatus)
                                        && trueEndTime != null ? trueEndTime : new Date();
                                // Other types compare the plan end time itself, so an entry
                                // without one is never delayed.
                                isDelayCalc = planEndTime.before(compareTime);
                            }
                        }
                    }
                    // 统计非任务集的任务状态
                    if (!isTaskSet) {
                        // Every non-set entry adds to sum, but only five statuses have their own
                        // counter, so the status counters need not add up to sum.
                        sum++;
                        if (TaskStatusEnum.NOT_START.getType().equals(taskStatus)) {
                            readyCnt++;
                        } else if (TaskStatusEnum.DOING.getType().equals(taskStatus)) {
                            runningCnt++;
                        } else if (TaskStatusEnum.DONE.getType().equals(taskStatus)) {
                            finishCnt++;
                        } else if (TaskStatusEnum.FAILED.getType().equals(taskStatus)) {
                            failCnt++;
                        } else if (TaskStatusEnum.WARN.getType().equals(taskStatus)) {
                            noticeCnt++;
                        }
                        // 统计重新计算的延迟数
                        if (isDelayCalc) {
                            // Uses the recalculated flag, not the stored isdelay field.
                            delayCnt++;
                        }
                        // 取最晚计划结束时间
                        if (planEndTime != null) {
                            // Latest planned end, latest true end and earliest true start are kept
                            // for calcOrgStatus and the consume calculation.
                            if (lastPlanEndTime == null || planEndTime.after(lastPlanEndTime)) {
                                lastPlanEndTime = planEndTime;
                            }
                        }
                        // 取最晚真实结束时间
                        if (trueEndTime != null) {
                            if (lastTrueEndTime == null || trueEndTime.after(lastTrueEndTime)) {
                                lastTrueEndTime = trueEndTime;
                            }
                        }
                        // 取最早真实开始时间
                        if (trueStartTime != null) {
                            if (firstTrueStartTime == null || trueStartTime.before(firstTrueStartTime)) {
                                firstTrueStartTime = trueStartTime;
                            }
                        }
                    }

                    Map<String, Object> taskMap = new HashMap<>(20);
                    // These checks run after counting, so a non-set entry without a report org
                    // still counts toward the org's sum but gets no row.
                    DynamicObject eOrg = taskEntry.getDynamicObject("eorg");
                    // 如果报告组织为空，跳过
                    if (eOrg == null) {
                        // 如果是任务集，报告组织为空，放行
                        if (isTaskSet) {
                            // Task sets may have no report org; they get a null name and id 0.
                            taskMap.put("eOrg", null);
                            taskMap.put("eOrgId", 0L);
                        } else {
                            continue;
                        }
                    } else {
                        taskMap.put("eOrg", eOrg.getString("name"));
                        taskMap.put("eOrgId", eOrg.getLong("id"));
                    }

                    DynamicObject eBizOrg = taskEntry.getDynamicObject("ebizorg");
                    taskMap.put("eBizOrgId", eBizOrg != null ? eBizOrg.getLong("id") : 0L);
                    taskMap.put("taskStatus", taskStatus);
                    TaskTypeEnum taskTypeEnum = TaskTypeEnum.getTypeByVal(taskType);
                    // Shows the enum's display name when the stored type is known, otherwise the
                    // raw value.
                    taskMap.put("taskType", (taskTypeEnum != null) ? taskTypeEnum.getName() : taskType);
                    taskMap.put("taskName", task.getString("name"));
                    taskMap.put("taskNumber", task.getString("number"));
                    taskMap.put("taskId", task.getLong("id"));
                    taskMap.put("parentTaskId", task.getLong("virtualtask_id"));
                    taskMap.put("entryId", taskEntry.getLong("id"));
                    taskMap.put("level", task.getInt("level"));
                    DynamicObject group = task.getDynamicObject("group");
                    taskMap.put("group", group != null ? group.getString("name") : null);
                    DynamicObject bizSystem = task.getDynamicObject("bizsystem");
                    taskMap.put("bizSystem", bizSystem != null ? bizSystem.getString("name") : null);
                    DynamicObject bizBookType = taskEntry.getDynamicObject("bizbooktype");
                    taskMap.put("bizBookType", bizBookType != null ? bizBookType.getString("name") : null);
                    taskMap.put("bizBookTypeId", bizBookType != null ? bizBookType.getLong("id") : 0L);
                    // 使用重新计算的延迟标志
                    taskMap.put("isDelay", isDelayCalc);

                    // Names and ids are joined with commas in the same order, so positions in the
                    // two strings correspond; an empty result becomes null.
                    StringBuilder planExecutorNames = new StringBuilder();
                    StringBuilder planExecutorIds = new StringBuilder();
                    if (planExecutors != null) {
                        for (DynamicObject pe : planExecutors) {
                            DynamicObject user = pe.getDynamicObject("fbasedataid");
                            if (user != null) {
                                if (planExecutorNames.length() > 0) {
                                    planExecutorNames.append(",");
                                    planExecutorIds.append(",");
                                }
                                planExecutorNames.append(user.getString("name"));
                                planExecutorIds.append(user.getLong("id"));
                            }
                        }
                    }
                    taskMap.put("planExecutiontor", planExecutorNames.length() > 0 ? planExecutorNames.toString() : null);
                    taskMap.put("planExecutiontorId", planExecutorIds.length() > 0 ? planExecutorIds.toString() : null);
                    taskMap.put("startTime", taskEntry.getDate("starttime") != null ? sdf.format(taskEntry.getDate("starttime")) : null);
                    taskMap.put("endTime", planEndTime != null ? sdf.format(planEndTime) : null);
                    DynamicObject executor = taskEntry.getDynamicObject("executor");
                    taskMap.put("executor", executor != null ? executor.getString("name") : null);
                    taskMap.put("executorId", executor != null ? executor.getLong("id") : 0L);
                    DynamicObject executionGroup = taskEntry.getDynamicObject("executiongroup");
                    taskMap.put("execGroupId", executionGroup != null ? executionGroup.getLong("id") : 0L);
                    taskMap.put("trueStartTime", trueStartTime != null ? sdf.format(trueStartTime) : null);
                    taskMap.put("trueEndTime", trueEndTime != null ? sdf.format(trueEndTime) : null);
                    taskMap.put("checkoutexplain", taskEntry.getString("checkoutexplain"));
                    // 每个任务的异常信息和异常次数
                    String errorMsgKey = taskEntry.getLong("id") + "_" + task.getLong("id");
                    // The key joins entry id and task id with an underscore; without a log record,
                    // errorInfo and failCount are null.
                    Map<String, String> failMsgMap = taskErrorMsgMap.get(errorMsgKey);
                    if (failMsgMap != null) {
                        // The stored count is a string and is parsed to an int.
                        int taskFailCnt = Integer.parseInt(failMsgMap.get("failCount"));
                        taskMap.put("errorInfo", failMsgMap.get("taskMessage"));
                        taskMap.put("failCount", taskFailCnt);
                    } else {
                        taskMap.put("errorInfo", null);
                        taskMap.put("failCount", null);
                    }

                    // Entries missing from the follow map count 0 follow tasks, and missing
                    // predecessors become an empty list.
                    int followTaskCnt = followTaskCntMap.getOrDefault(taskEntry.getLong("id"), 0);
                    taskMap.put("followTaskCnt", followTaskCnt);
                    List<Map<String, Object>> preTasksInfo = preTaskInfoMap.get(taskEntry.getLong("id"));
                    taskMap.put("preTasks", preTasksInfo != null ? preTasksInfo : Collections.emptyList());
                    // 加载附件字段
                    DynamicObjectCollection attachments = taskEntry.getDynamicObjectCollection("attachment");
                    if (attachments != null && !attachments.isEmpty()) {
                        // Only the first attachment is resolved to a real path; if it has no file
                        // reference, the attachmentUrl key is left out of the row.
                        DynamicObject att = attachments.get(0).getDynamicObject("fbasedataId");
                        if (att != null) {
                            String encodeUrl = att.getString("url");
                            String attachmentUrl = FileServiceExtFactory.getAttachFileServiceExt().getRealPath(encodeUrl);
                            taskMap.put("attachmentUrl", attachmentUrl);
                        }
                    } else {
                        // Without attachments the key is present with a null value.
                        taskMap.put("attachmentUrl", null);
                    }
                    // When detail is false, rows are still built but dropped, leaving each org's
                    // tasks list empty.
                    if (detail) {
                        tasks.add(taskMap);
                    }
                }
            }

            // 仅返回组织信息
            // detail == true 时，空任务不统计到组织任务数中
            if ((!tasks.isEmpty() || !detail) && sum > 0) {
                // 计算耗时小时数
                long consume = 0;
                // Consume is whole hours from the earliest true start to the latest true end when
                // every counted entry is finished, otherwise to now; for example, 5 hours 45
                // minutes truncates to 5, and no true start gives 0.
                if (firstTrueStartTime != null) {
                    Date endTimeForCalc;
                    if (finishCnt == sum && lastTrueEndTime != null) {
                        // 全部完成，用最晚真实结束时间
                        endTimeForCalc = lastTrueEndTime;
                    } else {
                        // 未全部完成，用当前时间
                        endTimeForCalc = new Date();
                    }
                    // 计算小时数
                    consume = (endTimeForCalc.getTime() - firstTrueStartTime.getTime()) / (1000 * 60 * 60);
                }
                // The org status is derived by calcOrgStatus from the counters and the latest plan
                // and true end times.
                String status = calcOrgStatus(sum, finishCnt, readyCnt, lastPlanEndTime, lastTrueEndTime);
                // Only orgs with at least one counted non-set entry are emitted; when detail is
                // true, they also need at least one task row, so in personal mode orgs without the
                // user's tasks disappear.
                Map<String, Object> orgResult = new HashMap<>(16);
                orgResult.put("orgId", orgId);
                orgResult.put("orgName", orgName);
                orgResult.put("sum", sum);
                orgResult.put("readyCnt", readyCnt);
                orgResult.put("delayCnt", delayCnt);
                orgResult.put("failCnt", failCnt);
                orgResult.put("noticeCnt", noticeCnt);
                orgResult.put("runningCnt", runningCnt);
                orgResult.put("finishCnt", finishCnt);
                orgResult.put("consume", consume);
                orgResult.put("status", status);
                orgResult.put("tasks", tasks);
                resultList.add(orgResult);
            }
        }
        // Row order follows the grouped load order, which the batching uses as its index.
        return resultList;
    }


}
