/*
 * Checks a certificate against the CRLs named in its CRL distribution points extension, and throws
 * PathValidationException if a CRL lists it as revoked or if any step fails. verifyCertificateCRLs
 * gets the URI list from getCrlDistributionPoints. It downloads each CRL through downloadCRL and
 * CrlFetchManager and tests the certificate against them in list order. The first revoked result
 * or error ends the loop. CrlFetchException codes are mapped onto CryptoException CRL codes. When
 * crl.logging is true, one request line and one response line per outcome are appended through
 * Log.
 */
package com.bradezo.crypto;

import com.bradezo.BradezoConfig;
import com.bradezo.crypto.crl.CrlFetchException;
import com.bradezo.crypto.crl.CrlFetchManager;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import com.bradezo.util.Log;

import java.io.IOException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

public class CRLVerifier {  
	
	public static void verifyCertificateCRLs(X509Certificate cert, BradezoConfig bradezoConfig) throws PathValidationException{
		
		/* For Logging */
		String crlLogDir 	= null;
		String instanceName = null;
		
		// parseBoolean is true only for "true" in any case, so any other value leaves logging off.
		boolean useLogging = Boolean.parseBoolean(bradezoConfig.getProperty("crl.logging", "false"));
		if(useLogging){
			crlLogDir 	= bradezoConfig.getProperty("crl.logging.dir", "./");
			instanceName= bradezoConfig.getProperty("logging.instance.name", "");
			
			String message 	= "request crl";
			String logMsg 	= Log.getRequestLoggingMessage(CrlFetchManager.LOGGING_DATE_PATTERN,
							CrlFetchManager.LOGGING_REQUEST_FORMAT,
							instanceName,cert, message);
			
			Log.writeLog(crlLogDir,CrlFetchManager.CRL_LOGGING_FILE_PREFIX, logMsg);
		}
		/* END - For Logging */
		
		String crlDistributePoint = null;
		try {
			List<String> crlDistPoints = getCrlDistributionPoints(cert);
			// A certificate without the extension is routed through IOException so it reaches the
			// same handler as a malformed extension and gets
			// CRL_VALIDATION_GET_DP_FROM_CERT_ERROR.
			if(crlDistPoints == null)
				throw new IOException("the certificate has no crl distribution points.");
			for(String crlDP:crlDistPoints){
				crlDistributePoint = crlDP;
				X509CRL crl = downloadCRL(crlDP, bradezoConfig);
				
				// The certificate passes only after every listed CRL has been downloaded and
				// checked; one revoking CRL is enough to reject it.
				if (crl.isRevoked(cert)) {
					
					/* For Logging */
					if(useLogging){
						String message 	= "cert has been revoked.";
						String logMsg 	= Log.getResponseLoggingMessage(CrlFetchManager.LOGGING_DATE_PATTERN,
										CrlFetchManager.LOGGING_RESPONSE_FORMAT,
										instanceName,cert.getSerialNumber().toString(16), "REVOKED", message);
						
						Log.writeLog(crlLogDir,CrlFetchManager.CRL_LOGGING_FILE_PREFIX, logMsg);
					}
					/* END - For Logging */

					throw new PathValidationException(CryptoException.CRL_VALIDATION_CERT_REVOKED,
							"The certificate is revoked by CRL: "+crlDP);
				}
				
				/* For Logging */
				if(useLogging){
					String message 	= "cert is not revoked.";
					String logMsg 	= Log.getResponseLoggingMessage(CrlFetchManager.LOGGING_DATE_PATTERN,
									CrlFetchManager.LOGGING_RESPONSE_FORMAT,
									instanceName,cert.getSerialNumber().toString(16), "GOOD", message);
					
					Log.writeLog(crlLogDir,CrlFetchManager.CRL_LOGGING_FILE_PREFIX, logMsg);
				}
				/* END - For Logging */
			}
		} catch (IOException e) {
			
			/* For Logging */
			if(useLogging){
				String message 	= "error has occured while getting distribution point from certifiate.";
				String logMsg 	= Log.getResponseLoggingMessage(CrlFetchManager.LOGGING_DATE_PATTERN,
								CrlFetchManager.LOGGING_RESPONSE_FORMAT,
								instanceName,cert.getSerialNumber().toString(16), "ERROR", 
								new StringBuilder().append(message).append("(").append(crlDistributePoint).append(")")
									.append("<").append(CryptoException.CRL_VALIDATION_GET_DP_FROM_CERT_ERROR).append(">").toString());
				
				Log.writeLog(crlLogDir,CrlFetchManager.CRL_LOGGING_FILE_PREFIX, logMsg);
			}
			/* END - For Logging */
			
			throw new PathValidationException(CryptoException.CRL_VALIDATION_GET_DP_FROM_CERT_ERROR, 
					"error has occured while getting distribution point from certifiate.", e);

		}catch (CrlFetchException e) {
			
			/* For Logging */
			if(useLogging){
				String message 	= e.getMessage();
				String logMsg = Log.getResponseLoggingMessage(CrlFetchManager.LOGGING_DATE_PATTERN,
								CrlFetchManager.LOGGING_RESPONSE_FORMAT,
								instanceName,cert.getSerialNumber().toString(16), "ERROR", 
								new StringBuilder().append(message).append("(").append(crlDistributePoint).append(")")
									.append("<").append(e.getErrorCode()).append(">").toString());
				
				Log.writeLog(crlLogDir,CrlFetchManager.CRL_LOGGING_FILE_PREFIX, logMsg);
			}
			/* END - For Logging */
			
			e.printStackTrace();
			// map CrlFetchException error codes to path validation error codes
			if(e.getErrorCode() == CrlFetchException.CRL_DP_URL_PROTOCOL_NOT_SUPPORTED ||
					e.getErrorCode() == CrlFetchException.CRL_DP_LDAP_URL_PARSING_FAIL ||
					e.getErrorCode() == CrlFetchException.CRL_DP_URL_PARSING_FAIL ){
				throw new PathValidationException(CryptoException.CRL_VALIDATION_CRL_DP_PARSING_ERROR, 
						"error has occured while parsing url of crl distribution point", e);
			}else if( e.getErrorCode() == CrlFetchException.CRL_DOWNLOAD_FAIL){
				throw new PathValidationException(CryptoException.CRL_VALIDATION_CRL_DOWNLOAD_ERROR, 
						"error has occured while downloading crl from distribution point.", e);
			}else if( e.getErrorCode() == CrlFetchException.CRL_GENERATION_FAIL ){
				throw new PathValidationException(CryptoException.CRL_VALIDATION_CRL_GENERATION_ERROR, 
						"error has occured while generating crl from data.", e);
			}else if( e.getErrorCode() == CrlFetchException.CRL_UNKNOWN_HOST_ERROR ){
				throw new PathValidationException(CryptoException.CRL_VALIDATION_NETWORK_ERROR, 
						"error has occured while connecting host of crl distribution point.", e);
			}else{
				throw new PathValidationException(CryptoException.CRL_VALIDATION_ERROR, 
						"error has occured while handling crl.", e);
			}
		}
	}
	
