package kr.pelvara.common.bus;

import e.d.b.b;

import f.a.a.b.i_2;

/**
 * A singleton bus.
 */
public class EventBus {
    /**
     * Created eagerly when the class loads, so every caller of getInstance shares this one bus.
     */
    private static EventBus instance = new EventBus();
    private final b<Object> subject = e.d.b.a.n0();

    private EventBus() {
    }

    public static EventBus getInstance() {
        return instance;
    }

    /**
     * Returns a stream for the given class, taken from the shared subject.
     */
    public <T> i_2<T> toObservable(Class<T> classType) {
        return subject.R(classType);
    }

    /**
     * Every posted object goes to the one shared subject.
     */
    public void post(Object object) {
        subject.d(object);
    }
}
