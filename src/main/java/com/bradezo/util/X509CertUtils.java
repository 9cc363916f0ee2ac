/*
 * Converts between JCA X509Certificate and Bouncy Castle X509CertificateHolder in both directions,
 * one at a time or as arrays. A certificate becomes a holder by reparsing its DER encoding. A
 * holder becomes a certificate through JcaX509CertificateConverter with no provider set. The array
 * methods keep index positions and stop at the first element that fails, throwing its exception.
 */
package com.bradezo.util;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;

import java.io.IOException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/** 
* 인증서와 인증서 홀더 간의 형변환 유틸리티
* 
*/
public class X509CertUtils
{
	public X509CertUtils()
	{}
	
	public static X509CertificateHolder toX509CertificateHolder(X509Certificate x509Cert) throws CertificateEncodingException, IOException
	{
		// getEncoded gives the DER bytes; the holder parses them and throws IOException if they
		// are not a valid certificate structure.
		return new X509CertificateHolder(x509Cert.getEncoded());
	}
	
	public static X509CertificateHolder[] toX509CertificateHolders(X509Certificate[] x509Certs) throws CertificateEncodingException, IOException
	{
		X509CertificateHolder[] x509CertificateHolders = new X509CertificateHolder[x509Certs.length];
		// A null array throws NullPointerException; an empty array gives an empty result.
		for(int i=0; i < x509Certs.length; i++)
		{
			x509CertificateHolders[i] = toX509CertificateHolder(x509Certs[i]);
		}
		return x509CertificateHolders;
	}
	
	public static X509Certificate toX509Certificate(X509CertificateHolder x509CertHolder) throws IOException, CertificateException
	{
		return new JcaX509CertificateConverter().getCertificate(x509CertHolder);
	}
	
	public static X509Certificate[] toX509Certificate(X509CertificateHolder[] x509CertHolders) throws CertificateException, IOException
	{
		X509Certificate[] x509Certificates = new X509Certificate[x509CertHolders.length];
		// Each holder is converted by a new converter instance; a failure leaves the already
		// converted entries unreturned.
		for(int i=0; i<x509CertHolders.length; i++)
		{
			x509Certificates[i] = toX509Certificate(x509CertHolders[i]);
		}
		return x509Certificates;
	}
}
