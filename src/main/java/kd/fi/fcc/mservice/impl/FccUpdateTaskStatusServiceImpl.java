/*
 * Marks checkout-flow task entries as done in bulk. The entry IDs pass through a chain of checks,
 * and each check writes a reason for every rejected ID into one shared ordered map (failDetails).
 * An entry must belong to a released flow, all of its predecessor tasks must be done, and it must
 * be neither a task set nor a program task. It must also be planned for the current user and not
 * already done. Entries that pass are written with two batched UPDATEs in one transaction; then
 * parent task sets whose children are all done are closed and the flow headers' count fields are
 * recomputed.
 */
package kd.fi.fcc.mservice.impl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.fcc.business.handler.FccApiParamHandler;
import kd.fi.fcc.business.util.FccWorkbenchDataUtil;
import kd.fi.fcc.common.enums.CheckoutFlowStatusEnum;
import kd.fi.fcc.common.enums.TaskStatusEnum;
import kd.fi.fcc.common.enums.TaskTypeEnum;

/**
 * description: 任务状态更新实现类　<br>
 * 根据流程明细分录ID批量更新任务完成状态
 *
 */
public class FccUpdateTaskStatusServiceImpl extends FccWorkBenchServiceImpl implements Serializable {

    /**
     * 接口主入口：解析参数 → 调用核心逻辑 → 返回统一结构
     *
     * @param params 传入的请求参数Map
     * @return 统一格式的返回结果Map
     */
    public Map<String, Object> updateStatus(Map<String, Object> params) {
        // 1.解析入参：校验field是否合法，提取values参数
        String field = FccApiParamHandler.getStringOrDefault(params, "field", null);
        // 1.1当前仅支持field=entryIds的场景
        if ("entryIds".equals(field)) {
            List<Long> entryIds = FccApiParamHandler.getLongListOrDefault(params, "values", null);
            if (entryIds == null || entryIds.isEmpty()) {
                // A null or empty list returns a 400 through the parent's failNotFoundParams, so
                // updateStatusByEntryIds never receives an empty list from this path.
                return failNotFoundParams("values");
            }
            // 2.调用核心逻辑处理任务状态更新
            Map<String, Object> data = updateStatusByEntryIds(entryIds);
            // 3.返回成功结果AND添加统计信息
            return success(data);
        }
        // field参数错误：请求参数错误
        String msg = ResManager.loadKDString("请求参数错误。", "FccUpdateTaskStatusServiceImpl_0", "fi-fcc-mservice", new Object[0]);
        // Reached for every field value other than "entryIds", including when field is absent and
        // defaults to null.
        return fail(400, msg);

    }

