/*
 * Exercises one participant's local lifecycle through the CaspSdk singleton: activation and a
 * joined vault, then resetLocalData, a fresh activation under another ID, and finally release. The
 * steps must stay in this order inside a single test, because release leaves CaspSdk.instance()
 * null for the rest of the JVM and the other test classes take their SDK from that instance.
 */
package com.eltatec.casp.desktop.signer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eltatec.casp.desktop.bot.KeyStoreStorage;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Local state, reset and release (release ends the SDK for this JVM: one test only). */
class CaspSdkLocalStateTest extends ParticipantFixture {

    @Test
    void localStateThenResetThenRelease() throws Exception {
        CaspSdk sdk = CaspSdk.instance();
        KeyStoreStorage storage = activated("local-1");
        server.addVault("v1", false);
        server.addJoinVaultOperation("local-1", "v1", false);
        // The join operation comes from the server's list so joinVault gets a real CaspOperation;
        // get(0) relies on it being this participant's only pending operation.
        List<CaspOperation> operations = await(done -> sdk.operations((status, ops) -> done.accept(ops)));
        assertEquals(0, status(done -> sdk.joinVault(operations.get(0), done::accept)).getCode());

        assertTrue(sdk.isActivated());
        assertEquals("local-1", sdk.participantID());
        assertTrue(sdk.isPartyExists("v1"));
        assertFalse(sdk.isPartyExists("v2"));
        assertEquals("1.0.0.0", sdk.sdkVersion());

        // Reset has to clear both memory and the KeyStoreStorage entries; the empty listKeys below
        // shows nothing is left for a later init to load.
        assertEquals(0, sdk.resetLocalData().getCode());
        assertFalse(sdk.isActivated());
        assertNull(sdk.participantID());
        assertFalse(sdk.isPartyExists("v1"));
        assertTrue(storage.listKeys().isEmpty());

        server.addParticipant("local-2", "participant local-2", "code-local-2");
        assertEquals(0, activate("local-2", "code-local-2").getCode());
        assertEquals("local-2", sdk.participantID());
        assertFalse(sdk.isPartyExists("v1"));   // nothing of local-1 is left in memory

        // Must be the last step: after release, instance() returns null.
        CaspSdk.release();
        assertNull(CaspSdk.instance());
    }
}
