/*
 * Links a quorum id to cleartext party bytes and a split flag, and round-trips them through JSON
 * with the bytes as base64. PolicyVault keys each policy by getPolicyId, which returns the quorum
 * id. approve passes the party bytes and the caller's data to Party.response for a split party, or
 * otherwise to Party.partyResults.
 */
package com.eltatec.casp.desktop.signer.internal;

import com.fasterxml.jackson.databind.JsonNode;
import com.eltatec.casp.desktop.signer.crypto.Party;
import com.eltatec.casp.desktop.signer.errors.NativeCryptoException;
import com.eltatec.utils.Base64Converter;
import com.eltatec.utils.Utils;

import java.io.IOException;

public class Policy {
    private String quorumId;
    private byte[] cleartextParty;
    private final boolean splitParty;
    public static final String QUORUM_ID = "quorumId";
    public static final String CLEARTEXT_PARTY = "cleartextParty";
    private static final String SPLIT_SHARE = "split.share";
    
    public Policy(String quorumId, byte[] cleartextParty, boolean splitParty) {
        this.quorumId = quorumId;
        this.cleartextParty = cleartextParty;
        this.splitParty = splitParty;
    }

    public String serialize() {
    	
        return Utils.getMapper().createObjectNode()
                .put(QUORUM_ID, quorumId)
                .put(CLEARTEXT_PARTY, Base64Converter.toBase64(cleartextParty))
                .put(SPLIT_SHARE, splitParty)
                .toString();
    }

    public static Policy deserialize(String json) throws IOException {
        JsonNode archive = Utils.getMapper().readTree(json);
        // A missing split.share key reads as false.
        boolean splitShare = archive.has(SPLIT_SHARE) && archive.get(SPLIT_SHARE).asBoolean();
        // If quorumId or cleartextParty is missing, get returns null and this throws
        // NullPointerException instead of IOException.
        return new Policy(archive.get(QUORUM_ID).asText(), Base64Converter.fromBase64(archive.get(CLEARTEXT_PARTY).asText()), splitShare);
    }

    public String getPolicyId() {
        return quorumId;
    }

    public byte[] approve(byte[] data) throws NativeCryptoException {
        if(splitParty) {
            return Party.response(cleartextParty, data);
        }
        return Party.partyResults(cleartextParty, data); 
    }
}
