/*
 * Drives one offline participant through file exchanges: activation from an activation file, then
 * listing and approving operations files. The answers are decrypted and read back by the
 * OfflineParticipantFiles helper. The SDK is initialised once in @BeforeAll, and the order
 * annotations run the refused activations before the successful one, which the later tests rely
 * on. A file signed by another key, or a batch whose join cannot decrypt its party, gives code 1.
 */
package com.eltatec.casp.desktop.signer;

import static org.junit.jupiter.api.Assertions.*;

import com.eltatec.casp.stub.OfflineParticipantFiles;
import com.eltatec.utils.Pair;

import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

/** Offline activation and offline operations: one offline participant, activated by the second test and used by the later ones. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class OfflineParticipantTest extends ParticipantFixture {
    private static final String ID = "offline-1";
    /**
     * Shared by all tests, so the same keys create the files and read the answers.
     */
    private static final OfflineParticipantFiles files = new OfflineParticipantFiles();
    /**
     * PARTY is the wrapped party's bytes; BN is the data item to sign.
     */
    private static final byte[] PARTY = {1, 2, 3}, BN = {4, 5};
    private final CaspSdk sdk = CaspSdk.instance();

    @BeforeAll
    static void initSdk() throws Exception {
        assertEquals(0, init(newStorage(ID)).getCode());
    }

    /**
     * Three bad inputs: truncated JSON, a file for another participant, and one whose
     * AuthenticationKey value is altered by prefixing "zz".
     */
    static Stream<String> badActivationFiles() {
        return Stream.of("{\"id\":", files.activationFile("someone-else", null),
                files.activationFile(null, null).replace("AuthenticationKey\":\"", "AuthenticationKey\":\"zz"));
    }

    @Order(1)
    @ParameterizedTest
    @MethodSource("badActivationFiles")
    void refusesABadActivationFile(String file) throws Exception {
        assertEquals(1, status(done -> sdk.activateOfflineParticipant(file, "code", ID, CaspSdk.DeviceType.BOT,
                (status, answer) -> done.accept(status))).getCode());
        // Each refusal leaves the participant not activated, so the activation in order 2 still
        // starts clean.
        assertFalse(sdk.isActivated());
    }

    @Test
    @Order(2)
    void activatesWithTheFileAndTheServerReadsTheAnswer() throws Exception {
        String answer = await(done -> sdk.activateOfflineParticipant(files.activationFile(ID, "bot"), "code", ID,
                CaspSdk.DeviceType.BOT, (status, encrypted) -> done.accept(encrypted)));
        // The encrypted answer is read back, and the access code and device type must be the ones
        // given to activateOfflineParticipant.
        JSONObject request = files.readActivation(answer);
        assertEquals("code", request.getString("accessCode"));
        assertEquals("BOT", request.getString("deviceType"));
        assertTrue(sdk.isActivated());
    }

    @Test
    @Order(3)
    void listsAndApprovesTheOperationsFile() throws Exception {
        String file = files.operationsFile(ID, "v1", PARTY, BN);
        List<CaspOperation> listed = await(done -> sdk.listOfflineOperations(file, (status, ops) -> done.accept(ops)));
        // The file lists a join and then a sign for vault v1, and they are approved in that order.
        assertEquals(List.of(CaspOperation.Kind.JOIN_VAULT, CaspOperation.Kind.QUORUM_SIGN), listed.stream().map(o -> o.kind).toList());

        String answer = await(done -> sdk.approveOfflineOperations(listed, (status, approved) -> done.accept(approved)));
        JSONObject results = files.readApproval(answer);
        // The join's result is an empty object.
        assertTrue(results.getJSONObject("v1-join").isEmpty());
        // Expected sign result: SHA-256 over byte 2, then PARTY, then BN (bytes 2, 1, 2, 3, 4, 5),
        // base64 encoded.
        MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
        sha256.update((byte) 2);
        sha256.update(PARTY);
        String expected = Base64.getEncoder().encodeToString(sha256.digest(BN));
        assertEquals(List.of(expected), results.getJSONObject("v1-sign").getJSONArray("signResults").toList());
    }

    @Test
    @Order(4)
    void refusesAFileSignedByAnotherKey() throws Exception {
        String file = files.withOtherSigningKey().operationsFile(ID, "v2", PARTY, BN);
        // A file signed by another key is refused at listing with code 1.
        assertEquals(1, status(done -> sdk.listOfflineOperations(file, (status, ops) -> done.accept(status))).getCode());
    }

    @Test
    @Order(5)
    void approvesAnAdminQuorumWithoutSplitPartyAndFailsABatchWhoseJoinFails() throws Exception {
        // An admin quorum operation carrying only a wrapped spareParty; approving it stores a
        // party for v3.
        JSONArray quorum = new JSONArray().put(new JSONObject().put("operationID", "v3-quorum").put("vaultID", "v3")
                .put("spareParty", files.wrapped(PARTY)));
        String approved = approve(files.operationsFile(ID, quorum)).getSecond();
        assertTrue(files.readApproval(approved).getJSONObject("v3-quorum").isEmpty());
        assertTrue(sdk.isPartyExists("v3"));

        // a party whose GCM tag does not match cannot be decrypted
        JSONArray badJoin = new JSONArray().put(files.wrapped(PARTY).put("tag", b64(new byte[16])).put("operationID", "v4-join").put("vaultID", "v4"));
        // The whole batch fails: status 1, a null answer, and no party kept for v4.
        Pair<CaspStatus, String> failed = approve(files.operationsFile(ID, badJoin));
        assertEquals(1, failed.getFirst().getCode());
        assertNull(failed.getSecond());
        assertFalse(sdk.isPartyExists("v4"));
    }

    /**
     * Lists the file and approves everything listed, returning status and answer together.
     */
    private Pair<CaspStatus, String> approve(String file) throws Exception {
        List<CaspOperation> listed = await(done -> sdk.listOfflineOperations(file, (status, ops) -> done.accept(ops)));
        return await(done -> sdk.approveOfflineOperations(listed, (status, answer) -> done.accept(Pair.of(status, answer))));
    }
}
