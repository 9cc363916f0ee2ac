/*
 * Verifies the two PKCS#7 signatures a client sends, one for a consent and one for a UCPID
 * personal-info request, and queries the UCPID server for the person's data. verifySignedData
 * checks that both nonces are present and verifies each signature through verifyPKCS7, which
 * requires one signer and a signing time inside the given window. It then matches each signed
 * nonce against the expected one and requires both signatures to come from the same certificate.
 * getUCPIDPersonInfo is a separate call that forwards a signed request to UCPIDManager. Every
 * failure surfaces as MyDataAuthException.
 */
package com.bradezo.service.mydata;

import com.bradezo.BradezoConfig;
import com.bradezo.crypto.SignerInfoResult;
import com.bradezo.crypto.ucpid.UCPIDException;
import com.bradezo.crypto.ucpid.UCPIDManager;
import com.bradezo.crypto.ucpid.UCPIDResponseResult;
import com.bradezo.crypto.ucpid.request.UCPIDRequestInfo;
import com.bradezo.crypto.ucpid.response.PersonInfo;
import com.bradezo.provider.jce.provider.BradezoProvider;
import org.bouncycastle.util.Arrays;
import com.bradezo.service.DelfinoServiceException;
import com.bradezo.service.SignVerifier;
import com.bradezo.service.SignVerifierResult;
import com.bradezo.util.Base64Url;

