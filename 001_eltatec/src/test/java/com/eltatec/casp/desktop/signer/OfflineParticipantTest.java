package com.eltatec.casp.desktop.signer;

import static org.junit.jupiter.api.Assertions.*;

import com.eltatec.casp.desktop.bot.KeyStoreStorage;
import com.eltatec.casp.desktop.signer.network.JavaRestClient;
import com.eltatec.casp.stub.OfflineParticipantFiles;

import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

/** Jobs 3 and 8: one offline participant, activated by the second test and used by the later ones. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class OfflineParticipantTest {
    private static final String ID = "offline" + System.nanoTime();
    private static final OfflineParticipantFiles server = new OfflineParticipantFiles();
    private static final byte[] PARTY = {1, 2, 3}, BN = {4, 5};

    record Result<T>(CaspStatus status, T value) {}

    /** Runs a call whose listener answers before it returns (no HTTP on these paths). */
    static <T> Result<T> call(Consumer<BiConsumer<CaspStatus, T>> call) {
        Object[] done = new Object[2];
        call.accept((status, value) -> {
            done[0] = status;
            done[1] = value;
        });
        @SuppressWarnings("unchecked") T value = (T) done[1];
        return new Result<>((CaspStatus) done[0], value);
    }

    static CaspSdk sdk() {
        return CaspSdk.instance();
    }

    @BeforeAll
    static void init() throws Exception {
        KeyStoreStorage storage = new KeyStoreStorage(ID, "secret");
        JavaRestClient unused = new JavaRestClient("http://127.0.0.1:9", false, storage, null);
        assertEquals(0, new CaspInitBuilder(storage, storage).restClient(unused).init().getCode());
    }

    static Stream<String> badActivationFiles() {
        return Stream.of("{\"id\":", server.activationFile("someone-else", null),
                server.activationFile(null, null).replace("AuthenticationKey\":\"", "AuthenticationKey\":\"zz"));
    }

    @Order(1)
    @ParameterizedTest
    @MethodSource("badActivationFiles")
    void refusesABadActivationFile(String file) {
        Result<String> answer = call(done -> sdk().activateOfflineParticipant(file, "code", ID, CaspSdk.DeviceType.BOT, done::accept));
        assertEquals(1, answer.status().getCode());
        assertNull(answer.value());
        assertFalse(sdk().isActivated());
    }

    @Test
    @Order(2)
    void activatesWithTheFileAndTheServerReadsTheAnswer() throws Exception {
        Result<String> answer = call(done -> sdk().activateOfflineParticipant(server.activationFile(ID, "bot"), "code", ID,
                CaspSdk.DeviceType.BOT, done::accept));
        assertEquals(0, answer.status().getCode(), answer.status().getDescription());
        JSONObject request = server.readActivation(answer.value());
        assertEquals("code", request.getString("accessCode"));
        assertEquals("BOT", request.getString("deviceType"));
        assertTrue(sdk().isActivated());
    }

    @Test
    @Order(3)
    void listsAndApprovesTheOperationsFile() throws Exception {
        String file = server.operationsFile(ID, "v1", PARTY, BN);
        Result<List<CaspOperation>> listed = call(done -> sdk().listOfflineOperations(file, done::accept));
        assertEquals(0, listed.status().getCode(), listed.status().getDescription());
        assertEquals(List.of(CaspOperation.Kind.JOIN_VAULT, CaspOperation.Kind.QUORUM_SIGN), listed.value().stream().map(o -> o.kind).toList());

        Result<String> approved = call(done -> sdk().approveOfflineOperations(listed.value(), done::accept));
        assertEquals(0, approved.status().getCode(), approved.status().getDescription());
        JSONObject results = server.readApproval(approved.value());
        assertTrue(results.getJSONObject("v1-join").isEmpty());
        MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
        sha256.update((byte) 2);
        sha256.update(PARTY);
        String expected = Base64.getEncoder().encodeToString(sha256.digest(BN));
        assertEquals(List.of(expected), results.getJSONObject("v1-sign").getJSONArray("signResults").toList());
    }

    @Test
    @Order(4)
    void refusesAFileSignedByAnotherKey() throws Exception {
        String file = server.withOtherSigningKey().operationsFile(ID, "v2", PARTY, BN);
        Result<List<CaspOperation>> listed = call(done -> sdk().listOfflineOperations(file, done::accept));
        assertEquals(1, listed.status().getCode());
        assertNull(listed.value());
    }
}