    /**
     * 核心业务逻辑：按流程明细分录ID批量更新任务状态
     * 包含：流程状态校验、前置任务校验、任务状态合法性校验、批量更新状态、回写流程统计字段
     *
     * @param entryIds 流程明细分录ID集合
     * @return 统计结果Map：成功数、失败数、成功ID列表、失败详情列表
     */
    public Map<String, Object> updateStatusByEntryIds(List<Long> entryIds) {
        // 初始化返回结果Map（容量4）
        Map<String, Object> result = new HashMap<>(4);
        // 初始化失败详情Map（key=分录ID，value=失败原因）
        Map<Long, String> failDetails = new LinkedHashMap<>();

        // 入参空校验
        if (entryIds == null || entryIds.isEmpty()) {
            // Returns the same four keys as the normal path, so callers can read the result
            // without a separate empty-case shape.
            result.put("successCount", 0);
            result.put("failCount", 0);
            result.put("successEntryIds", Collections.emptyList());
            result.put("failDetails", Collections.emptyList());
            return result;
        }

        // 步骤1：结算流程状态校验（排除未找到分录、流程未发布的记录）
        // 映射：分录ID → 结算流程主表ID（后续回写统计字段用）
        Map<Long, Long> entryToFlowId = new HashMap<>(entryIds.size());
        // 校验流程状态，返回流程已发布的有效分录ID集合
        Set<Long> validEntryIds = checkFlowReleased(entryIds, entryToFlowId, failDetails);

        // 步骤2：前置任务完成校验（排除前置任务未完成的记录）
        // 传入有效分录集合，返回通过前置任务校验的分录ID集合
        Set<Long> passedPreCheck = checkPreTasksDone(validEntryIds, failDetails);

        // 成功分录ID集合
        List<Long> successEntryIds = new ArrayList<>();
        // 初始化成功计数
        int successCount = 0;

        // 步骤3：执行状态更新（仅对通过前置校验的记录处理）
        if (!passedPreCheck.isEmpty()) {
            // 执行批量状态更新，返回成功数量
            Map<String, Object> updateResult = doUpdateStatus(new ArrayList<>(passedPreCheck), entryToFlowId, failDetails);
            // doUpdateStatus always puts both keys, with an Integer count and a List of IDs, which
            // is what these casts rely on.
            successCount = (int) updateResult.get("successCount");
            successEntryIds = (List<Long>) updateResult.get("successEntryIds");
        }

        // 封装最终返回结果
        result.put("successCount", successCount); // 成功数
        // failDetails is keyed by entry ID, so repeated input IDs are counted once; because each
        // stage only receives IDs that passed earlier stages, an ID normally carries a single
        // reason.
        result.put("failCount", failDetails.size()); // 失败数
        result.put("successEntryIds", successEntryIds); // 成功分录ID列表

        // 步骤4：将失败详情按「原因-ID列表」分组，优化返回格式（减少重复失败原因）
        Map<String, List<Long>> msgToIds = new LinkedHashMap<>();
        // 按失败原因分组分录ID
        for (Map.Entry<Long, String> entry : failDetails.entrySet()) {
            // Example: failDetails {5→"A", 7→"B", 9→"A"} becomes {"A"→[5, 9], "B"→[7]}; reasons
            // keep first-seen order and IDs keep failDetails insertion order.
            msgToIds.computeIfAbsent(entry.getValue(), k -> new ArrayList<>()).add(entry.getKey());
        }

        // 组装分组后的失败详情列表
        List<Map<String, Object>> failList = new ArrayList<>(msgToIds.size());
        for (Map.Entry<String, List<Long>> entry : msgToIds.entrySet()) {
            Map<String, Object> item = new HashMap<>(2);
            item.put("ids", entry.getValue()); // 失败分录ID列表
            item.put("message", entry.getKey()); // 失败原因
            failList.add(item);
        }
        // The response exposes failures as a list of {ids, message} maps rather than the per-ID
        // map used internally.
        result.put("failDetails", failList);

        return result;
    }

    /**
     * 校验结算流程状态：仅处理流程已发布的分录，排除未找到/未发布的记录
     *
     * @param entryIds      待处理分录ID集合
     * @param entryToFlowId 输出参数：分录ID → 流程主表ID映射（后续回写统计字段用）
     * @param failDetails   输出参数：失败详情Map（分录ID → 失败原因）
     * @return 流程已发布的有效分录ID集合
     */
    private Set<Long> checkFlowReleased(List<Long> entryIds, Map<Long, Long> entryToFlowId, Map<Long, String> failDetails) {
        // 有效分录ID集合（保留插入顺序）
        Set<Long> validEntryIds = new LinkedHashSet<>();
        // 查询结算流程明细：获取分录ID、流程主表ID、流程状态
        DynamicObjectCollection flows = QueryServiceHelper.query(
                "fcc_checkout_flow_detail",
                "id,flowstatus,taskentry.id entryid",
                new QFilter[]{new QFilter("taskentry.id", "in", entryIds)});

        // 临时映射：分录ID → 流程状态
        Map<Long, String> entryToFlowStatus = new HashMap<>(entryIds.size());
        // 填充分录-流程ID、分录-流程状态映射
        for (DynamicObject flow : flows) {
            // If several detail rows reference the same entry, the last row read wins in both
            // maps.
            Long entryId = flow.getLong("entryid");
            Long flowId = flow.getLong("id");
            String flowStatus = flow.getString("flowstatus");
            // entryToFlowId is filled for every entry found, including those in unreleased flows;
            // later steps only look up IDs that passed.
            entryToFlowId.put(entryId, flowId);
            entryToFlowStatus.put(entryId, flowStatus);
        }

        // 遍历所有待处理分录，校验有效性
        for (Long entryId : entryIds) {
            // Iterating the input list rather than the query result is what lets IDs with no
            // matching row be reported as not found.
            String flowStatus = entryToFlowStatus.get(entryId);
            // 未找到对应流程 → 失败：未找到流程分录
            if (flowStatus == null) {
                failDetails.put(entryId, ResManager.loadKDString("未找到对应的结算流程分录。", "FccUpdateTaskStatusServiceImpl_1", "fi-fcc-mservice", new Object[0]));
                continue;
            }
            // 流程未发布 → 失败：流程未发布
            if (!CheckoutFlowStatusEnum.release.getType().equals(flowStatus)) {
                // Every status other than the release type is rejected, not only a specific draft
                // state.
                failDetails.put(entryId, ResManager.loadKDString("结算流程未发布，不允许标注状态。", "FccUpdateTaskStatusServiceImpl_2", "fi-fcc-mservice", new Object[0]));
                continue;
            }
            // 校验通过 → 加入有效分录集合
            validEntryIds.add(entryId);
        }
        // The set keeps the order of first appearance in the input and holds each repeated input
        // ID once.
        return validEntryIds;
    }

