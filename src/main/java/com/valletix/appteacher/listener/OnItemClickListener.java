/*
 * Callback interface that receives a clicked item and an integer action type.
 */
package com.valletix.appteacher.listener;

/**
 * 点击事件的监听
 */
public interface OnItemClickListener<T> {
    void onItemClick(T t, int actionType);
}
