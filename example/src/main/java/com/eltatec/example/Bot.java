/*
 * Command-line bot that initialises the CASP SDK on a key store named after the participant,
 * activates the participant unless the SDK already reports it activated, then fetches the pending
 * operations once and handles each in turn. Join operations are joined, and sign operations are
 * approved or declined according to the transaction handlers. Every asynchronous SDK call is
 * turned into a blocking one through call(), so the steps run strictly in order. The process then
 * releases the SDK and exits.
 */
package com.eltatec.example;

import com.eltatec.casp.desktop.bot.KeyStoreStorage;
import com.eltatec.casp.desktop.signer.CaspInitBuilder;
import com.eltatec.casp.desktop.signer.CaspOperation;
import com.eltatec.casp.desktop.signer.CaspSdk;
import com.eltatec.casp.desktop.signer.CaspStatus;
import com.eltatec.casp.desktop.signer.network.JavaRestClient;
import com.eltatec.casp.service.txhandlers.BitcoinMainNetTransactionHandler;
import com.eltatec.casp.service.txhandlers.BitcoinTestNetTransactionHandler;
import com.eltatec.casp.service.txhandlers.EthereumMainNetTransactionHandler;
import com.eltatec.casp.service.txhandlers.EthereumRopstenTransactionHandler;
import com.eltatec.casp.service.txhandlers.RippleMainNetTransactionHandler;
import com.eltatec.casp.service.txhandlers.RippleTestNetTransactionHandler;
import com.eltatec.casp.service.txhandlers.TransactionHandler;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

/**
 * Example bot: activates a participant if needed, joins the vaults it is invited to, and approves
 * a sign operation when a transaction handler decodes and verifies it, declining it otherwise.
 * Usage: Bot serverUrl participantId activationCode (the key store password is taken from the
 * environment variable BOT_KEYSTORE_PASSWORD).
 */
public class Bot {

    /**
     * The order matters: the first handler whose canDecode accepts the raw transactions is the
     * only one asked to verify them.
     */
    private static final List<TransactionHandler> HANDLERS = List.of(
            new BitcoinMainNetTransactionHandler(), new BitcoinTestNetTransactionHandler(),
            new EthereumMainNetTransactionHandler(), new EthereumRopstenTransactionHandler(),
            new RippleMainNetTransactionHandler(), new RippleTestNetTransactionHandler());

    public static void main(String[] args) throws Exception {
        String serverUrl = args[0], participantId = args[1], activationCode = args[2];
        // When BOT_KEYSTORE_PASSWORD is unset, a fixed default password opens the key store.
        String password = System.getenv().getOrDefault("BOT_KEYSTORE_PASSWORD", "bot-password");

        KeyStoreStorage storage = new KeyStoreStorage(participantId, password);
        JavaRestClient client = new JavaRestClient(serverUrl, false, storage, null);
        // The init status is only printed; a failed init does not stop the run here.
        print("init", new CaspInitBuilder(storage, storage).restClient(client).init());
        CaspSdk sdk = CaspSdk.instance();

        if (sdk.isActivated()) {
            System.out.println("participant " + sdk.participantID() + " is already activated");
        } else {
            CaspStatus activation = call(done -> sdk.activateParticipant(participantId, activationCode, null, CaspSdk.DeviceType.BOT, done::accept));
            print("activate " + participantId, activation);
            // A failed activation ends the process with status 1 before any operation is fetched.
            if (activation.getCode() != CaspStatus.DY_SUCCESS) {
                System.exit(1);
            }
        }

        CompletableFuture<List<CaspOperation>> operations = new CompletableFuture<>();
        sdk.operations((status, ops) -> {
            print("operations", status);
            // A null list from the listener becomes an empty one, so the loop simply runs zero
            // times.
            operations.complete(ops == null ? List.of() : ops);
        });
        // get() has no timeout, so the bot waits for as long as the listener takes to be called.
        for (CaspOperation operation : operations.get()) {
            System.out.println("operation " + operation.id + " " + operation.kind + " on vault " + operation.vaultId);
            switch (operation.kind) {
                // The three join kinds fall through to the same joinVault call.
                case JOIN_VAULT:
                case JOIN_POLICY_VAULT:
                case JOIN_ADMIN_QUORUM:
                    print("join vault " + operation.vaultId, call(done -> sdk.joinVault(operation, done::accept)));
                    break;
                case QUORUM_SIGN:
                    TransactionHandler handler = HANDLERS.stream().filter(h -> h.canDecode(operation.rawTransactions)).findFirst().orElse(null);
                    // An operation is approved only when a handler both decodes and verifies it;
                    // one that no handler decodes is declined, not skipped.
                    if (handler != null && handler.verify(operation.dataToSign, operation.rawTransactions)) {
                        System.out.println("verified " + handler.getSupportedLedger() + " transaction");
                        print("approve " + operation.id, call(done -> sdk.approveOperation(operation, done::accept)));
                    } else {
                        System.out.println("no handler verifies the transaction");
                        print("decline " + operation.id, call(done -> sdk.declineOperation(operation, done::accept)));
                    }
                    break;
                // Any other kind is left untouched and stays pending on the server.
                default:
                    System.out.println("skipped");
            }
        }
        // The SDK is released before the explicit exit.
        CaspSdk.release();
        System.exit(0);
    }

    /**
     * Adapts a listener-based SDK call to a blocking one; with no timeout, a listener that is
     * never called blocks the bot for good.
     */
    private static CaspStatus call(Consumer<Consumer<CaspStatus>> request) throws Exception {
        CompletableFuture<CaspStatus> result = new CompletableFuture<>();
        request.accept(result::complete);
        return result.get();
    }

    private static void print(String step, CaspStatus status) {
        // A failure shows the status code and description; success is printed as just ok.
        System.out.println(step + ": " + (status.getCode() == CaspStatus.DY_SUCCESS ? "ok" : "failed (" + status.getCode() + " " + status.getDescription() + ")"));
    }
}
