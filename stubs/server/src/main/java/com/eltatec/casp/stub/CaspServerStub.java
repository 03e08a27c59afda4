/*
 * CaspServerStub - STAND-IN for the signing service's server, for this project's tests and the
 * README example. It is not the service: a plain HTTP server on the loopback address that holds
 * participants, vaults, operations and authentication requests in memory and answers the
 * participant SDK's calls (paths under /casp/api/v1.0).
 *
 * What it does:
 * - Activation (POST /ep/participants/{id}/activate) checks the access code (403 when wrong) and
 *   registers the participant's authentication key (EC) and encryption key (RSA), both Base64
 *   X.509; the reply carries responseSignKey.
 * - Every call other than activation, GET /ep/responseSignKey and GET /ep/status must carry a
 *   Signature header that verifies (SHA256withECDSA, DER) with the caller's registered
 *   authentication key over the string JavaRestClient.authenticate signs; otherwise 401.
 * - Every response carries a header Signature: Base64 of the raw r||s ECDSA signature over
 *   SHA-256 of the body, by the response sign key (P-256, its X.509 hex given as responseSignKey),
 *   unless a test has set that key to null.
 * - Each party is sent wrapped to the participant's encryption key: key = a fresh AES-256 key
 *   under RSA/ECB/OAEPwithSHA-256andMGF1Padding, iv 12 bytes, party = AES-GCM ciphertext without
 *   its 16-byte tag, tag (all Base64). Parties are random bytes the stand-in remembers (party()).
 * - A vault made with an admin quorum key has adminQuorumPublicKey (X.509 hex) and a
 *   signedVaultDeclaration: compact JWS, ES256 (raw r||s), payload
 *   {"dataCollectorsGroups":{"dataCollectorsGroups":[{"dataCollectors":[...]}]}}.
 * - Data collectors: activation (POST /dc/{id}/activate, access code checked, keys registered);
 *   a sign operation on a vault whose declaration lists collectors (addDeclaredVault) gives each
 *   of them a pending request (GET /dc/{id}/dataCollection, {} when none); what a collector posts
 *   back goes into that operation's GET .../data as collectedDataGroups, with the collector's
 *   registered key (hex) as dataCollectorDetails.authenticationKey.
 * - It records every request (method, endpoint, headers, body) for tests to read.
 * It takes no part in the multi-party signing maths: it never computes vault signatures.
 * All endpoints are in route(). The offline participant's files are in OfflineParticipantFiles.
 */
