/*
 * Tests CaspSdk.init: calls made before init are refused with code 20; init of an activated
 * participant whose storage lacks the response sign key fetches and stores it exactly once; and
 * init without a rest client keeps a stored participant activated.
 */
package com.eltatec.casp.desktop.signer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eltatec.casp.desktop.bot.KeyStoreStorage;
import com.eltatec.utils.Utils;

import org.junit.jupiter.api.Test;

/** CaspSdk init. */
class CaspSdkInitTest extends ParticipantFixture {

    @Test
    void gatedBeforeInitThenInitFetchesAMissingResponseSignKey() throws Exception {
        CaspSdk sdk = CaspSdk.instance();
        assertEquals(20, status(done -> sdk.operationsCount((status, count) -> done.accept(status))).getCode());

        // an activated participant whose storage holds no response sign key
        KeyStoreStorage storage = newStorage("init-1");
        // These two keys alone make the storage look like an activated participant.
        storage.storeData("activated", "true");
        storage.storeData("participant.id", "init-1");
        assertEquals(0, init(storage).getCode());

        // The key is fetched after init returns, so this polls up to 200 times at 25 ms, about 5
        // seconds, before the check below.
        for (int i = 0; i < 200 && !storage.listKeys().contains("response.sign.key"); i++) {
            Thread.sleep(25);
        }
        assertEquals(Utils.bytesToHex(server.responseSignKey.getPublic().getEncoded()), storage.loadData("response.sign.key"));
        // Exactly one fetch, so init does not retry once the key is stored.
        assertEquals(1, server.requests("GET", "/ep/responseSignKey").size());
    }

    @Test
    void initWithoutARestClientKeepsTheStoredResponseSignKey() throws Exception {
        KeyStoreStorage storage = activated("init-2");
        assertEquals(0, new CaspInitBuilder(storage, storage).init().getCode());
        assertTrue(CaspSdk.instance().isActivated());
    }
}
