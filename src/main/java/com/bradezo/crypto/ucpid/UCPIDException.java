package com.bradezo.crypto.ucpid;

/**
 * Checked exception that carries a numeric error code next to the message. Codes are negative and
 * grouped by stage: -8000x for the incoming request, -8100x for the socket, -8101x for the
 * gateway, -811xx and -812xx for request building, -813xx for the response, and -814xx for the
 * manager.
 */
public class UCPIDException extends Exception {
  private static final long serialVersionUID = 4289664406126447104L;

  /**
   * This is set only by the constructors. When no code is given it is UCPID_GENERAL_ERROR.
   */
  private int errorCode;

  public static final int UCPID_GENERAL_ERROR = -80001;

  /**
   * ucpid 요청 처리를 위한 요청정보 입력 에러
   */

  // person-info-request 로드 실패 (from signed-data](IO failed)
  public static final int UCPID_PERSON_INFO_REQ_LOAD_FROM_SIGNED_DATA = -80002;
  // person-info-request 변환 실패 (from signed-data)
  public static final int UCPID_PERSON_INFO_REQ_CONVERT_SIGNED_DATA = -80003;
  // signed-data 에 포함된 인증서 추출 불가
  public static final int UCPID_PERSON_INFO_REQ_EXTRACT_CERT = - 80404;

  /**
   * internal-ucpid 서버 연계 transport error
   */

  // unkhow-host or host-timeout
  public static final int UCPID_UNKNOWN_HOST = -81001;
  // socket 생성 실패
  public static final int UCPID_CONNECT_TO_WRITE = -81002;
  // ucpid-response 수신(read)을 위한 socket 생성 실패
  public static final int UCPID_CONNECT_TO_RECEIVE = -81003;
  public static final int UCPID_RECEIVE_DATA = -81004;
  // 송신 socket 닫기 실패
  public static final int UCPID_CLOSE_CONNECTION_SEND = -81005;
  // 수신 socket 닫기 실패
  public static final int UCPID_CLOSE_CONNECTION_RECEIVE = -81006;
  // socket 닫기 실패
  public static final int UCPID_CLOSE_CONNECTION_SOCKET = -81007;

  /**
   * internal-ucpid 서버 연계 error
   */

  // i/o error
  public static final int UCPID_GATEWAY_IO_FAILED = -81011;
  // server error response
  public static final int UCPID_GATEWAY_ERROR_RESPONSE = -81012;
  // unknown ip by name or no available ip in IP list
  public static final int UCPID_GATEWAY_NOT_FOUND = -81013;

  /**
   * ucpid-request 생성 에러
   */

  // convert person-info-req info to raw bytes
  public static final int UCPID_REQ_PERSON_INFO_REQ_GET_ENCODED_FROM_RAW_DATA = -81101;
  // add-cms-signer-info failed
  public static final int UCPID_REQ_PERSON_INFO_REQ_SIGNED_DATA_ADD_SIGNER_INFO = -81102;
  // generate-cert-store failed
  public static final int UCPID_REQ_PERSON_INFO_REQ_SIGNED_DATA_GEN_CERT_STORE = -81103;
  // build cms signed data
  public static final int UCPID_REQ_PERSON_INFO_REQ_SIGNED_DATA = -81105;
  // add user certificate failed
  public static final int UCPID_REQ_PERSON_INFO_REQ_SIGNED_DATA_ADD_USER_CERT = -81104;

  // load ISP-km-certificate failed
  public static final int UCPID_REQ_ISP_REQ_INFO_LOAD_KM_CERT = -81201;
  // ISP-request-info to signed data signed
  public static final int UCPID_REQ_ISP_REQ_INFO_GET_ENCODED_FROM_SIGNED_DATA = -81202;
  // convert ISP-request-info to raw bytes
  public static final int UCPID_REQ_ISP_REQ_INFO_GET_ENCODED_FROM_RAW_DATA = -81203;
  // add signer information to ISP-request-info failed
  public static final int UCPID_REQ_ISP_REQ_INFO_SIGNED_DATA_ADD_SIGNER_INFO = -81204;
  // generate certificate store failed
  public static final int UCPID_REQ_ISP_REQ_INFO_SIGNED_DATA_GEN_CERT_STORE = -81205;
  // add user-certificate to ISP-request-info failed
  public static final int UCPID_REQ_ISP_REQ_INFO_SIGNED_DATA_ADD_USER_CERT = -81206;
  // ISP-request-info to signed data failed
  public static final int UCPID_REQ_ISP_REQ_INFO_SIGNED_DATA = -81207;

