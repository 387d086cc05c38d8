/*
 * Reflection helpers that resolve the concrete type arguments of a class's generic superclass and
 * gather the interfaces of a class and all its superclasses. AbstractDynamicProxy.bind uses the
 * interface list to build proxies. A public method can also be called by name, with looked-up
 * methods kept in a concurrent cache.
 */
package com.jalvalor.zcf.util;

import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * 反射工具辅助类
 */
public class ReflectionUtils {
    private static final Logger logger = Logger.getLogger(ReflectionUtils.class);

    /**
     * 取得类 clazz 上 第一个 泛型父类参数
     */
    @SuppressWarnings("rawtypes")
    public static Class getSuperClassGenericType(Class clazz) {
        return getSuperClassGenericType(clazz, 0);
    }

    /**
     * 取得类 clazz 上 由 index 指定的 泛型父类 的实际类型参数
     */
    @SuppressWarnings("rawtypes")
    public static Class getSuperClassGenericType(Class clazz, int index) {
        Type genType = clazz.getGenericSuperclass();
        // Falls back to Object.class with a warning when the superclass is not parameterized, the
        // index is out of range, or the argument is not a plain class. For Foo extends
        // Base<String, List<Integer>>, index 0 gives String.class, but index 1 gives Object.class.
        if (!(genType instanceof ParameterizedType)) {
            LogUtils.warn(logger, "{0}'s superclass is no ParameterizedType", clazz.getSimpleName());
            return Object.class;
        }

        Type[] params = ((ParameterizedType) genType)
                .getActualTypeArguments();

        if (index >= params.length || index < 0) {
            LogUtils.warn(logger, "Invalid index: {0}, Size of {1}'s ParameterizedType is: {2}",
                    index, clazz.getSimpleName(), params.length);
            return Object.class;
        }

        if (!(params[index] instanceof Class)) {
            LogUtils.warn(logger, "{0} not set the actual class on superclass generic parameter", clazz.getSimpleName());
            return Object.class;
        }

        return (Class) params[index];
    }

    /**
     * 获取当前类别及所有父类集成的接口
     *
     * @param clazz 类型
     * @return 接口类型
     */
    public static Class<?>[] getClassInterfaces(Class<?> clazz) {
        Set<Class<?>> list = new HashSet<Class<?>>();
        Class<?> superClass = clazz;
        // Takes only interfaces declared directly on each class in the chain, not those they
        // extend. The set drops repeats, and the array follows HashSet order, not declaration
        // order.
        while (superClass != null) {
            for (Class<?> inter : superClass.getInterfaces()) {
                list.add(inter);
            }
            superClass = superClass.getSuperclass();
        }
        Class<?>[] interfaces = new Class<?>[list.size()];
        int i = 0;
        for (Class<?> c : list) {
            interfaces[i++] = c;
        }
        return interfaces;
    }

    /**
     * 方法缓存, key 为类名加方法名
     */
    private static Map<String, Method> methodCache = new ConcurrentHashMap<String, Method>();

    /**
     * 根据方法名字获取method
     *
     * @param clazz      类型
     * @param methodName 方法名称
     * @return Method 方法
     */
    private static Method getMethodByName(Class<?> clazz, String methodName) throws NoSuchMethodException {
        // The key keeps methodName as given, so "save" and "SAVE" are cached separately though
        // both match case-insensitively.
        String methodKey = clazz.getName() + methodName;
        if (methodCache.containsKey(methodKey)) {
            return methodCache.get(methodKey);
        }
        for (Method method : clazz.getMethods()) {
            // Searches public methods, inherited ones included; the first case-insensitive match
            // wins, so among overloads the choice follows getMethods order.
            if (methodName.equalsIgnoreCase(method.getName())) {
                methodCache.put(methodKey, method);
                return method;
            }
        }
        throw new NoSuchMethodException("class " + clazz.getName() + " doesn't has method " + methodName);
    }

    /**
     * 调用指定名称的方法
     *
     * @param obj        对象实例
     * @param methodName 方法名称
     * @param args       参数
     * @return Object
     * @throws java.lang.NoSuchMethodException 无此方法异常
     */
    public static Object invokeMethod(Object obj, String methodName, Object... args) throws NoSuchMethodException {
        Method method = getMethodByName(obj.getClass(), methodName);
        try {
            // A missing method propagates as NoSuchMethodException, but invocation failures are
            // logged and yield null, like a method returning null.
            return method.invoke(obj, args);
        } catch (Exception e) {
            LogUtils.error(logger, e, "invokeMethod error, methodName: {0}", methodName);
        }
        return null;
    }
}
