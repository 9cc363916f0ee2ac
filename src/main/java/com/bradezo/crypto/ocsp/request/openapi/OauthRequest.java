package com.bradezo.crypto.ocsp.request.openapi;

import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;
import lombok.ToString;

/**
 * Only getters are generated. scope and grant_type always keep these initial values, because the
 * builder constructor never assigns them.
 */
@Getter
@ToString
public class OauthRequest {
    @NonNull
    private String client_secret;
    private String scope = "ocsp";
    private String grant_type = "client_credentials";
    @NonNull
    private String server_id;
    //공인인증서 재발급으로 인한 검증을 무시하고 상태정보를 가져오고자 할 때 사용합니다.
    Reissue reissue;


    @Builder
    public OauthRequest(String client_secret, String server_id, Reissue reissue) {
        this.client_secret = client_secret;
        this.server_id = server_id;
        this.reissue = reissue;
    }
    /**
     * The constant names are lowercase, so name() gives the literal values y and n.
     */
    public enum Reissue {
        y,
        n;
    }
}

// scope 	N 	호출하고자 하는 OAuth 서비스의 scope를 지정. ocsp
// grant_type 	Y 	인증유형. client_credentials
// client_secret 	Y 	권한인증을 위한 client secret.
// server_id 	Y 	권한인증 받은 OpenAPI 클라이언트의 서버ID.
// reissue 	N 	공인인증서 재발급으로 인한 검증을 무시하고 상태정보를 가져오고자 할 때 사용합니다. y
