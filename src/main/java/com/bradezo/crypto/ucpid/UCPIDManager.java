/*
 * Runs one UCPID person-info exchange: it takes the signer certificate from a signed person-info
 * request, wraps that request into a signed ISP request info and then a UCPID request, sends the
 * encoded request to the server configured for the given CA code, and hands the encoded reply to
 * the default response handler. All keys, certificates, server addresses and logging switches come
 * from the single UCPIDConfig held by the instance. Each stage that fails writes an ERROR line to
 * the ucpid log when logging is enabled, then throws a UCPIDException. A successful reply must
 * also echo the nonce and CP request number that were sent.
 */
package com.bradezo.crypto.ucpid;

import com.bradezo.BradezoConfig;
import com.bradezo.crypto.CertUtil;
import com.bradezo.crypto.ucpid.generator.ISPReqInfoGenerator;
import com.bradezo.crypto.ucpid.generator.UCPIDRequestGenerator;
import com.bradezo.crypto.ucpid.handler.DefaultUCPIDResponseHandlerImpl;
import com.bradezo.crypto.ucpid.handler.UCPIDResponseHandler;
import com.bradezo.crypto.ucpid.request.UCPIDRequest;
import com.bradezo.crypto.ucpid.response.UCPIDResponse;
import com.bradezo.crypto.ucpid.transport.UCPIDTransport;
import com.bradezo.crypto.ucpid.transport.UCPIDTransportDefaultImpl;
import com.bradezo.crypto.ucpid.util.PersonInfoReqUtil;
import com.bradezo.crypto.ucpid.util.RandomUtil;
import com.bradezo.service.DelfinoServiceException;
import com.bradezo.util.Base64Url;
import com.bradezo.util.Log;

import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Arrays;

public class UCPIDManager {

  /**
   * Shared by every call on this instance and set only in the constructor.
   */
  private final UCPIDConfig _ucpidConfig;

  /**
   * Prefix passed to Log.writeLog for every log line this class writes.
   */
  private static final String UCPID_LOGGING_FILE_PREFIX = "ucpid";

  /**
   * The response format left-justifies its fourth field to seven characters, so a status such as
   * ERROR gains two trailing spaces and lines up in the log; the request format does not pad.
   */
  public static final String LOGGING_DATE_PATTERN          = "yyyy-MM-dd HH:mm:ss";
  // [instance_name][process_id] REQ[process_message] message
  public static final String LOGGING_REQUEST_FORMAT        = "[%s][%s] REQ[%s][%s] %s";
  // [instance_name][process_id] RES[process_message] message
  public static final String LOGGING_RESPONSE_FORMAT       = "[%s][%s] RES[%s][%-7s] %s";

  /**
   * Private so that instances come only from getInstance, which resolves the UCPIDConfig first.
   */
  private UCPIDManager(UCPIDConfig ucpidConfig) {
    this._ucpidConfig = ucpidConfig;
  }

  /**
   * Creates a new manager on every call, using the default Bradezo configuration.
   */
  public static final UCPIDManager getInstance() throws UCPIDException {
    return new UCPIDManager(UCPIDConfig.getInstance(BradezoConfig.getDefaultConfiguration()));
  }

  public static final UCPIDManager getInstance(BradezoConfig bradezoConfig) throws UCPIDException {
    return new UCPIDManager(UCPIDConfig.getInstance(bradezoConfig));
  }

  /**
   * Generates the nonce and decodes the Base64Url request before delegating. BigInteger(128,
   * SecureRandom) is non-negative and below 2^128, so toByteArray gives up to 16 bytes, or 17 when
   * the top bit is set and a zero sign byte is prepended. The Base64Url text of those bytes, not
   * the number itself, becomes the nonce string passed on and later compared.
   */
  public UCPIDResponseResult getPersonInfo(String caCode, String signedPersonInfoReqBase64Url, String cpRequestNumber) throws UCPIDException, DelfinoServiceException {
    byte[] signedPersonInfoReq = null;

    // 128-bit random nonce
    BigInteger nonce = new BigInteger(128, new SecureRandom());
    String ispReqInfoUcpidNonce = Base64Url.encode(nonce.toByteArray());

    signedPersonInfoReq = Base64Url.decode(signedPersonInfoReqBase64Url);
    return getPersonInfo(caCode, signedPersonInfoReq, ispReqInfoUcpidNonce, cpRequestNumber);
  }

  /**
   * Draws a random numeric CP request number of the configured length, so the caller supplies only
   * the nonce.
   */
  public UCPIDResponseResult getPersonInfo(String caCode, byte[] signedPersonInfoReq, String ucpidNonce) throws UCPIDException {
    String cpReqNum = RandomUtil.randomNumeric(_ucpidConfig.getCpReqNumLength());
    return getPersonInfo(caCode, signedPersonInfoReq, ucpidNonce, cpReqNum);
  }

