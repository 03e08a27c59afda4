package com.eltatec.casp.desktop.signer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eltatec.casp.stub.CaspServerStub;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.time.Duration;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import org.junit.jupiter.api.Test;

/** Job 15: signed requests (the server stand-in answers 401 to one that does not verify) and signed responses. */
class JavaRestClientSignatureTest extends ParticipantFixture {
    private final CaspSdk sdk = CaspSdk.instance();

    @Test
    void authenticatedRequestsAreSigned() throws Exception {
        activated("sig-1");
        sdk.setDevicePushToken("token-1");

        assertEquals(0, status(done -> sdk.operationsCount((status, count) -> done.accept(status))).getCode());
        assertEquals(0, status(done -> sdk.updatePushToken(done::accept)).getCode());   // a signed body

        CaspServerStub.Request get = lastRequest("GET", "/ep/operations/count");
        assertTrue(get.header("Signature").startsWith("keyId=\"sig-1\",algorithm=\"ecdsa-sha256\",headers=\"(request-target) date\""));
        assertEquals("1", get.header("SDK-Level"));
        Instant signed = ZonedDateTime.parse(get.header("date"), DateTimeFormatter.RFC_1123_DATE_TIME).toInstant();
        assertTrue(Duration.between(signed, Instant.now()).abs().toMinutes() < 5, get.header("date"));
        CaspServerStub.Request put = lastRequest("PUT", "/ep/pushtoken");
        assertTrue(put.header("Signature").contains("headers=\"(request-target) date content-type digest content-length\""));
    }

    @Test
    void aResponseSignedWithAnotherKeyFails() throws Exception {
        activated("sig-2");
        KeyPair serverKey = server.responseSignKey;
        server.responseSignKey = KeyPairGenerator.getInstance("EC").generateKeyPair();
        CaspStatus status = status(done -> sdk.operationsCount((s, count) -> done.accept(s)));
        server.responseSignKey = serverKey;

        assertEquals(1, status.getCode());
        assertEquals("failed to verify response signature", status.getDescription());
    }
}
