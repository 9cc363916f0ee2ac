/*
 * Runs one OCSP status check. It builds a request for the target certificate, sends it through a
 * transport from OcspTransportFactory and may fall back once to a backup server. It can dump the
 * messages to files or the console, then passes the response to OcspResponseHandlerImpl for the
 * final result. Fallback needs backup enabled plus either a transport or unknown-service exception
 * on the first send, or a first response whose status is not SUCCESSFUL. The inherited
 * requestBackup flag is cleared at the start of each call and set only on the backup path, so
 * isRequestBackup reports the latest call.
 */
package com.bradezo.crypto.ocsp;

import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPException;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPResp;
import com.bradezo.crypto.ocsp.request.OcspRequestBackupGeneratorImpl;
import com.bradezo.crypto.ocsp.request.OcspRequestGenerator;
import com.bradezo.crypto.ocsp.request.OcspRequestGeneratorImpl;
import com.bradezo.crypto.ocsp.request.OcspRequestMessage;
import com.bradezo.crypto.ocsp.response.OcspResponseHandler;
import com.bradezo.crypto.ocsp.response.OcspResponseHandlerImpl;
import com.bradezo.crypto.ocsp.response.OcspResponseResult;
import com.bradezo.crypto.ocsp.transport.OcspTransport;
import com.bradezo.crypto.ocsp.transport.OcspTransportException;
import com.bradezo.crypto.ocsp.transport.OcspTransportFactory;
import com.bradezo.crypto.ocsp.util.OcspUtil;
import org.bouncycastle.asn1.ocsp.OCSPResponseStatus;
import com.bradezo.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.UnknownServiceException;
import java.security.cert.X509Certificate;
import java.util.List;

/**
 * OCSP 요청, 응답 등의 일련의 과정을 처리하는 클래스다.
 *
 */
public class CertStatusProcessorImpl extends CertStatusProcessor {

	public CertStatusProcessorImpl(OcspConfig _ocspConfig) {
		super(_ocspConfig);
	}
	
