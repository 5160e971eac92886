/*
 * Carries an operation's outcome: a SUCCESS or ERROR status with data, a string code and, for
 * errors only, a message. The private constructor makes the two factories the only way to build
 * one.
 */
package com.pelvovel.cameraplus.sdk.common;

public class Resource<T> {
	public static final String NO_CONNECTION_CODE = "503";

	public enum Status {
		SUCCESS,
		ERROR
	}

	private Status status;
	private T data;
	private String code;
	private String message;

	private Resource(Status status, T data, String code, String message) {
		this.status = status;
		this.data = data;
		this.code = code;
		this.message = message;
	}

	public static <T> Resource<T> createError(String code, String message, T data) {
		return new Resource<>(Status.ERROR, data, code, message);
	}

	/**
	 * Success never carries a message, so getMessage returns null.
	 */
	public static <T> Resource<T> createSuccess(T data, String code) {
		return new Resource<>(Status.SUCCESS, data, code, null);
	}

	public String getCode() {
		return code;
	}

	public T getData() {
		return data;
	}

	public String getMessage() {
		return message;
	}

	public Status getStatus() {
		return status;
	}

	public interface Listener<T> {
		void onUpdate(Resource<T> data);
	}
}
