package kd.fi.fcc.common.utils;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 依赖图工具类
 */
public class HasCycleUtils {

    /**
     * 深度优先遍历：先追加节点的全部前置节点，再追加节点本身；已访问的节点不再进入，环不会导致死循环
     *
     * @param node    当前节点
     * @param visited 已访问节点
     * @param graph   节点 -> 前置节点
     * @param sorted  排序结果，前置节点在前
     */
    public static void dfs(Long node, Set<Long> visited, Map<Long, List<Long>> graph, List<Long> sorted) {
        visited.add(node);
        for (Long pre : graph.getOrDefault(node, Collections.emptyList())) {
            if (!visited.contains(pre)) {
                dfs(pre, visited, graph, sorted);
            }
        }
        sorted.add(node);
    }
}
