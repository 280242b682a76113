/*
 * Static, process-wide event bus for CallEvent objects. send pushes an event to all current
 * subscribers; the SerializedSubject wrapper lets send be called from several threads. subscribe
 * delivers on the sender's thread, while observeOn moves delivery to the Android main thread. As a
 * PublishSubject, it gives subscribers only events sent after they subscribe.
 */
package com.zenvono.event.call;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;
import rx.subjects.Subject;

public class CallEventBus {

    private static final Subject<CallEvent, CallEvent> m_bus = new SerializedSubject<>(PublishSubject.create());

    public static Subscription subscribe(Subscriber<CallEvent> subscriber) {
        return m_bus.subscribe(subscriber);
    }

    public static Subscription observeOn(Subscriber<CallEvent> subscriber) {
        return m_bus.observeOn(AndroidSchedulers.mainThread()).subscribe(subscriber);
    }

    public static void send(CallEvent event) {
        m_bus.onNext(event);
    }
}
