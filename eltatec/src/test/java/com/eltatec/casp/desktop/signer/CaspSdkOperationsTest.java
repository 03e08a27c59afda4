/*
 * Checks how CaspSdk turns server operation records into CaspOperation objects and how approve and
 * decline reach the server. Each test activates its own participant through ParticipantFixture and
 * seeds the server with vaults and operations. It then calls the SDK through the await and status
 * helpers, which block on its callbacks, and inspects the HTTP requests the server recorded.
 * Approval results are compared with values the fixture's party helper computes from the party
 * bytes and each data item.
 */
package com.eltatec.casp.desktop.signer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Operations and their count, approveOperation, declineOperation. */
class CaspSdkOperationsTest extends ParticipantFixture {
    /**
     * Raw data items to sign; dataToSign lists them as hex, so BN1 becomes "010203" and BN2
     * becomes "040506".
     */
    private static final byte[] BN1 = {1, 2, 3}, BN2 = {4, 5, 6};
    private final CaspSdk sdk = CaspSdk.instance();

    @Test
    void listsAndCountsOperationsDecodingDetails() throws Exception {
        activated("ops-1");
        // These details are base64 of a JSON text, which the SDK decodes back to {"memo":1}.
        JSONObject first = server.addSignOperation("ops-1", "v1", "q1", BN1, BN2).put("details", b64("{\"memo\":1}".getBytes()));
        // Details that are not base64 are kept unchanged, and the null policy becomes the empty
        // string.
        server.addSignOperation("ops-1", "v2", null, BN1).put("details", "plain text");

        List<CaspOperation> operations = operations();
        // The count comes from a separate request and must agree with the two operations seeded
        // above.
        assertEquals(2, (int) await(done -> sdk.operationsCount((status, count) -> done.accept(count))));
        CaspOperation operation = operations.get(0);
        assertEquals(first.getString("operationID"), operation.id);
        assertEquals(CaspOperation.Kind.QUORUM_SIGN, operation.kind);
        assertEquals("v1", operation.vaultId);
        assertEquals("QUORUM_SIGN v1", operation.description);
        assertEquals("vault v1", operation.vaultName);
        assertEquals("q1", operation.policyId);
        assertEquals(List.of("010203", "040506"), operation.dataToSign);
        assertEquals("{\"memo\":1}", operation.details);
        assertEquals("plain text", operations.get(1).details);
        assertEquals("", operations.get(1).policyId);
    }

    @Test
    void approvesWithEachKindOfParty() throws Exception {
        activated("ops-2");
        server.addVault("pv", true);
        // Four parties are joined: a whole vault, a split one, a policy vault for q1 and q2, and
        // an admin quorum on the same policy vault.
        assertEquals(0, join(server.addJoinVaultOperation("ops-2", "whole", false)).getCode());
        assertEquals(0, join(server.addJoinVaultOperation("ops-2", "split", true)).getCode());
        assertEquals(0, join(server.addJoinPolicyVaultOperation("ops-2", "pv", false, "q1", "q2")).getCode());
        assertEquals(0, join(server.addJoinAdminQuorumOperation("ops-2", "pv", true, null)).getCode());

        // The prefix given to party() is 2 for the whole vault and the q2 policy party, and 1 for
        // the split party and the admin quorum approval.
        assertApproved(2, server.party("ops-2", "whole", null), server.addSignOperation("ops-2", "whole", null, BN1, BN2));
        assertApproved(1, server.party("ops-2", "split", null), server.addSignOperation("ops-2", "split", null, BN1, BN2));
        // the policy vault's declaration is checked with the pinned admin quorum key
        assertApproved(2, server.party("ops-2", "pv", "q2"), server.addSignOperation("ops-2", "pv", "q2", BN1, BN2));
        assertApproved(1, server.party("ops-2", "pv", null),
                server.addSignOperation("ops-2", "pv", null, BN1, BN2).put("operationKind", "ADMIN_QUORUM_APPROVAL"));
    }

    /**
     * Approves the operation, reads the last POST to its results path, and expects one sign result
     * per data item in order, each one built by party(prefix, party, item).
     */
    private void assertApproved(int prefix, byte[] party, JSONObject info) throws Exception {
        CaspOperation operation = operation(info);
        assertEquals(0, status(done -> sdk.approveOperation(operation, done::accept)).getCode());
        JSONArray results = new JSONObject(lastRequest("POST", path(info, "results")).body()).getJSONArray("signResults");
        assertEquals(List.of(party(prefix, party, BN1), party(prefix, party, BN2)), results.toList());
    }

    @Test
    void aBadDeclarationFailsTheApproval() throws Exception {
        activated("ops-3");
        JSONObject vault = server.addVault("pv3", true);
        assertEquals(0, join(server.addJoinPolicyVaultOperation("ops-3", "pv3", false, "q1")).getCode());
        // Replacing the declaration after the join means it no longer verifies against the key
        // pinned at join time.
        vault.put("signedVaultDeclaration", tampered(vault.getString("signedVaultDeclaration")));
        JSONObject info = server.addSignOperation("ops-3", "pv3", "q1", BN1);

        CaspOperation operation = operation(info);
        CaspStatus status = status(done -> sdk.approveOperation(operation, done::accept));
        assertEquals("signed vault declaration verification failed.", status.getDescription());
        // Verification fails before anything is sent, so no results POST exists.
        assertTrue(server.requests("POST", path(info, "results")).isEmpty());
    }

    @Test
    void declinesAnOperation() throws Exception {
        activated("ops-4");
        JSONObject info = server.addSignOperation("ops-4", "v4", null, BN1);
        CaspOperation operation = operation(info);
        assertEquals(0, status(done -> sdk.declineOperation(operation, done::accept)).getCode());

        // Decline posts an empty body, and the declined operation is gone from the next listing.
        assertEquals("", lastRequest("POST", path(info, "decline")).body());
        assertTrue(operations().isEmpty());
    }
}
