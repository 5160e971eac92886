/*
 * Single-method interface through which a result of type T is delivered.
 */
package com.pelvovel.cameraplus.sdk.common;

public interface Callback<T> {
	void onComplete(T data);
}
