/*
 * Tests CaspSdk joinVault on stub operations of each kind, checking the storage key each party
 * lands under and the ready request that is posted. Policy vault and admin quorum joins pin the
 * vault's admin quorum public key: once it is stored, a join that sees another key is refused,
 * posts no ready request and leaves the stored party in use. A tampered signed declaration refuses
 * a policy vault join, while an empty declaration is not checked. An operation kind that joinVault
 * does not handle fails with code 1.
 */
package com.eltatec.casp.desktop.signer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eltatec.casp.desktop.bot.KeyStoreStorage;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** joinVault for each kind of join; key pinning, the declaration check and an unknown kind. */
class CaspSdkJoinVaultTest extends ParticipantFixture {

    @Test
    void joinsWholeAndSplitParties() throws Exception {
        KeyStoreStorage storage = activated("join-1");
        JSONObject whole = server.addJoinVaultOperation("join-1", "jv1", false);
        JSONObject split = server.addJoinVaultOperation("join-1", "jv2", true);
        assertEquals(0, join(whole).getCode());
        assertEquals(0, join(split).getCode());

        // A whole party is stored as Base64 under vault.<vault id>, and a split party under
        // split.share.<vault id>.
        assertEquals(b64(server.party("join-1", "jv1", null)), storage.loadData("vault.jv1"));
        assertEquals(b64(server.party("join-1", "jv2", null)), storage.loadData("split.share.jv2"));
        // A whole join posts vaultready with an empty body; for a split join only the single
        // request is checked.
        assertEquals("", lastRequest("POST", path(whole, "vaultready")).body());
        assertEquals(1, server.requests("POST", path(split, "vaultready")).size());
    }

    @Test
    void joinsAPolicyVaultAndPinsItsAdminQuorumKey() throws Exception {
        KeyStoreStorage storage = activated("join-2");
        JSONObject vault = server.addVault("pv", true);
        assertEquals(0, join(server.addJoinPolicyVaultOperation("join-2", "pv", false, "q1", "q2")).getCode());

        // A policy vault is stored as one JSON object: the pinned key under
        // ADMIN_QUORUM_PUBLIC_KEY, and under POLICIES each quorum id maps to a JSON string holding
        // its cleartextParty.
        JSONObject stored = new JSONObject(storage.loadData("policyvault.pv"));
        assertEquals(vault.getString("adminQuorumPublicKey"), stored.getString("ADMIN_QUORUM_PUBLIC_KEY"));
        for (String quorum : new String[] {"q1", "q2"}) {
            JSONObject policy = new JSONObject(stored.getJSONObject("POLICIES").getString(quorum));
            assertEquals(b64(server.party("join-2", "pv", quorum)), policy.getString("cleartextParty"));
        }

        // Changing the stub vault's key makes the next join, with quorum q3, fail the pin check,
        // so q3 never reaches storage.
        vault.put("adminQuorumPublicKey", otherKeyHex());
        JSONObject again = server.addJoinPolicyVaultOperation("join-2", "pv", false, "q3");
        assertEquals("admin quorum public key cannot change", join(again).getDescription());
        assertTrue(server.requests("POST", path(again, "policyvaultready")).isEmpty());
        assertFalse(storage.loadData("policyvault.pv").contains("q3"));
    }

    @Test
    void aBadDeclarationFailsAPolicyVaultJoin() throws Exception {
        activated("join-3");
        JSONObject vault = server.addVault("pv3", true);
        vault.put("signedVaultDeclaration", tampered(vault.getString("signedVaultDeclaration")));
        JSONObject op = server.addJoinPolicyVaultOperation("join-3", "pv3", false, "q1");

        // The failed check posts no ready request and stores no party, so isPartyExists stays
        // false.
        assertEquals("failed to verify signed vault declaration", join(op).getDescription());
        assertTrue(server.requests("POST", path(op, "policyvaultready")).isEmpty());
        assertFalse(CaspSdk.instance().isPartyExists("pv3"));
    }

