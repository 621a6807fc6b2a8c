/*
 * Turns clicks on a view into an Observable. Each subscription is made on the main thread and
 * creates a disposable that is also the view's click listener. While not disposed, that listener
 * emits the same shared notification object for every click, and disposing it clears the view's
 * listener.
 */
package com.jakewharton.rxbinding2.a;

import android.view.View;

import com.jakewharton.rxbinding2.internal.Notification;
import com.jakewharton.rxbinding2.internal.Preconditions;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.MainThreadDisposable;

final class b extends Observable<Object> {
  private final View a;

  b(View view) {
    a = view;
  }

  @Override protected void subscribeActual(Observer<? super Object> observer) {
    // When the main-thread check reports false, nothing is attached and the method returns early.
    if (!Preconditions.checkMainThread(observer)) {
      return;
    }
    a_2 clickDisposable = new a_2(a, observer);
    // The observer receives the disposable before the listener is attached, so it can dispose
    // before any click reaches it.
    observer.onSubscribe(clickDisposable);
    a.setOnClickListener(clickDisposable);
  }

  static final class a_2 extends MainThreadDisposable implements View.OnClickListener {
    private final View a;
    private final Observer<? super Object> b;

    a_2(View view, Observer<? super Object> observer) {
      a = view;
      b = observer;
    }

    @Override public void onClick(View v) {
      if (!isDisposed()) {
        b.onNext(Notification.INSTANCE);
      }
    }

    @Override protected void onDispose() {
      a.setOnClickListener(null);
    }
  }
}