    /**
     * 校验前置任务完成状态：前置任务未完成则整条失败，排除该分录
     *
     * @param entryIds    待校验的有效分录ID集合
     * @param failDetails 输出参数：失败详情Map（分录ID → 失败原因）
     * @return 通过前置任务校验的分录ID集合
     */
    private Set<Long> checkPreTasksDone(Set<Long> entryIds, Map<Long, String> failDetails) {
        // 无待校验分录 → 直接返回空集合
        if (entryIds.isEmpty()) {
            // Returning early skips a query with an empty IN list; the caller only tests isEmpty
            // on the result.
            return Collections.emptySet();
        }
        // 通过校验的分录集合（初始为所有待校验分录，后续移除不通过的）
        Set<Long> passedEntryIds = new LinkedHashSet<>(entryIds);

        // 查询前置任务关联：分录ID → 前置任务ID
        DynamicObjectCollection preTasks = QueryServiceHelper.query(
                "fcc_checkout_pretasks",
                "taskrowid,entryentity.othertaskid",
                new QFilter[]{new QFilter("taskrowid", "in", entryIds)});

        // 临时映射：分录ID → 前置任务ID集合
        Map<Long, List<Long>> entryToPreTaskIds = new HashMap<>();
        // 填充分录-前置任务ID映射（排除othertaskid=0的无效前置任务）
        for (DynamicObject preTask : preTasks) {
            // Each row pairs one entry (taskrowid) with one predecessor line, so an entry with
            // several predecessors arrives as several rows.
            Long taskRowId = preTask.getLong("taskrowid");
            Long preTaskEntryId = preTask.getLong("entryentity.othertaskid");
            // Predecessor lines whose othertaskid is zero are ignored, so an entry with only such
            // lines has no requirement and passes.
            if (preTaskEntryId != 0L) {
                entryToPreTaskIds.computeIfAbsent(taskRowId, k -> new ArrayList<>()).add(preTaskEntryId);
            }
        }

        // 收集所有前置任务ID（去重），批量校验前置任务完成状态
        Set<Long> allPreTaskIds = new HashSet<>();
        // A predecessor shared by several entries is collected once, so its status is read only
        // once.
        entryToPreTaskIds.values().forEach(allPreTaskIds::addAll);
        // 查询未完成的前置任务ID（状态≠已完成）
        Set<Long> notDonePreTaskIds = new HashSet<>();
        if (!allPreTaskIds.isEmpty()) {
            // Only predecessor IDs that have a row in the entry table with a non-done status come
            // back; a predecessor with no row there is treated as done.
            List<Long> notDoneList = getNotDoneTaskIds(new ArrayList<>(allPreTaskIds));
            notDonePreTaskIds.addAll(notDoneList);
        }

        // 遍历待校验分录，检查前置任务完成状态
        for (Map.Entry<Long, List<Long>> entry : entryToPreTaskIds.entrySet()) {
            Long entryId = entry.getKey();
            List<Long> preIds = entry.getValue();
            // 判断是否存在未完成的前置任务
            boolean hasNotDone = preIds.stream().anyMatch(notDonePreTaskIds::contains);
            // 存在未完成前置任务 → 失败：前置任务未完成
            if (hasNotDone) {
                failDetails.put(entryId, ResManager.loadKDString("前置任务未完成，不允许标记已完成。", "FccUpdateTaskStatusServiceImpl_3", "fi-fcc-mservice", new Object[0]));
                // Removing from the copy keeps the survivors in the caller's order.
                passedEntryIds.remove(entryId);
            }
        }
        return passedEntryIds;
    }

