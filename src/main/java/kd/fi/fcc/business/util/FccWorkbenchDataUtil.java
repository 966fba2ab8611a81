/*
 * Recounts the header fields of checkout flows from their task entries. The counting rule is
 * shared by the program-task run and the task-status update.
 */
package kd.fi.fcc.business.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fcc.common.enums.TaskStatusEnum;
import kd.fi.fcc.common.enums.TaskTypeEnum;

/**
 * 工作台数据工具类
 */
public class FccWorkbenchDataUtil {

    /**
     * 重新统计结账流程的任务计数字段并保存
     * @param flowIds 结账流程ID
     */
    public static void updateCountFields(Set<Long> flowIds) {
        DynamicObject[] flowDetails = BusinessDataServiceHelper.load(flowIds.toArray(),
                MetadataServiceHelper.getDataEntityType("fcc_checkout_flow_detail"));
        for (DynamicObject flowDetail : flowDetails) {
            updateCountFields(flowDetail);
        }
        SaveServiceHelper.save(flowDetails);
    }

    /**
     * 刷新归集明细的统计信息
     * @param entity 归集明细
     */
    public static void updateCountFields(DynamicObject entity) {
        // Counts non-set entries that are DONE, FAILED or WARN, both overall and per business
        // system id; other statuses are not counted. Example: two DONE tasks of system 10 and one
        // FAILED of system 20 give successnum 2 and failednum 1, and a model row for system 10
        // gets 2, 0, 0.
        Map<Long,Map<String,Integer>> countMap = new HashMap<>(5);
        DynamicObjectCollection entry = entity.getDynamicObjectCollection("taskentry");
        int successCnt = 0;
        int failCnt = 0;
        int warnCnt = 0;
        for(DynamicObject entryRow : entry) {
            DynamicObject task = entryRow.getDynamicObject("tasknumber");
            // Task sets are excluded so that a rolled-up set is not counted together with its
            // children.
            if(task == null || TaskTypeEnum.TASK_SET.getType().equals(task.getString("tasktype"))){
                continue;
            }
            Long systemId = task.getLong("bizsystem_id");
            String taskStatus = entryRow.getString("taskstatus");
            countMap.computeIfAbsent(systemId, k -> {
                Map<String,Integer> m = new HashMap<>(3);
                m.put("success", 0);
                m.put("failed", 0);
                m.put("warn", 0);
                return m;
            });
            Map<String,Integer> statusMap = countMap.get(systemId);
            if(TaskStatusEnum.DONE.getType().equals(taskStatus)) {
                successCnt++;
                statusMap.put("success", statusMap.get("success")+1);
            } else if(TaskStatusEnum.FAILED.getType().equals(taskStatus)) {
                failCnt++;
                statusMap.put("failed", statusMap.get("failed")+1);
            } else if(TaskStatusEnum.WARN.getType().equals(taskStatus)) {
                warnCnt++;
                statusMap.put("warn", statusMap.get("warn")+1);
            }
        }
        entity.set("successnum", successCnt);
        entity.set("failednum", failCnt);
        entity.set("warnnum", warnCnt);

        DynamicObjectCollection modelEntry = entity.getDynamicObjectCollection("modelentry");
        // Model rows whose system has no counted task keep their previous numbers.
        for(DynamicObject modelRow : modelEntry) {
            Long systemId = modelRow.getLong("bizsystemtype_id");
            Map<String,Integer> statusMap = countMap.get(systemId);
            if(statusMap != null) {
                modelRow.set("bizsuccessnum", statusMap.get("success"));
                modelRow.set("bizfailednum", statusMap.get("failed"));
                modelRow.set("bizwarnnum", statusMap.get("warn"));
            }
        }
    }
}
