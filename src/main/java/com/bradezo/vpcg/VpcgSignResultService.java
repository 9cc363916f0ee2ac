package com.bradezo.vpcg;

/**
 * Each operation reports failure through VpcgSignResultException.
 */
public interface VpcgSignResultService {
    /**
     * @throws VpcgSignResultException if error occurs
     */
    VpcgSignResult getSignResult(String statusSignCompleted) throws VpcgSignResultException;

    /**
     * @throws VpcgSignResultException if error occurs
     */
    void saveTxInfo(String txId, String userId, String serviceCode) throws VpcgSignResultException;

    /**
     * @throws VpcgSignResultException if error occurs
     */
    void deregister(String provider, String serviceUserId) throws VpcgSignResultException;
}