    /**
     * 辅助方法：查询未完成的任务ID集合（状态≠已完成）
     *
     * @param preTaskIds 待查询的任务ID列表
     * @return 未完成的任务ID集合
     */
    private List<Long> getNotDoneTaskIds(List<Long> preTaskIds) {
        // 初始化未完成任务ID列表
        List<Long> notDoneIds = new ArrayList<>();
        // Prevents building an SQL statement with an empty IN list.
        if (preTaskIds.isEmpty()) {
            return notDoneIds;
        }

        // 拼接任务ID为逗号分隔的字符串，用于SQL IN查询
        String joinedIds = preTaskIds.stream().map(String::valueOf).collect(Collectors.joining(","));

        // 拼接SQL：查询流程明细分录中前置任务的状态
        String sql = "SELECT fentryid,ftaskstatus FROM t_fcc_checkflow_det_entry WHERE fentryid IN (" + joinedIds + ")";

        // 执行SQL获取数据集（自动关闭）
        try (DataSet dataSet = DB.queryDataSet("FccUpdateTaskStatus.getNotDoneTaskIds", DBRoute.of("fi"), sql)) {
            // 遍历数据集，筛选未完成的任务
            while (dataSet.hasNext()) {
                // Column 0 is fentryid and column 1 is ftaskstatus, matching the SELECT order.
                Row row = dataSet.next();
                //状态≠完成 视为未完成
                if (!TaskStatusEnum.DONE.getType().equals(row.getString(1))) {
                    // A null status is also unequal to DONE, so a predecessor with no status
                    // counts as not done.
                    notDoneIds.add(row.getLong(0));
                }
            }
        }
        return notDoneIds;
    }

    /**
     * 执行任务状态批量更新：标记为已完成，并更新真实开始/结束时间
     *
     * @param entryIds     通过所有校验的分录ID集合
     * @param entryToFlowId 分录-流程表头映射
     * @param failDetails  输出参数：失败详情Map（分录ID → 失败原因）
     * @return 结果Map: successCount, successEntryIds
     */
    private Map<String, Object> doUpdateStatus(List<Long> entryIds, Map<Long, Long> entryToFlowId, Map<Long, String> failDetails) {
        // Holds successCount and successEntryIds for updateStatusByEntryIds to read back.
        Map<String, Object> updateResult = new HashMap<>(2);
        // Grows together with successEntryOldStatus, so it ends equal to that map's size.
        int successCount = 0;

        // 拼接任务ID为逗号分隔的字符串，用于SQL IN查询
        String joinedIds = entryIds.stream().map(String::valueOf).collect(Collectors.joining(","));

        // 拼接SQL：查询分录当前状态、关联任务ID、真实开始时间
        String sql = "SELECT fentryid,ftaskstatus,ftaskid,ftruestarttime FROM t_fcc_checkflow_det_entry WHERE fentryid IN (" + joinedIds + ")";

        // 执行SQL获取数据集（自动关闭）
        Map<Long, String> entryStatusMap = new HashMap<>(entryIds.size());
        // Maps entry to ftaskid, which is the key used below to look up the task type.
        Map<Long, Long> entryTaskIdMap = new HashMap<>(entryIds.size());
        Map<Long, Date> entryTrueStartMap = new HashMap<>(entryIds.size());
        // Statuses, task IDs and start times are read here, before the transaction, and all later
        // checks use these values.
        try (DataSet dataSet = DB.queryDataSet("FccUpdateTaskStatus.doUpdateStatus", DBRoute.of("fi"), sql)) {
            // 记录分录当前状态、关联任务ID
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                long entryId = row.getLong(0);
                entryStatusMap.put(entryId, row.getString(1));     // 当前状态
                entryTaskIdMap.put(entryId, row.getLong(2));
                entryTrueStartMap.put(entryId, row.getDate(3));    // ftruestarttime，null=首次填入
            }
        }

        // 步骤2：预查询所有任务的类型
        // 获取涉及的任务ID
        Set<Long> taskIds = new HashSet<>(entryTaskIdMap.values());
        // A task ID with no row in fcc_checkout_task has no type here, so its entries pass both
        // type checks below.
        Map<Long, String> taskTypeMap = new HashMap<>(taskIds.size());
        if (!taskIds.isEmpty()) {
            DynamicObjectCollection tasks = QueryServiceHelper.query(
                    "fcc_checkout_task",
                    "id,tasktype",
                    new QFilter[]{new QFilter("id", "in", taskIds)});
            for (DynamicObject task : tasks) {
                taskTypeMap.put(task.getLong("id"), task.getString("tasktype"));
            }
        }