import java.security.Security;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * 내정보보기 인증서버 서비스(UCPID + 동의서 서명 검증 서비스) 제공(verify PKCS#7, ucpid getPersonInfo)
 */
public class MyDataAuthService {
  static {
    // Registers the provider when the class loads; addProvider leaves an already installed
    // provider of the same name untouched.
    Security.addProvider(new BradezoProvider());
  }

  /**
   * Tells verifyPKCS7 and MyDataAuthException which code family a failure belongs to, SIGN_ or
   * UCPID_.
   */
  enum SignedDataType {
    CONSENT,
    UCPID
  }

  /**
   * The same pattern is passed to getSigningTimeInLocalTime and used by simpleDateFormat to parse
   * the result, so the two must stay identical or parsing the signing time breaks.
   */
  private String dateFormatPattern = "yyyy-MM-dd HH:mm:ss";
  /**
   * SimpleDateFormat keeps state while parsing and formatting, so concurrent calls on one service
   * instance need outside synchronization.
   */
  private SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormatPattern);

  private SignVerifier signVerifier;
  private UCPIDManager ucpidManager;

  /**
   * Any failure while building the verifier or fetching the UCPIDManager becomes MIA_CONFIG_ERROR.
   * A UCPIDException keeps its numeric code in the message.
   */
  public MyDataAuthService() throws MyDataAuthException {
    try {
      this.signVerifier = new SignVerifier();
      this.ucpidManager = UCPIDManager.getInstance();
    } catch (UCPIDException e) {
      throw new MyDataAuthException(MyDataAuthException.MIA_CONFIG_ERROR, e);
    } catch (Exception e) {
      throw new MyDataAuthException(MyDataAuthException.MIA_CONFIG_ERROR, e.getMessage(), e);
    }
  }

  /**
   * Same as the no-argument constructor, except that both components are built from the given
   * configuration.
   */
  public MyDataAuthService(BradezoConfig bradezoConfig) throws MyDataAuthException {
    try {
      this.signVerifier = new SignVerifier(bradezoConfig);
      this.ucpidManager = UCPIDManager.getInstance(bradezoConfig);
    } catch (UCPIDException e) {
      throw new MyDataAuthException(MyDataAuthException.MIA_CONFIG_ERROR, e);
    } catch (Exception e) {
      throw new MyDataAuthException(MyDataAuthException.MIA_CONFIG_ERROR, e.getMessage(), e);
    }
  }

  /**
   * 동의서 정보와 UCPID 보안관련 정보를 포함하는 서명값의 검증
   *
   * 요청: 클라이언트에서 넘어온 SignedMyData 정보
   * 응답: consent와 personInfoReq 정보
   *
   * 동의서 정보(consent):동의자가 동의해준 정보
   * 동의서 nonce(consentNonce):1회 유효한 값, 보안용 추가 정보
   * 동의서 서명(signedConsent):동의서 nonce와 동의정보를 PKCS#7 검증
   * UCPID nonce(ucpidNonce):1회 유효한 값, UCPID 보안용 추가 정보
   * UCPID 서명(signedPersonInfoReq):UCPID nonce값을 포함하는 PKCS#7
   *
   * 서명값 검증 절차
   * 1. consentNonce, ucpidNonce null 체크
   * 2. 동의서의 서명값(SignedConsent) 검증
   * 3. 동의서의 서명 시간 검증
   * 4. 동의서의 nonce 일치 검증
   * 5. personInfoReq 서명값(SignedPersonInfoReq) 검증
   * 6. personInfoReq의 서명 시간 검증
   * 7. personInfoReq 의 디코딩
   * 8. personInfoReq의 nonce 일치 검증
   * 9. 동의서와 personInfoReq의 서명 인증서(개인) 일치 검증
   *
   * @throws MyDataAuthException
   */
  public MyDataVerifyResult verifySignedData(SignedMyData signedMyData, long validSigningTimeStart, long validSigningTimeEnd) throws MyDataAuthException {
    // Nonces are checked before any signature work, so a request without them fails early with the
    // matching *_122 code.
    if (signedMyData.getConsentNonce() == null || signedMyData.getConsentNonce().isEmpty()) {
      throw new MyDataAuthException(MyDataAuthException.SIGN_INVALID_NONCE, "consentNonce empty");
    }

    if (signedMyData.getUcpidNonce() == null || signedMyData.getUcpidNonce().isEmpty()) {
      throw new MyDataAuthException(MyDataAuthException.UCPID_INVALID_NONCE, "ucpidNonce empty");
    }

    // The consent is verified first, and a failure there stops before the UCPID signature is
    // examined.
    SignVerifierResult consentSignVerifierResult =
            verifyPKCS7(signedMyData.getSignedConsent(), validSigningTimeStart, validSigningTimeEnd, SignedDataType.CONSENT);

    ConsentInfo consentInfo =
            new ConsentInfo(consentSignVerifierResult.getSignedParameter("consent"),
                    consentSignVerifierResult.getSignedParameter("consentNonce"),
                    consentSignVerifierResult.getSignerCertificate());

    // equals is called on the expected nonce, so a null signed nonce counts as a mismatch instead
    // of throwing.
    if (!signedMyData.getConsentNonce().equals(consentInfo.getConsentNonce())) {
      throw new MyDataAuthException(MyDataAuthException.SIGN_INVALID_NONCE,
              String.format("mismatch consentNonce(signedData.consentNonce:%s, consentNonce:%s)", consentInfo.getConsentNonce(), signedMyData.getConsentNonce()));
    }

    SignVerifierResult personInfoReqSignVerifierResult =
            verifyPKCS7(signedMyData.getSignedPersonInfoReq(), validSigningTimeStart, validSigningTimeEnd, SignedDataType.UCPID);

    byte[] ucpidRequestInfoData = personInfoReqSignVerifierResult.getSignedRawDataBytes();
    // The signed content of the UCPID signature is the encoded request itself, and it is decoded
    // here to reach its nonce.
    UCPIDRequestInfo ucpidRequestInfo = UCPIDRequestInfo.getInstance(ucpidRequestInfoData);
    PersonInfoReqInfo personInfoReqInfo = new PersonInfoReqInfo(ucpidRequestInfo, personInfoReqSignVerifierResult.getSignerCertificate());

    byte[] serverUcpidNonce = Base64Url.decode(signedMyData.getUcpidNonce());
    // The signed nonce is accepted either as the same raw bytes the server nonce decodes to, or as
    // Base64url text that decodes to those bytes.
    if (!Arrays.areEqual(serverUcpidNonce, personInfoReqInfo.getUcpidNonce()) && !Arrays.areEqual(serverUcpidNonce, Base64Url.decode(personInfoReqInfo.getUcpidNonce()))) {
      throw new MyDataAuthException(MyDataAuthException.UCPID_INVALID_NONCE,
              String.format("mismatch ucpidNonce(server.ucpidNonce:%s, signedData.ucpidNonce:%s)", signedMyData.getUcpidNonce(), personInfoReqInfo.getUcpidNonce()));
    }

    // Certificate equality compares the encoded certificates, so both signatures must come from
    // the very same certificate, not merely the same subject.
    if (!consentInfo.getSignerCertificate().equals(personInfoReqInfo.getSignerCertificate())) {
      throw new MyDataAuthException(MyDataAuthException.SIGN_MISMATH_CERT,
              "signedContent.signer and signedPersonInfoReq.signer are different.");
    }

    return new MyDataVerifyResult(consentInfo, personInfoReqInfo);
  }

  /**
   * UCPID 인증SERVER를 통해 개인의 정보 조회
   *
   * @param caCode              UCPID 기관코드
   * @param signedPersonInfoReq SignedMyData.getSignedPersonInfoReq
   * @param cpRequestNumber     UCPID 거래 시 사용자 구분 값
   * @return 개인의 정보
   * @throws MyDataAuthException
   */
  public PersonInfo getUCPIDPersonInfo(String caCode, String signedPersonInfoReq, String cpRequestNumber) throws MyDataAuthException {
    try {
      // A reply that is not successful is turned into a UCPID_ code from its status flags, and
      // that exception is not caught by the handlers below.
      UCPIDResponseResult responseResult = ucpidManager.getPersonInfo(caCode, signedPersonInfoReq, cpRequestNumber);
      if (!responseResult.isSuccessful()) {
        throw new MyDataAuthException(responseResult.getUcpidStatusCode(), responseResult.getStatusString());
      }

      return responseResult.getPersonInfo();
    } catch (UCPIDException e) {
      throw new MyDataAuthException(MyDataAuthException.MIA_UCPID_ERROR, e);
    } catch (DelfinoServiceException e) {
      throw new MyDataAuthException(SignedDataType.UCPID, e);
    } catch (IllegalArgumentException e) {
      // Malformed input rejected with IllegalArgumentException is reported as
      // MIA_UCPID_BAD_STRUCTURE.
      throw new MyDataAuthException(MyDataAuthException.MIA_UCPID_BAD_STRUCTURE, e.getMessage(), e);
    }
  }

  private SignVerifierResult verifyPKCS7(String signedData, long validSigningTimeStart, long validSigningTimeEnd, SignedDataType signedDataType) throws MyDataAuthException {
    try {
      SignVerifierResult signVerifierResult = signVerifier.verifyPKCS7(signedData, 0);

      List<SignerInfoResult> signerInfoResults = signVerifierResult.getSignerInfoResults();
      // Exactly one signer is required, so none or several fail, with a message such as Consent
      // signedData signer 2.
      if (signerInfoResults.size() != 1) {
        String title = (signedDataType == SignedDataType.UCPID) ? "UPCID signedData " : "Consent signedData";
        String errorCode = (signedDataType == SignedDataType.UCPID) ? MyDataAuthException.UCPID_SIGNED_DATA_VERIFY_FAIL : MyDataAuthException.SIGN_SIGNED_DATA_VERIFY_FAIL;
        throw new MyDataAuthException(errorCode, String.format("%s signer %d.", title, signerInfoResults.size()));
      }

      SignerInfoResult signerInfoResult = signerInfoResults.get(0);
      long sigingTimeMillis = getSigningTimeMillis(signerInfoResult, signedDataType);
      // Both bounds are inclusive, so a signing time equal to the start or the end passes.
      if (sigingTimeMillis < validSigningTimeStart) {
        String errorCode = (signedDataType == SignedDataType.UCPID) ? MyDataAuthException.UCPID_INVALID_SIGNING_TIME : MyDataAuthException.SIGN_INVALID_SIGNING_TIME;
        throw new MyDataAuthException(errorCode, String.format("invalid signingTime: %s, startTime:%s", simpleDateFormat.format(sigingTimeMillis), simpleDateFormat.format(validSigningTimeStart)));
      } else if (sigingTimeMillis > validSigningTimeEnd) {
        String errorCode = (signedDataType == SignedDataType.UCPID) ? MyDataAuthException.UCPID_INVALID_SIGNING_TIME : MyDataAuthException.SIGN_INVALID_SIGNING_TIME;
        throw new MyDataAuthException(errorCode, String.format("invalid signingTime: %s, endTime: %s", simpleDateFormat.format(sigingTimeMillis), simpleDateFormat.format(validSigningTimeEnd)));
      }

      return signVerifierResult;
    } catch (DelfinoServiceException e) {
      // Verifier errors are translated by their numeric code into the code family of this data
      // type.
      throw new MyDataAuthException(signedDataType, e);
    }
  }

  private long getSigningTimeMillis(SignerInfoResult signerInfoResult, SignedDataType signedDataType) throws MyDataAuthException {
    String errorCode = (signedDataType == SignedDataType.UCPID) ? MyDataAuthException.UCPID_INVALID_SIGNING_TIME : MyDataAuthException.SIGN_INVALID_SIGNING_TIME;
    try {
      // The signing time is rendered as local-time text and parsed back with the same pattern, so
      // its milliseconds are dropped before it is compared with the bounds.
      String signingTimeInLocalTime = signerInfoResult.getSigningTimeInLocalTime(dateFormatPattern); // "yyyy-MM-dd HH:mm:ss"
      if (signingTimeInLocalTime == null) {
        throw new MyDataAuthException(errorCode, "missing signingTime");
      }

      Date signingTime = simpleDateFormat.parse(signingTimeInLocalTime);
      return signingTime.getTime();
    } catch (ParseException e) {
      throw new MyDataAuthException(errorCode, "signingTime paring error:" + e.getMessage(), e);
    }
  }
}
