/*
 * Wraps one pending data collection request parsed from server JSON and turns a caller's attribute
 * values into a signed submission. The constructor parses the body into DataCollectionRequestData,
 * which the getters read directly. collectData rebuilds the sign request from its JSON string and
 * combines it with the collector id, the operation id, the signed vault declaration and the
 * attribute values into a UniqueDataItem. Each part is hashed, and the digests are joined into one
 * byte sequence. That sequence is signed with the strong authentication key, and the Base64
 * signature is posted together with the raw attribute values and the operation id.
 */
package com.eltatec.casp.desktop.dc.internal;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.eltatec.casp.desktop.dc.DataCollection;
import com.eltatec.casp.desktop.signer.AuthenticationStrength;
import com.eltatec.casp.desktop.signer.CaspKeyManager;
import com.eltatec.casp.desktop.signer.CaspLog;
import com.eltatec.casp.desktop.signer.CaspSdk;
import com.eltatec.casp.desktop.signer.CaspStatus;
import com.eltatec.casp.desktop.signer.network.CaspRestClient;
import com.eltatec.utils.Base64Converter;
import com.eltatec.utils.Sha3;
import com.eltatec.utils.Utils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

public class DataCollectionImpl implements DataCollection {
    private static final String TAG = DataCollectionImpl.class.getSimpleName();

    private final DataCollectionRequestData data;
    private final CaspRestClient restClient;
    private final CaspKeyManager caspKeyManager;
    private final String dcId;

    /**
     * The getters dereference vault and operation without checks, so if either is null after
     * parsing, those getters throw NullPointerException.
     */
    public DataCollectionImpl(String response, CaspRestClient restClient, CaspKeyManager caspKeyManager, String dcId) {
        this.data = Utils.fromJson(response, DataCollectionRequestData.class);
        this.restClient = restClient;
        this.caspKeyManager = caspKeyManager;
        this.dcId = dcId;
    }

    @Override
    public void collectData(Map<String, String> attributeValues, CaspSdk.CompletionListener listener) {
        // A malformed signRequest string surfaces as JsonProcessingException and ends with
        // DY_EFAIL before any signing is attempted.
        UniqueDataItem uniqueDataItem = null;
        try {
            uniqueDataItem = createUniqueDataItem(attributeValues);
        } catch (JsonProcessingException e) {
            listener.done(CaspStatus.constructByValue(CaspStatus.DY_EFAIL));
            CaspLog.e(TAG,"create data collector signed unique data failed: " + e.getMessage());
            return;
        }

        // Signs the concatenated digests with the strong authentication key; a signing failure
        // reaches the listener with its own status.
        caspKeyManager.signWithAuthenticationKey(AuthenticationStrength.STRONG, uniqueDataItem.toUniqueDataItemHash(), null, (status, signedUniqueDataItem) -> {
            if (status.getCode() != CaspStatus.DY_SUCCESS) {
                CaspLog.e(TAG,"sign of data collector unique data failed");
                listener.done(status);
                return;
            }

            if (signedUniqueDataItem != null) {
                // The server receives the attribute values unsorted. Sorting happens only inside
                // the hash, so the signature does not depend on the map's iteration order.
                DataCollectionResult result = new DataCollectionResult(data.operation.operationId, attributeValues, Base64Converter.toBase64(signedUniqueDataItem));
                // Posted with weak authentication under the collector id. The listener receives
                // the POST status, so success means the upload was accepted, not merely signed.
                restClient.post(dcId, AuthenticationStrength.WEAK, "/dc/" + dcId + "/dataCollection", Utils.toJson(result), (postStatus, response) -> listener.done(postStatus));
            }

        });
    }

    private UniqueDataItem createUniqueDataItem(Map<String, String> attributeValues) throws JsonProcessingException {
        ObjectMapper objectMapper = Utils.getMapper();
        JsonNode signRequest = objectMapper.readTree(data.signRequest);
        // In Jackson, withArray on an object node adds an empty array when the field is missing,
        // so an absent publicKeys, dataToSign or rawTransactions becomes an empty list. An absent
        // details becomes an empty Optional. The JSON key rawTransactions feeds rawTxs.
        SignRequest request = new SignRequest(
                Arrays.asList(objectMapper.convertValue(signRequest.withArray("publicKeys"), String[].class)),
                Arrays.asList(objectMapper.convertValue(signRequest.withArray("dataToSign"), String[].class)),
                Arrays.asList(objectMapper.convertValue(signRequest.withArray("rawTransactions"), String[].class)),
                Optional.ofNullable(signRequest.has("details") ? signRequest.get("details").asText() : null));

        return new UniqueDataItem(dcId, data.operation.operationId, request, data.vault.signedVaultDeclaration, attributeValues);
    }

    @Override
    public String getSignRequest() {
        return data.signRequest;
    }

    @Override
    public String getVaultId() {
        return data.vault.id;
    }

    @Override
    public String getVaultName() {
        return data.vault.name;
    }

    @Override
    public String getOperationId() {
        return data.operation.operationId;
    }

    @Override
    public long getOperationCreationTime() {
        return data.operation.creationTime;
    }

    @Override
    public List<String> getAttributes() {
        return data.attributes;
    }


    @Override
    public String toString() {
        return "DataCollectionRequestImpl{" + "data=" + Utils.toJson(data) + '}';
    }

