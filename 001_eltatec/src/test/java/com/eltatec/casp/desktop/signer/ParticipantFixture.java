package com.eltatec.casp.desktop.signer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.eltatec.casp.desktop.bot.KeyStoreStorage;
import com.eltatec.casp.desktop.signer.network.JavaRestClient;
import com.eltatec.casp.stub.CaspServerStub;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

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
