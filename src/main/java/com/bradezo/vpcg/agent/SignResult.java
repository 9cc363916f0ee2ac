/*
 * Holds the outcome of a signing request as a VpcgSignResult, built either from three explicit
 * values or from a JSON object. The JSON constructor reads each field with optString, so absent
 * keys become null, and it keeps the whole object as a map. When ci is absent, it decrypts eci
 * with the shared secret. verifyRi builds a value from txId and the given user details with
 * RequestInfoBuilder and compares it with the stored ri.
 */
package com.bradezo.vpcg.agent;

import com.bradezo.vpcg.RequestInfoBuilder;
import com.bradezo.vpcg.VpcgCrypto;
import com.bradezo.vpcg.VpcgSignResult;
import com.bradezo.vpcg.VpcgSignResultException;
import com.bradezo.vpcg.sign.DecryptException;
import com.bradezo.vpcg.sign.EncryptException;

import java.util.Map;

import org.json.JSONObject;

public class SignResult implements VpcgSignResult {
    private String provider;
    private String signedData;
    private Map<String, Object> rawResponse;
    private String txId;
    private String signType;
    private String vidRandom;
    private String ci;
    private Long completedAt;
    private Map<String, Object> map;
    private String ri;
    private String sharedSecret;

    /**
     * Only these three fields are set; txId, ci, ri, sharedSecret and the rest stay null.
     */
    public SignResult(String provider, String signedData, Map<String, Object> rawResponse) {
        this.provider = provider;
        this.signedData = signedData;
        this.rawResponse = rawResponse;
    }

    /**
     * Construction fails with VpcgSignResultException when eci is present but cannot be decrypted.
     */
    public SignResult(JSONObject jsonObject, String ri, String sharedSecret) throws VpcgSignResultException {
        this.ri = ri;
        this.sharedSecret = sharedSecret;
        this.map = jsonObject.toMap();
        this.provider = jsonObject.optString("provider", null);
        this.signedData = jsonObject.optString("signedData", null);
        JSONObject jsonObjectRawResponse = jsonObject.optJSONObject("rawResponse");
        if (jsonObjectRawResponse != null) {
            this.rawResponse = jsonObjectRawResponse.toMap();
        }
        this.txId = jsonObject.optString("txId", null);
        this.signType = jsonObject.optString("signType", null);
        this.vidRandom = jsonObject.optString("vidRandom", null);
        this.ci = jsonObject.optString("ci", null);
        // A ci value in the JSON takes precedence, so eci is read only when ci is missing.
        if (this.ci == null) {
            String eci = jsonObject.optString("eci", null);
            if (eci != null) {
                this.ci = decrypt(eci);
            }
        }
        // Null when the key is absent; org.json's getLong throws a JSONException when the value is
        // present but not numeric.
        this.completedAt = jsonObject.has("completedAt") ? jsonObject.getLong("completedAt") : null;
    }

    /**
     * Uses the sharedSecret given to the constructor and converts DecryptException with its own
     * toVpcgSignResultException.
     */
    private String decrypt(String eci) throws VpcgSignResultException {
        try {
            return VpcgCrypto.decrypt(this.sharedSecret, eci);
        } catch (DecryptException e) {
            throw e.toVpcgSignResultException();
        }
    }

    @Override
    public String getTxId() {
        return txId;
    }

    @Override
    public Map<String, Object> getRawResponse() {
        return rawResponse;
    }

    @Override
    public String getSignedData() {
        return signedData;
    }

    @Override
    public String getProvider() {
        return provider;
    }

    @Override
    public String getSignType() {
        return signType;
    }

    @Override
    public String getVidRandom() {
        return vidRandom;
    }

    @Override
    public String getCi() {
        return ci;
    }

    @Override
    public Long getCompletedAt() {
        return completedAt;
    }

    @Override
    public Map<String, Object> getMap() {
        return map;
    }

    @Override
    public String getRi() {
        return ri;
    }

    @Override
    public boolean verifyRi(String userName, String userBirthday, String userPhone) throws VpcgSignResultException {
        try {
            String calRi = RequestInfoBuilder.builder()
                .txId(this.txId)
                .userName(userName)
                .userBirthday(userBirthday)
                .userPhone(userPhone)
                .build(this.sharedSecret);
            if (this.ri == null || calRi == null) {
                return false;
            }

            return this.ri.equals(calRi);
        } catch (EncryptException e) {
            throw new VpcgSignResultException("Error_verifyCi", e.getMessage(), e);
        }
    }
}
