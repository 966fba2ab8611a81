/*
 * Saves the task entries of unconfirmed checkout flow details for a batch of organizations under
 * one checkout plan, then creates predecessor-task documents for the flows that saved. batchSave
 * drops organizations the user may not edit and loads all task master data once. It loads the
 * flows keyed by organization and rejects the whole request if any organization lacks a flow. For
 * each flow it either builds the taskentry rows from scratch (fillTaskEntry) or merges the request
 * into existing rows (updateTaskEntry), then renumbers seq as a depth-first tree (resetEntrySeq).
 * All flows are saved in one operation and each result is mapped back to its organization by
 * primary key. Rejected rows go to errorTasks without failing the organization; a KDBizException
 * while building rows fails only that organization.
 */
package kd.fi.fcc.mservice.impl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fcc.business.handler.FccApiParamHandler;
import kd.fi.fcc.common.constant.FCCField;
import kd.fi.fcc.common.enums.CheckoutFlowStatusEnum;
import kd.fi.fcc.common.enums.DelayStatusEnum;
import kd.fi.fcc.common.enums.TaskStatusEnum;
import kd.fi.fcc.common.enums.TaskTypeEnum;

/**
 * 批量保存结账流程明细实现类
 */
public class FccCheckoutFlowBatchSaveServiceImpl extends FccWorkBenchServiceImpl implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final Log logger = LogFactory.getLog(FccCheckoutFlowBatchSaveServiceImpl.class);

    /**
     * Expects params.list as maps with orgId, planId and taskEntry. Returns fail(403) when nothing
     * is editable, fail(400) for a missing list or a missing orgId or flow, and otherwise a
     * success map with four result lists and a message.
     */
    public Map<String, Object> batchSave(Map<String, Object> params) {
        // Org permission check on the flow detail entity; when hasAllOrgPerm is true no
        // organization is filtered out.
        HasPermOrgResult allPermOrgs = getPermitOrgResult("fcc_checkout_flow_detail", "4715a0df000000ac");
        List<Long> hasPermOrgs = allPermOrgs.getHasPermOrgs();
        // An empty permitted-org list means "no permission" only when the user also lacks all-org
        // permission.
        if (hasPermOrgs.isEmpty() && !allPermOrgs.hasAllOrgPerm()) {
            String msg = ResManager.loadKDString("当前用户没有结账流程的修改权限。", "FccCheckoutFlowBatchSaveServiceImpl_9", "fi-fcc-mservice", new Object[0]);
            return fail(403, msg);
        }
        List<Map<String, Object>> list = (List<Map<String, Object>>) params.get("list");
        List<Long> successOrgIds = new ArrayList<>();
        Map<Long, String> failMsg = new LinkedHashMap<>();
        List<Long> noPermissionOrgIds = new ArrayList<>();
        // Runs after the permission check, so a user with no permission gets 403 even when the
        // list is missing.
        if (list == null || list.isEmpty()) {
            return failNotFoundParams("list");
        }
        // 过滤无修改权限的组织
        if (!allPermOrgs.hasAllOrgPerm()) {
            // Entries with a missing orgId (read as 0) are also treated as not permitted, so
            // noPermissionOrgIds can contain 0.
            Set<Long> hasPermOrgSet = new HashSet<>(hasPermOrgs);
            List<Map<String, Object>> permittedList = new ArrayList<>(list.size());
            for (Map<String, Object> data : list) {
                Long orgId = FccApiParamHandler.getLongOrDefault(data, "orgId", 0L);
                if (orgId == 0L || !hasPermOrgSet.contains(orgId)) {
                    noPermissionOrgIds.add(orgId);
                    continue;
                }
                permittedList.add(data);
            }
            // Filtered-out organizations appear only in noPermissionOrgIds, never in failMsg; if
            // nothing is left the call ends with 403.
            list = permittedList;
            if (list.isEmpty()) {
                String msg = ResManager.loadKDString("当前用户没有结账流程的修改权限。", "FccCheckoutFlowBatchSaveServiceImpl_9", "fi-fcc-mservice", new Object[0]);
                return fail(403, msg);
            }
        }
        // 错误任务记录
        List<Map<String, Object>> errorTasks = new ArrayList<>();
        // 任务集id与任务基础资料
        Set<Long> taskSetIds = new HashSet<>(16);
        Map<Long, DynamicObject> taskId2Task = new HashMap<>(16);
        // Fills both collections once, and they are shared by every organization in the batch.
        this.queryTaskInfo(taskSetIds, taskId2Task);
        // 以组织为唯一键加载结账计划下未确认的结账流程
        Map<Long, DynamicObject> orgId2Flow = this.loadFlows(list);
        // 校验结账流程是否都存在
        List<String> preErrors = new ArrayList<>();
        // All-or-nothing pre-check: one missing orgId or missing flow returns 400 with every
        // message joined by ';', before any flow is changed. A zero orgId can only reach this loop
        // when the user has all-org permission.
        for (Map<String, Object> data : list) {
            Long orgId = FccApiParamHandler.getLongOrDefault(data, "orgId", 0L);
            if (orgId == 0L) {
                preErrors.add(ResManager.loadKDString("请求参数orgId不能为空。", "FccCheckoutFlowBatchSaveServiceImpl_7", "fi-fcc-mservice", new Object[0]));
                continue;
            }
            if (orgId2Flow.get(orgId) == null) {
                preErrors.add(String.format(ResManager.loadKDString("组织“%s”未查询到当前结账计划下的结账流程。", "FccCheckoutFlowBatchSaveServiceImpl_1", "fi-fcc-mservice", new Object[0]), orgId));
            }
        }
        if (!preErrors.isEmpty()) {
            return fail(400, String.join(";", preErrors));
        }
        // These three maps tie each flow queued for saving back to its organization and request
        // data, so save results and predecessor tasks can be matched later.
        List<DynamicObject> toSaveFlows = new ArrayList<>(list.size());
        Map<Object, Long> flowPk2OrgId = new HashMap<>(list.size());
        Map<Long, Map<String, Object>> savedOrgData = new HashMap<>(list.size());
        for (Map<String, Object> data : list) {
            Long orgId = FccApiParamHandler.getLongOrDefault(data, "orgId", 0L);
            // Cannot be null here, because the pre-check returned 400 for any organization without
            // a flow.
            DynamicObject flow = orgId2Flow.get(orgId);
            try {
                DynamicObjectCollection entry = flow.getDynamicObjectCollection("taskentry");
                // An empty entry means the flow has never been filled, so all rows are built with
                // pre-generated ids; otherwise request rows are merged into existing ones.
                if (entry.isEmpty()) {
                    // 分录为空，首次构建
                    this.fillTaskEntry(entry, data, taskSetIds, taskId2Task, errorTasks);
                } else {
                    // 分录已存在，更新或追加
                    this.updateTaskEntry(entry, data, taskSetIds, taskId2Task, errorTasks);
                }
                // Renumbers after every build or merge so that seq follows the parent/child tree
                // and not the insertion order.
                resetEntrySeq(entry);
                toSaveFlows.add(flow);
                flowPk2OrgId.put(flow.getPkValue(), orgId);
                savedOrgData.put(orgId, data);
            } catch (KDBizException e) {
                failMsg.put(orgId, e.getMessage());
                logger.warn("组织[{}]结账流程构造校验失败：{}", orgId, e.getMessage());
            }
        }
        if (!toSaveFlows.isEmpty()) {
            // One save operation for all flows; success and failure are then decided per primary
            // key, not by the overall result.
            OperationResult operationResult = SaveServiceHelper.saveOperate("fcc_checkout_flow_detail", toSaveFlows.toArray(new DynamicObject[0]), OperateOption.create());
            // Primary keys are compared as strings so that the key types returned here and by
            // getPkValue need not match.
            Set<String> successPks = new HashSet<>();
            for (Object pk : operationResult.getSuccessPkIds()) {
                if (pk != null) {
                    successPks.add(pk.toString());
                }
            }
            Map<String, String> failPk2Msg = new HashMap<>();
            StringBuilder allErrMsg = new StringBuilder();
            // Collects every non-empty message for the fallback text and groups messages by
            // primary key; several messages for one key are joined with ';', and a null or "0" key
            // only feeds the fallback.
            for (IOperateInfo info : operationResult.getAllErrorOrValidateInfo()) {
                String msg = info.getMessage();
                if (!StringUtils.isEmpty(msg)) {
                    if (allErrMsg.length() > 0) {
                        allErrMsg.append(';');
                    }
                    allErrMsg.append(msg);
                }
                Object pk = info.getPkValue();
                if (pk != null && !"0".equals(pk.toString())) {
                    failPk2Msg.merge(pk.toString(), msg, (e, n) -> e + ';' + n);
                }
            }
            // Fallback order: joined error messages, then the operation message, then a generic
            // localized "save failed" text.
            String fallbackMsg = allErrMsg.length() > 0 ? allErrMsg.toString()
                    : StringUtils.isEmpty(operationResult.getMessage()) ? ResManager.loadKDString("结账流程保存失败。", "FccCheckoutFlowBatchSaveServiceImpl_3", "fi-fcc-mservice", new Object[0])
                    : operationResult.getMessage();
            List<DynamicObject> successFlows = new ArrayList<>();
            for (DynamicObject flow : toSaveFlows) {
                Object pkObj = flow.getPkValue();
                String pk = pkObj == null ? null : pkObj.toString();
                Long orgId = flowPk2OrgId.get(pkObj);
                if (pk != null && successPks.contains(pk)) {
                    successOrgIds.add(orgId);
                    successFlows.add(flow);
                    continue;
                }
                // A failed flow gets its own messages when its key has any, otherwise the
                // fallback. Example: flows A and B saved, only A in the success keys and no
                // message keyed to B, so B gets the joined text of all errors.
                String message = pk != null ? failPk2Msg.getOrDefault(pk, fallbackMsg) : fallbackMsg;
                failMsg.put(orgId, message);
                logger.warn("组织[{}]结账流程保存失败：{}", orgId, message);
            }
            if (!successFlows.isEmpty()) {
                List<Map<String, Object>> successDataList = new ArrayList<>(successFlows.size());
                for (DynamicObject flow : successFlows) {
                    Long orgId = flowPk2OrgId.get(flow.getPkValue());
                    Map<String, Object> data = savedOrgData.get(orgId);
                    if (data != null) {
                        successDataList.add(data);
                    }
                }
                // Predecessor tasks are written only for flows that saved; a failure there is only
                // logged and does not change the response.
                this.savePreTasks(successFlows.toArray(new DynamicObject[0]), successDataList, taskId2Task);
            }
        }
        Map<String, Object> data = new HashMap<>(4);
        data.put("successOrgIds", successOrgIds);
        data.put("failMsg", failMsg);
        data.put("noPermissionOrgIds", noPermissionOrgIds);
        data.put("errorTasks", errorTasks);
        Map<String, Object> result = success(data);
        // Only failMsg and successOrgIds decide the message; errorTasks and noPermissionOrgIds
        // never do. Example: two organizations, one save fails → "Partial success"; every flow
        // throws during building → "fail".
        if (failMsg.isEmpty()) {
            result.put("message", "success");
        } else if (successOrgIds.isEmpty()) {
            result.put("message", "fail");
        } else {
            result.put("message", "Partial success");
        }
        return result;
    }

    /**
     * 以组织为唯一键加载结账计划下未确认的结账流程
     *
     * @param list 组织明细集合，从第一条记录取出共用的结账计划id
     *
     * @return 组织id为键，组织对应的结账流程为值的Map集合
     */
    private Map<Long, DynamicObject> loadFlows(List<Map<String, Object>> list) {
        // Zero org ids are left out of the query; batchSave reports them on its own.
        List<Long> orgIds = new ArrayList<>(list.size());
        for (Map<String, Object> data : list) {
            Long orgId = FccApiParamHandler.getLongOrDefault(data, "orgId", 0L);
            if (orgId != 0L) {
                orgIds.add(orgId);
            }
        }
        // Only the first entry's planId is read; a missing planId becomes 0 and then matches no
        // flow.
        Long planId = FccApiParamHandler.getLongOrDefault(list.get(0), "planId", 0L);
        QFilter qFilter = new QFilter("org", "in", orgIds);
        qFilter.and("plan", "=", planId);
        // Only unconfirmed flows are loaded, so a confirmed flow makes batchSave report "no flow
        // found" for that organization.
        qFilter.and("flowstatus", "=", CheckoutFlowStatusEnum.unconfirm.getType());
        // 先只查询id，再按id加载完整数据
        DynamicObject[] idObjs = BusinessDataServiceHelper.load("fcc_checkout_flow_detail", "id", qFilter.toArray());
        Map<Long, DynamicObject> orgId2Flow = new HashMap<>(list.size());
        if (idObjs == null || idObjs.length == 0) {
            return orgId2Flow;
        }
        Object[] flowIds = new Object[idObjs.length];
        for (int k = 0; k < idObjs.length; k++) {
            flowIds[k] = idObjs[k].getPkValue();
        }
        DynamicObject[] flows = BusinessDataServiceHelper.load(
                flowIds, MetadataServiceHelper.getDataEntityType("fcc_checkout_flow_detail"));
        for (DynamicObject flow : flows) {
            // Keyed by organization id; if the plan had two unconfirmed flows for one
            // organization, the one loaded later would replace the earlier in this map.
            orgId2Flow.put(flow.getLong(FCCField.id_("org")), flow);
        }
        return orgId2Flow;
    }

    /**
     * 根据请求中各分录的前置任务，生成并保存前置任务单据(fcc_checkout_pretasks)
     *
     * @param flows        已成功保存的结账流程
     * @param list         已成功保存的组织请求数据
     * @param taskId2Task  任务基础数据，任务id为键，任务基础资料为值
     */
    private void savePreTasks(DynamicObject[] flows, List<Map<String, Object>> list, Map<Long, DynamicObject> taskId2Task) {
        // Request data by organization, so each saved flow finds its own taskEntry list; zero org
        // ids are skipped.
        Map<Long, Map<String, Object>> orgDataMap = new HashMap<>(list.size());
        for (Map<String, Object> data : list) {
            Long orgId = FccApiParamHandler.getLongOrDefault(data, "orgId", 0L);
            if (orgId != 0L) {
                orgDataMap.put(orgId, data);
            }
        }
        DynamicObjectType preTaskType = MetadataServiceHelper.getDataEntityType("fcc_checkout_pretasks");
        List<DynamicObject> preTaskObjs = new ArrayList<>();
        for (DynamicObject flow : flows) {
            // Read after the save, so the id and the entry row ids are the stored values.
            long flowId = flow.getLong("id");
            long orgId = flow.getLong(FCCField.id_("org"));
            Map<String, Object> data = orgDataMap.get(orgId);
            if (data == null) {
                continue;
            }
            List<Map<String, Object>> entryList = (List<Map<String, Object>>) data.get("taskEntry");
            if (entryList == null || entryList.isEmpty()) {
                continue;
            }
            DynamicObjectCollection entry = flow.getDynamicObjectCollection("taskentry");
            // 任务(tasknumber.id) + 账簿类型(bizbooktype.id) -> 分录行(taskentry.id)
            Map<String, Long> taskKey2EntryId = new HashMap<>(entry.size());
            for (DynamicObject row : entry) {
                String key = this.buildTaskKey(row.getLong(FCCField.id_("tasknumber")), row.getLong(FCCField.id_("bizbooktype")));
                if (key != null) {
                    taskKey2EntryId.put(key, row.getLong("id"));
                }
            }
            // 同 flow 的输入 taskEntry 作为 req 数据源，按 taskKey 反查 ebizorg/bizbooktype/starttime/endtime
            Map<String, Map<String, Object>> taskKey2ReqEntry = new HashMap<>(entryList.size());
            for (Map<String, Object> entryRowMap : entryList) {
                String key = this.buildTaskKey(FccApiParamHandler.getLongOrDefault(entryRowMap, "taskId", 0L),
                        FccApiParamHandler.getLongOrDefault(entryRowMap, "bizbooktypeId", 0L));
                if (key != null) {
                    taskKey2ReqEntry.put(key, entryRowMap);
                }
            }
            for (Map<String, Object> entryRowMap : entryList) {
                Long taskId = FccApiParamHandler.getLongOrDefault(entryRowMap, "taskId", 0L);
                Long bizbooktypeId = FccApiParamHandler.getLongOrDefault(entryRowMap, "bizbooktypeId", 0L);
                // Rows without predecessors are skipped, and so are rows whose own task has no
                // entry row, for example rows rejected into errorTasks.
                List<Long> preTaskIds = this.extractPreTaskIds(entryRowMap.get("preTasks"));
                if (preTaskIds.isEmpty()) {
                    continue;
                }
                Long taskRowId = taskKey2EntryId.get(this.buildTaskKey(taskId, bizbooktypeId));
                if (taskRowId == null) {
                    continue;
                }
                // One predecessor document per task row, linked by flowid and the row's entry id
                // (taskrowid).
                DynamicObject preTaskObj = new DynamicObject(preTaskType);
                preTaskObj.set("flowid", flowId);
                preTaskObj.set("taskrowid", taskRowId);
                DynamicObjectCollection preEntry = preTaskObj.getDynamicObjectCollection("entryentity");
                boolean hasValidPreTask = false;
                int preSeq = 1;
                for (Long preTaskId : preTaskIds) {
                    // Predecessors are looked up with the current row's book type, so a
                    // predecessor must be in the same book type. Example: task 10 in book type 3
                    // with preTasks [20, 30] looks up "20_3" and "30_3"; if only "20_3" exists,
                    // one row with seq 1 is added.
                    String preTaskKey = this.buildTaskKey(preTaskId, bizbooktypeId);
                    Long preEntryId = taskKey2EntryId.get(preTaskKey);
                    if (preEntryId == null) {
                        continue;
                    }
                    DynamicObject preRow = preEntry.addNew();
                    preRow.set("seq", preSeq++);
                    preRow.set(FCCField.id_("tasknumber"), preTaskId);
                    preRow.set("othertaskid", preEntryId);
                    preRow.set("type", this.getTaskType(taskId2Task.get(preTaskId)));
                    // The extra fields are copied only when the predecessor also appears in this
                    // request; otherwise the row has only task, row id and type.
                    Map<String, Object> preReqEntry = taskKey2ReqEntry.get(preTaskKey);
                    if (preReqEntry != null) {
                        preRow.set(FCCField.id_("ebizorg"), FccApiParamHandler.getLongOrDefault(preReqEntry, "ebizorgId", 0L));
                        preRow.set(FCCField.id_("bizbooktype"), FccApiParamHandler.getLongOrDefault(preReqEntry, "bizbooktypeId", 0L));
                        preRow.set("starttime", FccApiParamHandler.getDateOrDefault(preReqEntry, "starttime", null));
                        preRow.set("endtime", FccApiParamHandler.getDateOrDefault(preReqEntry, "endtime", null));
                    }
                    hasValidPreTask = true;
                }
                // A document whose predecessors all failed to resolve is not saved.
                if (hasValidPreTask) {
                    preTaskObjs.add(preTaskObj);
                }
            }
        }
        if (preTaskObjs.isEmpty()) {
            return;
        }
        // 同一任务行已有的前置任务单据（再次保存时），在新单据全部保存成功后删除，避免重复
        List<Long> taskRowIds = new ArrayList<>(preTaskObjs.size());
        for (DynamicObject preTaskObj : preTaskObjs) {
            taskRowIds.add(preTaskObj.getLong("taskrowid"));
        }
        List<Long> oldPreTaskIds = new ArrayList<>();
        for (DynamicObject oldPreTask : QueryServiceHelper.query("fcc_checkout_pretasks", "id", new QFilter[]{new QFilter("taskrowid", "in", taskRowIds)})) {
            oldPreTaskIds.add(oldPreTask.getLong("id"));
        }
        // All predecessor documents are saved in one operation; a failure is only logged and keeps
        // the old documents.
        OperationResult preTaskResult = SaveServiceHelper.saveOperate("fcc_checkout_pretasks",
                preTaskObjs.toArray(new DynamicObject[0]), OperateOption.create());
        if (!preTaskResult.isSuccess()) {
            logger.warn("FccCheckoutFlowBatchSaveServiceImpl savePreTasks failed: {}", preTaskResult.getMessage());
        } else if (!oldPreTaskIds.isEmpty()) {
            DeleteServiceHelper.delete("fcc_checkout_pretasks", new QFilter[]{new QFilter("id", "in", oldPreTaskIds)});
        }
    }

    /**
     * 从请求参数 preTasks 中提取前置任务 id 集合（每个元素 { taskId: ... }）
     *
     * @param preTasks 原始参数值，期望为 List<Map>
     *
     * @return 前置任务 id 列表，已过滤空值与 0
     */
    private List<Long> extractPreTaskIds(Object preTasks) {
        // Any non-collection value, including null, yields an empty list.
        if (!(preTasks instanceof Collection)) {
            return Collections.emptyList();
        }
        List<Long> result = new ArrayList<>();
        for (Object item : (Collection<?>) preTasks) {
            // Non-map items and items whose taskId is missing or 0 are dropped; order and
            // duplicates are kept.
            if (!(item instanceof Map)) {
                continue;
            }
            Long preTaskId = FccApiParamHandler.getLongOrDefault((Map<String, Object>) item, "taskId", 0L);
            if (preTaskId != null && preTaskId != 0L) {
                result.add(preTaskId);
            }
        }
        return result;
    }

    /**
     * 首次保存：按请求数据构建结账流程分录，并校验任务重复与父子关系
     *
     * @param entry            结账流程的空分录
     * @param data             组织请求数据
     * @param taskSetIds       任务集的任务id集合
     * @param taskId2Task      任务基础数据，任务id为键，任务基础资料为值
     * @param errorTasks       错误任务记录
     */
    private void fillTaskEntry(DynamicObjectCollection entry, Map<String, Object> data, Set<Long> taskSetIds, Map<Long, DynamicObject> taskId2Task, List<Map<String, Object>> errorTasks) {
        DynamicObjectType entryEntityType = entry.getDynamicObjectType();
        List<Map<String, Object>> entryList = (List<Map<String, Object>>) data.get("taskEntry");
        // A missing taskEntry leaves the entry empty, and the flow is still saved with no rows.
        if (entryList == null) {
            return;
        }
        Long orgId = FccApiParamHandler.getLongOrDefault(data, "orgId", 0L);
        // 预先生成分录id，供子任务引用父任务分录id
        long[] entryIds = DB.genLongIds("t_fcc_checkflow_det_entry", entryList.size());
        // 任务id + 账簿类型id -> 本次生成的分录 id，供解析父任务分录id
        Map<String, Long> taskKey2EntryId = new HashMap<>(entryList.size());
        // 重复出现的任务id + 账簿类型键
        Set<String> dupTaskKeys = new HashSet<>();
        // First pass maps keys to ids and notes any key seen twice.
        for (int j = 0; j < entryList.size(); j++) {
            Map<String, Object> row = entryList.get(j);
            String taskKey = this.buildTaskKey(FccApiParamHandler.getLongOrDefault(row, "taskId", 0L), FccApiParamHandler.getLongOrDefault(row, "bizbooktypeId", 0L));
            if (taskKey != null) {
                if (taskKey2EntryId.containsKey(taskKey)) {
                    dupTaskKeys.add(taskKey);
                }
                taskKey2EntryId.put(taskKey, entryIds[j]);
            }
        }
        // 被拒绝的行不能作为父行：去掉重复键、非任务集的顶级行，再逐层去掉父行已不在映射中的行，
        // 其子行随后按“未找到父任务对应的分录”记为错误任务
        taskKey2EntryId.keySet().removeAll(dupTaskKeys);
        boolean removed = true;
        while (removed) {
            removed = false;
            for (Map<String, Object> row : entryList) {
                Long taskId = FccApiParamHandler.getLongOrDefault(row, "taskId", 0L);
                Long parentTaskId = FccApiParamHandler.getLongOrDefault(row, "parentTaskId", 0L);
                Long bizbooktypeId = FccApiParamHandler.getLongOrDefault(row, "bizbooktypeId", 0L);
                // Same rule as the main loop; the errors are recorded there, so these are dropped.
                boolean rejected = this.resolvePid(orgId, taskId, parentTaskId, bizbooktypeId,
                        taskSetIds, taskKey2EntryId, new ArrayList<>()) == null;
                String taskKey = this.buildTaskKey(taskId, bizbooktypeId);
                if (rejected && taskKey != null && taskKey2EntryId.remove(taskKey) != null) {
                    removed = true;
                }
            }
        }
        int i = 0;
        for (Map<String, Object> entryRowMap : entryList) {
            long curEntryId = entryIds[i++];
            Long taskId = FccApiParamHandler.getLongOrDefault(entryRowMap, "taskId", 0L);
            Long parentTaskId = FccApiParamHandler.getLongOrDefault(entryRowMap, "parentTaskId", 0L);
            Long bizbooktypeId = FccApiParamHandler.getLongOrDefault(entryRowMap, "bizbooktypeId", 0L);
            // Every row whose key occurs twice is rejected, not just the later one. Example: two
            // rows with key "5_2" both go to errorTasks and neither is added.
            if (dupTaskKeys.contains(this.buildTaskKey(taskId, bizbooktypeId))) {
                errorTasks.add(this.buildErrorTask(orgId, taskId, parentTaskId,
                        ResManager.loadKDString("同一结账流程下任务与账簿类型不允许重复。",
                        "FccCheckoutFlowBatchSaveServiceImpl_8", "fi-fcc-mservice", new Object[0])));
                continue;
            }
            // A null result means the row was rejected and the error is already recorded.
            Long pid = this.resolvePid(orgId, taskId, parentTaskId, bizbooktypeId,
                    taskSetIds, taskKey2EntryId, errorTasks);
            if (pid == null) {
                continue;
            }
            DynamicObject entryRow = new DynamicObject(entryEntityType);
            entryRow.set("id", curEntryId);
            entryRow.set("pid", pid);
            this.setEntryRowFields(entryRow, entryRowMap, taskId2Task);
            entry.add(entryRow);
        }
    }

    /**
     * 再次保存：按层级顺序更新已存在的分录行，不存在的行追加到分录
     *
     * @param entry            结账流程已有的分录
     * @param data             组织请求数据
     * @param taskSetIds       任务集的任务id集合
     * @param taskId2Task      任务基础数据，任务id为键，任务基础资料为值
     * @param errorTasks       错误任务记录
     */
    private void updateTaskEntry(DynamicObjectCollection entry, Map<String, Object> data, Set<Long> taskSetIds, Map<Long, DynamicObject> taskId2Task, List<Map<String, Object>> errorTasks) {
        // A missing or empty taskEntry leaves the existing rows untouched; rows absent from the
        // request are never removed.
        List<Map<String, Object>> entryList = (List<Map<String, Object>>) data.get("taskEntry");
        if (entryList == null || entryList.isEmpty()) {
            return;
        }
        Long orgId = FccApiParamHandler.getLongOrDefault(data, "orgId", 0L);
        DynamicObjectType entryEntityType = entry.getDynamicObjectType();
        // 按层级升序处理，保证父任务先于子任务
        List<Map<String, Object>> sortedEntryList = new ArrayList<>(entryList);
        sortedEntryList.sort(Comparator.comparingInt(m -> FccApiParamHandler.getIntegerOrDefault(m, "level", 0)));
        // 任务id + 账簿类型id -> 已有分录行
        Map<String, DynamicObject> taskKey2Row = new HashMap<>(entry.size());
        // Existing rows by task and book type; a row without a task gets no key and cannot be
        // updated from the request.
        for (DynamicObject row : entry) {
            Long existTaskId = row.getLong(FCCField.id_("tasknumber"));
            Long existBizBookType = row.getLong(FCCField.id_("bizbooktype"));
            String key = this.buildTaskKey(existTaskId, existBizBookType);
            if (key != null) {
                taskKey2Row.put(key, row);
            }
        }
        for (Map<String, Object> entryRowMap : sortedEntryList) {
            Long taskId = FccApiParamHandler.getLongOrDefault(entryRowMap, "taskId", 0L);
            Long parentTaskId = FccApiParamHandler.getLongOrDefault(entryRowMap, "parentTaskId", 0L);
            Long bizbooktypeId = FccApiParamHandler.getLongOrDefault(entryRowMap, "bizbooktypeId", 0L);
            String taskKey = this.buildTaskKey(taskId, bizbooktypeId);
            DynamicObject existRow = taskKey == null ? null : taskKey2Row.get(taskKey);
            // An existing row has its fields overwritten but keeps its id and pid, so parentTaskId
            // is ignored for it.
            if (existRow != null) {
                this.setEntryRowFields(existRow, entryRowMap, taskId2Task);
                continue;
            }
            Long pid;
            if (parentTaskId != null && parentTaskId != 0L) {
                // 子任务：pid 指向父任务所在分录行的分录内码
                DynamicObject parentRow = taskKey2Row.get(this.buildTaskKey(parentTaskId, bizbooktypeId));
                if (parentRow == null) {
                    errorTasks.add(this.buildErrorTask(orgId, taskId, parentTaskId,
                            ResManager.loadKDString("未找到父任务对应的分录。",
                            "FccCheckoutFlowBatchSaveServiceImpl_6", "fi-fcc-mservice", new Object[0])));
                    continue;
                }
                pid = parentRow.getLong("id");
            } else {
                // 顶级任务必须为任务集，pid 为 0
                if (taskId == null || !taskSetIds.contains(taskId)) {
                    errorTasks.add(this.buildErrorTask(orgId, taskId, parentTaskId,
                            ResManager.loadKDString("顶级任务不是任务集。",
                            "FccCheckoutFlowBatchSaveServiceImpl_5", "fi-fcc-mservice", new Object[0])));
                    continue;
                }
                pid = 0L;
            }
            // Each new row gets its own freshly generated id, and children refer to it through
            // pid.
            long newEntryId = DB.genLongIds("t_fcc_checkflow_det_entry", 1)[0];
            DynamicObject entryRow = new DynamicObject(entryEntityType);
            entryRow.set("id", newEntryId);
            entryRow.set("pid", pid);
            this.setEntryRowFields(entryRow, entryRowMap, taskId2Task);
            entry.add(entryRow);
            // Registered so that rows on deeper levels later in the loop can use it as their
            // parent.
            if (taskKey != null) {
                taskKey2Row.put(taskKey, entryRow);
            }
        }
    }

    /**
     * 解析分录行的父行id，找不到时记为错误任务并返回 null
     * <p>子任务：通过 parentTaskId 定位父行的分录内码</p>
     * <p>顶级任务：必须为任务集，父行内码为0</p>
     */
    private Long resolvePid(Long orgId, Long taskId, Long parentTaskId, Long bizbooktypeId,
                            Set<Long> taskSetIds, Map<String, Long> taskKey2EntryId,
                            List<Map<String, Object>> errorTasks) {
        // A child's pid is the parent row's id, found by the parent task and the child's book
        // type, so parent and child must share a book type.
        if (parentTaskId != null && parentTaskId != 0L) {
            // 子任务：pid 指向父任务所在分录行的分录内码
            Long parentEntryId = taskKey2EntryId.get(this.buildTaskKey(parentTaskId, bizbooktypeId));
            if (parentEntryId == null) {
                errorTasks.add(this.buildErrorTask(orgId, taskId, parentTaskId,
                        ResManager.loadKDString("未找到父任务对应的分录。",
                        "FccCheckoutFlowBatchSaveServiceImpl_6", "fi-fcc-mservice", new Object[0])));
                return null;
            }
            return parentEntryId;
        }
        // A row without a parent must be a task set; this also rejects rows whose taskId is
        // missing.
        if (taskId == null || !taskSetIds.contains(taskId)) {
            errorTasks.add(this.buildErrorTask(orgId, taskId, parentTaskId,
                    ResManager.loadKDString("顶级任务不是任务集。",
                    "FccCheckoutFlowBatchSaveServiceImpl_5", "fi-fcc-mservice", new Object[0])));
            return null;
        }
        // 任务集：pid 为 0
        return 0L;
    }

    /**
     * 拼接任务id和账簿类型的唯一键
     */
    private String buildTaskKey(Long taskId, Long bizbooktypeId) {
        // No key for a missing task, so such rows never match, never count as duplicates and are
        // never registered.
        if (taskId == null || taskId == 0L) {
            return null;
        }
        // A null book type is written as 0, so null and 0 give the same key. Example: task 12,
        // book type null → "12_0".
        return taskId + "_" + (bizbooktypeId == null ? 0L : bizbooktypeId);
    }

    /**
     * 设置流程明细分录行(taskentry)的字段
     *
     * @param entryRow    待构建或替换的分录行
     * @param entryRowMap 分录行的请求数据
     * @param taskId2Task 任务基础数据，任务id为键，任务基础资料为值
     */
    private void setEntryRowFields(DynamicObject entryRow, Map<String, Object> entryRowMap, Map<Long, DynamicObject> taskId2Task) {
        Long taskId = FccApiParamHandler.getLongOrDefault(entryRowMap, "taskId", 0L);
        // An unknown task id gives null, so the row gets a null task and a null type.
        DynamicObject task = taskId == null ? null : taskId2Task.get(taskId);
        entryRow.set("tasknumber", task);
        entryRow.set("type", this.getTaskType(task));
        entryRow.set(FCCField.id_("eorg"), FccApiParamHandler.getLongOrDefault(entryRowMap, "eorgId", 0L));
        entryRow.set(FCCField.id_("ebizorg"), FccApiParamHandler.getLongOrDefault(entryRowMap, "ebizorgId", 0L));
        entryRow.set(FCCField.id_("bizbooktype"), FccApiParamHandler.getLongOrDefault(entryRowMap, "bizbooktypeId", 0L));
        if (task != null) {
            // The execution group is copied only when the task is known.
            entryRow.set("executiongroup_id", task.getLong("checkout_execu_group_id"));
        }
        entryRow.set("starttime", FccApiParamHandler.getDateOrDefault(entryRowMap, "starttime", null));
        entryRow.set("endtime", FccApiParamHandler.getDateOrDefault(entryRowMap, "endtime", null));
        // Status, delay flag and the two day-time fields are reset on every call, including when
        // an existing row is updated.
        entryRow.set("taskstatus", TaskStatusEnum.NOT_START.getType());
        entryRow.set("isdelay", DelayStatusEnum.NORMAL.getType());
        entryRow.set("startdaytime", -1);
        entryRow.set("enddaytime", -1);
        DynamicObjectCollection planExecutionTors = entryRow.getDynamicObjectCollection("planexecutiontor");
        // Cleared first so that an update replaces the planned executors instead of adding to
        // them.
        planExecutionTors.clear();
        // Applies to every row that is not a task set, including rows whose task is unknown.
        if (!isTaskSet(task)) {
            List<Long> planExecutorIds = new ArrayList<>();
            // Null and 0 ids are dropped before the emptiness check.
            for (Long id : FccApiParamHandler.getLongListOrDefault(entryRowMap, "planexecutiontorId", new ArrayList<>())) {
                if(id != null && id != 0L){
                    planExecutorIds.add(id);
                }
            }
            // 非任务集的任务必须有计划执行人
            if (planExecutorIds.isEmpty()){
                // Uses the task id as the name when the task is unknown; the exception reaches
                // batchSave and fails the whole organization, not only this row.
                String taskName = task == null ? String.valueOf(taskId) : task.getString("name");
                throw new KDBizException(String.format(ResManager.loadKDString("结账任务“%s”的计划执行人不能为空。",
                        "FccCheckoutFlowBatchSaveServiceImpl_0", "fi-fcc-mservice", new Object[0]), taskName));
            }
            for (Long planExecutorId : planExecutorIds) {
                DynamicObject executorRow = planExecutionTors.addNew();
                executorRow.set("fbasedataid_id", planExecutorId);
            }
        }
    }

    /**
     * 全量重排分录 seq：父行 pid=0，子行 pid=父行分录内码，同层按插入顺序
     *
     * @param entry 流程明细分录
     */
    private void resetEntrySeq(DynamicObjectCollection entry) {
        if (entry == null || entry.isEmpty()) {
            return;
        }
        // Groups rows by pid in entry order, so siblings keep their order in the collection.
        Map<Long, List<DynamicObject>> pid2Children = new LinkedHashMap<>();
        for (DynamicObject row : entry) {
            long pid = row.getLong("pid");
            pid2Children.computeIfAbsent(pid, k -> new ArrayList<>()).add(row);
        }
        // Array used as a mutable counter shared across the recursion.
        int[] seq = {1};
        Set<Long> numbered = new HashSet<>(entry.size());
        // Depth-first pre-order from rows with pid 0. Example: set A (pid 0), task B under A, set
        // C (pid 0) → A=1, B=2, C=3.
        for (DynamicObject top : pid2Children.getOrDefault(0L, Collections.emptyList())) {
            numberWithChildren(top, pid2Children, seq, numbered);
        }
        // 未挂到顶级任务下的行按原顺序追加序号
        for (DynamicObject row : entry) {
            if (!numbered.contains(row.getLong("id"))) {
                row.set("seq", seq[0]++);
            }
        }
    }

    /**
     * N叉树按序重编节点及后代树
     * @param node 父节点
     * @param pid2Children 父行id -> 子行集合
     * @param seq 按序递增的序号
     * @param numbered 已编号的分录行id
     */
    private void numberWithChildren(DynamicObject node, Map<Long, List<DynamicObject>> pid2Children, int[] seq, Set<Long> numbered) {
        // Numbers the node before its children, so every parent comes before its subtree;
        // recursion depth equals the tree depth.
        node.set("seq", seq[0]++);
        numbered.add(node.getLong("id"));
        List<DynamicObject> children = pid2Children.get(node.getLong("id"));
        if (children == null) {
            return;
        }
        for (DynamicObject child : children) {
            numberWithChildren(child, pid2Children, seq, numbered);
        }
    }

    /**
     * 结账任务是否为任务集
     */
    private boolean isTaskSet(DynamicObject task) {
        // A null task is never a task set.
        return task != null && TaskTypeEnum.TASK_SET.getType().equals(task.getString("tasktype"));
    }

    /**
     * 获取结账任务所属业务系统的类型
     */
    private String getTaskType(DynamicObject task) {
        if (task == null) {
            return null;
        }
        // Reads the type of the task's referenced business system; a null task gives null.
        return task.getString("bizsystem.type");
    }

    /**
     * 查询结账任务基础资料，构建任务集id集合与 [任务id] -> [任务基础数据]
     */
    private void queryTaskInfo(Set<Long> taskSetIds, Map<Long, DynamicObject> taskId2Task) {
        // Loads every task record from the cache with no filter, and both outputs are rebuilt on
        // each batchSave call.
        Map<Object, DynamicObject> tasks = BusinessDataServiceHelper.loadFromCache("fcc_checkout_task", new QFilter[0]);
        for (Map.Entry<Object, DynamicObject> entry : tasks.entrySet()) {
            DynamicObject task = entry.getValue();
            long taskId = task.getLong("id");
            taskId2Task.put(taskId, task);
            if (TaskTypeEnum.TASK_SET.getType().equals(task.getString("tasktype"))) {
                taskSetIds.add(taskId);
            }
        }
    }

    /**
     * 构建错误任务记录
     * @param reason 任务错误的原因描述
     */
    private Map<String, Object> buildErrorTask(Long orgId, Long taskId, Long parentTaskId, String reason) {
        // One errorTasks item with the organization, task, parent task and reason; ids are passed
        // through as received, including 0 for missing values.
        Map<String, Object> errorTask = new HashMap<>(4);
        errorTask.put("orgId", orgId);
        errorTask.put("taskId", taskId);
        errorTask.put("parentTaskId", parentTaskId);
        errorTask.put("reason", reason);
        return errorTask;
    }

}
