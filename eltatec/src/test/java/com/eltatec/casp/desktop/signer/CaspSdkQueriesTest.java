/*
 * Covers CaspSdk's queries and small server exchanges: vault listing and loading, participant
 * info, authentication requests, server status and the push token. Each test seeds the shared
 * server and activates or inits a participant through ParticipantFixture. It then blocks on the
 * SDK callbacks with await or status and inspects what the server recorded. The last test also
 * checks that a refused push token update leaves the KeyStoreStorage loadable with the earlier
 * participant and party.
 */
package com.eltatec.casp.desktop.signer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eltatec.casp.desktop.bot.KeyStoreStorage;
import com.eltatec.casp.desktop.signer.internal.CaspAuthenticationRequest;
import com.eltatec.utils.Pair;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Vaults, participant info, authentication requests, server status, push token. */
class CaspSdkQueriesTest extends ParticipantFixture {
    private final CaspSdk sdk = CaspSdk.instance();

    @Test
    void loadsVaultsFilteringDeactivatedOnesAndRefusingAnotherAdminQuorumKey() throws Exception {
        activated("q-1");
        // qv1 is a plain vault; qv2 is marked DEACTIVATED so the listing must drop it; qv3 gets an
        // admin quorum key.
        server.addVault("qv1", false).put("description", "first");
        server.addVault("qv2", false).put("status", "DEACTIVATED");
        JSONObject pinned = server.addVault("qv3", true);
        // Joining qv3 as a policy vault makes the SDK keep its admin quorum public key, and later
        // loads compare against it.
        assertEquals(0, join(server.addJoinPolicyVaultOperation("q-1", "qv3", false, "q1")).getCode());

        List<CaspVault> vaults = await(done -> sdk.quorumVaults((status, list) -> done.accept(list)));
        // Only qv1 and qv3 are left, in that order; qv2 is dropped because of its DEACTIVATED
        // status.
        assertEquals(List.of("qv1", "qv3"), vaults.stream().map(vault -> vault.id).toList());
        CaspVault first = vault("qv1").getSecond();
        assertEquals("vault qv1", first.name);
        assertEquals("first", first.description);
        assertEquals("BTC", first.cryptoCurrencyKind);
        assertEquals(0, vault("qv3").getFirst().getCode());

        // A different key on the server after the join makes loadVaultInfo fail with a status
        // description rather than accept the new key.
        pinned.put("adminQuorumPublicKey", otherKeyHex());
        assertEquals("admin quorum public key cannot change", vault("qv3").getFirst().getDescription());
    }

    /**
     * Returns both status and vault so callers can check the description of a failed load.
     */
    private Pair<CaspStatus, CaspVault> vault(String id) throws Exception {
        return await(done -> sdk.loadVaultInfo(id, (status, vault) -> done.accept(Pair.of(status, vault))));
    }

    @Test
    void participantInfo() throws Exception {
        activated("q-2");
        CaspParticipant participant = await(done -> sdk.participantInfo((status, p) -> done.accept(p)));
        assertEquals("q-2", participant.id);
        assertEquals("participant q-2", participant.name);
        assertEquals("ACTIVE", participant.status);
        // The participant record has no email, so the field stays null.
        assertNull(participant.email);
    }