	@Override
	public OcspResponseResult getCertStatus(X509Certificate targetCert) throws OcspException, UnknownServiceException, OcspTransportException{
		OcspRequestMessage ocspReqMsg;
		OCSPReq ocspReq = null;
		OCSPResp ocspResp = null;
		
		// Set only when the first send threw and backup is enabled; it routes control to the
		// backup branch below instead of the response-status check.
		boolean retryBackupSvr = false;
		// Reset so a backup result from an earlier call does not carry over into this one.
		requestBackup = false;
		
		// 1 prints dumps to the console, 2 writes them to files, 3 does both; any other value does
		// neither.
		int debugType 		= _ocspConfig.getOcspMessageDebugType();
		String instanceName = _ocspConfig.getLoggingInstanceName();
		
		//OcspRequestGenerator을 이용하여 요청 메시지 생성 
		OcspRequestGenerator ocspReqGen = new OcspRequestGeneratorImpl(_ocspConfig);
		ocspReqMsg = ocspReqGen.genOcspReqMsg(targetCert);
		
		//OcspTransport을 이용하여 OCSP 요청, 응답 수행
		OcspTransport ocspTransport = OcspTransportFactory.getOcspTransport(_ocspConfig);
		try {
			// The generated message bytes are parsed into a BouncyCastle OCSPReq; a parse failure
			// becomes OcspException.
			ocspReq = new OCSPReq(ocspReqMsg.getOcspReq());
		} catch (IOException e) {
			throw new OcspException(e);
		}
		
		try{
			// First attempt against the primary server; the result is cast to OCSPResp.
			ocspResp = (OCSPResp) ocspTransport.transportOcspRequest(ocspReq, _ocspConfig);
		
		}catch(OcspTransportException e){
			
			// With backup enabled the exception is logged (when logging is on) and swallowed so
			// the backup branch runs; otherwise it is rethrown unchanged. The log line still shows
			// isRequestBackup() as false.
			if(_ocspConfig.isBackupEnabled()){
				retryBackupSvr = true;
				if(_ocspConfig.isLogging()){
					String message = e.getMessage();
					Log.writeLog(_ocspConfig.getLoggingDir(), 
							"ocsp",
							Log.getOcspResponseLoggingMessage(
									"yyyy-MM-dd HH:mm:ss",
									"[%s][%s][%s][%s] RES[%s][%-7s] %s",
									instanceName,
									_ocspConfig.getOcspServerName(),
									isRequestBackup(),
									targetCert.getSerialNumber().toString(16),
									"ERROR", message+"<OcspTransportException>"));
				}
			}else{
				throw e;
			}
		}catch (UnknownServiceException e) {
			// Same handling as the transport exception, with a different tag in the log message.
			if(_ocspConfig.isBackupEnabled()){
				retryBackupSvr = true;
				if(_ocspConfig.isLogging()){
					String message = e.getMessage();
					Log.writeLog(_ocspConfig.getLoggingDir(), 
							"ocsp",
							Log.getOcspResponseLoggingMessage(
									"yyyy-MM-dd HH:mm:ss",
									"[%s][%s][%s][%s] RES[%s][%-7s] %s",
									instanceName,
									_ocspConfig.getOcspServerName(),
									isRequestBackup(),
									targetCert.getSerialNumber().toString(16),
									"ERROR", message+"<UnknownServiceException>"));
				}	
			}else{
				throw e;
			}
		}
		
		// Backup path after an exception; the failed first send left ocspResp null, so the status
		// check in the else branch must be skipped.
		if(retryBackupSvr){
			//백업 서버로 설정
			OcspRequestGenerator _ocspReqGen = new OcspRequestBackupGeneratorImpl(_ocspConfig);
			// The request is rebuilt from scratch by the backup generator rather than reusing the
			// first request.
			ocspReqMsg = _ocspReqGen.genOcspReqMsg(targetCert);
			
			try {
				ocspReq = new OCSPReq(ocspReqMsg.getOcspReq());
			} catch (IOException e) {
				throw new OcspException(e);
			}
			
			// Set before logging so the request log line records true.
			requestBackup = true;
			
			if(_ocspConfig.isLogging())
			{

				instanceName =  _ocspConfig.getLoggingInstanceName();
				String message = "request ocsp";
				Log.writeLog(_ocspConfig.getLoggingDir(), 
						"ocsp",
						Log.getOcspRequestLoggingMessage("yyyy-MM-dd HH:mm:ss",
								"[%s][%s][%s][%s] REQ[%s][%s] %s",
								instanceName, 
								_ocspConfig.getOcspServerName(),
								isRequestBackup(),
								targetCert, 
								message));
			}
			
			// Exceptions from the retry are not caught here and reach the caller; this response's
			// status is not checked again.
			ocspResp = (OCSPResp) ocspTransport.transportOcspReqquestRetry(ocspReq, _ocspConfig);
		}else{
			//응답 메시지에서 상태가 성공이 아닌 경우
			OCSPResponseStatus ocspRspStatus = new OCSPResponseStatus(ocspResp.getStatus());
			
			// Only one retry is made; when backup is disabled, a non-successful response goes on
			// unchanged to the response handler.
			if((ocspRspStatus.getValue().intValue() != OCSPResponseStatus.SUCCESSFUL) && _ocspConfig.isBackupEnabled()){
				if(_ocspConfig.isLogging()){
					String rspMessage = "ocsp response status[" +
						OcspResponseHandler.getResponseStatusName(ocspRspStatus.getValue().intValue()) + "]"
							+ " is not successful.";
					Log.writeLog(_ocspConfig.getLoggingDir(), 
							"ocsp",
							Log.getOcspResponseLoggingMessage(
									"yyyy-MM-dd HH:mm:ss",
									"[%s][%s][%s][%s] RES[%s][%-7s] %s",
									instanceName,
									_ocspConfig.getOcspServerName(),
									isRequestBackup(),
									targetCert.getSerialNumber().toString(16),
									"ERROR", rspMessage));
				}
				
				//백업 서버로 설정
				OcspRequestGenerator _ocspReqGen = new OcspRequestBackupGeneratorImpl(_ocspConfig);
				ocspReqMsg = _ocspReqGen.genOcspReqMsg(targetCert);
				
				try {
					ocspReq = new OCSPReq(ocspReqMsg.getOcspReq());
				} catch (IOException e) {
					throw new OcspException(e);
				}
				
				requestBackup = true;
				
				if(_ocspConfig.isLogging())
				{
					String message = "request ocsp";
					Log.writeLog(_ocspConfig.getLoggingDir(), 
							"ocsp",
							Log.getOcspRequestLoggingMessage(
									"yyyy-MM-dd HH:mm:ss",
									"[%s][%s][%s][%s] REQ[%s][%s] %s",
									instanceName,
									_ocspConfig.getOcspServerName(),
									isRequestBackup(),
									targetCert,
									message));
				}
				
				// The retry response replaces the first one whatever its status.
				ocspResp = (OCSPResp) ocspTransport.transportOcspReqquestRetry(ocspReq, _ocspConfig);
			}
		}
		
		//dump
		if((debugType == 2 || debugType == 3) && _ocspConfig.getOcspMessageStorePath() == null){
			// With file dumping requested but no store path, only this warning is printed and the
			// file dump is skipped.
			System.out.println("[WV][Warn]_message store path is null.");
		}else if(debugType == 2 || debugType == 3){
			// OCSP요청 메시지 파일 쓰기
			FileOutputStream fos = null;
			// Only exceptions thrown while checking or creating the directory stop the call, as
			// OcspException.
			File messageFileDir = new File(_ocspConfig.getOcspMessageStorePath());
			try{
				if(!messageFileDir.exists()){
					messageFileDir.mkdirs();
				}
			}catch(Exception e){
				System.out.println("[WV][Warn]_can't create message store path.");
				throw new OcspException(OcspException.OCSP_GENERAL_ERROR, "can't create message store path.", e);
			}
			
			//OCSP 요청 메시지 파일 쓰기
			try{
				// Path and name are joined by plain concatenation, so the store path needs a
				// trailing separator; "/tmp/ocsp/" gives
				// "/tmp/ocsp/ocspRequest.dat_yyMMdd-HHmmss-SSS.dat".
				fos = new FileOutputStream(new File(_ocspConfig.getOcspMessageStorePath() +
						"ocspRequest.dat" + "_" + getCurrentDate() + ".dat"));
				// Writes the request actually sent last, which is the backup request when fallback
				// happened.
				fos.write(ocspReq.getEncoded());
				fos.flush();
			}catch(Exception e){
				// Write failures only print a warning; dumping never fails the status check.
				System.out.println("[WV][Warn]_can't writing ocsp request message.");
			}finally{
				try{
					if(fos != null){
						fos.close();
					}
				}catch(IOException e){}
			}
			
			//OCSP 응답 메시지 파일 쓰기
			try{
				fos = new FileOutputStream(new File(_ocspConfig.getOcspMessageStorePath() +
						"ocspResponse.dat" + "_" + getCurrentDate() + ".dat"));
				fos.write(ocspResp.getEncoded());
				fos.flush();
			}catch(Exception e){
				System.out.println("[WV][Warn]_can't writing ocsp response message.");
			}finally{
				try{
					if(fos != null){
						fos.close();
					}
				}catch(IOException e){}
			}
			
			//OCSP 응답 중 BasicOCSPResponse 파일 기록
			try{
				// getResponseObject returns null when the response carries no response bytes, as
				// non-successful responses usually do.
				if(ocspResp.getResponseObject() != null){
					fos = new FileOutputStream(new File(_ocspConfig.getOcspMessageStorePath() +
							"basicOcspResponse.dat" + "_" + getCurrentDate() + ".dat"));
					fos.write(((BasicOCSPResp)ocspResp.getResponseObject()).getEncoded());
					fos.flush();
				}else{
					System.out.println("[WV][Warn]_there is no basic ocsp response.");
				}
			}catch(Exception e){
				System.out.println("[WV][Warn]_can't writing basic ocsp response message.");
			}finally{
				try{
					if(fos != null){
						fos.close();
					}
				}catch(IOException e){}
			}
		}
		
		//dump를 콘솔에 출력
		if(debugType == 3 || debugType == 1){
			try{
				// The last request and response are printed; encoding errors are ignored.
				System.out.println(OcspUtil.dumpOcspRequest(ocspReq.getEncoded()));
				System.out.println(OcspUtil.dumpOcspResponse(ocspResp.getEncoded()));
			}catch(IOException e){}
		}
		
		
		//OCSP 응답을 처리
		OcspResponseHandler ocspResponseHandler = new OcspResponseHandlerImpl(ocspReqMsg, ocspResp, _ocspConfig);
		// The handler receives the request message from whichever generator ran last, matching
		// ocspReq, along with the response it must judge.
		OcspResponseResult ocspResponseResult = ocspResponseHandler.getCertStatus(targetCert);
		
		return ocspResponseResult;
	}

