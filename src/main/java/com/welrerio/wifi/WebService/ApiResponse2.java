/*
 * Plain result record that AsyncRequest fills in for either a successful body or an error.
 */
package com.welrerio.wifi.WebService;

public class ApiResponse2 {
	public boolean success;
	public String result;
	public int errorCode;
	public String errorMessage;
	public int httpCode;

	public ApiResponse2() {
		success = false;
		result = "";
		errorCode = 0;
		errorMessage = "";

	}

}
