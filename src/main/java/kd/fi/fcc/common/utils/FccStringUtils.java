/*
 * Two string helpers that pass null through: cutting a string to a maximum length, and joining
 * document ids into a comma-separated tag.
 */
package kd.fi.fcc.common.utils;

import java.util.List;
import java.util.stream.Collectors;

/**
 * 字符串工具类
 */
public class FccStringUtils {

    /**
     * 截取不超过指定长度的字符串
     */
    public static String getSubString(String value, int maxLength) {
        return value == null || value.length() <= maxLength ? value : value.substring(0, maxLength);
    }

    /**
     * 单据id列表转为逗号分隔的标记
     */
    public static String getIdsTag(List<Long> ids) {
        // Ids [1, 2] give "1,2"; an empty list gives an empty string.
        return ids == null ? null : ids.stream().map(String::valueOf).collect(Collectors.joining(","));
    }
}