        // 步骤3：预查询所有分录中，当前用户是否为计划执行人
        // 获取当前用户ID
        long currUserId = UserServiceHelper.getCurrentUserId();
        // 初始化当前用户可操作的分录ID集合
        Set<Long> currentUserEntryIds = new HashSet<>(entryIds.size());
        // 仅当用户ID有效且分录列表非空时执行查询
        if (currUserId != 0L && !entryIds.isEmpty()) {
            // 查询结算流程明细：获取分录ID、计划执行人（仅查询当前用户）
            DynamicObjectCollection executorEntries = QueryServiceHelper.query(
                    "fcc_checkout_flow_detail",
                    "taskentry.id entryid",
                    new QFilter[]{
                            // 分录ID在待处理集合中
                            new QFilter("taskentry.id", "in", entryIds),
                            // 仅查询当前用户
                            new QFilter("taskentry.planexecutiontor.fbasedataid", "=", currUserId)});
            // 填充可操作的分录ID集合
            for (DynamicObject entry : executorEntries) {
                // The filter returns only entries whose planned executors include the current
                // user; when the user ID is 0 the set stays empty and every entry fails the
                // executor check.
                currentUserEntryIds.add(entry.getLong("entryid"));
            }
        }

        // 当前日期时间（作为真实结束时间）
        Date now = new Date();
        // 目标状态：已完成（集中管理，避免魔法值）
        String targetStatus = TaskStatusEnum.DONE.getType();
        // 待批量更新的参数集合（按是否需要填写真实开始时间分2组）
        List<Object[]> paramsWithStart = new ArrayList<>();
        // Two lists are needed because the two UPDATE statements set different columns and take
        // different numbers of parameters.
        List<Object[]> paramsWithoutStart = new ArrayList<>();
        // 成功分录ID老状态缓存
        Map<Long, String> successEntryOldStatus = new LinkedHashMap<>(entryIds.size());

        // 步骤4：遍历分录，校验单条分录合法性，收集参数
        for (Long entryId : entryIds) {
            // An entry with no row in the first read yields null status, task ID, type and start
            // time; with a null start time it is queued as a first-time completion.
            String currentStatus = entryStatusMap.get(entryId);
            Long taskId = entryTaskIdMap.get(entryId);
            String taskType = taskTypeMap.get(taskId);
            Date trueStartTime = entryTrueStartMap.get(entryId);

            // 任务集 → 失败：不允许标注任务集状态
            if (TaskTypeEnum.TASK_SET.getType().equals(taskType)) {
                // The order of these checks decides the reported reason; for example, a task set
                // not assigned to the user reports the task-set message.
                failDetails.put(entryId, ResManager.loadKDString("任务集不允许标注状态。", "FccUpdateTaskStatusServiceImpl_4", "fi-fcc-mservice", new Object[0]));
                continue;
            }
            // 程序任务 → 失败：暂不支持
            if (TaskTypeEnum.PROGRAM_TASK.getType().equals(taskType)) {
                failDetails.put(entryId, ResManager.loadKDString("暂不支持通过当前接口标记程序任务的状态。", "FccUpdateTaskStatusServiceImpl_5", "fi-fcc-mservice", new Object[0]));
                continue;
            }
            // 当前用户不是计划执行人 → 失败
            if (!currentUserEntryIds.contains(entryId)) {
                // Checked before the done check, so an already-done entry owned by someone else
                // reports this message rather than the duplicate message.
                failDetails.put(entryId, ResManager.loadKDString("当前用户不是该任务的计划执行人，不允许标注状态。", "FccUpdateTaskStatusServiceImpl_7", "fi-fcc-mservice", new Object[0]));
                continue;
            }
            // 已为目标状态 → 失败：无需重复标注
            if (targetStatus.equals(currentStatus)) {
                // Only entries already in the target status stop here; any other status, including
                // null, goes on to be marked done.
                failDetails.put(entryId, ResManager.loadKDString("任务状态已为“已完成”，无需重复标注。", "FccUpdateTaskStatusServiceImpl_6", "fi-fcc-mservice", new Object[0]));
                continue;
            }

            // 按真实开始时间是否存在，分类收集更新参数
            // 真实开始时间为空 → 初次填入，同时写 ftruestarttime 和 ftrueendtime
            if (trueStartTime == null) {
                //ftaskstatus, ftruestarttime, ftrueendtime, fexecutorid
                paramsWithStart.add(new Object[]{targetStatus, now, now, currUserId, entryId});
            } else {
                // 真实开始时间有值 → 仅写 ftrueendtime
                //ftaskstatus, ftrueendtime, fexecutorid
                paramsWithoutStart.add(new Object[]{targetStatus, now, currUserId, entryId});
            }

            // 记录成功分录及其老状态
            successEntryOldStatus.put(entryId, currentStatus);
            // Counts entries queued for the UPDATE, before the statements actually run.
            successCount++;
        }