    @Test
    void anEmptyDeclarationIsNotCheckedAtAJoin() throws Exception {
        activated("join-7");
        // An empty declaration is skipped by both policy vault and admin quorum joins, and the
        // party is then stored.
        server.addVault("ev", true).put("signedVaultDeclaration", "");
        assertEquals(0, join(server.addJoinPolicyVaultOperation("join-7", "ev", false, "q1")).getCode());
        assertEquals(0, join(server.addJoinAdminQuorumOperation("join-7", "ev", false, null)).getCode());
        assertTrue(CaspSdk.instance().isPartyExists("ev"));
    }

    @Test
    void joinsAdminQuorumsWithAndWithoutABnToApprove() throws Exception {
        KeyStoreStorage storage = activated("join-4");
        byte[] bn = {7, 8, 9};
        JSONObject withBn = server.addJoinAdminQuorumOperation("join-4", "aq1", false, bn);
        JSONObject withoutBn = server.addJoinAdminQuorumOperation("join-4", "aq2", true, null);
        assertEquals(0, join(withBn).getCode());
        assertEquals(0, join(withoutBn).getCode());

        JSONObject approved = new JSONObject(lastRequest("POST", path(withBn, "quorumready")).body());
        // With a bn to approve, the quorumready body carries approvedBn, which must equal what
        // party(2, ...) derives from the joined party and that bn.
        assertEquals(party(2, server.party("join-4", "aq1", null), bn), approved.getString("approvedBn"));
        assertEquals("", lastRequest("POST", path(withoutBn, "quorumready")).body());
        // The admin quorum is a JSON string under ADMIN_QUORUM inside policyvault.<vault id>, with
        // split.share true for a split join.
        JSONObject quorum = new JSONObject(new JSONObject(storage.loadData("policyvault.aq2")).getString("ADMIN_QUORUM"));
        assertEquals(b64(server.party("join-4", "aq2", null)), quorum.getString("party"));
        assertTrue(quorum.getBoolean("split.share"));
    }

    @Test
    void anotherAdminQuorumKeyRefusesAnAdminQuorumJoin() throws Exception {
        activated("join-6");
        JSONObject vault = server.addVault("aq3", true);
        assertEquals(0, join(server.addJoinAdminQuorumOperation("join-6", "aq3", false, null)).getCode());
        byte[] party = server.party("join-6", "aq3", null);
        vault.put("adminQuorumPublicKey", otherKeyHex());
        JSONObject again = server.addJoinAdminQuorumOperation("join-6", "aq3", false, null);
        assertEquals("admin quorum public key cannot change", join(again).getDescription());
        assertTrue(server.requests("POST", path(again, "quorumready")).isEmpty());

        // the refused party is not used: an approval still answers with the first one
        byte[] bn = {5};
        // A sign operation relabelled as ADMIN_QUORUM_APPROVAL is answered with the stored admin
        // quorum party.
        JSONObject approval = server.addSignOperation("join-6", "aq3", null, bn).put("operationKind", "ADMIN_QUORUM_APPROVAL");
        CaspOperation operation = operation(approval);
        assertEquals(0, status(done -> CaspSdk.instance().approveOperation(operation, done::accept)).getCode());
        // The result must be derived from the party kept at the first join, not from the refused
        // one.
        assertTrue(lastRequest("POST", path(approval, "results")).body().contains(party(2, party, bn)));
    }

    @Test
    void anUnknownKindFails() throws Exception {
        activated("join-5");
        // A sign operation is not a join kind, so the call fails with code 1 and a description
        // ending in the kind QUORUM_SIGN.
        CaspStatus status = join(server.addSignOperation("join-5", "v5", null, new byte[] {1}));
        assertEquals(1, status.getCode());
        assertTrue(status.getDescription().endsWith("QUORUM_SIGN"));
    }
}
