package com.eltatec.casp.desktop.signer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.eltatec.casp.desktop.bot.KeyStoreStorage;
import com.eltatec.casp.desktop.signer.network.JavaRestClient;
import com.eltatec.casp.stub.CaspServerStub;
import com.eltatec.utils.Utils;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

/**
 * Shared by the participant SDK tests: the server stand-in (one per test class), a fresh
 * KeyStoreStorage, init through CaspInitBuilder with a JavaRestClient, and online activation.
 */
abstract class ParticipantFixture {
    static final String PASSWORD = "secret";
    static CaspServerStub server;

    @BeforeAll
    static void startServer() throws Exception {
        server = new CaspServerStub(0);
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    /** Storage for a participant id, its {@code <id>.p12} removed first. */
    static KeyStoreStorage newStorage(String id) throws Exception {
        Files.deleteIfExists(Path.of(id + ".p12"));
        return new KeyStoreStorage(id, PASSWORD);
    }

    static CaspStatus init(KeyStoreStorage storage) {
        return new CaspInitBuilder(storage, storage)
                .restClient(new JavaRestClient(server.url(), false, storage, null)).init();
    }

    static CaspStatus activate(String id, String code) throws Exception {
        return status(done -> CaspSdk.instance().activateParticipant(id, code, null, CaspSdk.DeviceType.BOT, done::accept));
    }

    /** A participant added on the server, then init on fresh storage and activated online. */
    static KeyStoreStorage activated(String id) throws Exception {
        server.addParticipant(id, "participant " + id, "code-" + id);
        KeyStoreStorage storage = newStorage(id);
        assertEquals(0, init(storage).getCode());
        assertEquals(0, activate(id, "code-" + id).getCode());
        return storage;
    }

    /** The newest request the server stand-in recorded with this method and endpoint. */
    static CaspServerStub.Request lastRequest(String method, String path) {
        List<CaspServerStub.Request> found = server.requests(method, path);
        return found.get(found.size() - 1);
    }

    /** The operations listed for the activated participant. */
    static List<CaspOperation> operations() throws Exception {
        return await(done -> CaspSdk.instance().operations((status, ops) -> done.accept(ops)));
    }

    /** The listed operation for what an add...Operation of the server stand-in returned. */
    static CaspOperation operation(JSONObject info) throws Exception {
        return operations().stream().filter(op -> op.id.equals(info.getString("operationID"))).findFirst().orElseThrow();
    }

    static CaspStatus join(JSONObject info) throws Exception {
        CaspOperation operation = operation(info);
        return status(done -> CaspSdk.instance().joinVault(operation, done::accept));
    }

    /** The endpoint of a call on an operation, e.g. /ep/operations/op-1/vaultready. */
    static String path(JSONObject info, String call) {
        return "/ep/operations/" + info.getString("operationID") + "/" + call;
    }

    /** What the Party stand-in computes, Base64: SHA-256(prefix || party || bn). */
    static String party(int prefix, byte[] party, byte[] bn) throws Exception {
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        sha.update((byte) prefix);
        sha.update(party);
        return b64(sha.digest(bn));
    }

    /** A signed vault declaration whose payload was changed after signing. */
    static String tampered(String jws) {
        String payload = "{\"dataCollectorsGroups\":{\"dataCollectorsGroups\":[]}}";
        String[] parts = jws.split("\\.");
        return parts[0] + "." + Base64.getUrlEncoder().withoutPadding().encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + "." + parts[2];
    }

    /** The hex X.509 encoding of a fresh EC key: an admin quorum key other than the server's. */
    static String otherKeyHex() throws Exception {
        return Utils.bytesToHex(KeyPairGenerator.getInstance("EC").generateKeyPair().getPublic().getEncoded());
    }

    static String b64(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    /** Runs an asynchronous call and waits for what it hands its listener. */
    static <T> T await(Consumer<Consumer<T>> call) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        call.accept(result::complete);
        return result.get(30, TimeUnit.SECONDS);
    }

    static CaspStatus status(Consumer<Consumer<CaspStatus>> call) throws Exception {
        return await(call);
    }
}