    /**
     * Equality uses the parsed data, the REST client and the collector id, and the key manager is
     * not compared. hashCode combines the same three fields with a multiplier of 31.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DataCollectionImpl that = (DataCollectionImpl) o;

        if (!Objects.equals(data, that.data)) return false;
        if (!Objects.equals(restClient, that.restClient)) return false;
        return Objects.equals(dcId, that.dcId);
    }

    @Override
    public int hashCode() {
        int result = data != null ? data.hashCode() : 0;
        result = 31 * result + (restClient != null ? restClient.hashCode() : 0);
        result = 31 * result + (dcId != null ? dcId.hashCode() : 0);
        return result;
    }

    /**
     * NON_EMPTY leaves null or empty fields out when toString serializes this object. Field
     * visibility ANY lets Jackson bind the fields directly.
     */
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
    public static class DataCollectionRequestData {

        public DataCollectionVaultDetails vault;
        public DataCollectionOperationDetails operation;
        public String signRequest;
        public List<String> attributes;


        public static class DataCollectionVaultDetails {
            public String id;
            public String name;
            public String signedVaultDeclaration;
        }

        public static class DataCollectionOperationDetails {
            public long creationTime;
            public String operationId;
        }
    }

    /**
     * NON_ABSENT drops null fields from the posted JSON, so a null attributes map is omitted
     * instead of being sent as null.
     */
    @JsonInclude(JsonInclude.Include.NON_ABSENT)
    @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
    public static class DataCollectionResult {


        public String operationId;
        public Map<String, String> attributes;
        public String signedUniqueDataItem;

        public DataCollectionResult(String operationId, Map<String, String> attributes, String signedData) {
            this.operationId = operationId;
            this.attributes = attributes;
            this.signedUniqueDataItem = signedData;
        }
    }
    /**
     * Holds exactly the inputs that are hashed for signing. The default empty map is replaced by
     * whatever map the constructor receives.
     */
    private static class UniqueDataItem {
        String dataCollectorId;
        String operationId;
        SignRequest signRequest;
        String signedVaultDeclaration;
        Map<String, String> attributes = new HashMap<>();

        public UniqueDataItem(String dataCollectorId, String operationId, SignRequest signRequest, String signedVaultDeclaration, Map<String, String> attributes) {
            this.dataCollectorId = dataCollectorId;
            this.operationId = operationId;
            this.signRequest = signRequest;
            this.signedVaultDeclaration = signedVaultDeclaration;
            this.attributes = attributes;
        }

        /**
         * Example: {"b":"2","a":"1"} sorts to a, then b, and chains to "a.1.b.2"; an empty map
         * gives an empty string.
         */
        private String prepareCollectedDataForEncoding() {
            // Sort by attribute name ASC, we don't need to send this to the server
            // we should sort here in order to properly create the hash.
            LinkedHashMap<String, String> sortedByAttributeNameAsc = new LinkedHashMap<>();
            attributes.entrySet()
                    .stream()
                    .sorted(Map.Entry.comparingByKey())
                    .forEach(e -> sortedByAttributeNameAsc.put(e.getKey(), e.getValue()));

            // Append key, value to List<String> Ex: ["key1.value1", "key2.value2"]
            // After that chain all items of List together for a single big String
            // Ex: "key1.value1.key2.value2"
            List<String> sortedChainedAttributes = new ArrayList<>();
            for (Map.Entry<String, String> attribute : sortedByAttributeNameAsc.entrySet()) {
                sortedChainedAttributes.add(attribute.getKey()+"."+attribute.getValue());
            }

            return sortedChainedAttributes.stream().collect(Collectors.joining("."));
        }

        /**
         * Concatenates eight digests in a fixed order: collector id, operation id, four from the
         * sign request, vault declaration, then attributes. Each text field is UTF-8 encoded and
         * hashed separately, so any change of order or encoding changes the signed bytes.
         */
        public byte[] toUniqueDataItemHash() {
            return Utils.concat(
                    Sha3.sha3_256(dataCollectorId.getBytes(StandardCharsets.UTF_8), Sha3.NIST_PADDING),
                    Sha3.sha3_256(operationId.getBytes(StandardCharsets.UTF_8), Sha3.NIST_PADDING),
                    signRequest.encode(),
                    Sha3.sha3_256(signedVaultDeclaration.getBytes(StandardCharsets.UTF_8), Sha3.NIST_PADDING),
                    Sha3.sha3_256(prepareCollectedDataForEncoding().getBytes(StandardCharsets.UTF_8), Sha3.NIST_PADDING));
        }
    }


    private static class SignRequest {
        public List<String> publicKeys = new ArrayList<String>();
        public List<String> dataToSign = new ArrayList<String>();
        public List<String> rawTxs = new ArrayList<String>();
        public Optional<String> details = Optional.empty();

        public SignRequest(List<String> publicKeys, List<String> dataToSign, List<String> rawTxs, Optional<String> details) {
            super();
            this.publicKeys = publicKeys;
            this.dataToSign = dataToSign;
            this.rawTxs = rawTxs;
            this.details = details;
        }

        /**
         * Each list is joined with commas before hashing; for example, ["k1","k2"] hashes the text
         * "k1,k2", and an empty list hashes an empty string.
         */
        public byte[] encode() {
            // Used when details is absent, so an absent details and an empty details string give
            // the same digest.
            byte[] encodedEmptyString = Sha3.sha3_256(new String().getBytes(), Sha3.NIST_PADDING);

            return Utils.concat(
                    Sha3.sha3_256(String.join(",", publicKeys).getBytes(StandardCharsets.UTF_8), Sha3.NIST_PADDING),
                    Sha3.sha3_256(String.join(",", dataToSign).getBytes(StandardCharsets.UTF_8), Sha3.NIST_PADDING),
                    Sha3.sha3_256(String.join(",", rawTxs).getBytes(StandardCharsets.UTF_8), Sha3.NIST_PADDING),
                    details.map(detailsStr -> Sha3.sha3_256(detailsStr.getBytes(StandardCharsets.UTF_8), Sha3.NIST_PADDING))
                            .orElse(encodedEmptyString));
        }
    }
}