	/**
	 *  GET DISTRIBUTION POINTS FROM CERTIFICATE 
	 *  input certificate, return list of distribution points (null if the certificate has no crl distribution points extension)
	 */
    public static List<String> getCrlDistributionPoints(X509Certificate cert)
        throws IOException
    {
        // getExtensionValue returns the DER OCTET STRING that wraps the extension value. It is
        // therefore decoded twice: first to the octet string, then its contents to the
        // CRLDistPoint structure.
        byte[] bytes = cert.getExtensionValue(Extension.cRLDistributionPoints.getId());
        if (bytes == null)
            return null;
        
        ASN1InputStream aIn = new ASN1InputStream(bytes);
        
        ASN1OctetString octs = null;
        try {
            // The finally block closes the stream whether or not the read or cast succeeds.
            octs = (ASN1OctetString) aIn.readObject();
        } catch(IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try{ aIn.close(); } catch(IOException e){}
        }
        
        ASN1InputStream aisw = new ASN1InputStream(octs.getOctets());
        ASN1Primitive crl_dp;
        
        try {
            crl_dp = aisw.readObject();
        } catch(IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try{ aisw.close(); } catch(IOException e){}
        }
    
        CRLDistPoint crlDistPoints = null;
        crlDistPoints = CRLDistPoint.getInstance(crl_dp);
        
        List<String> crlUrls = new ArrayList<String>();
        // Only fullName points holding URI general names contribute; nameRelativeToCRLIssuer
        // points and other name types are skipped. Example: a point with one URI and one directory
        // name adds one entry.
        for(DistributionPoint dp : crlDistPoints.getDistributionPoints()) {
            DistributionPointName dpn = dp.getDistributionPoint();
            // Look for URIs in fullName
            if (dpn != null) {
                if (dpn.getType() == DistributionPointName.FULL_NAME) {
                    GeneralName[] genNames = GeneralNames.getInstance(dpn.getName()).getNames();
                    // Look for an URI
                    for (int j = 0; j < genNames.length; j++) {
                        if (genNames[j].getTagNo() == GeneralName.uniformResourceIdentifier) {
                            // URIs in a GeneralName are encoded as IA5String, which is why they
                            // are read that way.
                            String url = DERIA5String.getInstance(genNames[j].getName()).getString();
                            crlUrls.add(url);
                        }
                    }
                }
            }
        }
        return crlUrls;
    }
    
	private static X509CRL downloadCRL(String crlURL, BradezoConfig bradezoConfig)
			throws CrlFetchException {
		
		// A new CrlFetchManager is built for each download, from the same config.
		CrlFetchManager crlFetchManager = new CrlFetchManager(bradezoConfig);
		boolean crlUseProxy= Boolean.valueOf(bradezoConfig.getProperty("crl.use.proxy", "false"));
		
		// When crl.use.proxy is "true", the proxy URL from crl.proxy.url is handed to the fetch.
		if(crlUseProxy){
			String proxyUrl = bradezoConfig.getProperty("crl.proxy.url");
			return crlFetchManager.getCRL(crlURL, proxyUrl);
		}
		return crlFetchManager.getCRL(crlURL);
	}
}
