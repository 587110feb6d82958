/*
 * Holds either a payload or an error code and message. The code starts at -99; setData sets it to
 * 0 and setError sets it to the given code, so a code of 0 marks a result whose data was set.
 */
package com.welrerio.wifi.WebService;

public class ApiResponse<T> {

	private T data;

	private int errorCode = -99;

	private String errorMessage = "";

	public ApiResponse() {
		this.errorCode = -99;
		this.errorMessage = "No error message";
	}

	public String getErrorMessage() {
		return this.errorMessage;
	}

	public void setError(int code, String message) {
		this.errorMessage = message;
		this.errorCode = code;
	}

	public void setData(T data) {
		this.data = data;
		this.errorCode = 0;
	}

	public int getErrorCode() {
		return this.errorCode;
	}

	public T getData() {
		return this.data;
	}
}
