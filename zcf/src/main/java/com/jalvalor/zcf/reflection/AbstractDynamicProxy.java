/*
 * Wraps a delegate in a JDK dynamic proxy so that every interface call runs a subclass hook before
 * and after the real method. bind stores the delegate and builds the proxy with this handler.
 * invoke then calls before, the delegate method and after, in that order. The three steps share a
 * fresh params map per call, seeded with the Method under "METHOD".
 */
package com.jalvalor.zcf.reflection;

import com.jalvalor.zcf.util.ReflectionUtils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * 动态代理基类
 */
public abstract class AbstractDynamicProxy implements InvocationHandler {

    private static Logger logger = Logger.getLogger(AbstractDynamicProxy.class);

    /**
     * Set by the first bind; invoke always targets the one stored delegate, so a second bind
     * throws instead of replacing it.
     */
    private boolean isBind;
    /**
     * 委托代理对象
     */
    private Object delegate;

    private String delegateClassName;


    /**
     * 绑定一个代理对象
     */
    public Object bind(Object delegate) {
        if (isBind) {
            throw new RuntimeException("Already bind AbstractDynamicProxy for: " + delegate.getClass().getName());
        }
        this.isBind = true;
        this.delegate = delegate;
        this.delegateClassName = delegate.getClass().getName();
        // The proxy implements every interface declared on the delegate's class and its
        // superclasses, so it can be cast only to those interfaces and only their methods reach
        // invoke.
        return Proxy.newProxyInstance(this.delegate.getClass().getClassLoader(), ReflectionUtils.getClassInterfaces(this.delegate.getClass()), this);
    }

    /**
     * 绑定一个代理对象
     */
    public <T> T bind(Object delegate, Class<T> clazz) {
        return (T) bind(delegate);
    }

    /*
    * （非 Javadoc）
    * @see java.lang.reflect.InvocationHandler#invoke(java.lang.Object, java.lang.reflect.Method, java.lang.Object[])
    */
    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        Object result = null;

        try {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("METHOD", method);
            boolean sucess = before(delegateClassName, method.getName(), args, params);
            // A false from before skips both the delegate and after, and the proxy returns null,
            // which the JDK proxy turns into a NullPointerException for a primitive return type.
            if (!sucess) {
                return null;
            }
            result = method.invoke(delegate, args);
            after(this.delegateClassName, method.getName(), args, params);
        } catch (Exception e) {
            logger.error("AbstractDynamicProxy invoke error! error info: " + this.invokedMethodInfo(method.getName(), args), e);
            // Unwrapping hands the caller the delegate's own exception instead of the reflective
            // wrapper.
            if (e instanceof InvocationTargetException) {
                throw ((InvocationTargetException) e).getTargetException();
            }
        }

        return result;
    }

    /**
     * Builds a label such as pkg.Foo.put(1,x) for args {1, "x"} from the delegate's full class
     * name; null or empty args give pkg.Foo.put().
     */
    protected String invokedMethodInfo(String methodName, Object[] args) {
        StringBuffer sb = new StringBuffer();
        sb.append(delegateClassName).append(".");
        sb.append(methodName);
        sb.append("(");
        if (args != null && args.length > 0) {
            sb.append(StringUtils.join(args, ","));
        }
        sb.append(")");

        return sb.toString();
    }


    /**
     * 获取bind的对象
     */
    public Object getDelegate() {
        return this.delegate;
    }

    /**
     * 方法执行前的拦截操作
     */
    protected abstract boolean before(String className, String methodName, Object[] args, Map<String, Object> params);

    /**
     * 方法执行后的操作
     */
    protected abstract boolean after(String className, String methodName, Object[] args, Map<String, Object> params);

}