package com.eltatec.casp.stub;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public class CaspServerStub {

    /** One request as received; path is the endpoint after /casp/api/v1.0, with its query. */
    public record Request(String method, String path, Headers headers, String body) {
        public String header(String name) {
            return headers.getFirst(name);
        }
    }

    /** A participant as the server knows it; the keys (Base64 X.509) are set at activation. */
    public static class Participant {
        public final String id, name, accessCode;
        public String authenticationKey, encryptionKey, deviceType, pushToken;
        public boolean activated;

        Participant(String id, String name, String accessCode) {
            this.id = id;
            this.name = name;
            this.accessCode = accessCode;
        }
    }

    private interface OperationData {
        JSONObject of(String operationId, Participant participant) throws Exception;
    }

    /** info is what GET /ep/operations lists; data answers GET .../{dataName} for its participant. */
    private record Operation(String participantId, JSONObject info, String dataName, OperationData data) {}

    private record Reply(int status, String body) {}

    private static final String BASE = "/casp/api/v1.0";
    /** The operation fields that make up a sign request, as the SDKs hash it. */
    private static final List<String> SIGN_REQUEST = List.of("publicKeys", "dataToSign", "rawTransactions", "details");
    /** The POST that closes the operation after each kind of data GET. */
    private static final Map<String, String> READY = Map.of("vaultdata", "vaultready",
            "policyvaultdata", "policyvaultready", "quorumdata", "quorumready", "data", "results");

    private final HttpServer http;
    private final SecureRandom random = new SecureRandom();
    /** Signs every response; a test may put another key here, or null to send no Signature header. */
    public volatile KeyPair responseSignKey = newEcKey();
    /** Signs the vault declarations; its public key is sent as adminQuorumPublicKey. */
    public final KeyPair adminQuorumKey = newEcKey();
    /** Registered authentication keys by key id (the participant id). */
    private final Map<String, PublicKey> authKeys = new HashMap<>();
    private final Map<String, Participant> participants = new HashMap<>();
    private final Map<String, JSONObject> vaults = new LinkedHashMap<>();
    private final Map<String, Operation> operations = new LinkedHashMap<>();
    private final Map<String, byte[]> parties = new HashMap<>();
    private final Map<String, JSONObject> authentications = new HashMap<>();
    private final List<Request> requests = new CopyOnWriteArrayList<>();
    private int lastId = 0;

    /** Starts listening on the loopback address; port 0 takes any free port. */
    public CaspServerStub(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /**
     * Port from the first argument, else the system property casp.stub.port, else 8080. Starts
     * the stand-in for the README example, seeded with one participant (id and activation
     * code from the settings casp.stub.participant and casp.stub.code), one vault it is invited
     * to join and one sign operation on that vault whose transaction a Bitcoin handler decodes.
     */
    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("casp.stub.port", "8080"));
        CaspServerStub server = new CaspServerStub(port);
        String participant = System.getProperty("casp.stub.participant", "bot-participant");
        server.addParticipant(participant, "example bot", System.getProperty("casp.stub.code", "123456"));
        server.addVault("example-vault", false);
        server.addJoinVaultOperation(participant, "example-vault", false);
        // an unsigned legacy transaction (one input, one P2PKH output) followed by its sighash type
        String tx = "0100000001" + "11".repeat(32) + "00000000" + "1976a914" + "22".repeat(20) + "88ac" + "ffffffff"
                + "01" + "50c3000000000000" + "1976a914" + "33".repeat(20) + "88ac" + "00000000" + "01000000";
        MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
        byte[] digest = sha256.digest(sha256.digest(java.util.HexFormat.of().parseHex(tx)));
        server.addSignOperation(participant, "example-vault", null, digest).put("rawTransactions", new JSONArray().put(tx));
        System.out.println("server stand-in listening at " + server.url() + " with participant " + participant);
    }

    /** The URL to give JavaRestClient (it adds /casp). */
    public String url() {
        String host = http.getAddress().getAddress().getHostAddress();
        return "http://" + (host.contains(":") ? "[" + host + "]" : host) + ":" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    // ---------------------------------------------------------------- set-up API for tests

    public synchronized Participant addParticipant(String id, String name, String accessCode) {
        Participant participant = new Participant(id, name, accessCode);
        participants.put(id, participant);
        return participant;
    }

    /** A vault as GET /ep/vaults gives it; a test may change the returned object. */
    public synchronized JSONObject addVault(String vaultId, boolean withAdminQuorumKey) throws Exception {
        JSONObject vault = new JSONObject().put("id", vaultId).put("name", "vault " + vaultId)
                .put("status", "ACTIVE").put("deactivatedInVault", "false").put("cryptoCurrencyKind", "BTC");
        if (withAdminQuorumKey) {
            vault.put("adminQuorumPublicKey", hex(adminQuorumKey.getPublic()))
                    .put("signedVaultDeclaration", declaration(new JSONArray()));
        }
        vaults.put(vaultId, vault);
        return vault;
    }

    /** Each add...Operation returns the operation as GET /ep/operations lists it; a test may change it. */
    public synchronized JSONObject addJoinVaultOperation(String participantId, String vaultId, boolean splitParty) {
        byte[] party = newParty(participantId, vaultId, null);
        return addOperation(participantId, vaultId, "JOIN_VAULT", "vaultdata",
                (id, p) -> wrap(party, p).put("vaultID", vaultId).put("splitParty", splitParty));
    }

    /** One spare party per quorum id. */
    public synchronized JSONObject addJoinPolicyVaultOperation(String participantId, String vaultId, boolean splitParty, String... quorumIds) {
        for (String quorumId : quorumIds) {
            newParty(participantId, vaultId, quorumId);
        }
        return addOperation(participantId, vaultId, "JOIN_POLICY_VAULT", "policyvaultdata", (id, p) -> {
            JSONArray spareParties = new JSONArray();
            for (String quorumId : quorumIds) {
                spareParties.put(wrap(party(participantId, vaultId, quorumId), p).put("quorumId", quorumId));
            }
            return declared(vaultId, new JSONObject().put("vaultID", vaultId).put("operationID", id)
                    .put("spareParties", spareParties).put("splitParty", splitParty));
        });
    }

    /** bnToApprove may be null. */
    public synchronized JSONObject addJoinAdminQuorumOperation(String participantId, String vaultId, boolean splitParty, byte[] bnToApprove) {
        byte[] party = newParty(participantId, vaultId, null);
        return addOperation(participantId, vaultId, "JOIN_ADMIN_QUORUM", "quorumdata", (id, p) -> declared(vaultId,
                new JSONObject().put("vaultID", vaultId).put("spareParty", wrap(party, p)).put("splitParty", splitParty))
                .putOpt("bnToApprove", bnToApprove == null ? null : b64(bnToApprove)));
    }

    /** A QUORUM_SIGN operation whose data are the given BNs; policyId may be null. */
    public synchronized JSONObject addSignOperation(String participantId, String vaultId, String policyId, byte[]... bns) {
        JSONArray data = new JSONArray(), dataToSign = new JSONArray();
        for (byte[] bn : bns) {
            data.put(b64(bn));
            dataToSign.put(hex(bn));
        }
        JSONObject info = addOperation(participantId, vaultId, "QUORUM_SIGN", "data", (id, p) -> {
            JSONObject reply = new JSONObject().put("data", data);
            JSONObject vault = vaults.get(vaultId);
            if (vault != null && vault.has("signedVaultDeclaration")) {
                JSONObject op = operations.get(id).info();
                reply.put("signedVaultDeclaration", vault.get("signedVaultDeclaration")).put("operationId", id);
                for (String key : SIGN_REQUEST) {
                    reply.putOpt(key, op.opt(key));
                }
                reply.putOpt("collectedDataGroups", collectedDataGroups(id));
            }
            return reply;
        });
        requestDataCollection(vaultId, info.getString("operationID"));
        return info.putOpt("policyId", policyId).put("dataToSign", dataToSign)
                .put("publicKeys", new JSONArray()).put("rawTransactions", new JSONArray());
    }

    /** The pending authentication request of a participant; description may be null. */
    public synchronized void addAuthenticationRequest(String participantId, byte[] data, String kind, String description) {
        authentications.put(participantId, new JSONObject().put("data", b64(data)).put("kind", kind)
                .putOpt("description", description));
    }

    /** The party sent to a participant for a vault (quorumId null) or a policy's quorum. */
    public synchronized byte[] party(String participantId, String vaultId, String quorumId) {
        return parties.get(participantId + "/" + vaultId + "/" + quorumId);
    }

    /** The recorded requests with this method and endpoint (query included), oldest first. */
    public List<Request> requests(String method, String path) {
        List<Request> found = new ArrayList<>();
        for (Request request : requests) {
            if (request.method().equals(method) && request.path().equals(path)) {
                found.add(request);
            }
        }
        return found;
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        URI uri = exchange.getRequestURI();
        String path = uri.getRawPath().startsWith(BASE) ? uri.getRawPath().substring(BASE.length()) : uri.getRawPath();
        String endpoint = uri.getRawQuery() == null ? path : path + "?" + uri.getRawQuery();
        Headers headers = new Headers();
        headers.putAll(exchange.getRequestHeaders());
        requests.add(new Request(exchange.getRequestMethod(), endpoint, headers, body));

        Reply reply;
        try {
            reply = route(exchange.getRequestMethod(), path, endpoint, headers, body);
        } catch (Exception e) {
            reply = error(400, e.toString());
        }
        byte[] out = reply.body().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        try {
            if (responseSignKey != null) {
                exchange.getResponseHeaders().set("Signature", b64(sign(responseSignKey, out, "SHA256withECDSAinP1363Format")));
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
        exchange.sendResponseHeaders(reply.status(), out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    /** Every endpoint, in one place. */
    private synchronized Reply route(String method, String path, String endpoint, Headers headers, String body) throws Exception {
        String call = method + " " + path;
        Matcher m;
        if ((m = match(call, "POST /ep/participants/([^/]+)/activate")) != null) {
            return activate(m.group(1), new JSONObject(body));
        }
        if ((m = match(call, "POST /dc/([^/]+)/activate")) != null) {
            return activateDataCollector(m.group(1), new JSONObject(body));
        }
        if (call.equals("GET /ep/responseSignKey")) {
            return ok(new JSONObject().put("responseSignPubKey", hex(responseSignKey.getPublic())));
        }
        if (call.equals("GET /ep/status") && endpoint.equals(path)) {
            return ok(new JSONObject().put("status", "OK"));
        }

        // Everything below is signed by the caller's authentication key (WEAK or STRONG).
        String caller = authenticate(method, endpoint, headers, body);
        if (caller == null) {
            return error(401, "the request signature does not verify");
        }
        if (!body.isEmpty()) {
            new JSONObject(body);    // a body must be a JSON object (400 otherwise)
        }
        Participant me = participants.get(caller);
        if (path.startsWith("/ep/") && me == null) {
            return error(403, caller + " is not a participant");
        }
        if ((m = match(call, "(GET|POST) /dc/([^/]+)/dataCollection")) != null) {
            return dataCollection(caller, m.group(1), m.group(2), body);
        }
        if (call.equals("GET /ep/status")) {
            return ok(new JSONObject().put("status", "OK").put("version", "stand-in"));
        }
        if (call.equals("GET /ep/me")) {
            return ok(new JSONObject().put("id", me.id).put("name", me.name).put("status", "ACTIVE"));
        }
        if (call.equals("GET /ep/operations")) {
            return ok(new JSONArray(pending(me.id)));
        }
        if (call.equals("GET /ep/operations/count")) {
            return ok(new JSONObject().put("count", pending(me.id).size()));
        }
        if ((m = match(call, "(GET|POST) /ep/operations/([^/]+)/([a-z]+)")) != null) {
            return operation(me, m.group(1), m.group(2), m.group(3));
        }
        if (call.equals("GET /ep/vaults")) {
            return ok(new JSONArray(vaults.values()));
        }
        if ((m = match(call, "GET /ep/vaults/([^/]+)")) != null) {
            return found(vaults.get(m.group(1)));
        }
        if (call.equals("GET /ep/authentications")) {
            return found(authentications.get(me.id));
        }
        if (call.equals("POST /ep/authentications")) {
            return answerAuthentication(me, new JSONObject(body));
        }
        if (call.equals("PUT /ep/pushtoken")) {
            JSONObject request = new JSONObject(body);
            me.pushToken = request.getString("pushToken");
            me.deviceType = request.getString("deviceType");
            return ok(new JSONObject());
        }
        return error(404, "no such endpoint: " + call);
    }

    private Reply activate(String id, JSONObject request) throws Exception {
        Participant participant = participants.get(id);
        if (participant == null) {
            return error(404, "no such participant: " + id);
        }
        Reply refused = register(id, participant.accessCode, request);
        if (refused != null) {
            return refused;
        }
        participant.authenticationKey = request.getString("authenticationKey");
        participant.encryptionKey = request.getString("encryptionKey");
        participant.deviceType = request.getString("deviceType");
        participant.pushToken = request.optString("pushToken", null);
        participant.activated = true;
        return ok(new JSONObject().put("responseSignKey", hex(responseSignKey.getPublic())));
    }

    /**
     * The activation of a participant or a data collector: checks the access code (403 when it is
     * wrong) and registers the authentication key under the id; null when both keys are valid.
     */
    private Reply register(String id, String accessCode, JSONObject request) throws Exception {
        if (!accessCode.equals(request.getString("accessCode"))) {
            return error(403, "wrong activation code");
        }
        publicKey("RSA", request.getString("encryptionKey"));
        authKeys.put(id, publicKey("EC", request.getString("authenticationKey")));
        return null;
    }

    /**
     * The key id whose registered key verifies the Signature header, over the string
     * JavaRestClient.authenticate builds; null when none does.
     */
    private String authenticate(String method, String endpoint, Headers headers, String body) throws Exception {
        Matcher m = Pattern.compile("keyId=\"([^\"]*)\".*signature=\"([^\"]*)\"").matcher(String.valueOf(headers.getFirst("Signature")));
        if (!m.find() || !authKeys.containsKey(m.group(1))) {
            return null;
        }
        String signed = "(request-target): " + method.toLowerCase() + " " + endpoint + "\ndate: " + headers.getFirst("date") + "\n";
        if (headers.containsKey("SDK-Level")) {
            signed += "sdk-level: " + headers.getFirst("SDK-Level") + "\n";
        }
        if (!body.isEmpty()) {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            signed += "content-type: " + headers.getFirst("Content-Type") + "\ndigest: SHA-256="
                    + b64(MessageDigest.getInstance("SHA-256").digest(bytes)) + "\ncontent-length: " + bytes.length + "\n";
        }
        return verify(authKeys.get(m.group(1)), signed.getBytes(StandardCharsets.UTF_8), Base64.getDecoder().decode(m.group(2)))
                ? m.group(1) : null;
    }

    private Reply operation(Participant me, String method, String id, String name) throws Exception {
        Operation op = operations.get(id);
        if (op == null || !op.participantId().equals(me.id)) {
            return error(404, "no such operation: " + id);
        }
        if (method.equals("GET") && name.equals(op.dataName())) {
            return ok(op.data().of(id, me));
        }
        if (method.equals("POST") && (name.equals(READY.get(op.dataName())) || name.equals("decline"))) {
            operations.remove(id);
            return ok(new JSONObject());
        }
        return error(404, "no such endpoint for operation " + id + ": " + name);
    }

    /** An approval's signature must verify over the request's data; a decline is {}. */
    private Reply answerAuthentication(Participant me, JSONObject answer) throws Exception {
        JSONObject request = authentications.get(me.id);
        if (request == null) {
            return error(404, "no authentication request for " + me.id);
        }
        if (answer.has("signature") && !verify(authKeys.get(me.id), Base64.getDecoder().decode(request.getString("data")),
                Base64.getDecoder().decode(answer.getString("signature")))) {
            return error(400, "the approval signature does not verify");
        }
        authentications.remove(me.id);
        return ok(new JSONObject());
    }

    // ---------------------------------------------------------------- data collectors

    /** A data collector as the server knows it; the keys (Base64 X.509) are set at activation. */
    public static class DataCollector {
        public final String id, accessCode;
        public String authenticationKey, encryptionKey;
        public boolean activated;

        DataCollector(String id, String accessCode) {
            this.id = id;
            this.accessCode = accessCode;
        }
    }

    /** The attributes each data collection request asks for. */
    public static final List<String> ATTRIBUTES = List.of("purpose");
    private final Map<String, DataCollector> dataCollectors = new HashMap<>();
    /** Collector ids that each declared vault lists. */
    private final Map<String, Set<String>> vaultCollectors = new HashMap<>();
    /** Pending requests by collector id, oldest first: operationId and creationTime. */
    private final Map<String, List<JSONObject>> collectionRequests = new HashMap<>();
    /** What the collectors posted, by operation id, as collectedData items. */
    private final Map<String, JSONArray> collected = new HashMap<>();

    public synchronized DataCollector addDataCollector(String id, String accessCode) {
        DataCollector collector = new DataCollector(id, accessCode);
        dataCollectors.put(id, collector);
        return collector;
    }

    /**
     * A vault with the admin quorum key whose signed declaration lists these collectors with these
     * authentication keys (id to X.509 hex); its sign operations ask each of them for data.
     */
    public synchronized JSONObject addDeclaredVault(String vaultId, Map<String, String> dataCollectorKeys) throws Exception {
        JSONArray declared = new JSONArray();
        dataCollectorKeys.forEach((id, key) -> declared.put(new JSONObject().put("id", id).put("authenticationKey", key)));
        vaultCollectors.put(vaultId, dataCollectorKeys.keySet());
        return addVault(vaultId, true).put("signedVaultDeclaration", declaration(declared));
    }

    private Reply activateDataCollector(String id, JSONObject request) throws Exception {
        DataCollector collector = dataCollectors.get(id);
        if (collector == null) {
            return error(404, "no such data collector: " + id);
        }
        Reply refused = register(id, collector.accessCode, request);
        if (refused != null) {
            return refused;
        }
        collector.authenticationKey = request.getString("authenticationKey");
        collector.encryptionKey = request.getString("encryptionKey");
        collector.activated = true;
        return ok(new JSONObject());
    }

    private void requestDataCollection(String vaultId, String operationId) {
        for (String id : vaultCollectors.getOrDefault(vaultId, Set.of())) {
            collectionRequests.computeIfAbsent(id, k -> new ArrayList<>())
                    .add(new JSONObject().put("operationId", operationId).put("creationTime", System.currentTimeMillis()));
        }
    }

    /** GET: the oldest pending request, {} when none; POST: a collector's result for one of them. */
    private Reply dataCollection(String caller, String method, String id, String body) throws Exception {
        if (!id.equals(caller) || !dataCollectors.containsKey(id)) {
            return error(403, caller + " is not data collector " + id);
        }
        List<JSONObject> pending = collectionRequests.getOrDefault(id, new ArrayList<>());
        if (method.equals("GET")) {
            if (pending.isEmpty()) {
                return ok(new JSONObject());
            }
            JSONObject operation = pending.get(0);
            JSONObject info = operations.get(operation.getString("operationId")).info();
            JSONObject vault = vaults.get(info.getString("vaultID")), signRequest = new JSONObject();
            for (String key : SIGN_REQUEST) {
                signRequest.putOpt(key, info.opt(key));
            }
            return ok(new JSONObject().put("operation", operation).put("signRequest", signRequest.toString())
                    .put("vault", new JSONObject().put("id", vault.get("id")).put("name", vault.get("name"))
                            .put("signedVaultDeclaration", vault.get("signedVaultDeclaration")))
                    .put("attributes", new JSONArray(ATTRIBUTES)));
        }
        JSONObject result = new JSONObject(body);
        String operationId = result.getString("operationId");
        if (!pending.removeIf(request -> request.getString("operationId").equals(operationId))) {
            return error(404, "no data collection request for " + operationId);
        }
        collected.computeIfAbsent(operationId, k -> new JSONArray()).put(new JSONObject()
                .put("data", result.getJSONObject("attributes"))
                .put("dataCollectorDetails", new JSONObject().put("id", id).put("authenticationKey", hex(authKeys.get(id))))
                .put("signedUniqueData", result.getString("signedUniqueDataItem")));
        return ok(new JSONObject());
    }

    /** null until a collector has posted data for the operation. */
    private JSONObject collectedDataGroups(String operationId) {
        JSONArray items = collected.get(operationId);
        return items == null ? null : new JSONObject().put("dataCollectionGroups",
                new JSONArray().put(new JSONObject().put("collectedData", items)));
    }

    // ---------------------------------------------------------------- helpers

    private JSONObject addOperation(String participantId, String vaultId, String kind, String dataName, OperationData data) {
        String id = "op-" + (++lastId);
        JSONObject info = new JSONObject().put("operationID", id).put("vaultID", vaultId).put("operationKind", kind)
                .put("operationDescription", kind + " " + vaultId).put("vaultName", "vault " + vaultId);
        operations.put(id, new Operation(participantId, info, dataName, data));
        return info;
    }

    private List<JSONObject> pending(String participantId) {
        List<JSONObject> found = new ArrayList<>();
        for (Operation op : operations.values()) {
            if (op.participantId().equals(participantId)) {
                found.add(op.info());
            }
        }
        return found;
    }

    private byte[] newParty(String participantId, String vaultId, String quorumId) {
        byte[] party = new byte[32];
        random.nextBytes(party);
        parties.put(participantId + "/" + vaultId + "/" + quorumId, party);
        return party;
    }

    /** Adds the vault's admin quorum key and signed declaration, when it has them. */
    private JSONObject declared(String vaultId, JSONObject reply) {
        JSONObject vault = vaults.get(vaultId);
        if (vault != null) {
            reply.putOpt("adminQuorumPublicKey", vault.opt("adminQuorumPublicKey"))
                    .putOpt("signedVaultDeclaration", vault.opt("signedVaultDeclaration"));
        }
        return reply;
    }

    private String declaration(JSONArray dataCollectors) throws Exception {
        JSONObject payload = new JSONObject().put("dataCollectorsGroups", new JSONObject().put("dataCollectorsGroups",
                new JSONArray().put(new JSONObject().put("dataCollectors", dataCollectors))));
        Base64.Encoder url = Base64.getUrlEncoder().withoutPadding();
        String input = url.encodeToString("{\"alg\":\"ES256\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + url.encodeToString(payload.toString().getBytes(StandardCharsets.UTF_8));
        return input + "." + url.encodeToString(sign(adminQuorumKey, input.getBytes(StandardCharsets.UTF_8), "SHA256withECDSAinP1363Format"));
    }

    private JSONObject wrap(byte[] party, Participant participant) throws Exception {
        return wrap(party, publicKey("RSA", participant.encryptionKey));
    }

    /** key (a fresh AES key under RSA-OAEP to encryptionKey), iv, tag, party (the AES-GCM ciphertext). */
    static JSONObject wrap(byte[] party, PublicKey encryptionKey) throws Exception {
        byte[] aesKey = new byte[32], iv = new byte[12];
        SecureRandom random = new SecureRandom();
        random.nextBytes(aesKey);
        random.nextBytes(iv);
        Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new GCMParameterSpec(128, iv));
        byte[] sealed = aes.doFinal(party);
        Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPwithSHA-256andMGF1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, encryptionKey);
        return new JSONObject().put("key", b64(rsa.doFinal(aesKey))).put("iv", b64(iv))
                .put("tag", b64(Arrays.copyOfRange(sealed, sealed.length - 16, sealed.length)))
                .put("party", b64(Arrays.copyOf(sealed, sealed.length - 16)));
    }

    static KeyPair newEcKey() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"));
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] sign(KeyPair key, byte[] data, String algorithm) throws Exception {
        Signature signer = Signature.getInstance(algorithm);
        signer.initSign(key.getPrivate());
        signer.update(data);
        return signer.sign();
    }

    /** SHA256withECDSA, DER signature. */
    static boolean verify(PublicKey key, byte[] data, byte[] der) throws Exception {
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(key);
        verifier.update(data);
        try {
            return verifier.verify(der);
        } catch (SignatureException e) {
            return false;
        }
    }

    static PublicKey publicKey(String algorithm, String base64) throws Exception {
        return KeyFactory.getInstance(algorithm).generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(base64)));
    }

    private static Matcher match(String call, String pattern) {
        Matcher m = Pattern.compile(pattern).matcher(call);
        return m.matches() ? m : null;
    }

    private static Reply ok(Object json) {
        return new Reply(200, json.toString());
    }

    private static Reply found(JSONObject json) {
        return json == null ? error(404, "not found") : ok(json);
    }

    private static Reply error(int status, String details) {
        return new Reply(status, new JSONObject().put("title", "HTTP " + status).put("details", details).toString());
    }

    static String b64(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    static String hex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private static String hex(PublicKey key) {
        return hex(key.getEncoded());
    }
}
