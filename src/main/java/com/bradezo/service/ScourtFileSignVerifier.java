/*
 * Verifies a signed-file stream made of three DER objects (the PKCS#7 signed data, a UTF-8 file
 * name and a UTC time), followed by the signed content as an OCTET STRING. That content is
 * streamed through CMSProcessableInputStreamToFile rather than read as an ASN.1 object. The signed
 * data is re-encoded as Base64 and handed, together with that content stream, to
 * PKCS7VerifyDefaultImpl, which supplies the signer certificates. When asked, the signer
 * certificate's policy and path are checked with CertificateVerifier. The path and two-argument
 * overloads delegate to the three-argument method, and every CryptoException is wrapped in a
 * DelfinoServiceException carrying the configuration.
 */
package com.bradezo.service;

import com.bradezo.BradezoConfig;
import com.bradezo.crypto.CertificateVerifier;
import com.bradezo.crypto.CryptoException;
import com.bradezo.crypto.cms.CMSProcessableInputStreamToFile;
import com.bradezo.crypto.pkcs7.PKCS7VerifyDefaultImpl;
import com.bradezo.crypto.pkcs7.PKCS7VerifyIF;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1UTCTime;
import org.bouncycastle.asn1.BERTags;
import org.bouncycastle.asn1.DERUTF8String;
import com.bradezo.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.X509Certificate;
import java.text.ParseException;

/**
 * 서명된 파일 데이터를 검증하는 클래스
 * 
 */
public class ScourtFileSignVerifier {
	private BradezoConfig bradezoConfig ;
	public ScourtFileSignVerifier() {
		this.bradezoConfig = BradezoConfig.getDefaultConfiguration();
	}
	public ScourtFileSignVerifier(BradezoConfig bradezoConfig) {
		this.bradezoConfig = bradezoConfig;
	}
	
	public ScourtFileSignVerifierResult verifyFileSignData(String filePath, boolean checkSignerCertValidation)
			throws DelfinoServiceException {
		// The opened stream is closed later, by the finally block of the three-argument overload,
		// when it closes the ASN1InputStream.
		FileInputStream in = null;
		try {
			in = new FileInputStream(new File(filePath));
		} catch (FileNotFoundException e) {
			CryptoException ce = new CryptoException(CryptoException.FILE_PKCS7_FILE_NOT_FOUND, "sign file does not exist.", e);
			throw new DelfinoServiceException(ce, bradezoConfig);
		}
		return verifyFileSignData(in, checkSignerCertValidation);
	}
	
	public ScourtFileSignVerifierResult verifyFileSignData(InputStream in, boolean checkSignerCertValidation)
			throws DelfinoServiceException {
		// saveOriginalData defaults to true, so the content is kept both as a file and as bytes.
		return verifyFileSignData(in, checkSignerCertValidation, true);
	}
	
