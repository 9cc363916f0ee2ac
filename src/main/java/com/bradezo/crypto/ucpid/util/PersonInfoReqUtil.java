/*
 * Reads a CMS SignedData structure that holds a person-info request and returns either the
 * encapsulated request, the signer's X.509 certificate or that certificate's authority key
 * identifier. getIssuerKeyHash builds on extractSignerCert, and each method parses the input bytes
 * again from scratch. Failures are wrapped in UCPIDException with a code for each step.
 */
package com.bradezo.crypto.ucpid.util;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessable;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import com.bradezo.crypto.CertUtil;
import com.bradezo.crypto.ucpid.UCPIDException;
import com.bradezo.crypto.ucpid.request.PersonInfoReq;
import org.bouncycastle.util.Store;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Iterator;

/**
 * PersonInfoReq Util.
 */
public class PersonInfoReqUtil {

	/**
	 * get PersonInfoReq from signedData
	 */
	public static final PersonInfoReq getPersonInfoReq(byte[] signedPersonInfoReq)
			throws UCPIDException {
		PersonInfoReq pir = null;
		ByteArrayOutputStream out = null;
		try {
			// The encapsulated content is written out in full and parsed as a PersonInfoReq; any
			// exception in these steps, runtime ones included, is wrapped as
			// UCPID_PERSON_INFO_REQ_LOAD_FROM_SIGNED_DATA.
			CMSSignedData cmsSignedData = new CMSSignedData(signedPersonInfoReq);
			out = new ByteArrayOutputStream();
			CMSProcessable cmps = cmsSignedData.getSignedContent();
			cmps.write(out);
			byte[] persionInfoReqData = out.toByteArray();
			pir = PersonInfoReq.getInstance(persionInfoReqData);
		} catch (Exception e) {
			throw new UCPIDException(UCPIDException.UCPID_PERSON_INFO_REQ_LOAD_FROM_SIGNED_DATA,
					"error has occured while getting the PersionInfoReq from the signed-persion-info-req.", e);
		} finally {
			// Closing a ByteArrayOutputStream has no effect on its data, so an error here is
			// ignored.
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
			}
		}
		return pir;
	}

	public static final X509Certificate extractSignerCert(byte[] signedPersonInfoReq)
			throws UCPIDException {
		X509Certificate cert = null;
		CMSSignedData cmsSignedData;
		try {
			cmsSignedData = new CMSSignedData(signedPersonInfoReq);
		} catch (CMSException e) {
			throw new UCPIDException(UCPIDException.UCPID_PERSON_INFO_REQ_CONVERT_SIGNED_DATA,
					"error has occured while converting the cms-signed-data object from the cert from persion-info signed-data.", e);
		}
		Store store = cmsSignedData.getCertificates();
		SignerInformationStore signers = cmsSignedData.getSignerInfos();
		Collection c = signers.getSigners();
		Iterator it = c.iterator();

		// Each signer's ID is matched against the embedded certificates, and every match is
		// converted; cert is overwritten each time, so with two signers the last match for the
		// second signer is returned, and null comes back when nothing matches.
		while (it.hasNext()) {
			SignerInformation signer = (SignerInformation) it.next();
			Collection certCollection = store.getMatches(signer.getSID());

			Iterator certIt = certCollection.iterator();
			while (certIt.hasNext()) {
				X509CertificateHolder certHolder = (X509CertificateHolder) certIt.next();
				try {
					cert = new JcaX509CertificateConverter().getCertificate(certHolder);
				} catch (CertificateException e) {
					throw new UCPIDException(UCPIDException.UCPID_PERSON_INFO_REQ_EXTRACT_CERT,
							"error has occured while getting the cert from persion-info signed-data.", e);
				}
			}
		}

		return cert;
	}

	public static final byte[] getIssuerKeyHash(byte[] signedPersonInfoReq)
			throws UCPIDException {
		// A null result from extractSignerCert is passed on to CertUtil unchanged.
		X509Certificate signerCert = extractSignerCert(signedPersonInfoReq);
		byte[] issuerKeyHash = CertUtil.getAuthorityKeyIdentifier(signerCert);
		return issuerKeyHash;
	}
}
