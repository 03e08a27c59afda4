/*
 * Holds a party byte array and a split flag, stored by PolicyVault as a nested JSON string.
 * serialize writes the bytes as base64 next to the flag, and dserialize reads back only the party
 * and split.share entries. approve hands the party bytes and the input to one of the two native
 * Party calls, chosen by the flag.
 */
package com.eltatec.casp.desktop.signer.internal;

import com.fasterxml.jackson.databind.JsonNode;
import com.eltatec.casp.desktop.signer.crypto.Party;
import com.eltatec.casp.desktop.signer.errors.NativeCryptoException;
import com.eltatec.utils.Base64Converter;
import com.eltatec.utils.Utils;

import java.io.IOException;

public class AdminQuorum {
    private byte[] clearTextParty;
    private boolean splitParty;
    private static final String ID = "id";
    private static final String PARTY = "party";
    private static final String SPLIT_SHARE = "split.share";

    public AdminQuorum(byte[] cleartextParty, boolean splitParty) {
        this.clearTextParty = cleartextParty;
        this.splitParty = splitParty;
    }

    public String serialize() {
        return Utils.getMapper().createObjectNode()
                .put(ID, splitParty)
                .put(PARTY, Base64Converter.toBase64(clearTextParty))
                .put(SPLIT_SHARE, splitParty)
                .toString();
    }

    public byte[] approve(byte[] bnToApprove) throws NativeCryptoException {
        // A split party goes through Party.response; otherwise Party.partyResults is used, each
        // with the same two arguments.
        if (splitParty) {
            return Party.response(clearTextParty, bnToApprove);
        }
        return Party.partyResults(clearTextParty, bnToApprove);
    }

    public static AdminQuorum dserialize(String serializedData) throws IOException {
        JsonNode archive = Utils.getMapper().readTree(serializedData);
        // A missing split.share key reads as false, so archives without it rebuild as non-split.
        boolean splitShare = archive.has(SPLIT_SHARE) && archive.get(SPLIT_SHARE).asBoolean();        
        // A missing party key makes get return null, so this throws NullPointerException rather
        // than IOException.
        return new AdminQuorum(Base64Converter.fromBase64(archive.get(PARTY).asText()), splitShare);
    }
}
