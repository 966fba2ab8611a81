/*
 * Stand-in for the host platform (kd.bos), not the platform itself: its service dispatch. A service
 * of cloud c and app a named S is the class kd.c.a.mservice.impl.SImpl; each call gets a new
 * instance (the services keep state in fields). Arguments are converted to the method's
 * parameter types; among overloads with as many parameters, the first that takes them is called.
 */
package kd.bos.stub;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.exception.KDBizException;

public final class ServiceDispatcher {

    private ServiceDispatcher() {
    }

    public static Object invoke(String cloud, String app, String service, String method, Object... args) {
        String className = "kd." + cloud + "." + app + ".mservice.impl." + service + "Impl";
        Object instance;
        try {
            instance = Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new KDBizException("no service " + className);
        }
        for (Method m : instance.getClass().getMethods()) {
            if (!m.getName().equals(method) || m.getParameterCount() != args.length) {
                continue;
            }
            Object[] converted = new Object[args.length];
            try {
                for (int i = 0; i < args.length; i++) {
                    converted[i] = convert(args[i], m.getGenericParameterTypes()[i]);
                }
            } catch (RuntimeException e) {
                continue;
            }
            try {
                return m.invoke(instance, converted);
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                throw cause instanceof RuntimeException ? (RuntimeException) cause : new KDBizException(String.valueOf(cause));
            } catch (IllegalAccessException e) {
                throw new KDBizException(e.getMessage());
            }
        }
        throw new KDBizException("no method " + method + " of " + service + " takes " + args.length + " such arguments");
    }

    private static Object convert(Object arg, Type type) {
        Type raw = type instanceof ParameterizedType ? ((ParameterizedType) type).getRawType() : type;
        if (arg == null || arg instanceof Map && raw == Map.class
                || raw instanceof Class && ((Class<?>) raw).isInstance(arg) && !(arg instanceof Collection)) {
            return arg;
        }
        Object value = JSON.parseObject(JSON.toJSONString(arg), type);
        if (value == null) {
            throw new IllegalArgumentException("cannot convert " + arg);
        }
        return value;
    }
}