	// 사용하지 않음.
	@Override
	public List<OcspResponseResult> getCertStatus(X509Certificate[] targetCert) throws OcspException, UnknownServiceException, OcspTransportException{
		// Returns null for every input without building a request or contacting a server.
		return null;
	}
	
	/**
	 * BasicOCSPResponse를 디코딩하여 첫 번째 응답의 인증서 상태를 조회한다.
	 * 조회한 상태는 반환하지 않으며 항상 null을 반환한다.
	 * @param ocspResp
	 */
	@SuppressWarnings("unused")
	private CertificateStatus fetchOnlyCertStatus(OCSPResp ocspResp) throws OcspException {
		CertificateStatus result = null;
		BasicOCSPResp basicOcspResp;
		
		try {
			basicOcspResp = (BasicOCSPResp) ocspResp.getResponseObject();
		} catch (OCSPException e) {
			throw new OcspException(
					OcspException.BASIC_OCSP_RESPONSE_DECODING_ERROR,
					"errror has occured while decoding basic ocsp response.\n" +
					e.getMessage(),
					e);
		}
		// Reads only the first single response and discards its status; an empty response array
		// throws ArrayIndexOutOfBoundsException.
		basicOcspResp.getResponses()[0].getCertStatus();
		
		return result;
	}
}
