/*
 * Declares a callback-based REST contract in which each request method reports its outcome through
 * RestResponseListener instead of returning a value. The overloads that take an id and an
 * AuthenticationStrength are the ones that carry request authentication, and the setters configure
 * later requests.
 */
package com.eltatec.casp.desktop.signer.network;

import com.eltatec.casp.desktop.signer.AuthenticationStrength;
import com.eltatec.casp.desktop.signer.CaspStatus;

/**
 * API interface for the REST client used by the Casp signer
 *
 */
public interface CaspRestClient {

	interface RestResponseListener {
		void response(CaspStatus caspStatus, String responseBody);
	}
	void post(String postUrl, String body, RestResponseListener listener);
	void post(String id, AuthenticationStrength authenticationStrength, String postUrl, String body, RestResponseListener listener);

	void put(String id, AuthenticationStrength authenticationStrength, String postUrl, String body, RestResponseListener listener);
	void get(String id, AuthenticationStrength authenticationStrength, String postUrl, RestResponseListener listener);
	void setResponseSignKey(String responseSignKey);
	void setSdkLevel(int sdkLevel);
}
