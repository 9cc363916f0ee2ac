/*
 * Collects a transaction id and three user fields through chained setters, then build computes a
 * hex HMAC-SHA256 over their plain concatenation in the order txId, name, birthday, phone with no
 * separators, keyed through VpcgCrypto.sha256hmac by a hash of the shared secret.
 */
package com.bradezo.vpcg;

import com.bradezo.vpcg.sign.EncryptException;

import java.io.UnsupportedEncodingException;

public class RequestInfoBuilder {
    private String txId;
    private String userName;
    private String userBirthday;
    private String userPhone;

    public static RequestInfoBuilder builder() {
        return new RequestInfoBuilder();
    }

    public RequestInfoBuilder txId(String txId) {
        this.txId = txId;
        return this;
    }

    public RequestInfoBuilder userName(String userName) {
        this.userName = userName;
        return this;
    }

    public RequestInfoBuilder userBirthday(String userBirthday) {
        this.userBirthday = userBirthday;
        return this;
    }

    public RequestInfoBuilder userPhone(String userPhone) {
        this.userPhone = userPhone;
        return this;
    }

    /**
     * Returns null rather than throwing when the secret or any field is null or empty, so callers
     * must check the result; the UTF-8 encoding error is rethrown unchecked.
     */
    public String build(String sharedSecret) throws EncryptException {
        try {
            if (sharedSecret == null || sharedSecret.isEmpty())
                return null;
            if (txId == null || txId.isEmpty())
                return null;
            if (userName == null || userName.isEmpty())
                return null;
            if (userBirthday == null || userBirthday.isEmpty())
                return null;
            if (userPhone == null || userPhone.isEmpty())
                return null;

            String data = txId + userName + userBirthday + userPhone;
            return VpcgCrypto.sha256hmac(sharedSecret, data);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }
}