	public ScourtFileSignVerifierResult verifyFileSignData(InputStream in, boolean checkSignerCertValidation, boolean saveOriginalData)
			throws DelfinoServiceException {
		ASN1InputStream asn1Is = null;
		try {
			asn1Is = new ASN1InputStream(in);
			ASN1Sequence signedData = null;
			DERUTF8String fileName = null;
			ASN1UTCTime lastMod = null;
			CMSProcessableInputStreamToFile cmsFileStream = null;
			try {
				signedData = ASN1Sequence.getInstance(asn1Is.readObject());
				fileName = DERUTF8String.getInstance(asn1Is.readObject());
				lastMod = ASN1UTCTime.getInstance(asn1Is.readObject());
				// Reads from the underlying stream, not from the ASN.1 wrapper, picking up after
				// the three objects already read.
				cmsFileStream = new CMSProcessableInputStreamToFile(in, saveOriginalData);
				// Anything other than OCTET_STRING as the content's tag is rejected after the
				// content stream is closed.
				if (cmsFileStream.getTagNumber() != BERTags.OCTET_STRING) {
					try {
						cmsFileStream.close();
					} catch (Exception ignored) {
					}
					throw new CryptoException(CryptoException.PKCS7_VERIFY_DATA_PARSING_ERROR, "PKCS7 데이타를 파싱하는데 문제가 발생했습니다.(fileData's tagNumber is not OCTET_STRING["
							+ cmsFileStream.getTagNumber() + "]");
				}
			} catch (IOException e) {
				throw new CryptoException(CryptoException.PKCS7_VERIFY_DATA_PARSING_ERROR, "PKCS7 데이타를 파싱하는데 문제가 발생했습니다.", e);
			}
			// getInstance yields null when readObject hits the end of the stream, so a header cut
			// short ends here.
			if (signedData == null || fileName == null || lastMod == null) {
				try {
					cmsFileStream.close();
				} catch (Exception ignored) {
				}
				throw new CryptoException(CryptoException.PKCS7_VERIFY_DATA_PARSING_ERROR, "PKCS7 데이타를 파싱하는데 문제가 발생했습니다.(malformed data)");
			}
			String pkcs7 = null;
			try {
				// The signed data is re-encoded in DER and Base64 because the verifier is
				// constructed from a Base64 string.
				pkcs7 = Base64.encode(signedData.getEncoded("DER"));
			} catch (IOException e) {
				try {
					cmsFileStream.close();
				} catch (Exception ignored) {
				}
				throw new CryptoException(99998, "err", e);
			}


			PKCS7VerifyIF pkcs7Verifier = new PKCS7VerifyDefaultImpl(pkcs7, cmsFileStream);

			X509Certificate[] signerCerts = pkcs7Verifier
					.getSignerCertificates();
			// The certificate checked for policy and path is this one, while the result's signer
			// certificate is taken from signerCerts[0].
			X509Certificate signerCert = pkcs7Verifier.getSignerCertificate();

			if (signerCerts != null)
				System.out.println(String.format("[DEBUG][verifyFileSignData()]userCerts[%d]", signerCerts.length));
			if (signerCert != null)
				System.out.println(String.format("[DEBUG][verifyFileSignData()]signerCert"));

			// 서명자의 인증서가 올바르게 유효한지 확인
			if (checkSignerCertValidation) {
				// The policy check comes first; if it fails, OID_CHECK_FAIL is thrown and path
				// validation never runs.
				boolean isAllowPolicy = false;
				CertificateVerifier certificateVerifier = new CertificateVerifier(signerCert,
						bradezoConfig);
				isAllowPolicy = certificateVerifier.isAllowCertificatePolicy();
				if (!isAllowPolicy)
					throw new CryptoException(CryptoException.OID_CHECK_FAIL, "is not allowed policy.");

				certificateVerifier.verifyPathValidation(false);
			}

			ScourtFileSignVerifierResult result = new ScourtFileSignVerifierResult();
			result.setVerified(true);
			// signerCerts[0] 에는 서명자 인증서가 넣어져 있다.
			result.setSignerCert(signerCerts[0]);
			result.setSignerCerts(signerCerts);
			result.setFileName(fileName.getString());
			try {
				// A UTC time that cannot be turned into a Date is reported as
				// FILE_PKCS7_MALFORMED_DATA.
				result.setLastModDate(lastMod.getDate());
			} catch (ParseException e) {
				throw new CryptoException(CryptoException.FILE_PKCS7_MALFORMED_DATA,
						"lastModified 값을 Date형태로 변경할 수 없습니다.", e);
			}
			// When this is false, neither the file nor the bytes are set, and the result carries
			// only the metadata and certificates.
			if (saveOriginalData) {
				File _file = cmsFileStream.getFile();
				result.setFile(_file);
				try {
					// The whole content file is copied into memory in addition to being kept on
					// disk.
					result.setOriginFileData(readBytesFromFile(_file));
				} catch (IOException e) {
					throw new CryptoException(99997, "err", e);
				}
			}
			return result;
		} catch (CryptoException e) {
			throw new DelfinoServiceException(e, this.bradezoConfig);
		} finally {
			// Closing the wrapper also closes the caller's stream, on success and on failure
			// alike.
			try {
				asn1Is.close();
			} catch (Exception ignored) {
			}
		}
	}

	/**
	 * Copies in chunks of up to 1024 bytes until read returns -1 and leaves the stream open; for
	 * 2500 bytes it could read 1024, 1024 and then 452.
	 */
	public byte[] convertBytesFromInputStream(InputStream is) throws IOException {
	    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	 
	    int nRead;
	    byte[] data = new byte[1024];
	    while ((nRead = is.read(data, 0, data.length)) != -1) {
	      buffer.write(data, 0, nRead);
	    }
	 
	    buffer.flush();
	 
	    return buffer.toByteArray();
	}
	
	/**
	 * file의 데이터를 byte array에 저장
	 */
	private static final byte[] readBytesFromFile(File file) throws IOException {
		FileInputStream fis = new FileInputStream(file);
		// The buffer is sized from the file length cast to int, and readFully fills it exactly,
		// throwing EOFException if fewer bytes can be read.
		byte[] bytes = new byte[(int) file.length()];
		new java.io.DataInputStream(fis).readFully(bytes);
		fis.close();
		return bytes;
	}
}
