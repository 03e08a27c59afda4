/*
 * Runs a data collector and an online participant against the same server in a fixed order. The
 * collector is initialised and activated, then answers a data collection request for a sign
 * operation. After that the participant joins the vault and approves, which succeeds only when the
 * collector's key is the one the vault declares. DataCollectorSdk and CaspSdk are singletons, and
 * the static collector field carries the server's record from the second test to later ones, so
 * each test depends on the ones ordered before it.
 */
package com.eltatec.casp.desktop.signer;

import static org.junit.jupiter.api.Assertions.*;

import com.eltatec.casp.desktop.bot.KeyStoreStorage;
import com.eltatec.casp.desktop.dc.DataCollection;
import com.eltatec.casp.desktop.dc.DataCollectorSdk;
import com.eltatec.casp.desktop.dc.DataCollectorSdkInitBuilder;
import com.eltatec.casp.desktop.signer.network.JavaRestClient;
import com.eltatec.casp.stub.CaspServerStub;
import com.eltatec.utils.Base64Converter;
import com.eltatec.utils.Utils;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Data collector activation and collection, and a participant's approval that verifies the
 * collected data: one data collector (activated by the second test) and one online participant
 * (from the sixth), both singletons, so the tests run in order.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DataCollectorTest extends ParticipantFixture {
    private static final String DC = "dc-1", PARTICIPANT = "dcp-1";
    /**
     * Static so the value set in activatesOnce is still there in later test methods, which JUnit
     * runs on new instances by default.
     */
    private static CaspServerStub.DataCollector collector;
    private final DataCollectorSdk dcSdk = DataCollectorSdk.getInstance();
    private final CaspSdk sdk = CaspSdk.instance();

    private CaspStatus activateCollector() throws Exception {
        return status(done -> dcSdk.activateDataCollector(DC, "dc-code", done::accept));
    }

    private DataCollection pendingRequest() throws Exception {
        return await(done -> dcSdk.getDataCollectionRequest((status, request) -> done.accept(request)));
    }

    /** A vault listing the collector with this key; its sign operation for policy q1, already asked of the collector. */
    private String signOperationOnDeclaredVault(String vaultId, String declaredKey) throws Exception {
        // declaredKey is the hex form of a public key encoding; the vault declares it as this
        // collector's key.
        server.addDeclaredVault(vaultId, Map.of(DC, declaredKey));
        return server.addSignOperation(PARTICIPANT, vaultId, "q1", new byte[] {7, 8}).getString("operationID");
    }

    private CaspOperation pending(CaspOperation.Kind kind, String vaultId) throws Exception {
        List<CaspOperation> operations = await(done -> sdk.operations((status, ops) -> done.accept(ops)));
        // orElseThrow fails the test when no pending operation of that kind exists for the vault.
        return operations.stream().filter(op -> op.kind == kind && op.vaultId.equals(vaultId)).findFirst().orElseThrow();
    }

    /** The participant joins the vault as policy q1, then approves its sign operation. */
    private CaspStatus joinAndApprove(String vaultId) throws Exception {
        server.addJoinPolicyVaultOperation(PARTICIPANT, vaultId, false, "q1");
        CaspOperation join = pending(CaspOperation.Kind.JOIN_POLICY_VAULT, vaultId);
        assertEquals(0, status(done -> sdk.joinVault(join, done::accept)).getCode());
        CaspOperation sign = pending(CaspOperation.Kind.QUORUM_SIGN, vaultId);
        return status(done -> sdk.approveOperation(sign, done::accept));
    }

    @Test
    @Order(1)
    void activationBeforeInitGetsCode20() throws Exception {
        // Without an init the collector SDK refuses activation with code 20.
        assertEquals(20, activateCollector().getCode());
    }

    @Test
    @Order(2)
    void activatesOnce() throws Exception {
        collector = server.addDataCollector(DC, "dc-code");
        KeyStoreStorage storage = newStorage(DC);
        // One KeyStoreStorage serves as both storage arguments and as the REST client's storage,
        // with the insecure flag off.
        assertEquals(0, new DataCollectorSdkInitBuilder(storage, storage,
                new JavaRestClient(server.url(), false, storage, null)).init().getCode());
        assertEquals(0, activateCollector().getCode());
        assertTrue(collector.activated);
    }

    @Test
    @Order(3)
    void aSecondActivationFails() throws Exception {
        // The second activation fails with code 1, and only one activate POST is ever recorded, so
        // the refusal happens before any request.
        assertEquals(1, activateCollector().getCode());
        assertEquals(1, server.requests("POST", "/dc/" + DC + "/activate").size());
    }

    @Test
    @Order(4)
    void nothingPendingGivesCode3() throws Exception {
        // Only the status is checked; with nothing pending it is 3.
        assertEquals(3, status(done -> dcSdk.getDataCollectionRequest((status, request) -> done.accept(status))).getCode());
    }

    @Test
    @Order(5)
    void collectsDataForASignOperation() throws Exception {
        // The collector's own authentication key (base64 decoded, then hex encoded) is declared,
        // so its signed data will verify when the participant approves.
        String operationId = signOperationOnDeclaredVault("v1", Utils.bytesToHex(Base64Converter.fromBase64(collector.authenticationKey)));
        DataCollection request = pendingRequest();
        assertEquals(operationId, request.getOperationId());
        assertEquals("v1", request.getVaultId());
        assertEquals(CaspServerStub.ATTRIBUTES, request.getAttributes());
        assertEquals(0, status(done -> request.collectData(Map.of("purpose", "payroll"), done::accept)).getCode());

        JSONObject posted = new JSONObject(lastRequest("POST", "/dc/" + DC + "/dataCollection").body());
        assertEquals(operationId, posted.getString("operationId"));
        assertEquals(Map.of("purpose", "payroll"), posted.getJSONObject("attributes").toMap());
        // The posted data carries a non-empty signedUniqueDataItem, which the participant's
        // approval later checks.
        assertFalse(posted.getString("signedUniqueDataItem").isEmpty());
    }

    @Test
    @Order(6)
    void theParticipantApprovesWithTheCollectedDataVerified() throws Exception {
        activated(PARTICIPANT);
        // Approval returns 0 only because the data collected in the previous test verifies with
        // the declared key.
        assertEquals(0, joinAndApprove("v1").getCode());
    }

    @Test
    @Order(7)
    void aCollectorKeyOutsideTheDeclarationFails() throws Exception {
        // Declares the server's response signing key instead of the collector's, so the data the
        // collector signs does not match the declaration.
        signOperationOnDeclaredVault("v2", Utils.bytesToHex(server.responseSignKey.getPublic().getEncoded()));
        DataCollection request = pendingRequest();
        assertEquals(0, status(done -> request.collectData(Map.of("purpose", "payroll"), done::accept)).getCode());
        // Collection still returns 0; the mismatch shows only when the participant approves, which
        // gives 1.
        assertEquals(1, joinAndApprove("v2").getCode());
    }

    /** An online participant cannot answer offline operations (listing them is refused in CaspSdkActivationTest). */
    @Test
    @Order(8)
    void anOnlineParticipantGetsCode20ForOfflineApproval() throws Exception {
        // An empty list is enough: the online participant is refused with code 20 before any
        // operation is looked at.
        assertEquals(20, status(done -> sdk.approveOfflineOperations(List.of(), (status, answer) -> done.accept(status))).getCode());
    }
}
