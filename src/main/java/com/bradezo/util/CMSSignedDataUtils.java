/*
 * Copies the certificates and CRLs carried in CMS signed data into a JCA CertStore, asking for the
 * provider named "Bradezo". The static block adds BradezoProvider when the class loads, before
 * getCertStore can look it up by name.
 */
package com.bradezo.util;

import org.bouncycastle.cert.jcajce.JcaCertStoreBuilder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.util.Store;
import com.bradezo.provider.jce.provider.BradezoProvider;

import java.security.GeneralSecurityException;
import java.security.Security;
import java.security.cert.CertStore;

public class CMSSignedDataUtils
{
	static {
		// addProvider appends to the end of the provider list and leaves the list unchanged if a
		// provider with the same name is already installed.
		Security.addProvider(new BradezoProvider());
	}

	/**
	 * CertStore 리턴
	 * 
	 * @param cmsSignedData
	 *            서명데이터
	 * @return CertStore 서명데이터에 있는 인증서와 CRL을 적재한 CertStore
	 * @throws GeneralSecurityException
	 */
	public static CertStore getCertStore(CMSSignedData cmsSignedData) throws GeneralSecurityException
	{
		Store certStore = cmsSignedData.getCertificates();
		Store crlStore = cmsSignedData.getCRLs();

		JcaCertStoreBuilder jcaCertStoreBuilder = new JcaCertStoreBuilder()
				.setProvider("Bradezo");
		jcaCertStoreBuilder.addCertificates(certStore);
		jcaCertStoreBuilder.addCRLs(crlStore);
		// build throws GeneralSecurityException if no provider by that name is available.
		return jcaCertStoreBuilder.build();
	}

}
