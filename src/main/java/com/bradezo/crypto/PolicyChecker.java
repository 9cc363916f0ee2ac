/*
 * Loads a set of allowed certificate-policy OIDs from a text stream and tells whether a
 * certificate declares at least one of them. The constructor reads the whole stream and closes it,
 * and isAllowCertificate then does exact string lookups.
 */
package com.bradezo.crypto;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.Set;

/**
 * 허용 정책 OID 파일(oidfile.path, 한 줄에 OID 하나)로 인증서 정책을 검사한다.
 */
public class PolicyChecker {

	private Set<String> allowedPolicyOIDs = new HashSet<String>();

	public PolicyChecker(InputStream in) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				// Lines are trimmed, so padded OIDs still match; blank lines and lines starting
				// with # are skipped, and repeated OIDs collapse into one set entry.
				line = line.trim();
				if (line.length() > 0 && !line.startsWith("#")) {
					allowedPolicyOIDs.add(line);
				}
			}
		} finally {
			reader.close();
		}
	}

	/**
	 * A certificate with no policy OIDs (null from CertUtil) or with none in the allowed set gives
	 * false.
	 */
	public boolean isAllowCertificate(X509Certificate cert) throws CryptoException {
		String[] oids = CertUtil.getCertificatePolicyOIDs(cert);
		if (oids != null) {
			for (String oid : oids) {
				if (allowedPolicyOIDs.contains(oid)) {
					return true;
				}
			}
		}
		return false;
	}
}
