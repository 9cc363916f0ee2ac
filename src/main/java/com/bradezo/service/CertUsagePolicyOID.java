/*
 * Loads six lists of certificate policy OIDs from a properties file whose path comes from a
 * BradezoConfig, and keeps them in static fields behind one shared instance. Callers such as
 * DelfinoCert first call getInstance with a config, then call init only if isInitialized is false,
 * then read the lists through the instance getters. getInstance replaces the held config and
 * clears the flag only when no config is held yet, or when a different config object is passed and
 * the held config has auto.reload set to true. The lists stay as they were until init runs again.
 */
package com.bradezo.service;

import com.bradezo.BradezoConfig;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * 인증서 용도 설정
 * 
 * 공인인증사업자별 인증서 용도 정책 OID 목록을 설정 파일에서 읽어옴.
 */
public class CertUsagePolicyOID {

	// 설정 정보 클래스
	private static BradezoConfig _bradezoConfig = null;

	/**
	 * Created eagerly; every field is static, so this instance only gives callers access to the
	 * getters.
	 */
	private static CertUsagePolicyOID _certUsagePolicyOID = new CertUsagePolicyOID();
	/**
	 * Stays false until init finishes, and getInstance sets it back to false when it accepts a new
	 * config.
	 */
	private static boolean initialized = false;

	// 지원하는 공인인증서의 OID 목록
	private static List<String> CERT_TARGET_PERSONAL_OID_LIST = null; // 개인
	private static List<String> CERT_TARGET_CORPORATION_OID_LIST = null; // 법인/단체/개인사업자
	private static List<String> CERT_USAGE_GENERAL_PURPOSE_OID_LIST = null; // 범용(결재용, 전자입찰용, )
	private static List<String> CERT_USAGE_SPECIAL_PURPOSE_OID_LIST = null; // 용도제한용(행정전자서명용/은행/보험/카드/증권사/상호저축은행
																			// 공동전자서명인증서 설정정보)
	private static List<String> GPKI_OID_PERSONAL = null; // 행정전자서명 개인용
	private static List<String> GPKI_OID_INSTITUTION = null; // 행정전자서명 기관용

	private CertUsagePolicyOID() {
	}

	/**
	 * 인스턴스 반환
	 * 
	 * @param bradezoConfig
	 * @return
	 */
	protected static CertUsagePolicyOID getInstance(BradezoConfig bradezoConfig) {
		if (_bradezoConfig == null) {
			_bradezoConfig = bradezoConfig;
			initialized = false;
		} else if (_bradezoConfig != bradezoConfig) {
			// The flag is read from the config already held, not the new one, and defaults to
			// "false", so a different config object is otherwise ignored.
			boolean autoReload = Boolean.valueOf(_bradezoConfig.getProperty("auto.reload", "false")).booleanValue();

			if (autoReload) {
				_bradezoConfig = bradezoConfig;
				initialized = false;
			}
		}

		return _certUsagePolicyOID;
	}

	protected static boolean isInitialized() {
		return initialized;
	}

	/**
	 * 초기화
	 * 
	 */
	protected static void init() {
		// The fallback is the key text itself, so an unset path opens a file literally named
		// cert.usage.oid.path in the working directory.
		String certUsageOidFilePath = _bradezoConfig.getProperty("cert.usage.oid.path", "cert.usage.oid.path");
		Properties properties = new Properties();

		try (FileInputStream in = new FileInputStream(new File(certUsageOidFilePath))) {
			properties.load(in);
		} catch (Exception e) {
			// Any failure to open or read, including a missing file, surfaces as
			// IllegalArgumentException with only the message, and the flag stays false.
			throw new IllegalArgumentException(e.getMessage());
		}

		// Values are split on ";" without trimming, so "a; b" yields "a" and " b". A missing key
		// makes getProperty return null, and split then throws.
		CERT_TARGET_PERSONAL_OID_LIST = Arrays.asList(properties.getProperty("personal.oid.list").split(";"));
		CERT_TARGET_CORPORATION_OID_LIST = Arrays.asList(properties.getProperty("corporation.oid.list").split(";"));

		// 범용, 전용
		CERT_USAGE_GENERAL_PURPOSE_OID_LIST = Arrays
				.asList(properties.getProperty("general.purpose.oid.list").split(";"));
		CERT_USAGE_SPECIAL_PURPOSE_OID_LIST = Arrays
				.asList(properties.getProperty("special.purpose.oid.list").split(";"));

		// 행정전자서명
		GPKI_OID_PERSONAL = Arrays.asList(properties.getProperty("gpki.personal.oid.list").split(";"));
		GPKI_OID_INSTITUTION = Arrays.asList(properties.getProperty("gpki.institution.oid.list").split(";"));
		// Set last, so a load that fails partway leaves the flag false, and the next constructor
		// call retries init.
		initialized = true;
	}

	/**
	 * @return the cERT_TARGET_PERSONAL_OID_LIST
	 */
	List<String> getCertTargetPersonalOidList() {
		// Each getter returns null until init has run.
		return CERT_TARGET_PERSONAL_OID_LIST;
	}

	/**
	 * @return the cERT_TARGET_CORPORATION_OID_LIST
	 */
	List<String> getCertTargetCorporationOidList() {
		return CERT_TARGET_CORPORATION_OID_LIST;
	}

	/**
	 * @return the cERT_USAGE_GENERAL_PURPOSE_OID_LIST
	 */
	List<String> getCertUsageGeneralOidList() {
		return CERT_USAGE_GENERAL_PURPOSE_OID_LIST;
	}

	/**
	 * @return the cERT_USAGE_SPECIAL_PURPOSE_OID_LIST
	 */
	List<String> getCertUsageSpecialOidList() {
		return CERT_USAGE_SPECIAL_PURPOSE_OID_LIST;
	}

	/**
	 * @return the gPKI_OID_PERSONAL
	 */
	List<String> getGPKIPersionalOidList() {
		return GPKI_OID_PERSONAL;
	}

	/**
	 * @return the gPKI_OID_INSTITUTION
	 */
	List<String> getGPKIInstitutionOidList() {
		return GPKI_OID_INSTITUTION;
	}
}
