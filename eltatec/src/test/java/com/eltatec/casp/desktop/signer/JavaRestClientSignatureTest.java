/*
 * Checks request signing and response verification in JavaRestClient through CaspSdk calls, and
 * how far its insecure TLS mode reaches. The first tests activate a participant, make an
 * authenticated call, and read the headers of the recorded request. Others swap the server's
 * responseSignKey for one call and put it back right after, before any assertion, so later tests
 * see the normal key. The last test starts its own HTTPS server with a self-signed certificate and
 * checks that trusting it leaves the JVM-wide HttpsURLConnection defaults alone.
 */
package com.eltatec.casp.desktop.signer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eltatec.casp.desktop.signer.network.JavaRestClient;
import com.eltatec.casp.stub.CaspServerStub;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocketFactory;

import org.junit.jupiter.api.Test;

import sun.security.tools.keytool.CertAndKeyGen;
import sun.security.x509.X500Name;

/** Signed requests (the server stand-in answers 401 to one that does not verify) and signed responses. */
class JavaRestClientSignatureTest extends ParticipantFixture {
    private final CaspSdk sdk = CaspSdk.instance();

    @Test
    void authenticatedRequestsAreSigned() throws Exception {
        activated("sig-1");
        sdk.setDevicePushToken("token-1");

        // A GET without a body and a PUT with one, so both header sets can be compared.
        assertEquals(0, status(done -> sdk.operationsCount((status, count) -> done.accept(status))).getCode());
        assertEquals(0, status(done -> sdk.updatePushToken(done::accept)).getCode());   // a signed body

        CaspServerStub.Request get = lastRequest("GET", "/ep/operations/count");
        // keyId is the participant ID, and a bodiless GET signs only the request target and date.
        assertTrue(get.header("Signature").startsWith("keyId=\"sig-1\",algorithm=\"ecdsa-sha256\",headers=\"(request-target) date\""));
        assertEquals("1", get.header("SDK-Level"));
        // The date header is RFC 1123 and must be within five minutes of now either way; the
        // header itself is the failure message.
        Instant signed = ZonedDateTime.parse(get.header("date"), DateTimeFormatter.RFC_1123_DATE_TIME).toInstant();
        assertTrue(Duration.between(signed, Instant.now()).abs().toMinutes() < 5, get.header("date"));
        CaspServerStub.Request put = lastRequest("PUT", "/ep/pushtoken");
        // With a body, content-type, digest and content-length are signed as well.
        assertTrue(put.header("Signature").contains("headers=\"(request-target) date content-type digest content-length\""));
    }

    @Test
    void aResponseSignedWithAnotherKeyFails() throws Exception {
        activated("sig-2");
        KeyPair serverKey = server.responseSignKey;
        // A fresh EC key pair signs this response, so it no longer matches the key the client
        // already holds.
        server.responseSignKey = KeyPairGenerator.getInstance("EC").generateKeyPair();
        CaspStatus status = status(done -> sdk.operationsCount((s, count) -> done.accept(s)));
        server.responseSignKey = serverKey;

        assertEquals(1, status.getCode());
        assertEquals("failed to verify response signature", status.getDescription());
    }

    @Test
    void anUnsignedResponseFailsOnceTheKeyIsKnown() throws Exception {
        activated("sig-3");
        KeyPair serverKey = server.responseSignKey;
        // With a null key the response carries no signature, which is refused because the client
        // already knows the server's key.
        server.responseSignKey = null;
        CaspStatus status = status(done -> sdk.operationsCount((s, count) -> done.accept(s)));
        server.responseSignKey = serverKey;

        assertEquals("failed to verify response signature", status.getDescription());
    }

    @Test
    void anInsecureClientTrustsASelfSignedServerOnItsOwnConnectionsOnly() throws Exception {
        CertAndKeyGen tlsKey = new CertAndKeyGen("EC", "SHA256withECDSA");
        tlsKey.generate(256);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(null);
        keys.setKeyEntry("tls", tlsKey.getPrivateKey(), PASSWORD.toCharArray(),
                new X509Certificate[] {tlsKey.getSelfCertificate(new X500Name("CN=another-host"), 3600)});
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
        keyManagers.init(keys, PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        // The server side needs only its key managers; null trust managers and random source take
        // the defaults.
        tls.init(keyManagers.getKeyManagers(), null, null);
        // Port 0 picks a free loopback port, read back on the next lines.
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", exchange -> {
            // Status 200 with length -1 sends no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        https.start();
        String url = "https://127.0.0.1:" + https.getAddress().getPort();
        SSLSocketFactory defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HostnameVerifier defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
        try {
            // The insecure flag is true and no storage is given; AuthenticationStrength.NONE means
            // the request is not signed.
            JavaRestClient insecure = new JavaRestClient(url, true, null, null);
            CaspStatus status = status(done -> insecure.get(null, AuthenticationStrength.NONE, "/ep/status", (s, body) -> done.accept(s)));
            assertEquals(0, status.getCode());

            // The defaults are the same objects as before the call.
            assertSame(defaultFactory, HttpsURLConnection.getDefaultSSLSocketFactory());
            assertSame(defaultVerifier, HttpsURLConnection.getDefaultHostnameVerifier());
            // A plain connection with those defaults must fail the handshake, so the trust stays
            // within the client's own connections.
            HttpsURLConnection other = (HttpsURLConnection) new URL(url + "/casp/api/v1.0/ep/status").openConnection();
            assertThrows(SSLHandshakeException.class, other::getResponseCode);
        } finally {
            // Stopped in finally so the port is freed even when an assertion fails.
            https.stop(0);
        }
    }
}
