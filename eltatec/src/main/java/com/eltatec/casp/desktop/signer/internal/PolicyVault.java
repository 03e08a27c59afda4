/*
 * Keeps a vault id, an optional admin quorum, an optional pinned admin quorum public key and a map
 * of policies keyed by quorum id, and round-trips all of them through JSON. serialize stores each
 * AdminQuorum and Policy as its own JSON string inside the outer object. deserialize parses those
 * strings back with AdminQuorum.dserialize and Policy.deserialize.
 */
package com.eltatec.casp.desktop.signer.internal;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.eltatec.utils.Utils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;

public class PolicyVault {
    private static final String VAULT_ID = "VAULT_ID";
    private static final String ADMIN_QUORUM = "ADMIN_QUORUM";
    private static final String POLICIES = "POLICIES";
    private static final String ADMIN_QUORUM_PUBLIC_KEY = "ADMIN_QUORUM_PUBLIC_KEY";
    private String vaultId;
    private Optional<AdminQuorum> adminQuorum = Optional.empty();
    private Map<String, Policy> policies = new HashMap<>();
    private Optional<String> adminQuorumPublicKey = Optional.empty();
    
    /**
     * Verifies the admin key
     * 
     * This will book mark key on first use, and will verify there is no change afterwards
     * 
     * @param adminQuorumPublicKey the admin quorum public key to store or compare
     * @return true if the key was stored or matches the stored key (case-insensitive)
     */
    public boolean setAndCheckAdminQuorumPublicKey(String adminQuorumPublicKey) {
    	
    	// The first call stores the key and returns true. Later calls only compare, so stored
    	// "AB12" and given "ab12" gives true. A null key throws on the first call through
    	// Optional.of, and gives false on later calls.
    	if(!this.adminQuorumPublicKey.isPresent()) {
    		this.adminQuorumPublicKey = Optional.of(adminQuorumPublicKey);
    		return true;
    	}
    	
    	return this.adminQuorumPublicKey.get().equalsIgnoreCase(adminQuorumPublicKey);
    	
    }

    public PolicyVault(String vaultId) {
        this.vaultId = vaultId;
    }

    public PolicyVault() {
    }

    public String getVaultId() {
        return vaultId;
    }

    public void setVaultId(String vaultId){
        this.vaultId = vaultId;
    }

    /**
     * Optional.of throws NullPointerException for a null quorum; a later call replaces the earlier
     * quorum.
     */
    public void setAdminQuorum(AdminQuorum adminQuorum) {
        this.adminQuorum = Optional.of(adminQuorum);
    }

    public Optional<AdminQuorum> getAdminQuorum() {
        return adminQuorum;
    }

    public String serialize() {
        ObjectNode archive = Utils.getMapper().createObjectNode();
        archive.put(VAULT_ID, vaultId);
        // The quorum is nested as a JSON string rather than an object, which is why deserialize
        // reads it with asText.
        adminQuorum.ifPresent(adminQuorum -> archive.put(ADMIN_QUORUM, adminQuorum.serialize()));
        adminQuorumPublicKey.ifPresent(key -> archive.put(ADMIN_QUORUM_PUBLIC_KEY, key));
        ObjectNode policiesArchive = Utils.getMapper().createObjectNode();
        // Each policy's map key, its quorum id, becomes the field name, and its value is the
        // policy's own JSON string.
        policies.forEach((key, value) -> policiesArchive.put(key, value.serialize()));
        archive.set(POLICIES, policiesArchive);
        return archive.toString();
    }

    public void addPolicy(Policy policy) {
        // A policy whose id is already present replaces the stored one, so there is at most one
        // policy per id.
        policies.put(policy.getPolicyId(), policy);
    }

    public Policy getPolicy(String policyId) {
        // An unknown id throws an unchecked RuntimeException instead of returning null.
        if (!policies.containsKey(policyId)) {
            throw new RuntimeException("policy not found. storage mismatch");
        }
        return policies.get(policyId);
    }

    public static PolicyVault deserialize(String data) throws IOException {
        JsonNode archive = Utils.getMapper().readTree(data);
        PolicyVault policyVault = new PolicyVault(archive.get(VAULT_ID).asText()); // vault id is mandatory field
        if (archive.has(ADMIN_QUORUM)) {
            policyVault.setAdminQuorum(AdminQuorum.dserialize(archive.get(ADMIN_QUORUM).asText()));
        }

        if (archive.has(ADMIN_QUORUM_PUBLIC_KEY)) {
            // The vault is new here, so this always stores the key and its true result is not
            // needed.
            policyVault.setAndCheckAdminQuorumPublicKey(archive.get(ADMIN_QUORUM_PUBLIC_KEY).asText());
        }

        if (archive.has(POLICIES)) {
            JsonNode policies = archive.get(POLICIES);
            // iterate over the json obj
            Iterator<Map.Entry<String, JsonNode>> iter = policies.fields();
            // Outer field names are not used; each policy is re-keyed by the quorumId inside its
            // own JSON through addPolicy.
            while(iter.hasNext()){
                policyVault.addPolicy(Policy.deserialize(iter.next().getValue().asText()));
            }
        }

        return policyVault;
    }

    public Optional<String> getAdminQuorumPublicKey() {
        return adminQuorumPublicKey;
    }
}
