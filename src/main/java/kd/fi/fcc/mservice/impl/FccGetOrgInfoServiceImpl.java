/*
 * Serves organization lookups for the checkout workbench: a checkout-plan organization tree, leaf
 * IDs from that tree, keyword search over bos_org, and a view-based list of leaf organizations.
 * For the tree, the plan is resolved from type and date when no plan ID is given, and the
 * organization's level is read from fcc_org_structure. getOrgTree then builds an in-memory OrgTree
 * from that level's rows and deeper ones. The tree becomes nested maps of id, isLeaf and children,
 * optionally pruned to organizations that own a flow with flowstatus "3". getLeafOrgIdsFromMap
 * walks such a map back to its leaf IDs.
 */
package kd.fi.fcc.mservice.impl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.fcc.business.handler.FccApiParamHandler;
import kd.fi.fcc.common.enums.CheckoutFlowStatusEnum;
import kd.fi.fcc.mservice.api.FccGetOrgInfoService;

/**
 * <p>
 * 获取组织信息服务实现类
 * </p>
 * 
 */
public class FccGetOrgInfoServiceImpl extends FccWorkBenchServiceImpl implements FccGetOrgInfoService, Serializable {

    /** 算法键 */
    private static final String ALGO_KEY = FccGetOrgInfoServiceImpl.class.getName();

    /**
     * orgId is required; type defaults to "M", isPublished defaults to true and date defaults to
     * getFirstDayOfThisMonth().
     */
    public Map<String, Object> getOrgTreeMap(Map<String, Object> params) {
        Long orgId = FccApiParamHandler.getLongOrDefault(params, "orgId", null);
        if (orgId == null) {
            return failNotFoundParams("orgId");
        }
        String type = FccApiParamHandler.getStringOrDefault(params, "type", "M");
        Date date = FccApiParamHandler.getDateOrDefault(params, "date", getFirstDayOfThisMonth());
        boolean isPublished = FccApiParamHandler.getBooleanOrDefault(params, "isPublished", true);
        return getOrgTreeMap(orgId, type, date, isPublished);
    }

    /**
     * Convenience overloads that fix isPublished to true, keeping only organizations that have a
     * flow with status "3".
     */
    public Map<String, Object> getOrgTreeMap(Long orgId, String type, Date date) {
        return getOrgTreeMap(orgId, type, date, true);
    }

    public Map<String, Object> getOrgTreeMap(Long orgId, Long planId) {
        return getOrgTreeMap(orgId, planId, true);
    }

    /**
     * When getCheckPlan finds no plan, a KDBizException naming the orgId and date is thrown
     * instead of a failure map being returned, so callers of this overload must handle the
     * exception.
     */
    public Map<String, Object> getOrgTreeMap(Long orgId, String type, Date date, Boolean isPublished) {
        DynamicObject plan = getCheckPlan(type, date);
        if (plan != null) {
            long planId = plan.getLong("id");
            return getOrgTreeMap(orgId, planId, isPublished);
        } else {
            String notFoundPlanMsg = String.format(
                    ResManager.loadKDString("组织【%1$s】根据日期%2$s未找到对应的结账计划。", "FccGetOrgInfoServiceImpl_0", "fi-fcc-mservice", new Object[0]), orgId, date);
            throw new KDBizException(notFoundPlanMsg);
        }
    }

