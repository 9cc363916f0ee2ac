/*
 * Central set of string keys and enum values for request and response fields; fields in an
 * interface are implicitly public static final, and each key equals its own name, such as
 * VpcgName.txId being "txId". The nested enums list the statuses, actions, providers, content
 * types, sign types, trigger types and channel types. NaverController writes several of the same
 * spellings as literals, such as the keys code, message, provider and rawResponse and the status
 * COMPLETED, so renaming a constant here does not change those literals.
 */
package com.bradezo.vpcg;

public interface VpcgName {
    String provider = "provider";
    String action = "action";
    String userPhone = "userPhone";
    String userName = "userName";
    String userBirthday = "userBirthday";
    String userCi = "userCi";
    String userAuthCode = "userAuthCode";
    String userAccessToken = "userAccessToken";
    String title = "title";
    String data = "data";
    String triggerType = "triggerType";
    String dataType = "dataType";
    String signType = "signType";
    String rawResponse = "rawResponse";
    String txId = "txId";
    String status = "status";
    String signedData = "signedData";
    String code = "code";
    String message = "message";
    String origin = "origin";
    String nonce = "nonce";
    String channelType = "channelType";
    String successCallbackUrl = "successCallbackUrl";
    String failCallbackUrl = "failCallbackUrl";
    String ri = "ri";
    String serviceUserId = "serviceUserId";
    String os = "os";

    enum Status {
        REQUESTED,
        IN_PROGRESS,
        COMPLETED,
        EXPIRED,
        REJECT
    }

    enum Action {
        requestSign,
        statusSign,
        resultSign,
        saveTxInfo,
        requestAuth,
        config,
        deregister,
    }

    enum Provider {
        kakao,
        kakaotalk,
        toss,
        naver,
        naver2,
        pass,
        payco,
        fincert,
        pubcert,
        common
    }

    enum DataType {
        TEXT,
        MARKDOWN,
        HTML,
    }

    enum SignType {
        AUTH,
        SIMPLE,
        CONFIRM,
        LOGIN,
        AUTH2,
    }

    enum TriggerType {
        MESSAGE,
        SCHEME,
    }

    enum ChannelType {
        MOBILE_APP,
        MOBILE_WEB,
        PC_WEB,
    }
}
