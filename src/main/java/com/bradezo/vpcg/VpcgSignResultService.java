package com.bradezo.vpcg;

public interface VpcgSignResultService {
    /**
     * @throws VpcgSignResultException if error occurs
     */
    VpcgSignResult getSignResult(String txId) throws VpcgSignResultException;

    /**
     * @throws VpcgSignResultException if error occurs
     */
    void saveTxInfo(String txId, String ri, String serviceUserId) throws VpcgSignResultException;

    /**
     * @throws VpcgSignResultException if error occurs
     */
    void deregister(String txId, String ri) throws VpcgSignResultException;
}
