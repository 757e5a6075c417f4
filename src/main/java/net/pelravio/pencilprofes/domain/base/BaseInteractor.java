/*
 * Subscribes RxJava sources so their results reach the observer on the Android main thread. Every
 * resulting subscription is kept in one lazily created CompositeDisposable so they can be
 * cancelled together. Callers pass a source and its observer to a run overload. They then call
 * clear() to cancel running work and keep using the interactor, or dispose() when finished.
 */
package net.pelravio.pencilprofes.domain.base;

import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.Maybe;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.DisposableCompletableObserver;
import io.reactivex.observers.DisposableMaybeObserver;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.subscribers.ResourceSubscriber;

public class BaseInteractor {
    /**
     * Null until the first run call, and replaced whenever it has been disposed.
     */
    private CompositeDisposable compositeDisposable;

    /**
     * subscribeWith returns the observer itself, which is a Disposable. Only delivery moves to the
     * main thread; the subscription thread stays whatever the source sets.
     */
    public void run(Single<?> single, DisposableSingleObserver subscriber) {
        addDisposable(single.observeOn(AndroidSchedulers.mainThread()).subscribeWith(subscriber));
    }

    public void run(Completable completable, DisposableCompletableObserver subscriber) {
        addDisposable(completable.observeOn(AndroidSchedulers.mainThread()).subscribeWith(subscriber));
    }

    public void run(Maybe<?> maybe, DisposableMaybeObserver subscriber) {
        addDisposable(maybe.observeOn(AndroidSchedulers.mainThread()).subscribeWith(subscriber));
    }

    public void run(Observable<?> observable, DisposableObserver subscriber) {
        addDisposable(observable.observeOn(AndroidSchedulers.mainThread()).subscribeWith(subscriber));
    }

    public void run(Flowable<?> flowable, ResourceSubscriber subscriber) {
        addDisposable(flowable.observeOn(AndroidSchedulers.mainThread()).subscribeWith(subscriber));
    }

    /**
     * Cancels held subscriptions but leaves the container usable; does nothing before the first
     * run.
     */
    public void clear() {
        if (compositeDisposable != null) {
            compositeDisposable.clear();
        }
    }

    public void dispose() {
        if (compositeDisposable != null) {
            compositeDisposable.dispose();
        }
    }

    /**
     * A disposed CompositeDisposable disposes anything added to it at once. A new container is
     * therefore made, so run still works after dispose().
     */
    private void addDisposable(Disposable disposable) {
        if (compositeDisposable == null || compositeDisposable.isDisposed()) {
            compositeDisposable = new CompositeDisposable();
        }

        compositeDisposable.add(disposable);
    }
}
