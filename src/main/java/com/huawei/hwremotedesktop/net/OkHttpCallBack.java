/*
 * Serves as the base for HTTP result callbacks. The constructor reads the concrete subclass's
 * generic superclass and stores its first type argument in type for JSON deserialization, and
 * results then arrive through success or failure.
 */
package com.huawei.hwremotedesktop.net;

import app.util.DeviceUtils;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * okHttp请求回调接口
 *
 */
public abstract class OkHttpCallBack<T> {
    private static final String TAG = "OkHttpCallBack";

    /**
     * 用于接收JSON反序列化对象类型
     */
    public Type type;

    /**
     * 构造方法，自动获取T的真实类型
     */
    public OkHttpCallBack() {
        // getClass returns the runtime subclass, so an anonymous new OkHttpCallBack<Foo>() {}
        // stores Foo.
        type = getSuperclassTypeParameter(getClass());
    }

    /**
     * 获取实现类的父类的参数类型（泛型）
     *
     * @param subclass 实现类
     * @return 参数类型
     */
    private static Type getSuperclassTypeParameter(Class<?> subclass) {
        Type superclass = subclass.getGenericSuperclass();

        // A raw subclass only logs an error here. type then stays the raw superclass itself, for
        // example OkHttpCallBack.class.
        if (superclass instanceof Class) {
            // 不允许使用不带泛型的OkHttpCallBack。
            DeviceUtils.logRdError(TAG, "Missing type parameter");
        }

        Type type = superclass;
        // Only the direct superclass is inspected. If B extends a non-generic A that extends
        // OkHttpCallBack<Foo>, B stores A rather than Foo.
        if (superclass instanceof ParameterizedType) {
            ParameterizedType parameterized = (ParameterizedType) superclass;
            type = parameterized.getActualTypeArguments()[0];
        }

        return type;
    }

    /**
     * Http请求成功
     *
     * @param data 泛型数据
     */
    public abstract void success(T data);

    /**
     * Http请求失败
     *
     * @param code      失败状态码
     * @param throwable 异常
     */
    public abstract void failure(int code, Exception throwable);
}
