/*
 * Hands a value out once: the first getDataIfNotHandled call gets it and later calls get null,
 * while peek ignores that flag.
 */
package com.pelvovel.cameraplus.sdk.common;

public class Event<T> {
	private T data;
	private boolean handled;

	public Event(T data) {
		this.data = data;
	}

	public synchronized T getDataIfNotHandled() {
		if (!handled) {
			handled = true;
			return data;
		} else {
			return null;
		}
	}

	public T peek() {
		return data;
	}
}
