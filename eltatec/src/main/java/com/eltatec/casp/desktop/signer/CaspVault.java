/*
 * Parses one vault record from a JSON object into mostly public final fields. id, name and status
 * are required, along with a deactivatedInVault flag that is read as text. description, publicKey
 * and details become null when absent or JSON null, and cryptoCurrencyKind stays null in the same
 * cases. addresses holds at most one entry, mapping an address to its optional name. The copy
 * constructor copies the scalar fields and addresses but not attributes.
 */
package com.eltatec.casp.desktop.signer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is a CASP vault class.
 */
@SuppressWarnings("unused")
public class CaspVault {
    public final Map<String, String> attributes = new HashMap<>();
    public final Map<String, String> addresses = new HashMap<>();
    public final String id;
    public final String name;
    /**
     * The only non-final scalar field, so it can be reassigned after construction.
     */
    public String cryptoCurrencyKind;
    public final String description, publicKey, status;
    public final boolean deactivatedInVault;

    private final String details;

    public CaspVault(JSONObject response) throws JSONException {

        id = response.getString("id");
        name = response.getString("name");

        // isNull is true for both a missing key and a JSON null, so either case leaves this field
        // null.
        if(!response.isNull("cryptoCurrencyKind")) {
            cryptoCurrencyKind = response.getString("cryptoCurrencyKind");
        }
        if(response.has("description") && !response.isNull("description")) {
            description = response.getString("description");
        }else{
            description = null;
        }

        if(response.has("publicKey") && !response.isNull("publicKey")) {
            publicKey = response.getString("publicKey");
        }else{
            publicKey = null;
        }

        status = response.getString("status");
        // Only a case-insensitive "true" gives true, so "TRUE" yields true and "yes" yields false.
        // A missing key throws JSONException.
        deactivatedInVault = response.getString("deactivatedInVault").toLowerCase().equals("true");

        if(response.has("details") && !response.isNull("details")) {
            details=response.getString("details");
        }else{
            details=null;
        }

        if (response.has("addresses") && !response.isNull("addresses")) {
            JSONObject addresses = response.getJSONObject("addresses");
            // addresses is read as a single object, not an array, so the map holds at most one
            // entry. The address text is the key and must be present; the name defaults to an
            // empty string.
            String addressName = addresses.optString("addressName", "");
            String address = addresses.getString("address");
            this.addresses.put(address, addressName);
        }

        // Guarded by has alone, so an explicit JSON null here makes getJSONObject throw
        // JSONException.
        if(response.has("attributes")) {
            JSONObject vaultAttributes = response.getJSONObject("attributes");
            for (Iterator<String> it = vaultAttributes.keys(); it.hasNext(); ) {
                String key = it.next();
                attributes.put(key, vaultAttributes.getString(key));
            }
        }
    }

    /**
     * Copies each address entry into this vault's own map, so later changes to either map do not
     * affect the other. attributes is not copied and starts empty.
     */
    public CaspVault(CaspVault vault) {
        this.id = vault.id;
        this.name = vault.name;
        this.cryptoCurrencyKind = vault.cryptoCurrencyKind;
        this.description = vault.description;
        this.publicKey = vault.publicKey;
        this.status = vault.status;
        this.deactivatedInVault = vault.deactivatedInVault;
        this.details = vault.details;

        for (Map.Entry<String, String> addressElement : vault.addresses.entrySet()) {
            String key = addressElement.getKey();
            String value = addressElement.getValue();
            this.addresses.put(key, value);
        }
    }

    @Override
    public String toString() {
        return "CaspVault{" +
                "addresses=" + addresses +
                ", id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", cryptoCurrencyKind='" + cryptoCurrencyKind + '\'' +
                ", description='" + description + '\'' +
                ", publicKey='" + publicKey + '\'' +
                ", status='" + status + '\'' +
                ", deactivatedInVault=" + deactivatedInVault +
                ", details=" + details +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CaspVault caspVault = (CaspVault) o;
        // attributes is left out of equality and hashing, so two vaults that differ only in
        // attributes compare equal.
        return deactivatedInVault == caspVault.deactivatedInVault &&
                Objects.equals(addresses, caspVault.addresses) &&
                Objects.equals(id, caspVault.id) &&
                Objects.equals(name, caspVault.name) &&
                Objects.equals(cryptoCurrencyKind, caspVault.cryptoCurrencyKind) &&
                Objects.equals(description, caspVault.description) &&
                Objects.equals(publicKey, caspVault.publicKey) &&
                Objects.equals(details, caspVault.details) &&
                Objects.equals(status, caspVault.status);
    }

    @Override
    public int hashCode() {
        return Objects.hash(addresses, id, cryptoCurrencyKind, name, description, publicKey, status, deactivatedInVault, details);
    }
}
