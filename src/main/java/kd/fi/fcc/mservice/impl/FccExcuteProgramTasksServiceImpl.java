/*
 * Runs the current user's pending program-type close tasks for a checkout plan and reports the
 * outcome of each one. execute resolves the plan from a date and a check type. executeV1 then
 * selects the eligible task entries, executeProgramTasks builds one parameter map per entry, and
 * doExecuteSingle calls each task's integration services in prerequisite order. Every run writes
 * the task flow status through CheckOutTaskHelper and saves an fcc_execute_task_log record.
 * refreshFlowStatistics then rolls completion up to task sets and recounts the flow details before
 * saving them. Asynchronous runs come back as running and are checked against stored execute logs
 * before the counts are returned.
 */
package kd.fi.fcc.mservice.impl;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.fcc.business.dto.FccServiceBizData;
import kd.fi.fcc.business.dto.FccServiceContext;
import kd.fi.fcc.business.dto.FccServiceResult;
import kd.fi.fcc.business.handler.FccApiParamHandler;
import kd.fi.fcc.business.helper.CheckOutTaskHelper;
import kd.fi.fcc.business.helper.FccExecuteServiceHelper;
import kd.fi.fcc.business.util.FccWorkbenchDataUtil;
import kd.fi.fcc.common.enums.CheckoutFlowStatusEnum;
import kd.fi.fcc.common.enums.FccExecuteStatusEnum;
import kd.fi.fcc.common.enums.TaskStatusEnum;
import kd.fi.fcc.common.enums.TaskTypeEnum;
import kd.fi.fcc.common.utils.FccStringUtils;
import kd.fi.fcc.common.utils.HasCycleUtils;
import kd.fi.fcc.mservice.api.FccExcuteProgramTasksService;

/**
 * Holds no per-call state apart from the static logger; everything a run needs travels through
 * method parameters and the string-keyed maps built below.
 */
