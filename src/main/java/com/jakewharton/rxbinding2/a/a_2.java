package com.jakewharton.rxbinding2.a;

import android.support.annotation.CheckResult;
import android.support.annotation.NonNull;
import android.view.View;

import com.jakewharton.rxbinding2.internal.Preconditions;

import io.reactivex.Observable;

/** Static factory methods for creating {@linkplain Observable observables} for {@link View} clicks. */
public final class a_2 {
  /**
   * Create an observable of click events on {@code view}.
   * <p>
   * <em>Warning:</em> The created observable keeps a strong reference to {@code view}. Unsubscribe
   * to free this reference.
   * <p>
   * <em>Warning:</em> The created observable uses {@link View#setOnClickListener}. Only one
   * observable can be used for a view at a time.
   */
  @CheckResult @NonNull
  public static Observable<Object> a(@NonNull View view) {
    // Fails fast on a null view, before any observable exists, so the error surfaces at the call
    // site rather than on subscribe.
    Preconditions.checkNotNull(view, "view == null");
    // Each call returns a new cold observable; nothing touches the view until something
    // subscribes.
    return new b(view);
  }
}
