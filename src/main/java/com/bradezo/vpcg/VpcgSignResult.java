/*
 * Read-only view of a completed signature: provider, sign type, txId, signed data, identity values
 * and the raw response, plus verifyRi, which takes a user's name, birthday and phone and may throw
 * VpcgSignResultException.
 */
package com.bradezo.vpcg;

import java.util.Map;

public interface VpcgSignResult {
    String getProvider();

    String getSignType();

    String getTxId();

    Map<String, Object> getRawResponse();

    String getSignedData();

    String getVidRandom();

    String getCi();

    Long getCompletedAt();

    Map<String, Object> getMap();

    String getRi();

    boolean verifyRi(String userName, String userBirthday, String userPhone) throws VpcgSignResultException;
}
