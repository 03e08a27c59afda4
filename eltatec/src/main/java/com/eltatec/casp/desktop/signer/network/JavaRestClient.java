/*
 * Sends JSON requests to a CASP server over HttpURLConnection, running each on a new thread and
 * reporting status and body through a RestResponseListener. The authenticated get, post and put
 * first call authenticate, which has CaspKeyManager sign text built from the method, path, date
 * and body digest and hands back headers. The request thread starts only if that succeeds. Paths
 * are joined to serverUrl, with "/api/v1.0" inserted unless the constructor found a custom path.
 * The cookie, SDK level and response key are shared fields read by later requests, so set them
 * first. With a key present, a 2xx body counts only if its Signature header verifies.
 */
package com.eltatec.casp.desktop.signer.network;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.eltatec.casp.desktop.signer.AuthenticationStrength;
import com.eltatec.casp.desktop.signer.CaspKeyManager;
import com.eltatec.casp.desktop.signer.CaspLog;
import com.eltatec.casp.desktop.signer.CaspStatus;
import com.eltatec.casp.desktop.signer.crypto.NativeCrypto;
import com.eltatec.utils.Base64Converter;
import com.eltatec.utils.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.TimeZone;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class JavaRestClient implements CaspRestClient {
    private final static String TAG = JavaRestClient.class.getSimpleName();
    private final String serverUrl;
    private final CaspKeyManager caspKeyManager;
    /**
     * Set only by recreateBaseURL during construction. The false initializer runs before the
     * constructor body, so that assignment is kept. When true, request paths are appended to
     * serverUrl as given, with no "/api/v1.0" segment.
     */
    private boolean isCustomPath = false;
    private final boolean allowInsecureConnection;
    /**
     * Hex-encoded key, decoded with hexToBytes, used to verify the Signature header of successful
     * responses. Empty means responses are not checked.
     */
    private Optional<String> responseSignKey = Optional.empty();
    /**
     * Once set through setCookie, it is sent as the Cookie header on every request method, signed
     * or not.
     */
    private Optional<String> cookieString = Optional.empty();
    /**
     * When present, authenticate adds it both to the signed text and to an SDK-Level request
     * header.
     */
    private Optional<Integer> sdkLevel = Optional.empty();
    /**
     * This field and the socket factory below are assigned only when allowInsecureConnection is
     * true, and openConnection reads them only under the same flag.
     */
    private HostnameVerifier insecureHostnameVerifier;
    private SSLSocketFactory insecureSocketFactory;

    /**
     * A null or empty url throws IllegalArgumentException. A null or empty responseSignKey leaves
     * response verification off.
     */
    public JavaRestClient(String url, boolean allowInsecureConnection, CaspKeyManager caspKeyManager, String responseSignKey) {
        if (url == null || url.isEmpty()) {
            throw new IllegalArgumentException("Server URL cannot be blank/empty/null");
        }
        this.serverUrl = recreateBaseURL(url);
        this.caspKeyManager = caspKeyManager;
        this.allowInsecureConnection = allowInsecureConnection;

        if (allowInsecureConnection){
            // Create a trust manager that does not validate certificate chains
            TrustManager[] trustAllCerts = new TrustManager[] {new X509TrustManager() {
                public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                    return null;
                }
                public void checkClientTrusted(X509Certificate[] certs, String authType) {
                }
                public void checkServerTrusted(X509Certificate[] certs, String authType) {
                }
            }};
            // no host name verification
            insecureHostnameVerifier = new HostnameVerifier() {
                public boolean verify(String hostname, SSLSession session) {
                    return true;
                }
            };
            // The all-trusting trust manager, installed on this client's connections only
            try {
                // A failure to build the TLS context stops construction with a RuntimeException,
                // so the client never exists without the socket factory.
                SSLContext sc = SSLContext.getInstance("TLS");
                sc.init(null, trustAllCerts, new java.security.SecureRandom());
                insecureSocketFactory = sc.getSocketFactory();
            }
            catch (Exception e) {
                throw new RuntimeException("failed to init REST client with no hostname verification");
            }
        }
        if (responseSignKey != null && !responseSignKey.isEmpty()){
        	this.responseSignKey = Optional.of(responseSignKey);
		}
    }
    
    @Override
    public void post(String postUrl, String body, RestResponseListener listener) {
        // Unsigned POST with no authenticate step. The listener is called once, on the new thread,
        // and the call returns before the request runs.
        new Thread(() -> {
            URLConnection urlConnection = null;
            try {
                URL url;
                if (isCustomPath){
                    url = new URL(serverUrl + postUrl);
                }
                else{
                    url = new URL(serverUrl + "/api/v1.0" + postUrl);
                }
                urlConnection = openConnection(url);
                // The fixed-length mode set below uses the byte count of body.getBytes(), the same
                // bytes written later, so the two must stay in step. A null body throws inside the
                // try block and reaches the listener through the generic catch.
                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setRequestProperty("Accept", "application/json");
                urlConnection.setConnectTimeout(60000); //timeout in miliseconds
                urlConnection.setReadTimeout(60000); //timeout in miliseconds
                ((HttpURLConnection) urlConnection).setRequestMethod("POST");
                ((HttpURLConnection) urlConnection).setFixedLengthStreamingMode(body.getBytes().length);
                if (cookieString.isPresent()) {
                    urlConnection.setRequestProperty("Cookie", cookieString.get());
                }

                // send json
                BufferedOutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
                // Calling getOutputStream opens the connection and sends the headers, so every
                // request property must already be set. The later connect() is ignored on an open
                // connection.
                out.write(body.getBytes());
                out.flush();
                out.close();

                urlConnection.connect();
                int responseCode = ((HttpURLConnection) urlConnection).getResponseCode();
                // Any status outside 200 to 299 is reported as DY_ECOMM carrying only the code.
                // The listener is told before the error body is read, which is then only logged.
                if (responseCode < 200 || responseCode > 299) {
                    CaspLog.e(TAG, "http operation failed: code: " + responseCode);
                    listener.response(new CaspStatus(CaspStatus.DY_ECOMM, "HTTP failure: " + responseCode), null);
                    String responseBody = readStream(((HttpURLConnection) urlConnection).getErrorStream());
                    CaspLog.e(TAG, "HTTP error body: \n" + responseBody);
                    return;
                }

                String responseBody = readStream(urlConnection.getInputStream());
                Map<String,List<String>> responseHeaders = urlConnection.getHeaderFields();
                // verify signature if needed
                if (responseSignKey.isPresent()) {
                	// A missing Signature header short-circuits to false, so get(...) is never
                	// reached. Otherwise the first Signature value is Base64-decoded and checked
                	// against the SHA-256 of the body bytes using the decoded key.
                	boolean result = responseHeaders.containsKey("Signature") && NativeCrypto.verify(Utils.hexToBytes(responseSignKey.get()), 
                			Utils.sha256(responseBody.getBytes()), 
                			Base64Converter.fromBase64(responseHeaders.get("Signature").get(0)));
                	if (!result){
						listener.response(CaspStatus.constructFailed("failed to verify response signature"), null);
						return;
					}
				}

                listener.response(CaspStatus.constructSucceed(), responseBody);
            } catch (SSLHandshakeException e) {
                CaspLog.e(TAG, "cannot verify CASP server certificate", e);
                listener.response(new CaspStatus(CaspStatus.DY_ECOMM, "cannot verify CASP server certificate"), null);
            } catch (SocketTimeoutException e) {
                CaspLog.e(TAG, "timeout error", e);
                listener.response(new CaspStatus(CaspStatus.DY_ECOMM, "timeout error"), null);
            } catch (Exception e) {
                CaspLog.e(TAG, "network error", e);
                listener.response(CaspStatus.constructFailed(e), null);
            } finally {
                // Runs on every path, including the early returns, so each thread releases its own
                // connection.
                if (urlConnection != null) {
                    ((HttpURLConnection) urlConnection).disconnect();
                }
            }
        }).start();
    }

    @Override
    public void post(String id, AuthenticationStrength authenticationStrength, String postUrl, String body, RestResponseListener listener) {
        // When authentication fails, the listener receives that status and no request thread is
        // started. The headers map is used only on success, because it is null on failure.
        authenticate(id, authenticationStrength, "POST", postUrl, body, (status, headers)->{
            if (status.getCode() != CaspStatus.DY_SUCCESS){
                listener.response(status, null);
            }
            else{
                new Thread(() -> {
                    URLConnection urlConnection = null;
                    try {
                        URL url;
                        if (isCustomPath){
                            url = new URL(serverUrl + postUrl);
                        }
                        else{
                            url = new URL(serverUrl + "/api/v1.0" + postUrl);
                        }
                        urlConnection = openConnection(url);
                        urlConnection.setDoOutput(true);
                        urlConnection.setDoInput(true);
                        urlConnection.setRequestProperty("Content-Type", "application/json");
                        urlConnection.setRequestProperty("Accept", "application/json");
                        urlConnection.setConnectTimeout(60000); //timeout in miliseconds
                        urlConnection.setReadTimeout(60000); //timeout in miliseconds
                        ((HttpURLConnection) urlConnection).setRequestMethod("POST");
                        ((HttpURLConnection) urlConnection).setFixedLengthStreamingMode(body.getBytes().length);
                        // The signing headers from authenticate are applied after the fixed JSON
                        // headers, before the body stream is opened.
                        for (Entry<String, String> header : headers.entrySet()) {
                            urlConnection.setRequestProperty(header.getKey(), header.getValue());
                        }
                        if (cookieString.isPresent()) {
                            urlConnection.setRequestProperty("Cookie",cookieString.get());
                        }
        
                        // send json
                        BufferedOutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
                        out.write(body.getBytes());
                        out.flush();
                        out.close();

                        urlConnection.connect();
                        int responseCode = ((HttpURLConnection) urlConnection).getResponseCode();
                        if (responseCode < 200 || responseCode > 299) {
                            CaspLog.e(TAG, "http operation failed: code: " + responseCode);

                            // Unlike the unsigned post, the error body is read first and becomes
                            // the DY_EFAIL message, so the caller sees the server's text rather
                            // than only the code.
                            String responseBody = readStream(((HttpURLConnection) urlConnection).getErrorStream());
                            listener.response(new CaspStatus(CaspStatus.DY_EFAIL, responseBody), null);
                            CaspLog.e(TAG, "HTTP error body: \n" + responseBody);
                            return;
                        }

                        String responseBody = readStream(urlConnection.getInputStream());
                        Map<String,List<String>> responseHeaders = urlConnection.getHeaderFields();
                        // verify signature if needed
                        if (responseSignKey.isPresent()) {
                            boolean result = responseHeaders.containsKey("Signature") && NativeCrypto.verify(Utils.hexToBytes(responseSignKey.get()), 
                                    Utils.sha256(responseBody.getBytes()), 
                                    Base64Converter.fromBase64(responseHeaders.get("Signature").get(0)));
                            if (!result){
                                listener.response(CaspStatus.constructFailed("failed to verify response signature"), null);
                                return;
                            }
                        }

                        listener.response(CaspStatus.constructSucceed(), responseBody);
                    } catch (SSLHandshakeException e) {
                        CaspLog.e(TAG, "cannot verify CASP server certificate", e);
                        listener.response(new CaspStatus(CaspStatus.DY_ECOMM, "cannot verify CASP server certificate"), null);
                    } catch (SocketTimeoutException e) {
                        CaspLog.e(TAG, "timeout error", e);
                        listener.response(new CaspStatus(CaspStatus.DY_ECOMM, "timeout error"), null);
                    } catch (Exception e) {
                        CaspLog.e(TAG, "network error", e);
                        listener.response(CaspStatus.constructFailed(e), null);
                    } finally {
                        if (urlConnection != null) {
                            ((HttpURLConnection) urlConnection).disconnect();
                        }
                    }
                }).start();
            }
        });
    }

    /** An insecure client trusts any certificate and host name on its own connections. */
    private URLConnection openConnection(URL url) throws IOException {
        URLConnection connection = url.openConnection();
        if (allowInsecureConnection && connection instanceof HttpsURLConnection) {
            ((HttpsURLConnection) connection).setSSLSocketFactory(insecureSocketFactory);
            ((HttpsURLConnection) connection).setHostnameVerifier(insecureHostnameVerifier);
        }
        return connection;
    }

    /**
     * Reads the stream to its end in 1024-byte chunks and decodes it with the platform default
     * charset. A null stream, as getErrorStream can return, yields "" instead of throwing.
     */
    private String readStream(InputStream stream) throws IOException {
        if (stream == null) {
            return "";    // an error status without a body
        }
        InputStream in = new BufferedInputStream(stream);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int bytesRead;
        byte[] buffer = new byte[1024];
        while ((bytesRead = in.read(buffer)) != -1) {
            baos.write(buffer, 0, bytesRead);
        }
        in.close();
        return new String(baos.toByteArray());
    }

    @Override
    public void get(String id, AuthenticationStrength authenticationStrength, 
    		String getUrl, 
    		RestResponseListener listener){
        // An empty body makes authenticate leave out the content-type, digest and content-length
        // fields, so a GET is signed over the request target, the date and any SDK level only.
        authenticate(id, authenticationStrength, "GET", getUrl, "", (status, headers)->{
            if (status.getCode() != CaspStatus.DY_SUCCESS){
                listener.response(status, null);
            }
            else{
                new Thread(() -> {
                    URLConnection urlConnection = null;
                    try {
                        URL url;
                        if (isCustomPath){
                            url = new URL(serverUrl + getUrl);
                        }
                        else { 
                            url = new URL(serverUrl + "/api/v1.0" + getUrl);
                        }
                        // No request method is set, so HttpURLConnection uses its default, GET,
                        // and no body is written.
                        urlConnection = openConnection(url);
                        urlConnection.setRequestProperty("Accept", "application/json");
                        urlConnection.setConnectTimeout(60000); //timeout in miliseconds
                        urlConnection.setReadTimeout(60000); //timeout in miliseconds

                        for (Entry<String, String> header : headers.entrySet()) {
                            urlConnection.setRequestProperty(header.getKey(), header.getValue());
                        }
                        if (cookieString.isPresent()) {
                            urlConnection.setRequestProperty("Cookie",cookieString.get());
                        }

                        urlConnection.connect();

                        int responseCode = ((HttpURLConnection) urlConnection).getResponseCode();
                        if (responseCode < 200 || responseCode > 299) {
                            CaspLog.e(TAG, "http operation failed. code: " + responseCode);

                            String responseBody = readStream(((HttpURLConnection) urlConnection).getErrorStream());
                            CaspLog.e(TAG, "HTTP error body: \n" + responseBody);
                            // Error bodies that are not JSON fall back to MissingNode, whose has()
                            // is false, so the raw body is used instead.
                            JsonNode errorBody;
                            try {
                                errorBody = Utils.getMapper().readTree(responseBody);
                            } catch (IOException notJson) {
                                errorBody = MissingNode.getInstance();
                            }
                            String errorDetailsFromServer = "";
                            // For a body like {"title":"Not found","details":"no vault"} the
                            // message becomes "Not found. no vault". A body lacking either field
                            // is passed through whole.
                            if (errorBody.has("title") && errorBody.has("details")) {
                                errorDetailsFromServer = errorBody.get("title").asText() + ". " + errorBody.get("details").asText();
                            }
                            else {
                                errorDetailsFromServer = responseBody;
                            }

                            // A 404 maps to DY_ENO_ENTITY so callers can tell a missing entity
                            // apart from other failures, which become DY_EFAIL with the code
                            // prefixed.
                            if (responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                                CaspLog.e(TAG, "entity not found");
                                listener.response(new CaspStatus(CaspStatus.DY_ENO_ENTITY, errorDetailsFromServer), null);
                            }
                            else {
                                listener.response(new CaspStatus(CaspStatus.DY_EFAIL, "error code: " + responseCode + ". response body: " + errorDetailsFromServer), null);
                            }

                            return;
                        }
                        String responseBody = readStream(urlConnection.getInputStream());
                        Map<String,List<String>> responseHeaders = urlConnection.getHeaderFields();
                        // verify signature if needed
                        if (responseSignKey.isPresent()) {
                            boolean result = responseHeaders.containsKey("Signature") && NativeCrypto.verify(Utils.hexToBytes(responseSignKey.get()), 
                                    Utils.sha256(responseBody.getBytes()), 
                                    Base64Converter.fromBase64(responseHeaders.get("Signature").get(0)));
                            if (!result){
                                listener.response(CaspStatus.constructFailed("failed to verify response signature"), null);
                                CaspLog.e(TAG, "failed to verify response signature");
                                return;
                            }
                        }

                        listener.response(CaspStatus.constructSucceed(), responseBody);
                    } catch (SSLException e) {
                        CaspLog.e(TAG, "cannot verify CASP server certificate", e);
                        listener.response(new CaspStatus(CaspStatus.DY_ECOMM, "cannot verify CASP server certificate"), null);
                    } catch (SocketTimeoutException e) {
                        CaspLog.e(TAG, "timeout error", e);
                        listener.response(new CaspStatus(CaspStatus.DY_ECOMM, "timeout error"), null);
                    } catch (Exception e) {
                        CaspLog.e(TAG, "error initializing rest client", e);
                        listener.response(CaspStatus.constructFailed(e), null);
                    } finally {
                        if (urlConnection != null) {
                            ((HttpURLConnection) urlConnection).disconnect();
                        }
                    }
                }).start();
            }
        });
    }

    @Override
    public void setSdkLevel(int level){
        // Read by authenticate on each later signed request; a request already past authenticate
        // is unaffected.
        sdkLevel = Optional.of(level);
    }

    @Override
    public void setResponseSignKey(String responseSignKey){
    	// Optional.of throws NullPointerException on null. Unlike the constructor, an empty string
    	// is stored as present.
    	this.responseSignKey = Optional.of(responseSignKey);
    }
    
    public void setCookie(Map<String,String> cookies){
	    	// An empty map yields null, so the cookie set before is kept rather than cleared.
	    	String cookieStr = cookieMapToCookieString(cookies);
	    	if(cookieStr != null) {
	    	this.cookieString = Optional.of(cookieStr);
    	}
    }
    
    /**
     * Joins entries in the map's iteration order, separated by "; ". For example {a=1, b=2} gives
     * "a=1; b=2". An empty map returns null, and a null map throws NullPointerException.
     */
    public static String cookieMapToCookieString(Map<String,String> cookies){
        String cookieStr = null;
        Iterator<Entry<String, String>> cookiesIterator = cookies.entrySet().iterator();
        while (cookiesIterator.hasNext())
        {
            Map.Entry<String,String> entry = cookiesIterator.next();
            // The null check ensures the first entry starts from "" rather than the text "null".
            cookieStr = (cookieStr == null ? "" : cookieStr) + entry.getKey() + "=" + entry.getValue();
            if(cookiesIterator.hasNext()) {
            	cookieStr += "; ";
            }
        }
        return cookieStr;
    }
    
    @Override
    public void put(String id, AuthenticationStrength authenticationStrength, String postUrl, String body, RestResponseListener listener) {
        // Signed the same way as the authenticated post, with "PUT" in the request target. Failed
        // HTTP responses are reported like the unsigned post, as DY_ECOMM with only the code.
        authenticate(id, authenticationStrength, "PUT", postUrl, body, (status, headers)->{
            if (status.getCode() != CaspStatus.DY_SUCCESS){
                listener.response(status, null);
            }
            else{
                new Thread(() -> {
                    URLConnection urlConnection = null;
                    try {
                        URL url;
                        if (isCustomPath){
                            url = new URL(serverUrl + postUrl);
                        }
                        else{
                            url = new URL(serverUrl + "/api/v1.0" + postUrl);
                        }
                        urlConnection = openConnection(url);
                        // doInput is left at its default of true, so the response can still be
                        // read.
                        urlConnection.setDoOutput(true);
                        urlConnection.setRequestProperty("Content-Type", "application/json");
                        urlConnection.setRequestProperty("Accept", "application/json");
                        urlConnection.setConnectTimeout(60000); //timeout in miliseconds
                        urlConnection.setReadTimeout(60000); //timeout in miliseconds
                        ((HttpURLConnection) urlConnection).setRequestMethod("PUT");
                        ((HttpURLConnection) urlConnection).setFixedLengthStreamingMode(body.getBytes().length);
                        for (Entry<String, String> header : headers.entrySet()) {
                            urlConnection.setRequestProperty(header.getKey(), header.getValue());
                        }
                        if (cookieString.isPresent()) {
                        	urlConnection.setRequestProperty("Cookie",cookieString.get());
                        }

                        // send json
                        BufferedOutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
                        out.write(body.getBytes());
                        out.flush();
                        out.close();

                        urlConnection.connect();
                        int responseCode = ((HttpURLConnection) urlConnection).getResponseCode();
                        if (responseCode < 200 || responseCode > 299) {
                            CaspLog.e(TAG, "http operation failed: code: " + responseCode);
                            listener.response(new CaspStatus(CaspStatus.DY_ECOMM, "HTTP failure: " + responseCode), null);

                            String responseBody = readStream(((HttpURLConnection) urlConnection).getErrorStream());
                            CaspLog.e(TAG, "HTTP error body: \n" + responseBody);
                            return;
                        }

                        String responseBody = readStream(urlConnection.getInputStream());

                        Map<String,List<String>> responseHeaders = urlConnection.getHeaderFields();
                        // verify signature if needed
                        if (responseSignKey.isPresent()) {
                            boolean result = responseHeaders.containsKey("Signature") && NativeCrypto.verify(Utils.hexToBytes(responseSignKey.get()), 
                                    Utils.sha256(responseBody.getBytes()), 
                                    Base64Converter.fromBase64(responseHeaders.get("Signature").get(0)));
                            if (!result){
                                listener.response(CaspStatus.constructFailed("failed to verify response signature"), null);
                                return;
                            }
                        }

                        listener.response(CaspStatus.constructSucceed(), responseBody);
                    } catch (SSLHandshakeException e) {
                        CaspLog.e(TAG, "cannot verify CASP server certificate", e);
                        listener.response(new CaspStatus(CaspStatus.DY_ECOMM, "cannot verify CASP server certificate"), null);
                    } catch (SocketTimeoutException e) {
                        CaspLog.e(TAG, "timeout error", e);
                        listener.response(new CaspStatus(CaspStatus.DY_ECOMM, "timeout error"), null);
                    } catch (Exception e) {
                        CaspLog.e(TAG, "network error", e);
                        listener.response(CaspStatus.constructFailed(e), null);
                    } finally {
                        if (urlConnection != null) {
                            ((HttpURLConnection) urlConnection).disconnect();
                        }
                    }
                }).start();
            }
        });
    }

    /**
     * Calls listener.done exactly once, with a header map on success or null on failure. For NONE
     * it replies at once on the caller's thread with an empty map; otherwise the reply comes from
     * the CaspKeyManager callback.
     */
    private void authenticate(String id, AuthenticationStrength authenticationStrength, String method, String endpoint, String body, AuthDoneListener listener){    
        // if authentication needed generate Signature and signature headers
    	if (authenticationStrength == AuthenticationStrength.NONE){
    		Map<String, String> headers = new HashMap<>();
    		listener.done(CaspStatus.constructSucceed(), headers);
    		return;
    	}
        // Treats null and "" alike as no body, so none of the body fields are signed or sent.
        boolean hasBody = !(body == null || body.equals(""));
        // A new formatter is built on each call. GMT and English names give the date form "EEE, dd
        // MMM yyyy HH:mm:ss GMT", and the same string goes into the signed text and the date
        // header.
        SimpleDateFormat formatter = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.ENGLISH);
        Date today = new Date();
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        String date =  formatter.format(today) + " GMT";

        // The endpoint is the path exactly as the caller passed it, without serverUrl or
        // "/api/v1.0". For a POST to "/accounts" the signed text starts "(request-target): post
        // /accounts\ndate: <date>\n".
        String baseSig = String.format("(request-target): %s %s\ndate: %s\n", method.toLowerCase(), endpoint, date);
        if (sdkLevel.isPresent()){
            baseSig += String.format("sdk-level: %s\n", sdkLevel.get());
        }
        String baseSignatureHeaders = "(request-target) date";
        // Names the body fields in the same order as the lines signed below them.
        String signatureHeadersWithBody = hasBody ? " content-type digest content-length" : "";
        String sigWithBody = "";
        if (hasBody) {
            // The digest is the Base64 of the SHA-256 of the body bytes, and content-length is
            // that byte count. Locale.ENGLISH keeps %d in ASCII digits.
            sigWithBody = String.format(Locale.ENGLISH,"content-type: application/json\ndigest: SHA-256=%s\ncontent-length: %d\n", Base64Converter.toBase64(Utils.sha256(body.getBytes())), body.getBytes().length);
        }
        String finalSig = baseSig.concat(sigWithBody);

        // The signature is over the bytes of the complete text. A failing status ends the call
        // with a null header map.
        caspKeyManager.signWithAuthenticationKey(authenticationStrength, finalSig.getBytes(), "", (status, signature)->{
            if (status.getCode() != CaspStatus.DY_SUCCESS){
                listener.done(status, null);
                return;
            }
            // For example: keyId="<id>",algorithm="ecdsa-sha256",headers="(request-target) date
            // content-type digest content-length",signature="<Base64>". For a request with no
            // body, headers is just "(request-target) date".
            String signatureHeader = String.format("keyId=\"%s\",algorithm=\"ecdsa-sha256\",headers=\"%s\",signature=\"%s\"", id, baseSignatureHeaders+signatureHeadersWithBody, Base64Converter.toBase64(signature));
            Map<String,String> requestHeaders = new HashMap<>();
            requestHeaders.put("Signature", signatureHeader);
            requestHeaders.put("date", date);
            if (sdkLevel.isPresent()){
                requestHeaders.put("SDK-Level", String.valueOf(sdkLevel.get()));
            }
            // These values are built the same way as the signed lines, so the server can recompute
            // the text from the headers it receives.
            if (hasBody) {
                requestHeaders.put("content-type", "application/json");
                requestHeaders.put("digest", "SHA-256=" + Base64Converter.toBase64(Utils.sha256(body.getBytes())));
                requestHeaders.put("content-length", String.valueOf(body.getBytes().length));
            }

            listener.done(CaspStatus.constructSucceed(), requestHeaders);
        });
    }

    // Make sure url ends with /casp unless a custom path is supplied
    private String recreateBaseURL(String url){                
        URL uri=null;
            try {
                uri = new URL(url);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        if(uri==null)
            return url;
        String path=uri.getPath();
        if("/casp".equals(path)){
            return url;
        } else if(path!=null && !"/".equals(path) && !"".equals(path)){
            isCustomPath=true;
            return url;
        } else if("/".equals(path)){
            return url + "casp";
        } else {
                return url + "/casp";
        }
    }

    /**
     * Receives the headers to add to a request. The map is null whenever the status is not
     * DY_SUCCESS.
     */
    public interface AuthDoneListener {
        void done(CaspStatus caspStatus, Map<String,String> requestHeaders);
    }

    /**
     * Returns the URL normalized by recreateBaseURL, not the one passed to the constructor.
     */
    public String getServerUrl() {
        return serverUrl;
    }

    public boolean isAllowInsecureConnection() {
        return allowInsecureConnection;
    }
}
