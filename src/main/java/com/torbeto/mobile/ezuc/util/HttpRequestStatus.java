/*
 * Integer result codes for HTTP requests, zero meaning success.
 */
package com.torbeto.mobile.ezuc.util;

public interface HttpRequestStatus {

	int RESULT_OK = 0;

	int RESULT_CONNECTIONERROR = 1;

	int RESULT_INPUTERROR = 2;

	int RESULT_IP_CANNOT_CONNECTED = 3;

}
