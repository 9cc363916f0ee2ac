/*
 * Verify result that answers every lookup by passing it straight to the PKCS7VerifyProcessor it
 * wraps, so signed parameters, nonces, media type and raw data come back exactly as the processor
 * produces them. Its only logic of its own is the user confirm format check, which compares an
 * expected string with the processor's raw format value.
 */
package com.bradezo.crypto.pkcs7;

import com.bradezo.crypto.CryptoException;

import java.util.Enumeration;
import java.util.Map;

/**
 * PKI방식 Default
 */
public class PKCS7VerifyResultDefault extends PKCS7VerifyResult
{

	/**
	 * @param pkcs7VerifyProcessor
	 */
	public PKCS7VerifyResultDefault(PKCS7VerifyProcessor pkcs7VerifyProcessor) 
	{
		super( pkcs7VerifyProcessor );
	}
	
	/**
	 * @param pkcs7VerifyProcessor
	 * @param encoding 
	 */
	public PKCS7VerifyResultDefault(PKCS7VerifyProcessor pkcs7VerifyProcessor, String encoding) 
	{
		super( pkcs7VerifyProcessor, encoding );
	}
	
	@Override
	protected String getCertStoreMediaType() 
	{
		return pkcs7VerifyProcessor.getCertStoreMediaType();
	}

	@Override
	protected String getDelfinoNonce() throws CryptoException 
	{
		return pkcs7VerifyProcessor.getDelfinoNonce();
	}

	@Override
	protected String getOriginSignedRawData() 
	{
		return pkcs7VerifyProcessor.getOriginSignedRawData();
	}
	
	@Override
	protected String getSignedParameter(String key) 
	{
		return pkcs7VerifyProcessor.getSignedParameter(key);
	}

	@Override
	protected Map getSignedParameterMap() 
	{
		return pkcs7VerifyProcessor.getSignedParameterMap();
	}

	@Override
	protected Enumeration getSignedParameterNames() 
	{
		return pkcs7VerifyProcessor.getSignedParameterNames();
	}

	@Override
	protected String[] getSignedParameterValues(String key) 
	{
		return pkcs7VerifyProcessor.getSignedParameterValues(key);
	}

	@Override
	protected String getSignedRawData() 
	{
		return pkcs7VerifyProcessor.getSignedRawData(); 
	}

	@Override
	protected String getUserConfirmFormat() throws CryptoException 
	{
		// The raw format value doubles as the user confirm format, so both methods always return
		// the same string.
		return getUserConfirmFormatRawData();
	}

	@Override
	protected String getUserConfirmFormatRawData() throws CryptoException 
	{
		return pkcs7VerifyProcessor.getUserConfirmFormatRawData();
	}

	@Override
	protected boolean verifyUserConfirmFormat(
			String expectedUserConfirmFormat) throws CryptoException 
	{
		boolean result = false;

		// The expected value is the receiver of equals, so a null expected format returns false
		// without asking the processor; a null stored format also gives false, and only an exact,
		// case-sensitive match gives true.
		if(expectedUserConfirmFormat != null && expectedUserConfirmFormat.equals(getUserConfirmFormat())) {
			result = true;
		}
		
		return result;
	}

}
