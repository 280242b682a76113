/*
 * Static, process-wide event bus: send pushes each event into one serialized publish subject, so
 * subscribers only receive events sent after they subscribe.
 */
package com.zenvono.event.settings;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;
import rx.subjects.Subject;

public class SettingsEventBus {
	private final static Subject<SettingsEvent, SettingsEvent> m_bus = new SerializedSubject<SettingsEvent, SettingsEvent>(PublishSubject.<SettingsEvent> create());

	public static Subscription subscribe(Subscriber<SettingsEvent> subscriber) {
		return m_bus.subscribe(subscriber);
	}

	/**
	 * Hops delivery to the Android main thread so subscribers can touch views; subscribe instead
	 * runs subscribers synchronously on a sending thread.
	 */
	public static Subscription observeOn(Subscriber<SettingsEvent> subscriber) {
		return m_bus.observeOn(AndroidSchedulers.mainThread()).subscribe(subscriber);
	}

	public static void send(SettingsEvent event) {
		m_bus.onNext(event);
	}
}
