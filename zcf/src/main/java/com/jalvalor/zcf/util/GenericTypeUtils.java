package com.jalvalor.zcf.util;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import org.apache.log4j.Logger;

/**
 * 泛型工具辅助类
 */
public class GenericTypeUtils {
    private static final Logger logger = Logger.getLogger(GenericTypeUtils.class);

    /**
     * 取得类 clazz 上 第一个 泛型父类参数
     *
     * @param clazz 类型
     * @return Class
     */
    public static Class getSuperClassGenericType(Class<?> clazz) {
        // Index 0 means the first type argument, so a class extending Base<User> yields
        // User.class.
        return getSuperClassGenericType(clazz, 0);
    }

    /**
     * 取得类 clazz 上 由 interfaceIndex 指定的接口的 genIndex 个泛型的类型
     *
     * @param clazz          类型
     * @param interfaceIndex 接口索引
     * @param genIndex       接口的第几个泛型
     * @return Class
     */
    public static Class getSuperInterfaceGenericType(Class<?> clazz, int interfaceIndex, int genIndex) {
        // An interfaceIndex outside the declared interfaces throws ArrayIndexOutOfBoundsException
        // instead of falling back to Object.class.
        Type genType = clazz.getGenericInterfaces()[interfaceIndex];
        return getClassGenericType(clazz, genType, genIndex);
    }

    /**
     * 取得类 clazz 上 由 index 指定的 泛型父类 genType 的实际类型
     *
     * @param clazz   类型
     * @param genType Type
     * @param index   索引
     * @return Class
     */
    public static Class getClassGenericType(Class clazz, Type genType, int index) {
        // A raw or non-generic supertype is a plain Class here. Every failure path returns
        // Object.class instead of throwing.
        if (!(genType instanceof ParameterizedType)) {
            logger.warn(clazz.getSimpleName() + "'s superclass is no ParameterizedType");
            return Object.class;
        }

        Type[] params = ((ParameterizedType) genType)
                .getActualTypeArguments();

        if (index >= params.length || index < 0) {
            logger.warn("Invalid index: " + index + ", Size of "
                    + clazz.getSimpleName() + "'s ParameterizedType is: "
                    + params.length);
            return Object.class;
        }

        // A type variable or nested generic such as List<String> is not a Class, so it also yields
        // Object.class.
        if (!(params[index] instanceof Class)) {
            logger.warn(clazz.getSimpleName()
                    + " not set the actual class on superclass generic parameter");
            return Object.class;
        }

        return (Class) params[index];
    }

    /**
     * 取得类 clazz 上 由 index 指定的 泛型父类 的实际类型参数
     *
     * @param clazz 类型
     * @param index 索引
     * @return Class
     */
    public static Class getSuperClassGenericType(Class clazz, int index) {
        // This is null for Object and interfaces, and null fails the instanceof check above.
        Type genType = clazz.getGenericSuperclass();
        return getClassGenericType(clazz, genType, index);
    }
}