  /**
   * ucpid-response 파싱 에러
   */

  // error has occured while parsing ucpid response data.
  public static final int UCPID_RSP_PARSE_MALFORMED = -81301;
  // convert ucpid-response to signedenvelopeddata failed
  public static final int UCPID_RSP_PARSE_BUILD_CMS_ENVL_DATA = -81302;

  /**
   * ISP key 로 데이터 복호화 에러
   */

  public static final int UCPID_RSP_DECRYPT_DATA = -81311;

  /**
   * signed-data 처리 에러
   */

  public static final int UCPID_RSP_PROCESS_SIGNED_DATA = -81321;
  public static final int UCPID_RSP_PROCESS_GEN_DER_ENCD = -81322;
  public static final int UCPID_RSP_PROCESS_BUILD_CMS_SIGN_DATA = -81323;

  /**
   * person-info 검증 에러
   */

  public static final int UCPID_RSP_VERIFY_PERSION_INFO_GET_CERT = -81331;
  // ucpid response 검증 실패(서명)
  public static final int UCPID_RSP_VERIFY_FAIL = -81332;
  // ucpid response 검증 에러(서명)
  public static final int UCPID_RSP_VERIFY_ERROR = -81333;

  /**
   * ucpid-manager (ucpid process handler) 에러
   */

  // get encoded ucpid request data failed
  public static final int UCPID_MGR_GEN_ENCODE_UCPID_REQ = -81401;

  // get encoded ucpid response data failed
  public static final int UCPID_MGR_RSP_ENCODE_UCPID_RES = -81402;

  // ucpid-nonce or cp-request-number value not matched
  public static final int UCPID_MGR_RSP_NOT_MATCHED_NONCE = -81405;
  /**
   * UCPIDManager raises this when the cp-request-number in a successful response differs from the
   * one sent.
   */
  public static final int UCPID_MGR_RSP_NOT_MATCHED_CP_REQ_NUM = -81406;

  /**
   * Constructors that take no code fall back to UCPID_GENERAL_ERROR (-80001). Callers that branch
   * on getErrorCode() then see the generic value.
   */
  public UCPIDException() {
    this.errorCode = UCPID_GENERAL_ERROR;
  }

  public UCPIDException(int errorCode) {
    this.errorCode = errorCode;
  }

  public UCPIDException(String message) {
    super(message);
    this.errorCode = UCPID_GENERAL_ERROR;
  }

  public UCPIDException(int errorCode, String message) {
    super(message);
    this.errorCode = errorCode;
  }

  public UCPIDException(String message, Throwable cause) {
    super(message, cause);
    this.errorCode = UCPID_GENERAL_ERROR;
  }

  public UCPIDException(int errorCode, String message, Throwable cause) {
    super(message, cause);
    this.errorCode = errorCode;
  }

  /**
   * Only the text of the cause is kept as the message, and it goes through super(String).
   * getCause() stays null, so the cause's stack trace is not chained. A null cause gives a null
   * message.
   */
  public UCPIDException(Throwable cause) {
    super(cause==null ? null : cause.toString());
    this.errorCode = UCPID_GENERAL_ERROR;
  }

  /**
   * Same as above but with an explicit code. The cause is reduced to its toString() text and is
   * not chained.
   */
  public UCPIDException(int errorCode, Throwable cause) {
    super(cause==null ? null : cause.toString());
    this.errorCode = errorCode;
  }

  /**
   * This is the value to branch on. The message text is not a stable key.
   */
  public int getErrorCode() {
    return this.errorCode;
  }
}
