/*
 * Single-method interface for receiving repeated updates of type T.
 */
package com.pelvovel.cameraplus.sdk.common;

public interface Listener<T> {
	void onUpdate(T data);
}