    @Test
    void approvesAndDeclinesAuthenticationRequests() throws Exception {
        activated("q-3");
        byte[] data = {10, 20, 30};
        server.addAuthenticationRequest("q-3", data, "LOGIN", "log/in");
        CaspAuthenticationRequest request = authenticationRequest();
        // The kind "LOGIN" maps to CASP_AUTH_REQUEST_LOGIN, and the description reads "login", not
        // the "log/in" text given to the server.
        assertArrayEquals(data, request.getData());
        assertEquals(CaspAuthenticationRequest.CASP_AUTH_REQUEST_LOGIN, request.getKind());
        assertEquals("login", request.getAuthRequestDescription());
        assertEquals(0, status(done -> sdk.approveAuthenticationRequest(request, done::accept)).getCode());

        // The approval signature is checked against the authenticationKey sent at activation: a
        // base64 X.509 EC public key, with SHA256withECDSA over the raw request bytes 10, 20, 30.
        String authenticationKey = new JSONObject(lastRequest("POST", "/ep/participants/q-3/activate").body()).getString("authenticationKey");
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(authenticationKey))));
        verifier.update(data);
        assertTrue(verifier.verify(Base64.getDecoder().decode(
                new JSONObject(lastRequest("POST", "/ep/authentications").body()).getString("signature"))));

        // An unknown kind maps to CASP_UNKNOWN_AUTH_REQUEST with a null description, and the
        // decline posts an empty JSON object.
        server.addAuthenticationRequest("q-3", new byte[] {40}, "OTHER", null);
        CaspAuthenticationRequest other = authenticationRequest();
        assertEquals(CaspAuthenticationRequest.CASP_UNKNOWN_AUTH_REQUEST, other.getKind());
        assertNull(other.getAuthRequestDescription());
        assertEquals(0, status(done -> sdk.declineAuthenticationRequest(other, done::accept)).getCode());
        assertEquals("{}", lastRequest("POST", "/ep/authentications").body());
    }

    @Test
    void authenticationAnswersReportWhatStopsThem() throws Exception {
        server.addParticipant("q-7", "participant q-7", "code-q-7");
        assertEquals(0, init(newStorage("q-7")).getCode());
        // The request is built locally from JSON with base64 data, because a participant that is
        // not activated cannot fetch one from the server.
        CaspAuthenticationRequest request = new CaspAuthenticationRequest(new JSONObject().put("data", b64(new byte[] {1})).put("kind", "LOGIN"));

        // not activated: there is no authentication key to sign with
        assertEquals(32, status(done -> sdk.approveAuthenticationRequest(request, done::accept)).getCode());
        // Declining needs the key as well and also gives 32.
        assertEquals(32, status(done -> sdk.declineAuthenticationRequest(request, done::accept)).getCode());
        // A null request is refused with code 1.
        assertEquals(1, status(done -> sdk.approveAuthenticationRequest(null, done::accept)).getCode());
        // None of the three calls reached the server.
        assertTrue(server.requests("POST", "/ep/authentications").isEmpty());
    }

    private CaspAuthenticationRequest authenticationRequest() throws Exception {
        return await(done -> sdk.getAuthenticationRequest((status, request) -> done.accept(request)));
    }

    @Test
    void serverStatusBeforeActivationAndWithDetails() throws Exception {
        server.addParticipant("q-4", "participant q-4", "code-q-4");
        assertEquals(0, init(newStorage("q-4")).getCode());
        // Before activation the status call still succeeds and sends no Signature header; after
        // activation the detailed status request is signed.
        assertTrue(this.<Boolean>await(done -> sdk.serverStatus((status, available) -> done.accept(available))));
        assertNull(lastRequest("GET", "/ep/status").header("Signature"));
        assertEquals(0, activate("q-4", "code-q-4").getCode());
        assertEquals("stand-in", await(done -> sdk.serverStatusWithDetails((status, details) -> done.accept(details))));
        assertNotNull(lastRequest("GET", "/ep/status?withDetails=true").header("Signature"));
    }

    @Test
    void setsAndSendsThePushToken() throws Exception {
        activated("q-5");
        // The token is held by the SDK and only sent by updatePushToken, as a PUT that also
        // carries deviceType "ANDROID".
        sdk.setDevicePushToken("token-5");
        assertEquals("token-5", sdk.devicePushToken());
        assertEquals(0, status(done -> sdk.updatePushToken(done::accept)).getCode());

        JSONObject body = new JSONObject(lastRequest("PUT", "/ep/pushtoken").body());
        assertEquals("token-5", body.getString("pushToken"));
        assertEquals("ANDROID", body.getString("deviceType"));
    }

    @Test
    void anEmptyPushTokenIsRefusedBeforeAnyRequestAndKeepsTheStoreLoadable() throws Exception {
        activated("q-6");
        server.addVault("qv6", false);
        assertEquals(0, join(server.addJoinVaultOperation("q-6", "qv6", false)).getCode());
        sdk.setDevicePushToken("token-6");
        sdk.setDevicePushToken("");
        // PUTs are counted first so the check below shows the refusal sent no new request.
        int sent = server.requests("PUT", "/ep/pushtoken").size();
        // KeyStoreStorage keeps no entry for "", so the refusal comes from the failed load
        assertEquals(1, status(done -> sdk.updatePushToken(done::accept)).getCode());
        assertEquals(sent, server.requests("PUT", "/ep/pushtoken").size());

        // A new KeyStoreStorage with the same ID and password reinitialises the SDK, showing the
        // participant and its qv6 party survived the failed update.
        assertEquals(0, init(new KeyStoreStorage("q-6", PASSWORD)).getCode());
        assertEquals("q-6", sdk.participantID());
        assertTrue(sdk.isPartyExists("qv6"));
    }
}