    /**
     * <p>
     * 根据组织ID和结账计划ID，获取组织树Map数据
     * </p>
     *
     * @param orgId
     *            组织ID
     * @param planId
     *            结账计划ID
     * @param isPublished
     *            是否只要已发布的结账流程
     * @return 组织树MAP
     */
    @Override
    public Map<String, Object> getOrgTreeMap(Long orgId, Long planId, Boolean isPublished) {
        // 查询指定组织在指定结账计划下的组织层级
        QFilter qFilter = new QFilter("org", "=", orgId);
        // When the organization has no structure row in the plan, the method returns null rather
        // than a failure map, and getLeafOrgIdsFromMap turns that null into an empty list.
        qFilter.and("plan", "=", planId);
        DynamicObject org = QueryServiceHelper.queryOne("fcc_org_structure", "org,level", qFilter.toArray());
        if (org == null) {
            return null;
        }
        // 获取组织树
        OrgTree orgTree = getOrgTree(planId, org.getLong("org"), org.getInt("level"));
        // isPublished is auto-unboxed here, so it must not be null.
        if (isPublished) {
            // 获取指定结账计划下的已发布结账流程的组织ID
            Set<Long> orgIds = getPublishedOrgIds(planId);
            // 根据已发布的结账流程的组织ID，遍历组织树并将不存在已发布的结账流程的组织对应节点及其子节点移除，最终得到指定组织的结账流程组织树
            return getOrgMapFromTree(orgTree, orgIds);
        } else {
            return getOrgMapFromTree(orgTree);
        }
    }

    /**
     * <p>
     * 获取指定结账计划、组织和组织层级下的组织树
     * </p>
     * 
     * @param planId
     *            结账计划ID
     * @param orgId
     *            组织ID
     * @param level
     *            组织层级
     * @return 对应的组织树
     */
    private OrgTree getOrgTree(Long planId, Long orgId, int level) {
        // The root starts as a leaf at the given level and stops being one only when a row one
        // level deeper names it as parent.
        OrgTree root = new OrgTree(orgId, level);
        QFilter qFilter = new QFilter("plan", "=", planId);
        // 层级不低于根组织层级
        qFilter.and("level", ">=", level);
        String fields = "id,org.id orgId,org.name,org.number,parent.id parentId,longnumber,level";
        // 基于层级递增顺序读取数据
        try (DataSet ds = QueryServiceHelper.queryDataSet(ALGO_KEY, "fcc_org_structure", fields, qFilter.toArray(), "level asc", -1)) {
            // addChild relies on the ascending level order, because a row is attached only if its
            // parent node already exists. The root's own row, at the same level, matches no node
            // and is ignored. Rows from other branches of the plan are dropped the same way.
            while (ds.hasNext()) {
                Row next = ds.next();
                root.addChild(next.getLong("orgId"), next.getLong("parentId"), next.getInteger("level"));
            }
        }
        return root;
    }

    /**
     * <p>
     * 根据组织树获取其对应的Map
     * </p>
     * 
     * @param orgTree
     *            组织树
     * @return 组织树Map
     */
    private Map<String, Object> getOrgMapFromTree(OrgTree orgTree) {
        // Keeps every node regardless of publish state; a leaf gets children null rather than an
        // empty list.
        Map<String, Object> map = new HashMap<>(3);
        map.put("id", orgTree.id);
        map.put("isLeaf", orgTree.isLeaf);
        // 依次获取孩子列表的map
        if (orgTree.children != null) {
            List<Map<String, Object>> childList = new ArrayList<>(orgTree.children.size());
            for (OrgTree child : orgTree.children) {
                childList.add(getOrgMapFromTree(child));
            }
            // children为全量数据
            map.put("children", childList);
        } else {
            map.put("children", null);
        }
        return map;
    }

    /**
     * <p>
     * 获取指定根组织树下的叶子组织对应的组织树Map，非叶子结点成员变量children表示依赖关系
     * </p>
     * 
     * @param orgTree
     *            组织树
     * @param publishedOrgIds
     *            已发布的结账流程的组织ID
     * @return 叶子组织Map，不含已发布组织时为null
     */
    private Map<String, Object> getOrgMapFromTree(OrgTree orgTree, Set<Long> publishedOrgIds) {
        // Prunes bottom-up: a leaf survives only if it is in publishedOrgIds, and an inner node
        // only if at least one child survives, so null drops the whole subtree. For a root with
        // leaves 11 and 12 where only 12 is published, the result is the root with the single
        // child 12; if neither is published, the result is null.
        Map<String, Object> map = null;
        if (orgTree.isLeaf) {
            if (publishedOrgIds.contains(orgTree.id)) {
                map = new HashMap<>(3);
                // 叶子结点本身的ID
                map.put("id", orgTree.id);
                // 叶子结点的isLeaf为true，不再维护子组织
                map.put("isLeaf", Boolean.TRUE);
                map.put("children", null);
            }
        } else {
            // 依次获取孩子列表的map
            List<Map<String, Object>> childList = new ArrayList<>(orgTree.children.size());
            for (OrgTree child : orgTree.children) {
                Map<String, Object> childMap = getOrgMapFromTree(child, publishedOrgIds);
                if (childMap != null) {
                    childList.add(childMap);
                }
            }
            if (!childList.isEmpty()) {
                map = new HashMap<>(3);
                // child为筛选条件后的数据
                map.put("children", childList);
                map.put("isLeaf", Boolean.FALSE);
                map.put("id", orgTree.id);
            }
        }
        return map;
    }

