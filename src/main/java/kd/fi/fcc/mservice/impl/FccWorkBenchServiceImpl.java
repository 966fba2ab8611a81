/*
 * Base class with helpers shared by workbench services. It builds the uniform {code, message,
 * data} result maps and looks up the accounting organizations the current user is permitted to
 * use. It also finds a checkout plan by cycle and date, and turns task counts and end times into a
 * one-letter organization status. The task-status updater returns its responses only through fail
 * and success.
 */
package kd.fi.fcc.mservice.impl;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.fcc.common.enums.CheckoutCycleEnum;

/**
 * description:工作台公共接口实现类　<br>
 *
 */
public class FccWorkBenchServiceImpl {

    /**
     * At least one name is required; with none, sb.length()-1 is -1 and substring throws
     * StringIndexOutOfBoundsException. Example: ("a", "b") gives "a,b".
     */
    protected Map<String, Object> failNotFoundParams(String... params) {
        StringBuilder sb = new StringBuilder();
        for (String param : params) {
            sb.append(param).append(",");
        }
        String fields = sb.substring(0, sb.length() - 1);
        String msg = String.format(ResManager.loadKDString("未找到对应的请求参数：%s", "", "", new Object[0]), fields);
        return fail(400, msg);
    }

    /* ==================== 公共方法：统一返回结构 ==================== */

    /**
     * 构造统一失败返回
     *
     * @param code    状态码
     * @param message 错误信息
     * @return 统一返回Map
     */
    protected Map<String, Object> fail(int code, String message) {
        // Failure maps carry only code and message, with no data key, unlike success maps.
        Map<String, Object> result = new HashMap<>();
        result.put("code", code);
        result.put("message", message);
        return result;
    }

    /**
     * 构造统一成功返回
     *
     * @param data 返回数据
     * @return 统一返回Map
     */
    protected Map<String, Object> success(Object data) {
        // The code is always 200 and the message always "success"; the payload goes under data
        // unchanged.
        Map<String, Object> result = new HashMap<>(3);
        result.put("code", 200);
        result.put("message", "success");
        result.put("data", data);
        return result;
    }

    /**
     * Permissions are read for the current user against the accounting-organization view of the
     * "fcc" app, for the given entity and permission item.
     */
    protected HasPermOrgResult getPermitOrgResult(String entityNum, String permitId) {
        // 获取当前登录用户id
        long userId = UserServiceHelper.getCurrentUserId();
        // 获取当前对象的应用id
        String appId = AppMetadataCache.getAppInfo("fcc").getId();
        // 选择核算组织
        String orgViewType = OrgViewTypeEnum.IS_ACCOUNTING.getViewType();
        // 获取用户在对当前应用界面主业务组织的所有授权
        return PermissionServiceHelper.getAllPermOrgs(userId, orgViewType, appId, entityNum, permitId);
    }

    /**
     * 结账方案查询（统一查询有效方案的方法）
     * 仅查询方案状态为 B、D、E 的方案
     * 日期、周期匹配对应结账方案
     */
    protected DynamicObject getCheckPlan(String type, Date date) {
        if (date == null) {
            // A null date returns null, the same result as finding no matching plan.
            return null;
        }
        // 状态过滤：B、D、E
        QFilter statusFilter = new QFilter("planstatus", "in", new String[]{"B", "D", "E",});
        QFilter methodFilter;
        QFilter dateFilter;
        //D为日结算，直接使用当天日期获取日结算方案
        if ("D".equals(type)) {
            methodFilter = new QFilter("method", "=", CheckoutCycleEnum.DAY_END.getValue());
            // Day cycle: the plan's start and end dates must both include the given date.
            dateFilter = new QFilter("startdate", "<=", date).and(new QFilter("enddate", ">=", date));
        } else {
            //其余为月结算，使用本月01号日期获取月结算方案
            LocalDate localDate = date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
            // Every date becomes the 1st of the same month at local midnight, so a time of day on
            // the 1st is dropped too.
            LocalDate firstDay = localDate.withDayOfMonth(1);
            date = Date.from(firstDay.atStartOfDay(ZoneId.systemDefault()).toInstant());
            methodFilter = new QFilter("method", "=", CheckoutCycleEnum.MONTH_END.getValue());
            // The two bounds together require month to equal the normalized date exactly.
            dateFilter = new QFilter("month", "<=", date).and(new QFilter("month", ">=", date));
        }

        // Returns a single cached plan matching cycle, date and a planstatus of B, D or E.
        return BusinessDataServiceHelper.loadSingleFromCache("fcc_checkout_plan", "id,number,name,status,planstatus,method", new QFilter[]{methodFilter, dateFilter, statusFilter});
    }

    protected Date getFirstDayOfThisMonth() {
        // Uses the server's default time zone and today's date, so the result depends on where the
        // server runs.
        LocalDate firstDay = LocalDate.now().withDayOfMonth(1);
        return Date.from(firstDay.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /**
     * 根据任务完成情况与计划结束时间计算组织状态
     * A-未开始、B-已完成、C-进行中、D-逾期完成、E-逾期未完成
     */
    protected String calcOrgStatus(int total, int finishCnt, int readyCnt, Date lastPlanEndTime, Date lastTrueEndTime) {
        // 无任务：未开始
        if (total == 0) {
            // A total of zero is handled first, so the ratios below never see an empty
            // organization.
            return "A";
        }

        // 判断是否已完成所有任务
        boolean isAllDone = finishCnt == total;
        // 已完成用完成时间比较，进行中用当前时间比较
        Date compareEndTime = (isAllDone && lastTrueEndTime != null) ? lastTrueEndTime : new Date();
        // 计划结束时间存在，且比较时间超过计划结束时间
        boolean isDelay = lastPlanEndTime != null && compareEndTime.after(lastPlanEndTime);

        // 全部完成 + 超时(D-逾期完成)
        if (isAllDone && isDelay) {
            // Example: total 5, finishCnt 5, last true end after the planned end gives D; an end
            // before it gives B. If everything is done but lastTrueEndTime is null, the current
            // time is compared instead.
            return "D";
        }
        // 全部完成 (B-已完成)
        if (isAllDone) {
            return "B";
        }
        // 未完成 + 超时 (E-逾期未完成)
        if (isDelay) {
            return "E";
        }

        // 全部是准备状态(A-未开始)
        if (readyCnt == total) {
            // Only reached when the tasks are neither all done nor late; readyCnt equal to total
            // means nothing has started.
            return "A";
        }
        // 未完成且未超时 (C-进行中)
        return "C";
    }

}
