/*
 * Supplies result objects by reflection. Each getResponseResultObject call builds a fresh instance
 * through the no-argument constructor, and any reflection failure surfaces as an
 * IllegalStateException naming the class.
 */
package com.ralsatec.global.httplibrary;

/**
 * 按结果类型创建结果对象的回调：每次请求新建一个实例（类须有公开的无参构造）。
 */
public abstract class HttpCallback<T> extends ResponseCallback<T> {

    private final Class<T> resultClass;

    public HttpCallback(Class<T> clazz) {
        this.resultClass = clazz;
    }

    @Override
    public T getResponseResultObject() {
        try {
            return resultClass.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new IllegalStateException("cannot create " + resultClass.getName(), e);
        }
    }
}