    @Override
    public List<Long> getLeafOrgIdsFromMap(Map<String, Object> orgTreeMap) {
        // A null tree, returned when the organization is outside the plan or nothing under it was
        // published, yields an empty list.
        if (orgTreeMap == null) {
            return new ArrayList<>(0);
        }
        List<Long> orgIds = new ArrayList<>(1);
        // Any isLeaf value other than Boolean.TRUE is treated as an inner node; maps built by
        // getOrgMapFromTree always give inner nodes a non-null children list.
        if (Objects.equals(orgTreeMap.get("isLeaf"), Boolean.TRUE)) {
            // The cast holds for maps built here, since OrgTree.id is a long autoboxed to Long.
            orgIds.add((Long)orgTreeMap.get("id"));
        } else {
            // 非叶子结点递归获取子树下的所有叶子结点
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> children = (List<Map<String, Object>>)orgTreeMap.get("children");
            for (Map<String, Object> child : children) {
                orgIds.addAll(getLeafOrgIdsFromMap(child));
            }
        }
        return orgIds;
    }

    /**
     * Only field "keywords" with a non-empty keywords list is served; anything else falls through
     * to the missing-keywords failure.
     */
    public Map<String, Object> getData(Map<String, Object> params) {
        if (Objects.equals(params.get("field"), "keywords")) {
            // 关键字检索
            List<String> keywords = FccApiParamHandler.getStringListOrDefault(params, "keywords", null);
            if (keywords != null && !keywords.isEmpty()) {
                return getOrgInfoMap(keywords);
            }
        }
        return failNotFoundParams("keywords");
    }

    public Map<String, Object> getOrgInfoMap(String[] keywords) {
        return getOrgInfoMap(Arrays.asList(keywords));
    }

    public Map<String, Object> getOrgInfoMap(List<String> keywords) {
        // 优先匹配组织名称或编码与输入内容的精确匹配，未匹配到时，则执行组织名称或编码与输入内容的模糊匹配
        if (keywords.size() == 1 && "*".equals(keywords.get(0))) {
            // 关键字为 * 时查询根组织
            long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
            QFilter qFilter = new QFilter("id", "=", rootOrgId);
            return getOrgInfoMap(qFilter);
        }
        // Exact pass: an enabled organization whose name or number equals any keyword.
        QFilter eqFilter = new QFilter("name", "in", keywords);
        eqFilter.or("number", "in", keywords);
        eqFilter.and("enable", "=", true);
        Map<String, Object> orgInfoMap = getOrgInfoMap(eqFilter);
        // The fuzzy pass runs only when the exact pass yields no non-empty data list.
        if (orgInfoMap == null || orgInfoMap.get("data") == null || ((List<?>)orgInfoMap.get("data")).isEmpty()) {
            // 执行模糊查询
            QFilter qFilter = QFilter.of("1 != 1");
            for (String keyword : keywords) {
                qFilter.or("name", "like", "%" + keyword + "%");
                qFilter.or("number", "like", "%" + keyword + "%");
                qFilter.and("enable", "=", true);
            }
            return getOrgInfoMap(qFilter);
        }
        return orgInfoMap;
    }

    public Map<String, Object> getOrgViewTree(Map<String, Object> params) {
        List<Long> orgIds = FccApiParamHandler.getLongListOrDefault(params, "orgIds", null);
        if (orgIds == null || orgIds.isEmpty()) {
            return failNotFoundParams("orgIds");
        }
        return getOrgViewTreeByOrgIds(orgIds);
    }

