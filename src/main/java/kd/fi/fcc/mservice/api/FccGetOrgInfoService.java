/*
 * Builds an org tree for a plan and takes the leaf org ids from that tree map.
 */
package kd.fi.fcc.mservice.api;

import java.util.List;
import java.util.Map;

/**
 * 获取组织信息服务
 */
public interface FccGetOrgInfoService {

    Map<String, Object> getOrgTreeMap(Long orgId, Long planId, Boolean isPublished);

    List<Long> getLeafOrgIdsFromMap(Map<String, Object> orgTreeMap);
}
