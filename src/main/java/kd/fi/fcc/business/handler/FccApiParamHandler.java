/*
 * Reads request parameters from the map a service receives. Values arrive as JSON gives them: ids
 * as any number type or a numeric string, lists as arrays, dates as yyyy-MM-dd or
 * yyyy-MM-dd HH:mm:ss text (or a Date), flags as true or "true". An absent or null value gives
 * the caller's default.
 */
package kd.fi.fcc.business.handler;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.exception.KDBizException;

/**
 * 接口请求参数解析
 */
public class FccApiParamHandler {

    public static Long getLongOrDefault(Map<String, Object> params, String key, Long defaultValue) {
        Object value = params.get(key);
        return value == null ? defaultValue : toLong(value);
    }

    public static List<Long> getLongListOrDefault(Map<String, Object> params, String key, List<Long> defaultValue) {
        Object value = params.get(key);
        return value == null ? defaultValue : toList(value, FccApiParamHandler::toLong);
    }

    public static List<String> getStringListOrDefault(Map<String, Object> params, String key, List<String> defaultValue) {
        Object value = params.get(key);
        return value == null ? defaultValue : toList(value, String::valueOf);
    }

    public static Date getDateOrDefault(Map<String, Object> params, String key, Date defaultValue) {
        Object value = params.get(key);
        if (value == null) {
            return defaultValue;
        }
        if (value instanceof Date) {
            return (Date) value;
        }
        String text = String.valueOf(value).trim();
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new KDBizException(String.format("请求参数%s不是日期：%s", key, text));
        }
    }

    public static String getStringOrDefault(Map<String, Object> params, String key, String defaultValue) {
        Object value = params.get(key);
        return value == null ? defaultValue : String.valueOf(value);
    }

    public static boolean getBooleanOrDefault(Map<String, Object> params, String key, boolean defaultValue) {
        Object value = params.get(key);
        return value == null ? defaultValue : Boolean.parseBoolean(String.valueOf(value).trim());
    }

    public static int getIntegerOrDefault(Map<String, Object> params, String key, int defaultValue) {
        Object value = params.get(key);
        return value == null ? defaultValue : toLong(value).intValue();
    }

    private static Long toLong(Object value) {
        return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(String.valueOf(value).trim());
    }

    /** A list or array as a list, each element converted; null elements stay null. */
    private static <T> List<T> toList(Object value, Function<Object, T> convert) {
        Collection<?> items = value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value);
        List<T> list = new ArrayList<>(items.size());
        for (Object item : items) {
            list.add(item == null ? null : convert.apply(item));
        }
        return list;
    }
}
