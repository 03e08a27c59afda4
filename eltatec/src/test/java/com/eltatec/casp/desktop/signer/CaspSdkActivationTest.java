/*
 * Tests online activation through CaspSdk against a stub server. A correct code activates both the
 * SDK and the stub's participant with the keys sent in the request, and stores the offline flag
 * and the server's response sign key. A wrong code, or a key store that cannot be written, leaves
 * both unactivated. A restart of an activated participant keeps it online and uses the stored
 * response sign key rather than fetching it again.
 */
package com.eltatec.casp.desktop.signer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eltatec.casp.desktop.bot.KeyStoreStorage;
import com.eltatec.casp.stub.CaspServerStub;
import com.eltatec.utils.Utils;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Online activation. */
class CaspSdkActivationTest extends ParticipantFixture {
    /**
     * instance() returns the shared SDK, so each test's init decides which participant it acts on.
     */
    private final CaspSdk sdk = CaspSdk.instance();

    @Test
    void activatesOnline() throws Exception {
        CaspServerStub.Participant participant = server.addParticipant("act-1", "one", "right");
        KeyStoreStorage storage = newStorage("act-1");
        assertEquals(0, init(storage).getCode());
        assertEquals(0, activate("act-1", "right").getCode());

        // The stub must hold exactly the two keys sent in the activate request body.
        JSONObject sent = new JSONObject(lastRequest("POST", "/ep/participants/act-1/activate").body());
        assertTrue(participant.activated);
        assertEquals(sent.getString("authenticationKey"), participant.authenticationKey);
        assertEquals(sent.getString("encryptionKey"), participant.encryptionKey);
        assertEquals("BOT", participant.deviceType);
        assertTrue(sdk.isActivated());
        assertEquals("false", storage.loadData("isoffline"));
        // The response sign key is stored as lower-case hex of the server's X.509 public key
        // encoding.
        assertEquals(Utils.bytesToHex(server.responseSignKey.getPublic().getEncoded()), storage.loadData("response.sign.key"));
    }

    @Test
    void aWrongActivationCodeFails() throws Exception {
        CaspServerStub.Participant participant = server.addParticipant("act-2", "two", "right");
        assertEquals(0, init(newStorage("act-2")).getCode());

        assertNotEquals(0, activate("act-2", "wrong").getCode());
        assertFalse(sdk.isActivated());
        assertFalse(participant.activated);
    }

    @Test
    void aRestartKeepsAnOnlineParticipantOnline() throws Exception {
        activated("act-3");
        assertEquals(0, init(new KeyStoreStorage("act-3", PASSWORD)).getCode());

        assertTrue(sdk.isActivated());
        // an online participant is refused the offline operations file with code 20
        assertEquals(20, status(done -> sdk.listOfflineOperations("{}", (status, ops) -> done.accept(status))).getCode());
        // the stored response sign key is used, not fetched again
        assertEquals(0, status(done -> sdk.operationsCount((status, count) -> done.accept(status))).getCode());
        // No fetch of the response sign key at all, neither during init nor during the operations
        // count.
        assertTrue(server.requests("GET", "/ep/responseSignKey").isEmpty());
    }

    @Test
    void aKeyThatCannotBeStoredFailsTheActivation() throws Exception {
        server.addParticipant("act-4", "four", "right");
        // the key store's folder does not exist, so the generated keys cannot be written
        assertEquals(0, init(new KeyStoreStorage("missing-folder/act-4", PASSWORD)).getCode());

        // Code 1 comes before any activate request, so a failure to store the keys never reaches
        // the server.
        assertEquals(1, activate("act-4", "right").getCode());
        assertFalse(sdk.isActivated());
        assertTrue(server.requests("POST", "/ep/participants/act-4/activate").isEmpty());
    }
}