        // 步骤5：事务内批量UPDATE分录表（只用 DB.executeBatch SQL，不用 BusinessDataServiceHelper）
        try (TXHandle h = TX.required()) {
            // 真实开始时间不为空 → 仅写 ftrueendtime
            if (!paramsWithoutStart.isEmpty()) {
                // Each array is {status, end time, executor, entryId}, matching the placeholder
                // order; the stored start time is left as it is.
                DB.executeBatch(
                        DBRoute.of("fi"),
                        "UPDATE t_fcc_checkflow_det_entry SET ftaskstatus=?,ftrueendtime=?,fexecutorid=? WHERE fentryid=?",
                        paramsWithoutStart);
            }

            // 真实开始时间为空 → 初次填入，同时写 ftruestarttime 和 ftrueendtime
            if (!paramsWithStart.isEmpty()) {
                // Each array is {status, start, end, executor, entryId}, so a first-time
                // completion gets the same instant as both start and end.
                DB.executeBatch(
                        DBRoute.of("fi"),
                        "UPDATE t_fcc_checkflow_det_entry SET ftaskstatus=?,ftruestarttime=?,ftrueendtime=?,fexecutorid=? WHERE fentryid=?",
                        paramsWithStart);
            }
        }

        // 步骤6：事务外刷新流程单头统计字段（若有成功数据）
        if (!successEntryOldStatus.isEmpty()) {
            // Runs after the transaction block closes. Task sets are refreshed first so that newly
            // closed sets are already written before counts are recomputed. Any exception from
            // either call is caught here, and the counts below are returned unchanged.
            try {
                // 刷新任务集状态
                refreshTaskSetStatus(successEntryOldStatus.keySet(), entryToFlowId);
                // 刷新任务计数字段
                updateFlowHeaderCounts(successEntryOldStatus, entryToFlowId);
            } catch (Exception ex) {
                // 流程单头统计字段计算异常，不影响主流程
            }
        }