    public Map<String, Object> getOrgViewTreeByOrgIds(List<Long> orgIds) {
        // 查询启用的结账组织视图，须唯一
        DynamicObjectCollection enableViews = QueryServiceHelper.query("fcc_checkout_view", "id,number", 
                new QFilter[] {new QFilter("enable", "=", "1")});
        // Exactly one enabled fcc_checkout_view must exist, because it decides which
        // bos_org_structure rows are read; none or several returns a 400 failure.
        if (enableViews == null || enableViews.isEmpty()) {
            return fail(400, ResManager.loadKDString("未找到可用的结账组织视图。", "FccGetOrgInfoServiceImpl_1", "fi-fcc-mservice", new Object[0]));
        }
        if (enableViews.size() > 1) {
            return fail(400,
                ResManager.loadKDString("存在多个可用的结账组织视图，无法确定查询范围。", "FccGetOrgInfoServiceImpl_2", "fi-fcc-mservice", new Object[0]));
        }
        DynamicObject view = enableViews.get(0);
        long viewId = view.getLong("id");
        String viewNumber = view.getString("number");
        // 读取指定组织视图下，启用且在orgIds中的组织
        QFilter matchFilter = new QFilter("view", "=", viewId);
        // Selects the view's enabled organizations whose IDs are in orgIds; leaves are kept as
        // they are and inner nodes are expanded to the enabled leaves below them.
        matchFilter.and("org.enable", "=", "1");
        matchFilter.and("org.id", "in", orgIds);
        String fields = "org.id orgId,org.name orgName,parent.id parentId,level,longnumber,isleaf";
        // 按组织ID存储结果组织
        Map<Long, Map<String, Object>> orgMap = new HashMap<>(16);
        List<String> superiorLongNumbers = new ArrayList<>();
        try (DataSet ds = QueryServiceHelper.queryDataSet(ALGO_KEY, "bos_org_structure", fields, matchFilter.toArray(), null, -1)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                // 叶子组织直接收集
                if (Boolean.TRUE.equals(row.getBoolean("isleaf"))) {
                    // Keying by org ID means an organization that was requested directly and is
                    // also found under a requested parent appears only once.
                    addOrgItem(orgMap, row);
                } else {
                    // 收集非叶子组织的 longnumber，用于查找其下级叶子组织
                    superiorLongNumbers.add(row.getString("longnumber"));
                }
            }
        }
        // 存在非叶子组织时，查找其下级的启用叶子组织
        if (!superiorLongNumbers.isEmpty()) {
            // 以上级 longnumber 为前缀，匹配其下所有启用的叶子组织
            QFilter subFilter = new QFilter("view", "=", viewId);
            subFilter.and("org.enable", "=", "1");
            subFilter.and("isleaf", "=", "1");
            // Always-false seed so the prefix patterns are OR-ed. For a long number A!B, the
            // pattern A!B!% matches A!B!C and deeper nodes, but not A!B itself or a sibling such
            // as A!BC.
            QFilter longNumberFilter = QFilter.of("1 != 1");
            for (String longNumber : superiorLongNumbers) {
                // 下级长编码以上级长编码加分隔符 ! 开头
                longNumberFilter.or("longnumber", "like", longNumber + "!%");
            }
            // The OR group is joined as a whole with the view, enable and leaf conditions, so
            // every match is an enabled leaf of the view.
            subFilter.and(longNumberFilter);
            try (DataSet ds = QueryServiceHelper.queryDataSet(ALGO_KEY, "bos_org_structure", fields, subFilter.toArray(), null, -1)) {
                while (ds.hasNext()) {
                    addOrgItem(orgMap, ds.next());
                }
            }
        }
        // Empty when no requested ID exists in the view, or when the requested inner nodes have no
        // enabled leaves.
        if (orgMap.isEmpty()) {
            return fail(400, ResManager.loadKDString("根据组织id未匹配到组织。", "FccGetOrgInfoServiceImpl_3", "fi-fcc-mservice", new Object[0]));
        } else {
            Map<String, Object> data = new HashMap<>(3);
            data.put("viewId", viewId);
            data.put("viewNumber", viewNumber);
            // orgs holds only leaf organizations, in HashMap order rather than request or tree
            // order.
            data.put("orgs", new ArrayList<>(orgMap.values()));
            return success(data);
        }
    }

    /**
     * 添加组织信息
     * 
     * @param orgMap 组织信息map
     * @param row 组织行数据
     */
    private void addOrgItem(Map<Long, Map<String, Object>> orgMap, Row row) {
        Long orgId = row.getLong("orgId");
        // First insertion wins; repeats from either query are ignored.
        if (orgMap.containsKey(orgId)) {
            return;
        }
        Map<String, Object> item = new HashMap<>(6);
        item.put("orgId", orgId);
        item.put("orgName", row.getString("orgName"));
        item.put("level", row.getInteger("level"));
        item.put("parentId", row.getLong("parentId"));
        item.put("longNumber", row.getString("longnumber"));
        item.put("isLeaf", row.getBoolean("isleaf"));
        orgMap.put(orgId, item);
    }

    /**
     * <p>
     * 根据查询信息获取组织信息的MAP数据，包括（id，名称，编号）
     * </p>
     * 
     * @param qFilter
     *            查询条件
     * @return 组织信息MAP对象
     */
    private Map<String, Object> getOrgInfoMap(QFilter qFilter) {
        // Shared by the exact, fuzzy and root lookups; no match still returns success with an
        // empty list.
        DynamicObjectCollection orgs = QueryServiceHelper.query("bos_org", "id,number,name", qFilter.toArray());
        List<Map<String, Object>> data = new ArrayList<>(orgs.size());
        for (DynamicObject org : orgs) {
            Map<String, Object> item = new HashMap<>(3);
            item.put("id", org.getLong("id"));
            item.put("number", org.getString("number"));
            item.put("name", org.getString("name"));
            data.add(item);
        }
        return success(data);
    }

    /**
     * <p>
     * 获取指定结账计划下的已发布结账流程的组织ID
     * </p>
     * 
     * @param planId
     *            结账计划ID
     * @return 已发布结账流程组织ID
     */
    private Set<Long> getPublishedOrgIds(Long planId) {
        QFilter qFilter = new QFilter("plan", "=", planId);
        qFilter.and("flowstatus", "=", CheckoutFlowStatusEnum.release.getType());
        // The set collapses several flows of one organization into a single ID.
        DynamicObjectCollection flows = QueryServiceHelper.query("fcc_checkout_flow_detail", "org", qFilter.toArray());
        Set<Long> orgIds = new HashSet<>();
        for (DynamicObject flow : flows) {
            orgIds.add(flow.getLong("org"));
        }
        return orgIds;
    }

    /**
     * <p>
     * 组织树
     * </p>
     * 
     */
    class OrgTree {
        private long id;

        private boolean isLeaf;

        private final int level;

        /**
         * Stays null until the first child is added, in step with isLeaf.
         */
        private List<OrgTree> children;

        public OrgTree(long id, int level) {
            this.id = id;
            this.level = level;
            this.isLeaf = true;
            this.children = null;
        }

        /**
         * Attaches a node only under the node whose level is exactly one less and whose id equals
         * parentId; otherwise it descends when the target is at least two levels deeper. From a
         * root at level 1, the row (id 5, parent 3, level 3) reaches node 3 at level 2 through the
         * root's children.
         */
        public void addChild(long id, long parentId, int level) {
            if (this.level == level - 1 && parentId == this.id) {
                OrgTree child = new OrgTree(id, level);
                if (children == null) {
                    children = new ArrayList<>(1);
                    children.add(child);
                } else {
                    children.add(child);
                }
                // 添加子节点后不再是叶子组织
                this.isLeaf = false;
            } else {
                // A node without children ends the descent, so a row whose parent was never
                // attached is discarded.
                if (this.level < level - 1 && children != null) {
                    for (OrgTree child : children) {
                        child.addChild(id, parentId, level);
                    }
                }
            }
        }

    }

}
