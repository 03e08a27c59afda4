/*
 * Parses one operation record from a JSON object into fields that callers read directly. The
 * constructor requires operationID, vaultID, operationKind and operationDescription, and getString
 * throws JSONException when any is missing. An unrecognized kind is logged and rethrown as a
 * RuntimeException. Other fields are optional: lists stay empty, most strings default to an empty
 * string, and the joining participant fields default to null. details may hold base64-encoded JSON
 * and is decoded only when the decoded text starts with '{'.
 */
package com.eltatec.casp.desktop.signer;

import com.fasterxml.jackson.core.type.TypeReference;
import com.eltatec.utils.Base64Converter;
import com.eltatec.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CaspOperation {
    private static final String TAG = CaspOperation.class.getSimpleName();
    public final String id;
    public final String vaultId;
    public final Kind kind;
    public final String description;
    public final List<String> publicKeys = new ArrayList<>();
    public final List<String> rawTransactions = new ArrayList<>();
    public final List<Object> transactionsDetails = new ArrayList<>();
    public final List<String> dataToSign = new ArrayList<>();
    public final String ledgerHashAlgorithm;
    public final String details;
    public final String policyVaultDeclaration;
    public final String policyId;
    public final String joiningParticipantID;
    public final String joiningParticipantName;
    /**
     * These four collections are not final, so callers may replace them after parsing.
     */
    public Map<String, String> newVaultAttributes = new HashMap<>();
    public Map<String, String> oldVaultAttributes = new HashMap<>();
    public List<DataCollectorsGroups> newVaultDataCollectorsGroups = new ArrayList<>();
    public List<DataCollectorsGroups> oldVaultDataCollectorsGroups = new ArrayList<>();
    public final List<IndexNofPair> indexNofPairs = new ArrayList<>();
    public final String vaultName;
    /**
     * Set only through the two-argument constructor; the one-argument form leaves it null.
     */
    final String data;
    public final List<Integer> decimals = new ArrayList<>();


    public CaspOperation(JSONObject json) throws JSONException {
        // Delegates with a null data value.
        this(json, null);
    }

    public CaspOperation(JSONObject json, String data) throws JSONException {
        this.data = data;
        id = json.getString("operationID");
        vaultId = json.getString("vaultID");
        try {
            // valueOf needs the exact constant name, such as "QUORUM_SIGN"; any other spelling or
            // case throws IllegalArgumentException, which is logged with the indented JSON and
            // rethrown unchecked. A missing operationKind key throws JSONException from getString
            // before valueOf runs.
            kind = Kind.valueOf(json.getString("operationKind"));
        } catch (IllegalArgumentException e) {
            String err = "failed to parse operation, unknown operation kind: " + json.getString("operationKind");
            CaspLog.e(TAG, err);
            CaspLog.e(TAG, json.toString(2));
            throw new RuntimeException(err);
        }


        // optJSONArray returns null when the key is absent, so a missing list leaves indexNofPairs
        // empty. Each entry present must carry integer index and numberOfFragments, or getInt
        // throws.
        JSONArray indexNofListJson = json.optJSONArray("indexNofPairs");
        if (indexNofListJson != null) {
            for (int i = 0; i < indexNofListJson.length(); i++) {
                JSONObject indexNofPair = indexNofListJson.getJSONObject(i);
                indexNofPairs.add(new IndexNofPair(indexNofPair.getInt("index"), indexNofPair.getInt("numberOfFragments")));
            }
        }

        description = json.getString("operationDescription");


        // An absent key and an explicit JSON null are both skipped here. Each element must be a
        // string, or the cast throws ClassCastException; the same holds for dataToSign and
        // publicKeys below.
        if(json.has("rawTransactions") && !json.isNull("rawTransactions")) {
            JSONArray rawTransactionsArray = json.getJSONArray("rawTransactions");
            for (int i = 0; i < rawTransactionsArray.length(); i++) {
                rawTransactions.add((String) rawTransactionsArray.opt(i));
            }
        }

        if(json.has("dataToSign") && !json.isNull("dataToSign")){
            JSONArray dataToSignArray = json.getJSONArray("dataToSign");
            for (int i = 0; i < dataToSignArray.length(); i++) {
                dataToSign.add((String) dataToSignArray.get(i));
            }
        }

        if(json.has("publicKeys") && !json.isNull("publicKeys")) {
            JSONArray publicKeysJson = json.getJSONArray("publicKeys");
            for (int i = 0; i < publicKeysJson.length(); i++) {
                publicKeys.add((String) publicKeysJson.get(i));
            }
        }

        if(json.has("ledgerHashAlgorithm") && !json.isNull("ledgerHashAlgorithm"))
        {
            ledgerHashAlgorithm=json.getString("ledgerHashAlgorithm");
        } else {
            ledgerHashAlgorithm = "";
        }

        if (json.has("decimals") && !json.isNull("decimals")) {
            JSONArray decimalsArray = json.getJSONArray("decimals");
            for (int i = 0; i < decimalsArray.length(); i++) {
                // Each element must be held as an Integer, or the cast throws ClassCastException.
                decimals.add((Integer) decimalsArray.get(i));
            }
        }

        if(json.has("details") && !json.isNull("details"))
        {
            String jsonString =json.getString("details");

            if(jsonString!=null && !jsonString.isEmpty())
            {
                // details is tried as base64 first. If the decoded text begins with '{', it is
                // kept as JSON text; otherwise the raw field value is stored unchanged. So an
                // encoded JSON object is stored decoded, while any other value stays as received.
                String base64DecodedData = new String(Base64Converter.fromBase64(jsonString));
                if (base64DecodedData != null && !base64DecodedData.isEmpty() && base64DecodedData.charAt(0) == '{') {
                    details = base64DecodedData;
                } else {
                    details = json.getString("details");
                }
            } else {
                // An empty details string is stored as empty without decoding.
                details = "";
            }

        }else {
            details ="";
        }

        if(json.has("policyVaultDeclaration") && !json.isNull("policyVaultDeclaration"))
        {
            policyVaultDeclaration=json.getString("policyVaultDeclaration");
        } else {
            policyVaultDeclaration="";
        }
        if(json.has("policyId") && !json.isNull("policyId"))
        {
            policyId=json.getString("policyId");
        } else {
            policyId="";
        }
        if(json.has("vaultName") && !json.isNull("vaultName")) {
            vaultName=json.getString("vaultName");
        } else {
            vaultName="";
        }
        if(json.has("joiningParticipantID") && !json.isNull("joiningParticipantID")) {
            joiningParticipantID=json.getString("joiningParticipantID");
        }else {
            // Unlike the other optional strings, missing participant fields stay null, so readers
            // must check for null.
            joiningParticipantID=null;
        }
        if(json.has("joiningParticipantName") && !json.isNull("joiningParticipantName")) {
            joiningParticipantName=json.getString("joiningParticipantName");
        }else {
            joiningParticipantName=null;
        }

        // Both attribute maps are guarded by has alone, not isNull, so an explicit JSON null here
        // makes getJSONObject throw JSONException.
        if(json.has("oldVaultAttributes")) {
            JSONObject oldVaultAttributesJson = json.getJSONObject("oldVaultAttributes");
            for (Iterator<String> it = oldVaultAttributesJson.keys(); it.hasNext(); ) {
                String key = it.next();
                oldVaultAttributes.put(key, oldVaultAttributesJson.getString(key));
            }
        }

        if (json.has("newVaultAttributes")) {
            JSONObject newVaultAttributesJson = json.getJSONObject("newVaultAttributes");
            for (Iterator<String> it = newVaultAttributesJson.keys(); it.hasNext(); ) {
                String key = it.next();
                newVaultAttributes.put(key, newVaultAttributesJson.getString(key));
            }
        }


        // Each group needs name, attributeTemplateGroup, ids and minimumRequired. The ids array is
        // turned back into text and read into a List<String> through Utils.fromJson. The group's
        // attributeTemplateGroupName is filled from the attributeTemplateGroup key.
        if (json.has("oldVaultDataCollectorsGroups")) {
            JSONArray oldVaultDataCollectorsGroupsJson = json.getJSONArray("oldVaultDataCollectorsGroups");
            for (int i = 0; i < oldVaultDataCollectorsGroupsJson.length(); i++) {
                JSONObject oldVaultDataCollectorsGroup = oldVaultDataCollectorsGroupsJson.getJSONObject(i);
                oldVaultDataCollectorsGroups.add(new DataCollectorsGroups(oldVaultDataCollectorsGroup.getString("name"), oldVaultDataCollectorsGroup.getString("attributeTemplateGroup"),
                        Utils.fromJson(oldVaultDataCollectorsGroup.getJSONArray("ids").toString(), new TypeReference<List<String>>() {}),
                        oldVaultDataCollectorsGroup.getInt("minimumRequired")));
            }
        }
        if(json.has("newVaultDataCollectorsGroups")) {
            JSONArray newVaultDataCollectorsGroupsJson = json.getJSONArray("newVaultDataCollectorsGroups");
            for (int i = 0; i < newVaultDataCollectorsGroupsJson.length(); i++) {
                JSONObject newVaultDataCollectorsGroup = newVaultDataCollectorsGroupsJson.getJSONObject(i);
                newVaultDataCollectorsGroups.add(new DataCollectorsGroups(newVaultDataCollectorsGroup.getString("name"), newVaultDataCollectorsGroup.getString("attributeTemplateGroup"),
                        Utils.fromJson(newVaultDataCollectorsGroup.getJSONArray("ids").toString(), new TypeReference<List<String>>() {}),
                        newVaultDataCollectorsGroup.getInt("minimumRequired")));
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        // Compares identity, lists and optional strings. The vault attribute maps, data-collector
        // groups, index pairs, decimals, policy fields and data are left out, so operations that
        // differ only in those compare equal.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CaspOperation that = (CaspOperation) o;
        return Objects.equals(id, that.id) &&
                Objects.equals(vaultId, that.vaultId) &&
                kind == that.kind &&
                Objects.equals(description, that.description) &&
                Objects.equals(publicKeys, that.publicKeys) &&
                Objects.equals(rawTransactions, that.rawTransactions) &&
                Objects.equals(transactionsDetails, that.transactionsDetails) &&
                Objects.equals(dataToSign, that.dataToSign) &&
                Objects.equals(ledgerHashAlgorithm, that.ledgerHashAlgorithm) &&
                Objects.equals(details, that.details) &&
                Objects.equals(vaultName, that.vaultName) &&
                Objects.equals(joiningParticipantID, that.joiningParticipantID) &&
                Objects.equals(joiningParticipantName, that.joiningParticipantName);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, which keeps the two consistent.
        return Objects.hash(id, vaultId, kind, description, publicKeys, rawTransactions, transactionsDetails, dataToSign, ledgerHashAlgorithm, details, vaultName, joiningParticipantID, joiningParticipantName);
    }

    @Override
    public String toString() {
        return "CaspOperation{" +
                "id='" + id + '\'' +
                ", vaultId='" + vaultId + '\'' +
                ", kind=" + kind + '\'' +
                ", description='" + description + '\'' +
                ", publicKeys=" + publicKeys + '\'' +
                ", rawTransactions=" + rawTransactions + '\'' +
                ", transactionsDetails=" + transactionsDetails + '\'' +
                ", dataToSign=" + dataToSign + '\'' +
                ", ledgerHashAlgorithm='" + ledgerHashAlgorithm + '\'' +
                ", details='" + details + '\'' +
                ", vaultName='" + vaultName + '\'' +
                ", joiningParticipantID='" + joiningParticipantID + '\'' +
                ", joiningParticipantName='" + joiningParticipantName + '\'' +
                '}';
    }

    /**
     * Constant names must match the operationKind text exactly, because the constructor maps it
     * with valueOf. Any new kind string needs a constant here, or parsing fails.
     */
    public enum Kind {
        JOIN_VAULT,
        APPROVE_JOIN_VAULT,
        QUORUM_SIGN,
        JOIN_ADMIN_QUORUM,
        JOIN_POLICY_VAULT,
        ADMIN_QUORUM_APPROVAL,
        CALCULATE_PUBLIC_KEY,
        UPDATE_VAULT_ATTRIBUTES,
        UPDATE_DATA_COLLECTION_CONFIGURATION
    }

    /**
     * Holds one index and its fragment count from indexNofPairs, in the order the JSON lists them.
     */
    public static class IndexNofPair {

        public final int index;
        public final int numberOfFragments;

        public IndexNofPair(int index, int numberOfFragments) {
            this.index = index;
            this.numberOfFragments = numberOfFragments;
        }
    }

    /**
     * Mutable holder for one data-collector group; every field is public and can be changed after
     * parsing.
     */
    public static class DataCollectorsGroups {
        public String name;
        public String attributeTemplateGroupName;
        public List<String> dataCollectorIds;
        public int minimumRequired;

        public DataCollectorsGroups(String name, String attributeTemplateGroupName, List<String> dataCollectorIds,
                                    int minimumRequired) {
            this.name = name;
            this.attributeTemplateGroupName = attributeTemplateGroupName;
            this.dataCollectorIds = dataCollectorIds;
            this.minimumRequired = minimumRequired;
        }

        @Override
        public String toString() {
            return "DataCollectorsGroups{" +
                    "name='" + name + '\'' +
                    ", attributeTemplateGroupName='" + attributeTemplateGroupName + '\'' +
                    ", dataCollectorIds=" + dataCollectorIds +
                    ", minimumRequired=" + minimumRequired +
                    '}';
        }
    }
}
