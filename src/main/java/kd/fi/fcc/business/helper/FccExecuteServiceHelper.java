/*
 * Calls the integration service that a checkout task names, through the host's service dispatch.
 */
package kd.fi.fcc.business.helper;

import java.util.Map;

import kd.bos.stub.ServiceDispatcher;
import kd.fi.fcc.business.dto.FccServiceResult;

/**
 * 集成服务执行帮助类
 */
public class FccExecuteServiceHelper {

    /**
     * 调用集成服务
     *
     * @param cloudId      集成服务所属云
     * @param appId        集成服务所属应用
     * @param svcInterface 服务接口
     * @param svcMethod    服务方法
     * @param params       服务参数，含 bizData 与 fccServiceContext
     * @return 服务执行结果
     */
    public static FccServiceResult executeServiceItem(String cloudId, String appId, String svcInterface, String svcMethod,
            String srcSys, String svcType, String number, Long eBizOrgId, String isvId, Map<String, Object> params,
            boolean currentTenant) {
        return (FccServiceResult) ServiceDispatcher.invoke(cloudId, appId, svcInterface, svcMethod, params);
    }
}
