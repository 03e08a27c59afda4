/*
 * Parses an authentication request from JSON holding base64 "data", a "kind" and an optional
 * "description". The kind is reduced to one of two code strings: "0" for LOGIN and "-1" for
 * anything else. The description has every slash removed. A copy constructor duplicates an
 * existing request.
 */
package com.eltatec.casp.desktop.signer.internal;

import com.eltatec.utils.Base64Converter;

import org.json.JSONException;
import org.json.JSONObject;

public class CaspAuthenticationRequest {
    
    public static final String CASP_UNKNOWN_AUTH_REQUEST = "-1";
    public static final String CASP_AUTH_REQUEST_LOGIN = "0";
    
    private String authRequestDescription;
    private byte[] data;

    private String kind;
    
    /**
     * Returns the stored array itself, so changes made by a caller show up in this object.
     */
    public byte[] getData() {
        return data;
    }
    
    public CaspAuthenticationRequest(JSONObject request) throws JSONException {
    	// getString throws JSONException when "data" or, inside setAuthRequestType, "kind" is
    	// missing, so no partial object escapes.
    	data = Base64Converter.fromBase64(request.getString("data"));
    	setAuthRequestType(request);

    	// An explicit JSON null is treated like an absent key; for example "a/b/c" is stored as
    	// "abc".
    	if (request.has("description") && !request.isNull("description")) {
        	authRequestDescription = request.getString("description");
        	authRequestDescription = authRequestDescription.replace("/", "");
    	} else {
    		authRequestDescription = null;
    	}
    	    	   	
    }
    
    public CaspAuthenticationRequest(CaspAuthenticationRequest request) {
        // data is cloned so the copy and the source never share the mutable array; the strings are
        // immutable and are shared as they are.
        data = request.data.clone();
        authRequestDescription = request.authRequestDescription;
        kind = request.kind;
    }
    
    private void setAuthRequestType(JSONObject request) throws JSONException{
    	
    	if(request == null){
    		this.kind = CASP_UNKNOWN_AUTH_REQUEST;
    	}
    	
    	// The comparison below is case-sensitive: "LOGIN" gives "0", while "login" or "LOGOUT"
    	// gives "-1".
    	String requestKind = request.getString("kind");
    	
    	if(requestKind == null){
    		this.kind = CASP_UNKNOWN_AUTH_REQUEST;    		
    	} else if(requestKind.equals("LOGIN")){
    		this.kind = CASP_AUTH_REQUEST_LOGIN;    		
    	} else {
    		this.kind = CASP_UNKNOWN_AUTH_REQUEST;
    	}
    	
    	return;
    }
    
    /**
     * @return the authentication request description
     */
    public String getAuthRequestDescription(){
    	return authRequestDescription;
    }
    
    /**
     * @return the type of authentication request
     */
    public String getKind(){
    	return kind;
    }
}
