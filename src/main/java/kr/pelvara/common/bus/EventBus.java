/*
 * Keeps one app-wide PublishRelay: post hands any object to every current subscriber, and
 * toObservable filters that stream by class, so a subscriber sees only matching events posted
 * after it subscribes.
 */
package kr.pelvara.common.bus;

import com.jakewharton.rxrelay3.PublishRelay;
import com.jakewharton.rxrelay3.Relay;

import io.reactivex.rxjava3.core.Observable;

/**
 * A singleton bus.
 */
public class EventBus {
    private static EventBus instance = new EventBus();
    private final Relay<Object> subject = PublishRelay.create();

    private EventBus() {
    }

    public static EventBus getInstance() {
        return instance;
    }

    public <T> Observable<T> toObservable(Class<T> classType) {
        return subject.ofType(classType);
    }

    public void post(Object object) {
        subject.accept(object);
    }
}
