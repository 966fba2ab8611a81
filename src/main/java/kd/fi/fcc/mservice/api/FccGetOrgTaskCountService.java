/*
 * A map-in, map-out service that produces per-org checkout task data.
 */
package kd.fi.fcc.mservice.api;

import java.util.Map;

/**
 * 组织结账任务加工服务
 */
public interface FccGetOrgTaskCountService {

    Map<String, Object> getData(Map<String, Object> params);
}
