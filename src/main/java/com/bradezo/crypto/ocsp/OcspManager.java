/*
 * Routes a certificate status query to an OCSP processor and logs each single-certificate
 * exchange. getInstance loads an OcspConfig into a static field, and init then builds one cloned
 * config per additional server name from "<name>." properties. getCertStatus must follow a
 * successful getInstance, since every path reads that static field. For one certificate, the
 * openapi processor is chosen when the issuer's CA type and policy OIDs call for it; otherwise a
 * CertStatusProcessorImpl gets the config that getOcspConfig matches by policy OID. All callers
 * share one OcspManager instance, so each getInstance call replaces the config and the
 * additional-server map for everyone.
 */
package com.bradezo.crypto.ocsp;

import com.bradezo.BradezoConfig;
import com.bradezo.crypto.CertUtil;
import com.bradezo.crypto.ocsp.openapi.OpenapiCertStatusProcessorImpl;
import com.bradezo.crypto.ocsp.response.OcspResponseResult;
import com.bradezo.crypto.ocsp.transport.OcspTransportException;
import com.bradezo.util.Log;
import com.bradezo.util.SetUtils;

import java.net.UnknownServiceException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class OcspManager {
	
	/**
	 * Shared by every holder of the singleton; replaced on each getInstance call and read by all
	 * status methods.
	 */
	private static OcspConfig _ocspConfig = null;
	private static OcspManager _ocspManager = new OcspManager();
	

	public static final String OCSP_LOGGING_FILE_PREFIX = "ocsp";
	
	/* additional ocsp servers */
	private static final String DN_OU = "OU";
	// 공인인증서 식별자(OU) : corporation4ECB(법인), personalB(개인)
	private static final String[] BROWSER_CERT_SPECIFIC_OU = {"corporation4ECB", "personalB"}; 
	
	/**
	 * Keyed by additional server name. LinkedHashMap keeps the order of the configured name list,
	 * which is the order getOcspConfig tries configs in, so the first listed server wins when two
	 * share an OID.
	 */
	private static final Map<String, OcspConfig> ADDITIONAL_OCSP_CONF_MAP = new LinkedHashMap<String, OcspConfig>();
	
	/**
	 * Logging 관련.
	 */
	public static final String LOGGING_DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";
	
	public static final String LOGGING_REQUEST_FORMAT = "[%s][%s] REQ[%s][%s] %s";
	public static final String LOGGING_RESPONSE_FORMAT = "[%s][%s] RES[%s][%-7s] %s";
	
	public static final String LOGGING_OCSP_REQUEST_FORMAT = "[%s][%s][%s][%s] REQ[%s][%s] %s";
	/**
	 * %-7s left-justifies the status in seven characters, so "ERROR" is written as "ERROR  " and
	 * the columns line up across log lines.
	 */
	public static final String LOGGING_OCSP_RESPONSE_FORMAT = "[%s][%s][%s][%s] RES[%s][%-7s] %s";

	private OcspManager() {
		super();
	}
	
	/**
	 * Get ocsp manager instance using default BradezoConfig
	 * @return
	 * @throws OcspInitializeException 
	 */
	public static final OcspManager getInstance() throws OcspInitializeException {
		// On a load failure the static config is cleared before rethrowing, so no config from an
		// earlier call remains; init runs only after a successful load.
		try {
			_ocspConfig = OcspConfig.getInstance(BradezoConfig.getDefaultConfiguration());
		} catch (OcspInitializeException e) {
			_ocspConfig = null;
			throw e;
		}
		// If init throws, _ocspConfig keeps the new config while the additional map holds only the
		// servers added before the failure.
		init();
		return _ocspManager;
	}
	
	/**
	 * Get OCSP Manager instance with custom config
	 * @param bradezoConfig : custom BradezoConfig
	 * @return
	 * @throws OcspInitializeException  
	 */
	public static final OcspManager getInstance(BradezoConfig bradezoConfig) throws OcspInitializeException {
		try {
			_ocspConfig = OcspConfig.getInstance(bradezoConfig);
		} catch (OcspInitializeException e) {
			_ocspConfig = null;
			throw e;
		}
		init();
		return _ocspManager;
	}
	
	@SuppressWarnings("deprecation")
	private static final void init() throws OcspInitializeException {
		// Clearing first drops servers from any earlier config; the map is rebuilt entirely from
		// this config's name list.
		List<String> additionalServerNameList = _ocspConfig.getAdditionalServerNameList();
		BradezoConfig _bradezoConfig = _ocspConfig.getBradezoConfig();
		ADDITIONAL_OCSP_CONF_MAP.clear();
		
		if(additionalServerNameList!=null&&additionalServerNameList.size()>0) {
			for(int i=0; i<additionalServerNameList.size(); i++) {
				String oid = "";
				String additinoalServerName = additionalServerNameList.get(i);
				
				// 각 additinoalServerName 별 초기화
				OcspConfig additionalOcspConfig = null;
				try {
					// Each additional server starts from a copy of the base config. It then
					// overrides the server name, backup flag, OIDs, certificates and responder
					// address with its own "<name>." properties.
					additionalOcspConfig = (OcspConfig) _ocspConfig.clone();
				}catch(CloneNotSupportedException ignore){};
				additionalOcspConfig.setOcspServerName(additinoalServerName);
				
				boolean _backupEnabled = Boolean.parseBoolean(_bradezoConfig.getProperty(additinoalServerName + "." + "backup.enable", "false"));
				additionalOcspConfig.setBackupEnabled(_backupEnabled);
				
				// oid 정보
				oid = _bradezoConfig.getProperty(additinoalServerName + "." + "oid", "");
				// A server without "<name>.oid" is skipped and never put in the map, which trips
				// the size check at the end of init, so the OID property is required in practice.
				if(!oid.isEmpty()) {
					// oid 목록
					String[] filterOids = oid.split(",");
					// Entries are kept exactly as split, with no trimming: "1.2.3, 1.2.4" yields
					// "1.2.3" and " 1.2.4", and the second matches only an OID with that leading
					// space. A value of "," splits to an empty array, so no filter list is set.
					if(filterOids.length>0) {
						List<String> filterOidList = Arrays.asList(filterOids);
						additionalOcspConfig.setFilterOidList(filterOidList);
					}
					
					String _responderCertPath = null;
					String _clientCertPath = null;
					String _clientPriKeyPath = null;
					String _clientPriKeyPassword = null;
					
					// OCSP 관련 설정
					_responderCertPath = _bradezoConfig.getProperty(additinoalServerName + "." + "ocsp.responder.certificate.path", "");
					// The responder certificate is optional; an absent property yields the empty
					// default and loading is skipped.
					if(!_responderCertPath.isEmpty()) {
						additionalOcspConfig.initResponderCertLoad(_responderCertPath);
					}
					
					// OCSP Client 설정 load
					_clientCertPath = _bradezoConfig.getProperty(additinoalServerName + "." + "ocsp.client.certificate.path", null);
					_clientPriKeyPath = _bradezoConfig.getProperty(additinoalServerName + "." + "ocsp.client.privatekey.path", null);
					_clientPriKeyPassword = _bradezoConfig.getProperty(additinoalServerName + "." + "ocsp.client.privatekey.password", null);
					// Client certificate, key path and password have no defaults, so a missing one
					// comes back null and aborts the whole initialization.
					if(_clientCertPath==null||_clientPriKeyPath==null||_clientPriKeyPassword==null) {
						throw new OcspInitializeException("additional ocsp client cert or pri key info is empty.");
					}
					additionalOcspConfig.initSignCertAndKey(_clientCertPath, _clientPriKeyPath, _clientPriKeyPassword);
					
					// OCSP 서버 연결 정보 
					String _responderHost = null;
					String _responderContextDirectory = null;
					_responderHost = _bradezoConfig.getProperty(additinoalServerName + "." + "ocsp.responder.host", null);
					// A missing port defaults to "0", which the check below rejects; a non-numeric
					// value throws NumberFormatException out of init instead.
					int _responderPort = Integer.parseInt(_bradezoConfig.getProperty(additinoalServerName + "." + "ocsp.responder.port", "0"));
					_responderContextDirectory = _bradezoConfig.getProperty(additinoalServerName + "." + "ocsp.responder.url.context.directory", null);
					if(_responderHost==null||_responderPort==0||_responderContextDirectory==null) {
						throw new OcspInitializeException("additional ocsp server url info is empty.");
					}
					additionalOcspConfig.setResponderHost(_responderHost);
					additionalOcspConfig.setResponderPort(_responderPort);
					additionalOcspConfig.setResponderContextDirectory(_responderContextDirectory);
					
					// Backup settings are read only when "<name>.backup.enable" parses to true.
					// They use the "<name>.backup." prefix: the responder certificate is optional,
					// while the client certificate, key path and password are required.
					String _backupResponderHost = null;
					String _backupResponderCertPath = null;
					String _backupClientCertPath = null;
					String _backupClientPriKeyPath = null;
					String _backupClientPriKeyPassword = null;
					// backup OCSP 설정
					if(_backupEnabled) {
						// backup OCSP 서버 연결 정보
						_backupResponderHost = _bradezoConfig.getProperty(additinoalServerName + "." + "backup" + "." + "ocsp.responder.host");
						int _backupResponderPort = Integer.parseInt(_bradezoConfig.getProperty(additinoalServerName + "." + "backup" + "." + "ocsp.responder.port"));
						String _backupResponderContextDirectory = _bradezoConfig.getProperty(additinoalServerName + "." + "backup" + "." + "ocsp.responder.url.context.directory");
												
						_backupResponderCertPath = _bradezoConfig.getProperty(additinoalServerName + "." + "backup" + "." + "ocsp.responder.certificate.path", "");
						
						_backupClientCertPath = _bradezoConfig.getProperty(additinoalServerName + "." + "backup" + "." + "ocsp.client.certificate.path");
						_backupClientPriKeyPath = _bradezoConfig.getProperty(additinoalServerName + "." + "backup" + "." + "ocsp.client.privatekey.path");
						_backupClientPriKeyPassword = _bradezoConfig.getProperty(additinoalServerName + "." + "backup" + "." + "ocsp.client.privatekey.password");
						
						if(!_backupResponderCertPath.isEmpty()) {
							System.out.println(String.format("[DEBUG][init()]_backupResponderCertPath : %s", _backupResponderCertPath));
							additionalOcspConfig.initBackupResponderCertLoad(_backupResponderCertPath);
						}
						
						if(_backupClientCertPath==null||_backupClientPriKeyPath==null||_backupClientPriKeyPassword==null) {
							throw new OcspInitializeException("additional backup ocsp client cert or pri key info is empty.");
						}
						
						additionalOcspConfig.initBackupSignCertAndKey(_backupClientCertPath, _backupClientPriKeyPath, _backupClientPriKeyPassword);
						additionalOcspConfig.setBackupResponderHost(_backupResponderHost);
						additionalOcspConfig.setBackupResponderPort(_backupResponderPort);
						additionalOcspConfig.setBackupResponderContextDirectory(_backupResponderContextDirectory);
					}
					
					// Only servers that passed every check above reach the map.
					ADDITIONAL_OCSP_CONF_MAP.put(additinoalServerName, additionalOcspConfig);
				}
			}
			// 정상 초기화 여부 확인
			if(additionalServerNameList.size()!=ADDITIONAL_OCSP_CONF_MAP.size()) {
				// Catches both skipped servers and duplicate names. Names [a, b] with b lacking an
				// OID leave one entry. Names [a, a] also leave one, because the second put
				// replaces the first. Either case throws.
				throw new OcspInitializeException("additional ocsp server info is not valid.(check 'ocsp.additinonal' value and additinonal server context info.)");
			}
		}
	}
	
	/**
	 * 대상 인증서 상태 확인.
	 * @param targetCert 상태 확인 대상 인증서[=X509Certificate]
	 * @return 인증서 검증 상태 결과 정보 객체[=OcspResponseResult]
	 * @throws OcspException 
	 * @throws UnknownServiceException 
	 * @throws OcspTransportException 
	 */
	public OcspResponseResult getCertStatus(X509Certificate targetCert) throws OcspException, UnknownServiceException, OcspTransportException {
		
		// logging용
		String instanceName = null;
		
		// The processor chosen below also fixes which server name and backup flag the log lines
		// report.
		CertStatusProcessor certStatusProcessor = null;

		/**
		 * 인증서 별 OCSP processor 생성
		 */
		certStatusProcessor = buildeCertStatusProcessor(targetCert);
		
		/**
		 * Logging
		 */
		if(_ocspConfig.isLogging()) {
			// Logging is governed by the default config even when the request goes to an
			// additional server.
			instanceName = _ocspConfig.getLoggingInstanceName();
			String message = "request ocsp";
			Log.writeLog(_ocspConfig.getLoggingDir(), OCSP_LOGGING_FILE_PREFIX, Log.getOcspRequestLoggingMessage(LOGGING_DATE_PATTERN, LOGGING_OCSP_REQUEST_FORMAT, instanceName, getOcspServerName(certStatusProcessor), certStatusProcessor.isRequestBackup(), targetCert, message));
		}
		
		/**
		 * 요청 -> 대상 인증서에 대한 인증서 상태값 받아옴
		 */
		
		OcspResponseResult result = null;
		// Each failure type is logged with the serial in hex and an ERROR status, then rethrown
		// unchanged. An OcspException appends its code as "<-10232>"-style text; the other two
		// append their class name.
		try {
			result = certStatusProcessor.getCertStatus(targetCert);
		}catch(OcspException e) {
			if(_ocspConfig.isLogging()) {
				String message = e.getMessage();
				Log.writeLog(_ocspConfig.getLoggingDir(), OCSP_LOGGING_FILE_PREFIX, Log.getOcspResponseLoggingMessage(LOGGING_DATE_PATTERN, LOGGING_OCSP_RESPONSE_FORMAT, instanceName, getOcspServerName(certStatusProcessor), certStatusProcessor.isRequestBackup(), targetCert.getSerialNumber().toString(16), "ERROR" , message+"<"+e.getErrorCode()+">"));
			}
			throw e;
		}catch(UnknownServiceException e) {
			if(_ocspConfig.isLogging()) {
				String message = e.getMessage();
				Log.writeLog(_ocspConfig.getLoggingDir(), OCSP_LOGGING_FILE_PREFIX, Log.getOcspResponseLoggingMessage(LOGGING_DATE_PATTERN, LOGGING_OCSP_RESPONSE_FORMAT, instanceName, getOcspServerName(certStatusProcessor), certStatusProcessor.isRequestBackup(), targetCert.getSerialNumber().toString(16), "ERROR", message+"<UnknownServiceException>"));
			}
			throw e;
		}
		catch(OcspTransportException e) {
			if(_ocspConfig.isLogging()) {
				String message = e.getMessage();
				Log.writeLog(_ocspConfig.getLoggingDir(), OCSP_LOGGING_FILE_PREFIX, Log.getOcspResponseLoggingMessage(LOGGING_DATE_PATTERN, LOGGING_OCSP_RESPONSE_FORMAT, instanceName, getOcspServerName(certStatusProcessor), certStatusProcessor.isRequestBackup(), targetCert.getSerialNumber().toString(16), "ERROR", message+"<OcspTransportException>"));
			}
			throw e;
		}
		
		
		/**
		 * Logging
		 */
		if(_ocspConfig.isLogging()) {
			String message = "response success.";
			// The status column is the name of the result's certStatusInfo enum constant.
			Log.writeLog(_ocspConfig.getLoggingDir(), OCSP_LOGGING_FILE_PREFIX, Log.getOcspResponseLoggingMessage(LOGGING_DATE_PATTERN, LOGGING_OCSP_RESPONSE_FORMAT, instanceName, getOcspServerName(certStatusProcessor), certStatusProcessor.isRequestBackup(), targetCert.getSerialNumber().toString(16), result.getCertStatusInfo().name(), message));
		}

		return result;
	}
	
	/**
	 * Batch path without routing or logging: every certificate goes to one CertStatusProcessorImpl
	 * built from the default config. Neither the openapi processor nor the additional-server
	 * configs are used, and the catch blocks only rethrow.
	 */
	public List<OcspResponseResult> getCertStatus(X509Certificate[] targetCerts) throws OcspException, UnknownServiceException, OcspTransportException{
				
		CertStatusProcessor certStatusProcessor = new CertStatusProcessorImpl(_ocspConfig);
		
		List<OcspResponseResult> result = null;
		try {
			result = certStatusProcessor.getCertStatus(targetCerts);
		}catch(OcspException e) {
			throw e;
		}catch(UnknownServiceException e) {
			throw e;
		}
		catch(OcspTransportException e) {
			throw e;
		}
		return result;
	}

	/**
	 * Returns the fixed label "openapi" for the openapi processor. Otherwise it returns the server
	 * name of the config the processor was built with, which for an additional server is its name
	 * from the list.
	 */
	private String getOcspServerName(CertStatusProcessor certStatusProcessor) {
		String ocspServerName = null;
		if(certStatusProcessor instanceof OpenapiCertStatusProcessorImpl) {
			ocspServerName = "openapi";
		}else {
			ocspServerName = certStatusProcessor.getOcspConfig().getOcspServerName();
		}
		return ocspServerName;
	}
	
	/**
	 * The issuer's O entry is converted to a CaType with Enum.valueOf, which requires an exact
	 * constant name. Because the && short-circuits, that conversion and the OID lookup happen only
	 * when the fincert flag is on. When SetUtils.isContain reports a match between that CA's
	 * openapi OID set and the certificate's policy OIDs, the openapi processor is used with the
	 * default config; otherwise getOcspConfig chooses the config.
	 */
	private CertStatusProcessor buildeCertStatusProcessor(X509Certificate cert) throws OcspTransportException {
		
		CertStatusProcessor certStatusProcessor = null;
		
		/**
		 * CA 구분.
		 */
		String caType = CertUtil.getIssuerEntry(cert, "O");
		
		/**
		 * Finance Cert 검증 여부 확인
		 */
		boolean isOcspStatusFinancert = _ocspConfig.getIsOcspStatusFincert();
		
		/**
		 * 인증서 OID 별 Openapi 검증 여부 설정 
		 */
		if(isOcspStatusFinancert 
				&& SetUtils.isContain(_ocspConfig.getOpenapiOidsMap().get(BradezoConfig.CaType.valueOf(caType)), CertUtil.getCertificatePolicyOIDs(cert))) {
			certStatusProcessor = new OpenapiCertStatusProcessorImpl(_ocspConfig);
		}else {
			/**
			 * 추가된 additional OCSP 설정값 필요 여부 확인!
			 */
			OcspConfig ocspConfig = getOcspConfig(cert);
			certStatusProcessor = new CertStatusProcessorImpl(ocspConfig);
		}
		
		return certStatusProcessor;
	}
	
	/**
	 * 지정된 인증서 OID의 OCSP 설정값 반환. (default OCSP_CONFIG 값 or ADDITIONAL_OCSP_CONF 값
	 * @param cert
	 * @return
	 */
	private OcspConfig getOcspConfig(X509Certificate cert) {
		OcspConfig ocspConfig = null;
		
		// With no additional servers, every certificate uses the default config.
		if(ADDITIONAL_OCSP_CONF_MAP.size()>0) {
			
			// 1) subject DN OU 확인
			// 공인인증서용 식별자 존재 여부 확인
			
			List<String> ouList = CertUtil.getSubjectEntryList(cert, DN_OU);
			// If the subject OU list holds either marker value, the certificate's OIDs are matched
			// with "-B" appended. A browser cert with policy OID 1.2.3 therefore matches only a
			// server configured with "1.2.3-B".
			boolean isBrowserCert = false;
			if(ouList.contains(BROWSER_CERT_SPECIFIC_OU[0]) || ouList.contains(BROWSER_CERT_SPECIFIC_OU[1])) {
				isBrowserCert = true;
			} 
			
			
			// 2) Cert Policy ID 기반 매핑
			String[] certOids = CertUtil.getCertificatePolicyOIDs(cert);
			// A certificate without policy OIDs gives an empty list, skips the loop and falls back
			// to the default config.
			List<String> certOidList = certOids == null ? new ArrayList<String>() : Arrays.asList(certOids);
			
			Collection<OcspConfig> ocspConfigList = ADDITIONAL_OCSP_CONF_MAP.values();
			
			
			// Certificate OIDs are tried in the order returned, and for each one the configs in
			// map order; the first hit ends both loops. With OIDs [A, B], where server x lists B
			// and server y lists A, y is chosen because A is tried first.
			for(String certOid : certOidList) {
				if(ocspConfig != null)
					break;
				if(isBrowserCert) {
					certOid = certOid + "-B";
				}
				for(OcspConfig additionalOcspConfig : ocspConfigList) {
					
					if(additionalOcspConfig.getFilterOidList().contains(certOid)) {
						ocspConfig = additionalOcspConfig;
						break;
					}
				}
			}
			if(ocspConfig==null)
				ocspConfig = _ocspConfig;
		}else {
			ocspConfig = _ocspConfig;
		}
		return ocspConfig;
	}
	
	
	
	
}