public class FccExcuteProgramTasksServiceImpl extends FccWorkBenchServiceImpl
        implements FccExcuteProgramTasksService, Serializable {

    private static final Log log = LogFactory.getLog(FccExcuteProgramTasksServiceImpl.class.getName());

    @Override
    public Map<String, Object> execute(Map<String, Object> params) {
        // Missing parameters fall back to defaults. orgId 0 later means no org filter, the date
        // becomes the value of getFirstDayOfThisMonth and type becomes M. An absent entryIds
        // becomes an empty list, which later means every entry of the plan.
        Long orgId = FccApiParamHandler.getLongOrDefault(params, "orgId", 0L);
        Date date = FccApiParamHandler.getDateOrDefault(params, "date", getFirstDayOfThisMonth());
        String type = FccApiParamHandler.getStringOrDefault(params, "type", "M");
        List<Long> entryIds = FccApiParamHandler.getLongListOrDefault(params, "entryIds", new ArrayList<>());
        // The plan is looked up by check type and date; no match ends the call with a 400 failure
        // whose message contains the date.
        DynamicObject plan = getCheckPlan(type, date);
        if (plan == null) {
            String msg = String.format(ResManager.loadKDString("“%1$s”未找到对应的结账计划。", "FccExcuteProgramTasksServiceImpl_0", "fi-fcc-mservice", new Object[0]),date);
            return fail(400, msg);
        }
        String planStatus = plan.getString("planstatus");
        // A plan whose planstatus is D is refused before any task query runs.
        if ("D".equals(planStatus)) {
            String msg = String.format(ResManager.loadKDString("该组织%1$s的结账计划已关闭，无法执行。", "FccExcuteProgramTasksServiceImpl_3", "fi-fcc-mservice", new Object[0]),date);
            return fail(400, msg);
        }
        Long planId = plan.getLong("id");
          // Only the plan id is carried forward from the plan row; the date and type are still
          // passed because executeProgramTasks derives the period window from them.
          return executeV1(orgId, planId, date, type, entryIds);
    }

    @Override
    public Map<String, Object> executeV1(Long orgId, Long planId, Date inputDate, String checkType, List<Long> entryIds) {
        // Conditions accumulate on one QFilter. The plan is always filtered, the org only for a
        // non-zero id, and entry ids only when some were given.
        QFilter qFilter = new QFilter("plan", "=", planId);
        if (orgId != null && orgId != 0L) {
            qFilter.and("org", "=", orgId);
        }
        if(!entryIds.isEmpty()) {
            qFilter.and("taskentry.id", "in", entryIds);
        }
        // Without full org permission the query is narrowed to the permitted orgs. With none at
        // all, the always-false 1 != 1 condition makes the query return nothing, which surfaces as
        // the no-executable-tasks failure.
        HasPermOrgResult permitResult = getPermitOrgResult("fcc_workbench_person", "47150e89000000ac");
        if (!permitResult.hasAllOrgPerm()) {
            if (permitResult.getHasPermOrgs().isEmpty()) {
                qFilter.and(QFilter.of("1 != 1", new Object[0]));
            } else {
                qFilter.and("org", "in", permitResult.getHasPermOrgs());
            }
        }
        // A zero user id means the login could not be identified; it falls through to the final
        // else branch and fails without querying.
        long userId = UserServiceHelper.getCurrentUserId();
        if (userId != 0L) {
            // Candidates are entries whose planned executors include this user, in flows with
            // flowstatus 3, and not yet DONE. Selecting taskentry fields yields one row per
            // matching entry, each carrying its flow detail id.
            qFilter.and("taskentry.planexecutiontor.fbasedataid", "=", userId);
            qFilter.and("flowstatus", "=", CheckoutFlowStatusEnum.release.getType());
            qFilter.and("taskentry.taskstatus", "!=", TaskStatusEnum.DONE.getType());
            DynamicObjectCollection tasks = QueryServiceHelper.query(
                    "fcc_checkout_flow_detail",
                    "id,taskentry.id entryid,taskentry.tasknumber.tasktype tasktype",
                    qFilter.toArray());
            if(tasks.isEmpty()) {
                String msg = ResManager.loadKDString("当前用户没有可执行的程序类的结账任务。", "FccExcuteProgramTasksServiceImpl_2", "fi-fcc-mservice", new Object[0]);
                return fail(400, msg);
            }
            // Entry and flow ids of all candidates, program tasks or not, feed the prerequisite
            // check, so a non-program task can still block a program task.
            List<Long> unfinishedEntryIds = new ArrayList<>(tasks.size());
            Set<Long> unfinishedFlowIds = new HashSet<>(tasks.size());
            for (DynamicObject task : tasks) {
                unfinishedEntryIds.add(task.getLong("entryid"));
                unfinishedFlowIds.add(task.getLong("id"));
            }
            //过滤出所有程序类且没有前置任务未完成的任务ID
            QFilter preFilter = new QFilter("entryentity.othertaskid", "in", unfinishedEntryIds);
            preFilter.and("flowid", "in", unfinishedFlowIds);
            DynamicObjectCollection preTasks = QueryServiceHelper.query(
                    "fcc_checkout_pretasks",
                    "taskrowid",
                    preFilter.toArray());
            Set<Long> preTaskUnfinishedIds = new HashSet<>(preTasks.size());
            for (DynamicObject preTask : preTasks) {
                preTaskUnfinishedIds.add(preTask.getLong("taskrowid"));
            }
            List<Long> executableEntryIds = new ArrayList<>();
            for (DynamicObject task : tasks) {
                Long entryId = task.getLong("entryid");
                String taskType = task.getString("tasktype");
                // An entry runs only if its task type is the program type and nothing it depends
                // on is unfinished.
                if(TaskTypeEnum.PROGRAM_TASK.getType().equals(taskType) && !preTaskUnfinishedIds.contains(entryId)){
                    executableEntryIds.add(entryId);
                }
            }
            if(executableEntryIds.isEmpty()) {
                String msg = ResManager.loadKDString("当前用户没有可执行的程序类的结账任务。", "FccExcuteProgramTasksServiceImpl_2", "fi-fcc-mservice", new Object[0]);
                return fail(400, msg);
            }
            // Runs before refreshFlowStatistics, which reloads the flow details and rolls up
            // whatever statuses these runs left.
            List<Map<String, Object>> results = executeProgramTasks(executableEntryIds, planId, inputDate, checkType);
            // Maps each executed entry to its flow detail id so refreshFlowStatistics can collect
            // the affected flows.
            Map<Long,Long> entryToFlowId = new HashMap<>(executableEntryIds.size());
            Set<Long> executableEntryIdSet = new HashSet<>(executableEntryIds);
            //级联刷新任务集和主归集团，批量保存
            for (DynamicObject task : tasks) {
                Long entryId = task.getLong("entryid");
                if(executableEntryIdSet.contains(entryId)) {
                    entryToFlowId.put(entryId, task.getLong("id"));
                }
            }
            refreshFlowStatistics(executableEntryIds, entryToFlowId);
            // Counts start from the immediate outcome strings of doExecuteSingle. Failed and warn
            // results become unfinishedTasks rows with status d and e, while running ones are held
            // back for the async log check.
            int successCount = 0;
            int failCount = 0;
            int warnCount = 0;
            int runningCount = 0;
            List<String> successTaskNumbers = new ArrayList<>();
            List<Map<String, Object>> unfinishedTasks = new ArrayList<>();
            List<Map<String, Object>> runningResults = new ArrayList<>();
            for (Map<String, Object> result : results) {
                String returnResult = (String) result.get("returnResult");
                if ("success".equals(returnResult)) {
                    successCount++;
                    String taskNumber = (String) result.get("taskNumber");
                    if (taskNumber != null) {
                        successTaskNumbers.add(taskNumber);
                    }
                } else if ("failed".equals(returnResult)) {
                    failCount++;
                    Map<String, Object> unfinishedTask = new HashMap<>(5);
                    unfinishedTask.put("orgName", result.get("orgName"));
                    unfinishedTask.put("number", result.get("taskNumber"));
                    unfinishedTask.put("name", result.get("taskName"));
                    unfinishedTask.put("status", "d");
                    unfinishedTask.put("log", result.get("log"));
                    unfinishedTasks.add(unfinishedTask);
                } else if ("running".equals(returnResult)) {
                    runningCount++;
                    runningResults.add(result);
                } else if ("warn".equals(returnResult)) {
                    warnCount++;
                    Map<String, Object> unfinishedTask = new HashMap<>(5);
                    unfinishedTask.put("orgName", result.get("orgName"));
                    unfinishedTask.put("number", result.get("taskNumber"));
                    unfinishedTask.put("name", result.get("taskName"));
                    unfinishedTask.put("status", "e");
                    unfinishedTask.put("log", result.get("log"));
                    unfinishedTasks.add(unfinishedTask);
                }
            }
            // When some runs were asynchronous, adjustResultByAsyncLog moves those whose logs
            // already show a final status into the success or unfinished lists, and the counts are
            // rebuilt from those lists. Example: 2 success plus 1 running whose log says E gives
            // success 2, fail 1, running 0.
            if(!runningResults.isEmpty()) {
                this.adjustResultByAsyncLog(runningResults, successTaskNumbers, unfinishedTasks);
                successCount = successTaskNumbers.size();
                failCount = 0;
                warnCount = 0;
                for (Map<String, Object> task : unfinishedTasks) {
                    String status = (String) task.get("status");
                    if ("d".equals(status)) {
                        failCount++;
                    } else if ("e".equals(status)) {
                        warnCount++;
                    }
                }
                runningCount = runningResults.size();
            }
            // The payload holds the four counters plus the success task numbers and the unfinished
            // task rows; it is wrapped by success even when every task failed.
            Map<String, Object> data = new HashMap<>(8);
            data.put("success", successCount);
            data.put("fail", failCount);
            data.put("warn", warnCount);
            data.put("running", runningCount);
            data.put("successTaskNumbers", successTaskNumbers);
            data.put("unfinishedTasks", unfinishedTasks);
            return success(data);
        } else {
            String msg = ResManager.loadKDString("未识别当前登录用户，无法执行程序任务。", "FccExcuteProgramTasksServiceImpl_1", "fi-fcc-mservice", new Object[0]);
            return fail(400, msg);
        }
    }


    /**
     * Checks running results against fcc_execute_task_log and changes all three lists in place.
     * Resolved items are removed from runningResults so the caller can count what is left. Logs
     * are keyed by checkflowdetail, which holds the task entry id, and when several logs exist for
     * one entry the last one returned wins in logMap. A missing log, or a status other than S, E
     * or W, leaves the result running.
     */
    private void adjustResultByAsyncLog(List<Map<String, Object>> runningResults, List<String> successTaskNumbers, List<Map<String, Object>> unfinishedTasks) {
        List<Long> runningEntryIds = runningResults.stream().map(r -> (Long) r.get("entryId")).collect(Collectors.toList());
        QFilter logFilter = new QFilter("checkflowdetail", "in", runningEntryIds);
        DynamicObjectCollection logs = QueryServiceHelper.query(
                "fcc_execute_task_log",
                "checkflowdetail,taskstatus,taskmessage",
                logFilter.toArray());
        // No logs at all leaves every result running, and the caller's counts reflect that.
        if(logs.isEmpty()) {
            return;
        }
        Map<Long,DynamicObject> logMap = new HashMap<>(logs.size());
        for (DynamicObject logObj : logs) {
            logMap.put(logObj.getLong("checkflowdetail"), logObj);
        }
        Iterator<Map<String, Object>> iterator = runningResults.iterator();
        while (iterator.hasNext()) {
            Map<String, Object> result = iterator.next();
            Long entryId = (Long) result.get("entryId");
            DynamicObject logObj = logMap.get(entryId);
            if(logObj == null) {
                continue;
            }
            String logStatus = logObj.getString("taskstatus");
            String logMessage = logObj.getString("taskmessage");
            if("S".equals(logStatus)) {
                String taskNumber = (String) result.get("taskNumber");
                if(taskNumber!=null) {
                    successTaskNumbers.add(taskNumber);
                }
                iterator.remove();
            } else if("E".equals(logStatus)) {
                Map<String,Object> unfinishedTask = new HashMap<>(5);
                unfinishedTask.put("orgName", result.get("orgName"));
                unfinishedTask.put("number", result.get("taskNumber"));
                unfinishedTask.put("name", result.get("taskName"));
                unfinishedTask.put("status", "d");
                unfinishedTask.put("log", logMessage);
                unfinishedTasks.add(unfinishedTask);
                iterator.remove();
            } else if("W".equals(logStatus)) {
                Map<String,Object> unfinishedTask = new HashMap<>(5);
                unfinishedTask.put("orgName", result.get("orgName"));
                unfinishedTask.put("number", result.get("taskNumber"));
                unfinishedTask.put("name", result.get("taskName"));
                unfinishedTask.put("status", "e");
                unfinishedTask.put("log", logMessage);
                unfinishedTasks.add(unfinishedTask);
                iterator.remove();
            }
        }
    }
    /**
     * Loads the full row for every executable entry and derives one period window shared by all of
     * them. The entries are then run one at a time in query order, so the response waits for every
     * task to finish its synchronous calls.
     */
    private List<Map<String,Object>> executeProgramTasks(List<Long> executableEntryIds, Long planId, Date inputDate, String checkType) {
        QFilter entryFilter = new QFilter("taskentry.id", "in", executableEntryIds);
        DynamicObjectCollection entryRows = QueryServiceHelper.query(
                "fcc_checkout_flow_detail",
                "id checkoutflowid,"
                        + "org.name orgname,"
                        + "taskentry.id entryid,"
                        + "taskentry.tasknumber taskid,"
                        + "taskentry.tasknumber.number tasknumber,"
                        + "taskentry.tasknumber.name taskname,"
                        + "taskentry.tasknumber.bizsystem.number biznumber,"
                        + "taskentry.tasknumber.group.number groupnumber,"
                        + "taskentry.eorg.number eorg,"
                        + "taskentry.eorg eorgid,"
                        + "taskentry.ebizorg.number ebizorg,"
                        + "taskentry.ebizorg ebizorgid,"
                        + "taskentry.bizbooktype bizbooktype,"
                        + "taskentry.bizbooktype.number bizbooktypenumber,"
                        + "taskentry.type type,"
                        + "taskentry.truestarttime truestarttime",
                entryFilter.toArray());
        String startDate;
        String endDate;
        String periodName;
        // With an input date, check type D gives a single-day window and any other type gives the
        // whole calendar month containing the date. Example: any day in a 30-day month yields day
        // 01 to day 30 of that month, and periodName is its yyyy-MM.
        if (inputDate != null) {
            // The conversion uses the server's default time zone, so the chosen day follows that
            // zone.
            LocalDate localDate = inputDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
            if ("D".equals(checkType)) {
                startDate = localDate.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
                endDate = startDate;
            } else {
                LocalDate firstDay = localDate.withDayOfMonth(1);
                LocalDate lastDay = localDate.withDayOfMonth(localDate.lengthOfMonth());
                startDate = firstDay.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
                endDate = lastDay.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
            }
            periodName = localDate.format(DateTimeFormatter.ofPattern("yyyy-MM"));
        } else {
            // Reached only when executeV1 is called with a null date, since execute always
            // supplies one; the plan's month and method then choose the window the same way.
            DynamicObject plan = QueryServiceHelper.queryOne("fcc_checkout_plan", "month,method", new QFilter[]{
                    new QFilter("id", "=", planId)});
            Date month = plan.getDate("month");
            String method = plan.getString("method");
            LocalDate localDate = month.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
            if ("D".equals(method)) {
                startDate = localDate.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
                endDate = startDate;
            } else {

                LocalDate firstDay = localDate.withDayOfMonth(1);
                LocalDate lastDay = localDate.withDayOfMonth(localDate.lengthOfMonth());
                startDate = firstDay.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
                endDate = lastDay.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
            }
            periodName = localDate.format(DateTimeFormatter.ofPattern("yyyy-MM"));
        }
        // Results keep the entryRows order; rowNum is the row's index in that query result.
        List<Map<String, Object>> results = new ArrayList<>(entryRows.size());
        for(int i = 0; i < entryRows.size(); i++) {
            DynamicObject row = entryRows.get(i);
            Map<String,Object> taskMap = buildTaskMap(row, startDate, endDate, periodName, i);
            Map<String,Object> result = doExecuteSingle(taskMap);
            results.add(result);
        }
        return results;
    }

    /**
     * Flattens one query row into the string-keyed map that doExecuteSingle and writeTaskLog read;
     * both depend on these exact keys.
     */
    private Map<String,Object> buildTaskMap(DynamicObject row, String startDate, String endDate, String periodName, int rowNum) {
        Map<String,Object> map = new HashMap<>(16);
        map.put("entryId", row.getLong("entryid"));
        map.put("taskId", row.getLong("taskid"));
        map.put("taskNumber", row.getString("tasknumber"));
        map.put("taskName", row.getString("taskname"));
        map.put("orgName", row.getString("orgname"));
        map.put("rowNum", rowNum);
        map.put("eorg", row.getString("eorg"));
        map.put("ebizorg", row.getString("ebizorg"));
        map.put("ebizorgid", row.getLong("ebizorgid"));
        map.put("eorgid", row.getLong("eorgid"));
        map.put("checkoutflowid", row.getLong("checkoutflowid"));
        map.put("truestarttime", row.get("truestarttime"));
        map.put("type", row.getString("type"));
        map.put("startdate", startDate);
        map.put("enddate", endDate);
        map.put("periodname", periodName);
        String bizNumber = row.getString("biznumber");
        map.put("bizid", bizNumber);
        // kdbizid resolves the business system number to the bizapp number of the cached
        // fcc_bizsystem record. It falls back to the system number itself when the record or its
        // bizapp is absent. doExecuteSingle uses it only for the KDIERP group.
        DynamicObject bizSystem = BusinessDataServiceHelper.loadSingleFromCache("fcc_bizsystem", "bizapp,bizapp.number", new QFilter[]{
                new QFilter("number", "=", bizNumber)});
        if (bizSystem != null) {
            DynamicObject bizApp = bizSystem.getDynamicObject("bizapp");
            map.put("kdbizid", bizApp != null ? bizApp.getString("number") : bizNumber);
        } else {
            map.put("kdbizid", bizNumber);
        }
        // The book type value is stored as a string, or null when absent; writeTaskLog parses it
        // back with Long.valueOf.
        Object bizbooktype = row.get("bizbooktype");
        map.put("bizbooktype", bizbooktype!=null?String.valueOf(bizbooktype):null);
        map.put("bizbooktypenumber", row.getString("bizbooktypenumber"));
        map.put("group", row.getString("groupnumber"));
        return map;
    }



    /**
     * Runs every integration service of one task entry in prerequisite order. It returns a map
     * with entryId, task number, name, org name, times, returnResult and, on failure or warning, a
     * log text. The first ERROR stops the loop and marks the entry FAILED, and WARN results are
     * collected and mark it WARN after all services. When all pass the entry is marked DONE,
     * unless a service was asynchronous, in which case no DONE status and no task log are written
     * and the result is running.
     */
    private Map<String,Object> doExecuteSingle(Map<String,Object> taskentry) {
        Map<String,Object> returnMap = new HashMap<>(8);
        boolean isAsynchronous = false;
        String returnResult = "success";
        Long entryId = (Long) taskentry.get("entryId");
        returnMap.put("entryId", entryId);
        returnMap.put("taskNumber", taskentry.get("taskNumber"));
        returnMap.put("taskName", taskentry.get("taskName"));
        returnMap.put("orgName", taskentry.get("orgName"));

        try {
            Date startTime = new Date();
            returnMap.put("startTime", startTime);
            Object trueStartTime = taskentry.get("truestarttime");
            // The entry is marked DOING first; a start time is supplied only while truestarttime
            // is still empty.
            if (trueStartTime == null) {
                CheckOutTaskHelper.writeTaskFlowStatus(entryId, TaskStatusEnum.DOING.getType(), startTime, null);
            } else {
                CheckOutTaskHelper.writeTaskFlowStatus(entryId, TaskStatusEnum.DOING.getType(), null, null);
            }
            Long taskId = (Long) taskentry.get("taskId");
            DynamicObject checkoutTask = BusinessDataServiceHelper.loadSingleFromCache("fcc_checkout_task",
                    "id,entryentity,entryentity.service,entryentity.preservice,entryentity.service.serviceinterface,entryentity.service.servicemethod,entryentity.service.paramentry,entryentity.service.paramentry.datatype,entryentity.service.paramentry.paramnumber,entryentity.service.paramentry.bizapp,entryentity.service.paramentry.bizcloud,entryentity.service.enable,entryentity.currenttenant,entryentity.service.number,entryentity.service.servicetype,entryentity.service.srcsys,entryentity.service.isasynchronous,entryentity.service.isvid",
                    new QFilter[]{new QFilter("id", "=", taskId)});
            // An unknown task id returns failed with no task log and no further status write.
            if (checkoutTask == null) {
                returnMap.put("returnResult", "failed");
                return returnMap;
            }
            DynamicObjectCollection entryentity = checkoutTask.getDynamicObjectCollection("entryentity");
            // sortServices drops rows without a service and orders the rest by their preservice
            // links.
            List<DynamicObject> sortedServices = sortServices(entryentity);
            String eorg = (String) taskentry.get("eorg");
            Long eBizOrgId = (Long) taskentry.get("ebizorgid");
            String ebizorg = (String) taskentry.get("ebizorg");
            String group = (String) taskentry.get("group");
            // The KDIERP group sends the bizapp number resolved in buildTaskMap as app id; other
            // groups send the business system number.
            String bizid = StringUtils.equals("KDIERP",group) ? (String) taskentry.get("kdbizid") : (String) taskentry.get("bizid");
            String bizbooktype = (String) taskentry.get("bizbooktype");
            String bizBookTypeNumber = (String) taskentry.get("bizbooktypenumber");
            String startDate = (String) taskentry.get("startdate");
            String endDate = (String) taskentry.get("enddate");
            String periodName = (String) taskentry.get("periodname");
            String type = (String) taskentry.get("type");
            List<String> warnList = new ArrayList<>(1);
            List<Map<String,Object>> logsList = new ArrayList<>(2);
            // currentDate becomes the task log start date. The actual start, end and executor are
            // overwritten by each service, so their final values describe the last service run.
            Date currentDate = new Date();
            Date actualStartTime = null;
            Date actualEndTime = null;
            Long actualExecutor = null;
            for(DynamicObject row : sortedServices) {
                DynamicObject service = row.getDynamicObject("service");
                if(service == null) {
                    continue;
                }
                String enable = row.getString("service.enable");
                Long serviceId = service.getLong("id");
                String serviceinterface = service.getString("serviceinterface");
                String servicemethod = service.getString("servicemethod");
                String number = service.getString("number");
                String serviceType = service.getString("servicetype");
                String srcSys = service.getString("srcsys.number");
                boolean asynchronous = service.getBoolean("isasynchronous");
                String isvId = service.getString("isvid");
                boolean currentTenant = row.getBoolean("currenttenant");
                // A single asynchronous service is enough to make the whole entry report running
                // instead of DONE.
                if(asynchronous) {
                    isAsynchronous = true;
                }
                FccServiceBizData bizData = new FccServiceBizData();
                bizData.setBizOrg(ebizorg);
                bizData.setAppId(bizid != null ? bizid.toLowerCase() : "");
                bizData.setEndDate(endDate);
                bizData.setStartDate(startDate);
                bizData.setFinOrg(eorg);
                bizData.setType(type);
                bizData.setBizBookType(bizBookTypeNumber);
                bizData.setPeriodName(periodName);
                bizData.setSubAppId(bizbooktype);
                FccServiceContext context = new FccServiceContext();
                // Each service call gets its own random nonce, which writeTaskLog stores as the
                // trace id of that service's log row.
                String uuidStr = UUID.randomUUID().toString();
                context.setNonce(uuidStr);
                context.setServicesId(serviceId);
                context.setPlanExecuteTaskId(taskId);
                Map<String,Object> paramMaps = new HashMap<>(8);
                paramMaps.put("fccServiceContext", context);
                paramMaps.put("bizData", bizData);
                DynamicObjectCollection paramentry = service.getDynamicObjectCollection("paramentry");
                // Extra parameters come from the service's paramentry rows, each default converted
                // by its datatype; a paramnumber equal to fccServiceContext or bizData would
                // replace those entries.
                for(DynamicObject subRow : paramentry) {
                    String datatype = subRow.getString("datatype");
                    String paramnumber = subRow.getString("paramnumber");
                    String paramdefault = subRow.getString("paramdefault");
                    Object paramValue = convertParam(datatype, paramdefault);
                    paramMaps.put(paramnumber, paramValue);
                }
                Date serviceStartDate = new Date();
                FccServiceResult result = new FccServiceResult();
                // A disabled service (enable 0) is not called. It produces an ERROR result naming
                // the service, which fails the entry like any other error.
                if("0".equals(enable)) {
                    OrmLocaleValue nameLocale = (OrmLocaleValue) row.get("service.name");
                    String localeValue = nameLocale != null ? nameLocale.getLocaleValue() : "";
                    result.setMessage(String.format(ResManager.loadKDString("集成服务“%1$s”已禁用，请联系管理员检查程序集成服务配置。", "ProgramTask_2", "fi-fcc-business", new Object[0]), localeValue));
                    result.setStatus(FccExecuteStatusEnum.ERROR.getType());
                } else {
                    try {
                        String appId = service.getString("bizapp.number");
                        String cloudId = service.getString("bizcloud.number");
                        result = FccExecuteServiceHelper.executeServiceItem(cloudId != null ? cloudId.toLowerCase() : "", appId != null ? appId.toLowerCase() : "", serviceinterface, servicemethod, srcSys, serviceType, number, eBizOrgId, isvId, paramMaps, currentTenant);
                    } catch(Exception e){
                        result.setMessage(e.getMessage());
                        result.setStatus(FccExecuteStatusEnum.ERROR.getType());
                        log.error("executeServiceItem error: " + e.getMessage(), e);
                    }
                }
                Date serviceEndDate = new Date();
                Map<String, Object> logsMap = new HashMap<>(8);
                logsMap.put("serviceId", serviceId);
                logsMap.put("startDate", serviceStartDate);
                logsMap.put("asynchronous", asynchronous);
                logsMap.put("endDate", serviceEndDate);
                logsMap.put("result", result);
                logsMap.put("UUID", uuidStr);
                logsList.add(logsMap);
                // When the service result leaves them null, the times and executor fall back to
                // the entry's start time, the current time and the current user.
                actualStartTime = result.getExecuteStartTime() != null ? result.getExecuteStartTime() : startTime;
                actualEndTime = result.getExecuteEndTime() != null ? result.getExecuteEndTime() : new Date();
                actualExecutor = result.getExecutor() != null ? result.getExecutor().longValue() : UserServiceHelper.getCurrentUserId();
                // Anything other than PASS or WARN fails the entry at once. The remaining services
                // are skipped, the flow status becomes FAILED and the log holds only the services
                // run so far.
                if(!result.getStatus().equals(FccExecuteStatusEnum.PASS.getType())) {
                    if(result.getStatus().equals(FccExecuteStatusEnum.WARN.getType())) {
                        returnResult = "warn";
                        warnList.add(result.getMessage());
                    } else {
                        CheckOutTaskHelper.writeTaskFlowStatus(entryId, TaskStatusEnum.FAILED.getType(), actualStartTime, actualEndTime, actualExecutor);
                        returnResult = "failed";
                        returnMap.put("returnResult", returnResult);
                        returnMap.put("log", result.getMessage());
                        returnMap.put("startTime", actualStartTime);
                        returnMap.put("endTime", actualEndTime);
                        writeTaskLog(taskentry, logsList, returnResult, currentDate, null);
                        return returnMap;
                    }
                }
            }
            // Warnings are joined with semicolons; for example, warning messages a and b give the
            // log text a; b.
            if(!warnList.isEmpty()) {
                writeTaskLog(taskentry,logsList,returnResult,currentDate,null);
              CheckOutTaskHelper.writeTaskFlowStatus(entryId, TaskStatusEnum.WARN.getType(), actualStartTime, actualEndTime, actualExecutor);
                returnMap.put("returnResult", returnResult);
                returnMap.put("log", String.join("; ", warnList));
                returnMap.put("startTime", actualStartTime);
                returnMap.put("endTime", actualEndTime);
                return returnMap;
            }
            // Only a run without asynchronous services writes its success log here; a running one
            // has no log yet, so adjustResultByAsyncLog keeps it running until a final log appears.
            returnMap.put("startTime", actualStartTime);
            returnMap.put("endTime", actualEndTime);
            if(!isAsynchronous) {
                writeTaskLog(taskentry,logsList,returnResult,currentDate,null);
                CheckOutTaskHelper.writeTaskFlowStatus(entryId, TaskStatusEnum.DONE.getType(), actualStartTime, actualEndTime, actualExecutor);
            } else {
                returnResult = "running";
            }

        } catch(Exception e){
            // Any unexpected exception marks the entry FAILED without times and without a task
            // log; the exception message becomes the log text.
            CheckOutTaskHelper.writeTaskFlowStatus(entryId, TaskStatusEnum.FAILED.getType(), null, null);
            returnResult = "failed";
            returnMap.put("log", e.getMessage());
            returnMap.put("endTime", new Date());
            log.error("doExecuteSingle error, entryId=" + entryId, e);
        }
        returnMap.put("returnResult", returnResult);
        return returnMap;
    }

    /**
     * Converts a parameter default by datatype: int and long parse numbers, datetime parses
     * yyyy-MM-dd, and stringArr splits on commas into a list (a blank value gives an empty String
     * array). Any other datatype keeps the string. A parse failure, or a null datatype, which
     * makes the switch throw, returns the raw string; for example, int with abc returns abc.
     */
    private Object convertParam(String datatype, String paramdefault) {
        if(paramdefault == null) {
            return null;
        }
        try {
            switch (datatype) {
                case "int":
                    return Integer.valueOf(paramdefault);
                case "long":
                    return Long.valueOf(paramdefault);
                case "datetime":
                    return new SimpleDateFormat("yyyy-MM-dd").parse(paramdefault);
                case "stringArr":
                    if(StringUtils.isNotBlank(paramdefault)) {
                        return Arrays.stream(paramdefault.split(",")).collect(Collectors.toList());
                    } else {
                        return new String[0];
                    }
                default:
                    return paramdefault;
            }
        } catch(Exception e){
            return paramdefault;
        }
    }

    /**
     * Builds a map from each service id to its preservice ids and hands it to HasCycleUtils.dfs,
     * which appends ids to sortedIds; the entry rows are then emitted in that order. Ids that have
     * no row in this task are skipped by the containsKey check, and a service listed twice keeps
     * its last row.
     */
    private List<DynamicObject> sortServices(DynamicObjectCollection entryentity) {
        Map<Long,List<Long>> serviceMap = new HashMap<>(4);
        Map<Long,DynamicObject> serviceObjMap = new HashMap<>(4);
        for(DynamicObject serviceEn : entryentity) {
            DynamicObject service = serviceEn.getDynamicObject("service");
            if(service == null) {
                continue;
            }
            Long serviceId = service.getLong("id");
            serviceObjMap.put(serviceId,serviceEn);
            MulBasedataDynamicObjectCollection preServices = (MulBasedataDynamicObjectCollection) serviceEn.get("preservice");
            List<Long> preServiceList = new ArrayList<>(1);
            if(preServices == null || preServices.isEmpty()) {
                serviceMap.put(serviceId, preServiceList);
            } else {
                for(DynamicObject preService : preServices) {
                    // Prerequisites are read through fbasedataid_id, the id column of the
                    // multi-basedata link rows.
                    preServiceList.add(preService.getLong("fbasedataid_id"));
                }
                serviceMap.put(serviceId, preServiceList);
            }
        }
        List<Long> sortedIds = new ArrayList<>(serviceMap.size());
        Set<Long> visited = new HashSet<>();
        // dfs is started only for ids not yet in visited, a set it receives and that is shared
        // across all starts.
        for(Long serviceId : serviceMap.keySet()) {
            if(!visited.contains(serviceId)) {
                HasCycleUtils.dfs(serviceId, visited, serviceMap, sortedIds);
            }
        }
        List<DynamicObject> sortedList = new ArrayList<>(sortedIds.size());
        for(Long id : sortedIds) {
            if(serviceObjMap.containsKey(id)) {
                sortedList.add(serviceObjMap.get(id));
            }
        }
        return sortedList;
    }

    /**
     * Loads the full flow detail of every executed entry, rolls task-set status up and recounts,
     * then saves all details in one call. Errors are logged and swallowed, so the refresh never
     * changes the execution result returned to the caller.
     */
    private void refreshFlowStatistics(List<Long> executedEntryIds, Map<Long,Long> entryToFlowId) {
        if(executedEntryIds == null || executedEntryIds.isEmpty()) {
            return;
        }
        try {
            // A set collapses entries of the same flow, so each flow detail is loaded and saved
            // once.
            Set<Long> flowIds = new HashSet<>();
            for(Long entryId : executedEntryIds) {
                Long flowId = entryToFlowId.get(entryId);
                if(flowId!=null) {
                    flowIds.add(flowId);
                }
            }
            if(flowIds.isEmpty()){
                return;
            }
            DynamicObject[] flowDetails = BusinessDataServiceHelper.load(
                    flowIds.toArray(),
                    MetadataServiceHelper.getDataEntityType("fcc_checkout_flow_detail"));
            if(flowDetails == null || flowDetails.length == 0) {
                return;
            }
            for(DynamicObject flowDetail : flowDetails) {
                refreshTaskSetStatus(flowDetail);
                FccWorkbenchDataUtil.updateCountFields(flowDetail);
            }
            SaveServiceHelper.save(flowDetails);
        } catch(Exception e){
            log.error("refreshFlowStatistics error", e);
        }
    }

    /**
     * 刷新结账任务集的状态
     * @param flowDetail 归集明细
     */
    private void refreshTaskSetStatus(DynamicObject flowDetail) {
        // Indexes entries by id and groups child ids under their pid; a pid of 0 marks a top-level
        // entry and is never treated as a parent.
        DynamicObjectCollection taskEntries = flowDetail.getDynamicObjectCollection("taskentry");
        Map<Long,DynamicObject> entryRowMap = new HashMap<>(taskEntries.size());
        Map<Long,String> entryTypeMap = new HashMap<>(taskEntries.size());
        Map<Long,List<Long>> parentToChildren = new HashMap<>(taskEntries.size());
        for(DynamicObject entry : taskEntries) {
            Long id = entry.getLong("id");
            Long pid = entry.getLong("pid");
            DynamicObject task = entry.getDynamicObject("tasknumber");
            String taskType = task != null ? task.getString("tasktype") : "";
            entryRowMap.put(id, entry);
            entryTypeMap.put(id, taskType);
            if(pid != 0L) {
                parentToChildren.computeIfAbsent(pid, k->new ArrayList<>()).add(id);
            }
        }
        //刷新上级任务的状态
        boolean changed = true;
        // Repeats passes until one changes nothing, so nested task sets complete bottom-up
        // whatever the map order. Example: set S2 whose children are all DONE turns DONE, and its
        // parent set S1, whose other child is DONE, turns DONE in the same or the next pass.
        // Parents already DONE are skipped, so each flips at most once and the loop ends.
        while(changed) {
            changed = false;
            for(Map.Entry<Long,List<Long>> entry : parentToChildren.entrySet()) {
                Long parentId = entry.getKey();
                String parentType = entryTypeMap.get(parentId);
                DynamicObject parentRow = entryRowMap.get(parentId);
                // Only task-set parents are touched. A child id with no row counts as not done,
                // and a set is never turned back from DONE.
                if(parentRow!=null && TaskTypeEnum.TASK_SET.getType().equals(parentType)
                        && !TaskStatusEnum.DONE.getType().equals(parentRow.getString("taskstatus"))) {
                    List<Long> childIds = entry.getValue();
                    boolean allDone = childIds.stream().allMatch(childId -> {
                        DynamicObject childRow = entryRowMap.get(childId);
                        return childRow!=null && TaskStatusEnum.DONE.getType().equals(childRow.getString("taskstatus"));
                    });
                    if(allDone) {
                        parentRow.set("taskstatus", TaskStatusEnum.DONE.getType());
                        // The end time is the moment of this refresh, not the finish time of the
                        // last child.
                        parentRow.set("trueendtime", new Date());
                        changed = true;
                    }
                }
            }
        }
    }

    /**
     * Creates one fcc_execute_task_log record per run, with one entry row per service called. The
     * whole body is wrapped so that a logging error is only logged and never changes the caller's
     * outcome.
     */
    private void writeTaskLog(Map<String,Object> taskentry, List<Map<String,Object>> logsList, String result, Date currentDate, String exceptionStr) {
        try {
            DynamicObject taskLog = BusinessDataServiceHelper.newDynamicObject("fcc_execute_task_log");
            Long entryId = (Long) taskentry.get("entryId");
            // checkflowdetail holds the task entry id, the key that adjustResultByAsyncLog later
            // queries by.
            taskLog.set("checkflowdetail", entryId);
            Long checkFlowId = (Long) taskentry.get("checkoutflowid");
            DynamicObject checkFlow = BusinessDataServiceHelper.loadSingle("fcc_checkout_flow_detail",
                    "plan.id,org.id", new QFilter[]{new QFilter("id", "=", checkFlowId)});
            if (checkFlow != null) {
                taskLog.set("checkoutplan", checkFlow.getLong("plan.id"));
            }
            taskLog.set("eorg", taskentry.get("eorgid"));
            taskLog.set("checkouttask", taskentry.get("taskId"));
            taskLog.set("ebizorg", taskentry.get("ebizorgid"));
            taskLog.set("type", taskentry.get("type"));
            String bizBookType = (String) taskentry.get("bizbooktype");
            if(bizBookType != null) {
                taskLog.set("bizbooktype", Long.valueOf(bizBookType));
            }
            // Only a success result sets PASS here. Any other result leaves the status blank, and
            // the later check sets ERROR with the last non-pass service message.
            if("success".equals(result)) {
                taskLog.set("taskstatus", FccExecuteStatusEnum.PASS.getType());
                taskLog.set("taskmessage", "");
            }
            taskLog.set("startdate", currentDate);
            taskLog.set("enddate", new Date());
            DynamicObjectCollection logEntity = taskLog.getDynamicObjectCollection("entryentity");
            String taskMessage = "";
            if(logsList != null && !logsList.isEmpty()) {
                List<Long> serviceIds = logsList.stream().map(m -> (Long) m.get("serviceId")).collect(Collectors.toList());
                Map<Long,String> idNameMap = new HashMap<>(serviceIds.size());
                DynamicObjectCollection services = QueryServiceHelper.query("fcc_checkout_integration", "id,name", new QFilter[]{
                        new QFilter("id", "in", serviceIds)
                });
                for(DynamicObject svc : services) {
                    idNameMap.put(svc.getLong("id"), svc.getString("name"));
                }
                for(Map<String,Object> logMap : logsList) {
                    DynamicObject newLog = logEntity.addNew();
                    Long serviceId = (Long) logMap.get("serviceId");
                    newLog.set("service", serviceId);
                    FccServiceResult serviceResult = (FccServiceResult) logMap.get("result");
                    // The form id is cut to 255 characters, and ids are stored through
                    // FccStringUtils.getIdsTag.
                    newLog.set("formid", FccStringUtils.getSubString(serviceResult.getFormId(), 255));
                    newLog.set("ids", FccStringUtils.getIdsTag(serviceResult.getIds()));
                    String status = serviceResult.getStatus();
                    String message = serviceResult.getMessage() != null ? serviceResult.getMessage() : "";
                    // Warning and failure rows set taskMessage to the service name and message, so
                    // the last such row decides the task message. For example, service A warning x
                    // followed by service B failing y gives B：y.
                    if(StringUtils.equals(status, FccExecuteStatusEnum.PASS.getType())) {
                        newLog.set("servicestatus", TaskStatusEnum.DONE.getType());
                        if(StringUtils.isBlank(message)) {
                            message = ResManager.loadKDString("任务执行完成","ProgramTask_6","fi-fcc-business",new Object[0]);
                        }
                    } else if(StringUtils.equals(status, FccExecuteStatusEnum.WARN.getType())) {
                        newLog.set("servicestatus", TaskStatusEnum.WARN.getType());
                        String serviceName = idNameMap.get(serviceId)!=null?idNameMap.get(serviceId)+"："  : "";
                        taskMessage = serviceName + message;
                    } else {
                        newLog.set("servicestatus", TaskStatusEnum.FAILED.getType());
                        String serviceName = idNameMap.get(serviceId)!=null?idNameMap.get(serviceId)+"："  : "";
                        taskMessage = serviceName + message;
                    }
                    // Messages over 255 characters are replaced by a generic failure text in
                    // servicemessage, while the full text goes to servicemessage_tag.
                    newLog.set("servicemessage", message.length()>255?ResManager.loadKDString("任务执行失败","ProgramTask_7","fi-fcc-business",new Object[0]):message);
                    newLog.set("servicemessage_tag", message);
                    newLog.set("traceid", logMap.get("UUID"));
                    newLog.set("servicestartdate", logMap.get("startDate"));
                    newLog.set("serviceenddate", logMap.get("endDate"));
                }
            }
            if(StringUtils.isBlank(taskLog.getString("taskstatus"))) {
                taskLog.set("taskstatus", FccExecuteStatusEnum.ERROR.getType());
                // A task message over 255 characters is replaced by a generic error text.
                taskLog.set("taskmessage", taskMessage.length()>255?ResManager.loadKDString("程序执行错误。","ProgramTask_8","fi-fcc-business",new Object[0]):taskMessage);
            }
            // exceptionStr is used only when no service supplied a message.
            if(exceptionStr != null && StringUtils.isBlank(taskMessage)) {
                taskLog.set("taskmessage", exceptionStr);
            }
            SaveServiceHelper.save(new DynamicObject[]{taskLog});
        } catch(Exception e){
            log.error("writeTaskLog error, entryId=" + taskentry.get("entryId"), e);
        }
    }

}