  /**
   * The ucpidNonce and cpReqNum given here are the values a successful reply must echo; the checks
   * at the end enforce this.
   */
  public UCPIDResponseResult getPersonInfo(String caCode, byte[] signedPersonInfoReq, String ucpidNonce, String cpReqNum) throws UCPIDException {
    String instanceName = null;

    X509Certificate signerCert = null;

    try {
      signerCert = PersonInfoReqUtil.extractSignerCert(signedPersonInfoReq);
    } catch (UCPIDException e) {
      if(_ucpidConfig.isLogging()) {
        // The process id is empty because there is no signer certificate yet to take a serial
        // number from.
        String process_id = "";
        instanceName = _ucpidConfig.getLoggingInstanceName();

        String processName = "[init-req(fetch signer cert)]";

        Log.writeLog(_ucpidConfig.getLoggingDir(), UCPID_LOGGING_FILE_PREFIX, 
                     Log.getRequestLoggingMessage(LOGGING_DATE_PATTERN, LOGGING_REQUEST_FORMAT, instanceName, process_id, "ERROR", processName + e.getMessage() + "<" + e.getErrorCode() + ">"));
      }

      throw e;
    } 

    // The signer certificate's authority key identifier goes into the UCPID request as the issuer
    // key hash, next to the configured CP code.
    byte[] issuerKeyHash = CertUtil.getAuthorityKeyIdentifier(signerCert);
    
    byte[] signedIspReqInfo = null;
    try { 
      // The nonce and CP request number are passed in here, and the result is signed with the
      // configured ISP signing key and certificate; the ISP KM certificate is passed as well.
      signedIspReqInfo = ISPReqInfoGenerator.genSignedISPReqInfo(ucpidNonce, cpReqNum, _ucpidConfig.getIspKmCert(), signedPersonInfoReq, _ucpidConfig.getIspSignCert(), _ucpidConfig.getIspSignPriKey());
    } catch (UCPIDException e) {
      if(_ucpidConfig.isLogging()) {
        // From here on, the log process id is the signer certificate serial in lowercase hex; for
        // example, serial 255 logs as ff.
        String process_id = signerCert.getSerialNumber().toString(16);
        instanceName = _ucpidConfig.getLoggingInstanceName();

        String processName = "[init-req(gen signed-isp-req-info)]";

        Log.writeLog(_ucpidConfig.getLoggingDir(), UCPID_LOGGING_FILE_PREFIX, 
                     Log.getRequestLoggingMessage(LOGGING_DATE_PATTERN, LOGGING_REQUEST_FORMAT, instanceName, process_id, "ERROR", processName + e.getMessage() + "<" + e.getErrorCode() + ">"));
      }

      throw e;
    } 

    UCPIDRequest ucpidRequest = UCPIDRequestGenerator.genUCPIDRequest(issuerKeyHash, _ucpidConfig.getIspCpCode(), signedIspReqInfo);

    byte[] ucpidRequestData = null;
    try {
      ucpidRequestData = ucpidRequest.getEncoded();
    } catch (IOException e) {
      // get encoded ucpid request failed
      int errCode = UCPIDException.UCPID_MGR_GEN_ENCODE_UCPID_REQ;
      String errMsg = "error has occured while encoding the ucpid-request.";

      if(_ucpidConfig.isLogging()) {
        String process_id = signerCert.getSerialNumber().toString(16);
        instanceName = _ucpidConfig.getLoggingInstanceName();

        String processName = "[init-req(gen-encoded-ucpid-req)]";

        Log.writeLog(_ucpidConfig.getLoggingDir(), UCPID_LOGGING_FILE_PREFIX, 
                     Log.getRequestLoggingMessage(LOGGING_DATE_PATTERN, LOGGING_REQUEST_FORMAT, instanceName, process_id, "ERROR", processName + e.getMessage() + "<" + errCode + ">"));
      }

      // The IOException is only logged: the thrown exception carries the fixed message and code,
      // not the cause.
      throw new UCPIDException(errCode, errMsg);
    }

    if(_ucpidConfig.isLogging()) {
      String message = "request ucpid";
      instanceName = _ucpidConfig.getLoggingInstanceName();

      // The success-path request log receives the signer certificate itself rather than a process
      // id string.
      Log.writeLog(_ucpidConfig.getLoggingDir(), UCPID_LOGGING_FILE_PREFIX, 
                   Log.getRequestLoggingMessage(LOGGING_DATE_PATTERN, LOGGING_REQUEST_FORMAT, instanceName, signerCert, message));
    }

    UCPIDTransport ucpidTransport = new UCPIDTransportDefaultImpl(_ucpidConfig);
    UCPIDResponse ucpidResponse = null;
    try {
      // Host and port are looked up by caCode, so each CA can point at its own UCPID server.
      ucpidResponse = ucpidTransport.transportAndConvert(_ucpidConfig.getUcpidServerHost(caCode), _ucpidConfig.getUcpidServerPort(caCode), ucpidRequestData);
    } catch (UCPIDException e) {
      if(_ucpidConfig.isLogging()) {
        String process_id = signerCert.getSerialNumber().toString(16);
        instanceName = _ucpidConfig.getLoggingInstanceName();

        String processName = "[transport-msg]";

        Log.writeLog(_ucpidConfig.getLoggingDir(), UCPID_LOGGING_FILE_PREFIX, 
                     Log.getRequestLoggingMessage(LOGGING_DATE_PATTERN, LOGGING_REQUEST_FORMAT, instanceName, process_id, "ERROR", processName + e.getMessage() + "<" + e.getErrorCode() + ">"));
      }

      throw e;
    }

    UCPIDResponseHandler ucpidResponseHandler = new DefaultUCPIDResponseHandlerImpl(_ucpidConfig.getBradezoConfig());
    UCPIDResponseResult ucpidResponseResult = null;

    byte[] ucpidResData = null;
    try {
      // The parsed response is re-encoded to bytes because the handler takes raw data, not the
      // UCPIDResponse object.
      ucpidResData = ucpidResponse.getEncoded();
    } catch (IOException e) {
      // get encoded ucpid response failed
      int errCode = UCPIDException.UCPID_MGR_RSP_ENCODE_UCPID_RES;
      String errMsg = "error has occured while encoding the ucpid-response.";

      if(_ucpidConfig.isLogging()) {
        String process_id = signerCert.getSerialNumber().toString(16);
        instanceName = _ucpidConfig.getLoggingInstanceName();

        String processName = "[init-rsp]";

        Log.writeLog(_ucpidConfig.getLoggingDir(), UCPID_LOGGING_FILE_PREFIX, 
                     Log.getResponseLoggingMessage(LOGGING_DATE_PATTERN, LOGGING_RESPONSE_FORMAT, instanceName, process_id, "ERROR", processName + errMsg + "<" + errCode + ">"));
      }

      throw new UCPIDException(errCode, errMsg);
    }

    try {
      // Passes the ISP key-management private key from config, along with the raw reply, to the
      // handler.
      ucpidResponseResult = ucpidResponseHandler.process(ucpidResData, _ucpidConfig.getIspKmPriKey());
    } catch (UCPIDException e) {
      if(_ucpidConfig.isLogging()) {
        String process_id = signerCert.getSerialNumber().toString(16);
        instanceName = _ucpidConfig.getLoggingInstanceName();

        String processName = "[handle-rsp]";

        Log.writeLog(_ucpidConfig.getLoggingDir(), UCPID_LOGGING_FILE_PREFIX, 
                     Log.getResponseLoggingMessage(LOGGING_DATE_PATTERN, LOGGING_RESPONSE_FORMAT, instanceName, process_id, "ERROR", processName + e.getMessage() + "<" + e.getErrorCode() + ">"));
      }

      throw e;
    }


    // Echo checks run only on a successful result; an unsuccessful one is returned as it stands
    // for the caller to inspect.
    if (ucpidResponseResult.isSuccessful() == true) {
      // ucpid-nonce not matched 
      if (Arrays.equals(ucpidResponseResult.getPersonInfo().getUcpidNonce().getOctets(), ucpidNonce.getBytes()) == false){
        // The returned nonce octets are compared with the bytes of the Base64Url nonce string, so
        // the reply must carry the encoded text, not the decoded 128-bit value.
        int errCode = UCPIDException.UCPID_MGR_RSP_NOT_MATCHED_NONCE;
        String errMsg = "ucpid-nonce value not matched.";

        if(_ucpidConfig.isLogging()) {
          String process_id = signerCert.getSerialNumber().toString(16);
          instanceName = _ucpidConfig.getLoggingInstanceName();

          Log.writeLog(_ucpidConfig.getLoggingDir(), UCPID_LOGGING_FILE_PREFIX, 
                       Log.getResponseLoggingMessage(LOGGING_DATE_PATTERN, LOGGING_RESPONSE_FORMAT, instanceName, process_id, "ERROR", errMsg + "<" + errCode + ">"));
        }

        throw new UCPIDException(errCode, errMsg);
      }

      // Rejects a reply whose CP request number differs from the one sent, logging it and throwing
      // with its own error code.
      if(ucpidResponseResult.getPersonInfo().getCpRequestNumber().equals(cpReqNum) == false) {
        // cp-request-number not matched
        int errCode = UCPIDException.UCPID_MGR_RSP_NOT_MATCHED_CP_REQ_NUM;
        String errMsg = "cp-request-number value not matched.";

        if(_ucpidConfig.isLogging()) {
          String process_id = signerCert.getSerialNumber().toString(16);
          instanceName = _ucpidConfig.getLoggingInstanceName();

          Log.writeLog(_ucpidConfig.getLoggingDir(), UCPID_LOGGING_FILE_PREFIX, 
                       Log.getResponseLoggingMessage(LOGGING_DATE_PATTERN, LOGGING_RESPONSE_FORMAT, instanceName, process_id, "ERROR", errMsg + "<" + errCode + ">"));
        }

        throw new UCPIDException(errCode, errMsg);
      }
    }

    return ucpidResponseResult;
  }
}
