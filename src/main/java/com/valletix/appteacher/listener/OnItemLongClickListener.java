/*
 * Callback interface that receives a long-pressed item and an integer action type.
 */
package com.valletix.appteacher.listener;

/**
 * 长按事件监听
 */
public interface OnItemLongClickListener<T> {
    void onItemLongClick(T t, int actionType);
}