        // 封装返回结果：成功数、成功ID列表
        updateResult.put("successCount", successCount);
        // Copied from the LinkedHashMap keys, so successful IDs follow the order of the entryIds
        // list.
        updateResult.put("successEntryIds", new ArrayList<>(successEntryOldStatus.keySet()));
        return updateResult;
    }

    /**
     * 更新流程单头中的任务统计字段
     *
     * @param successEntryOldStatus 成功执行更新的分录集合
     * @param entryToFlowId         分录-流程主表ID映射
     */
    private void updateFlowHeaderCounts(Map<Long, String> successEntryOldStatus, Map<Long, Long> entryToFlowId) {
        // 收集涉及的流程主表ID
        Set<Long> flowIds = new HashSet<>();
        // Entries without a flow mapping are skipped, and several entries of one flow contribute a
        // single flow ID.
        for (Long entryId : successEntryOldStatus.keySet()) {
            Long flowId = entryToFlowId.get(entryId);
            if (flowId != null) {
                flowIds.add(flowId);
            }
        }
        // Skips the count recomputation when no successful entry maps to a flow.
        if (flowIds.isEmpty()) {
            return;
        }

        // 委托 FccWorkbenchDataUtil 执行统计字段计算
        FccWorkbenchDataUtil.updateCountFields(flowIds);
    }

    /**
     * 刷新任务集状态
     * 当任务集的子任务全部为已完成时，任务集本身也标记为已完成
     *
     * @param successEntryIds 成功执行更新的分录集合
     * @param entryToFlowId   分录-流程表头映射
     */
    private void refreshTaskSetStatus(Set<Long> successEntryIds, Map<Long, Long> entryToFlowId) {
        // 查询所有涉及到的流程表头
        Set<Long> flowIds = new HashSet<>();
        // Collects distinct flows the same way as updateFlowHeaderCounts, ignoring entries without
        // a mapping.
        for (Long entryId : successEntryIds) {
            Long flowId = entryToFlowId.get(entryId);
            if (flowId != null) {
                flowIds.add(flowId);
            }
        }
        if (flowIds.isEmpty()) {
            return;
        }
        // 加载流程表头及其全部任务分录
        DynamicObject[] flowDetails = BusinessDataServiceHelper.load(
                "fcc_checkout_flow_detail",
                "id,taskentry.id,taskentry.pid,"
                        + "taskentry.tasknumber,taskentry.tasknumber.tasktype,taskentry.taskstatus",
                new QFilter[]{new QFilter("id", "in", flowIds)});
        // 遍历每一张流程表头，重算相关任务集的状态
        List<Object[]> updateParams = new ArrayList<>();
        // The whole task tree of each flow is loaded, not just the updated entries, because
        // closing a task set depends on all of its children.
        for (DynamicObject flowDetail : flowDetails) {
            DynamicObjectCollection taskEntries = flowDetail.getDynamicObjectCollection("taskentry");
            // 收集所有分录映射集合
            Map<Long, String> entryStatusMap = new HashMap<>(taskEntries.size());
            Map<Long, String> entryTypeMap = new HashMap<>(taskEntries.size());
            Map<Long, List<Long>> parentToChildren = new HashMap<>(taskEntries.size());
            for (DynamicObject entry : taskEntries) {
                Long id = entry.getLong("id");
                Long pid = entry.getLong("pid");
                String status = entry.getString("taskstatus");
                DynamicObject task = entry.getDynamicObject("tasknumber");
                // A missing task reference gives an empty type, so the entry is not treated as a
                // task set.
                String taskType = task != null ? task.getString("tasktype") : "";
                entryStatusMap.put(id, status);
                entryTypeMap.put(id, taskType);
                //当父级id存在，才建立父子关系
                if (pid != 0L) {
                    // A pid of zero marks a top-level entry; only non-zero parents get a child
                    // list.
                    parentToChildren.computeIfAbsent(pid, k -> new ArrayList<>()).add(id);
                }
            }
            // 循环向上推导，父级状态由未完成→已完成后，父级的父级也应该重新计算状态
            boolean changed = true;
            // Repeats full passes until a pass closes nothing, because HashMap order can visit a
            // parent before its child set is closed. Example: set 1 contains set 2, which holds
            // done tasks 3 and 4. If set 1 is visited first it stays open, then set 2 closes, and
            // the next pass closes set 1. The loop ends because each change closes one more set,
            // and closed sets are skipped.
            while (changed) {
                changed = false;
                for (Map.Entry<Long, List<Long>> entry : parentToChildren.entrySet()) {
                    Long parentId = entry.getKey();
                    // 若非任务集，跳过
                    String parentType = entryTypeMap.get(parentId);
                    // 若处于已完成状态，无需更新
                    String parentStatus = entryStatusMap.get(parentId);
                    // Plain tasks and program tasks are never changed here, and a set that is
                    // already done is skipped, which also prevents queueing it twice.
                    if (!TaskTypeEnum.TASK_SET.getType().equals(parentType) || TaskStatusEnum.DONE.getType().equals(parentStatus)) {
                        continue;
                    }
                    // 若所有子任务都为已完成状态，父级也应该更改为已完成。同时继续向上追溯父级的父级
                    List<Long> childIds = entry.getValue();
                    // A child with no status counts as not done, which keeps its parent open.
                    boolean allDone = childIds.stream().allMatch(childId -> TaskStatusEnum.DONE.getType().equals(entryStatusMap.get(childId)));
                    if (allDone) {
                        entryStatusMap.put(parentId, TaskStatusEnum.DONE.getType());
                        // Only status and end time are queued for a closed set; its start time and
                        // executor are not written. The array order matches the UPDATE
                        // placeholders.
                        updateParams.add(new Object[]{TaskStatusEnum.DONE.getType(), new Date(), parentId});
                        changed = true;
                    }
                }
            }
        }
        // 批量刷新DB
        if (!updateParams.isEmpty()) {
            // Runs outside the transaction block used in doUpdateStatus, and relies on the earlier
            // load having seen the statuses written by the batched updates.
            DB.executeBatch(DBRoute.of("fi"),
                    "UPDATE t_fcc_checkflow_det_entry SET ftaskstatus=?,ftrueendtime=? WHERE fentryid=?",
                    updateParams);
        }
    }
}
