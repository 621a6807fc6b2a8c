/*
 * Callback that pairs a result notification with a per-item action and its position.
 */
package com.valletix.appteacher.listener;

/**
 * 任何条目事件监听
 */
public interface OnItemEventListener<T, R> {
    void onResult(R t);

    void onItemAction(T t, int position);
}
