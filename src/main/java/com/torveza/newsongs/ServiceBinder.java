package com.torveza.newsongs;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client its in-process service; the weak reference lets the service go when it
 * is destroyed.
 */
public class ServiceBinder<T> extends Binder {

	/**
	 * get() returns null once the service has been collected, so callers must check.
	 */
	final WeakReference<T> serviceReference;

	ServiceBinder(T service) {
		serviceReference = new WeakReference<>(service);
	}
}
