/*
 * Turns a Base64 user seed and configured secrets into decoding state for one instance, then
 * decodes form values with that state. The constructor stores the custom code and partner secret
 * from configuration in static fields, so each new instance replaces them for all instances. It
 * then derives a 31-bit real seed, which goes to the PermutationTable pt read by decrypt(), and a
 * 16-byte key used by decryptExtension(). decrypt() maps each character through pt, while
 * decryptExtension() decrypts SEED/ECB blocks and yields one byte for every 24 Base64 characters.
 * Static helpers test and strip the field-name prefixes and hold the comma-separated list of
 * extension field names.
 */
package com.bradezo.e2e.softcamp;

import com.bradezo.BradezoConfig;
import com.bradezo.util.Base64;
import com.bradezo.util.Hex;

import java.io.UnsupportedEncodingException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.StringTokenizer;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class E2EDecryptor {
	public final static String E2E_PREFIX = "_E2E123_";
	public final static String EXTE2E_PREFIX = "_ExtE2E123_"; 
	public final static String SEED_SESSION_NAME = "_E2Eseed_";	

	/**
	 * Used as the partner master secret when the configuration has no e2e.partner.master.secret
	 * entry.
	 */
	private String commonKeyWithSoftCamp = "00000000";
	
	/****************************************************************************
	 *                          Fields
	 ****************************************************************************/

	private static int customCode = 0;
	private String customMasterSecret;
	/**
	 * Static like customCode, so init() on any instance replaces the value that every instance
	 * reads.
	 */
	private static String partnerMasterSecret;
	private String userSeed;
	private static String extensionE2EFieldNames;
	private static String [] encryptedTargetFileds;

	/**
	 * 16-byte key built by makeE2ESessionKey; decryptExtension() uses it as the SEED key.
	 */
	private byte[] e2eSessionKey;
	boolean errorOccurred = false;

	private PermutationTable pt = new PermutationTable();

    /****************************************************************************
     * Constructors
     ****************************************************************************/

    public E2EDecryptor(String userSeed) throws E2EException{
    	this(userSeed, null);
    }

    public E2EDecryptor(String userSeed, BradezoConfig wizConfig) throws E2EException{
    	init(userSeed, wizConfig);
    }

    /**
     * Needs a non-null seed, and a null configuration means the default one. E2EExceptions keep
     * their code, E2ERuntimeExceptions keep theirs through the wrapping constructor, and any other
     * failure, such as a non-numeric custom code, becomes UNKNOWN_ERROR_IN_E2E.
     */
    protected void init(String userSeed, BradezoConfig wizConfig) throws E2EException {
		if (userSeed == null) {
			throw new E2EException(E2EException.NULL_PARAMTER_FOR_E2EDecryptor);
		}

		this.userSeed = userSeed;

		try {
			if (wizConfig == null) {
				wizConfig = BradezoConfig.getDefaultConfiguration();
			}
		} catch (Exception e) {
			throw new E2EException(E2EException.DEFAULT_CONFIG_ERROR, e);
		}

		try {
			String customCode = wizConfig.getNotNullProperty("e2e.custom.code");
			String partnerMasterSecret = wizConfig.getProperty(
					"e2e.partner.master.secret", commonKeyWithSoftCamp);

			if (customCode == null) {
				throw new E2EException(E2EException.PARTNER_CODE_NOT_EXIST);
			}

			setCustomCode(Integer.parseInt(customCode));
			setPartnerMasterSecret(partnerMasterSecret);

			// The statics must be set before this call, because the seed derivation reads
			// customCode and partnerMasterSecret.
			init(this.userSeed);
		} catch (E2EException e) {
			throw e;
		} catch (E2ERuntimeException e) {
			throw new E2EException(e);
		} catch (Exception e) {
			throw new E2EException(E2EException.UNKNOWN_ERROR_IN_E2E, e);
		}
	}
    
    /**
     * A null argument leaves the previous list in place; otherwise "a, b" yields the trimmed names
     * a and b, and the raw string is kept for the getter.
     */
    public static void setExtensionE2EFieldNames(String fieldnames){
    	if (fieldnames == null){
    		return;
    	}

    	StringTokenizer st = new StringTokenizer(fieldnames, ",");
    	int count = st.countTokens();

    	encryptedTargetFileds = new String[count];

    	int i = 0;
    	while(st.hasMoreTokens()){
    		encryptedTargetFileds[i++] = st.nextToken().trim();
    	}
    	
    	extensionE2EFieldNames = fieldnames;
    }
 
    /**
     * Exact, case-sensitive match against the trimmed names; returns false before any list has
     * been set.
     */
    public static boolean isExtE2EFieldBySetting(String name){
    	if (encryptedTargetFileds == null){
    		return false;
    	}
    	
    	for (int i=0; i<encryptedTargetFileds.length; i++){
    		if (encryptedTargetFileds[i].equals(name)){
    			return true;
    		}
    	}
    	
    	return false;
    }
    
    public static String getExtensionE2EFieldNames(){
    	return extensionE2EFieldNames;
    }

    /****************************************************************************
     * Init
     ****************************************************************************/

    protected static void setCustomCode(int customCode) {
		E2EDecryptor.customCode = customCode;
	}

    protected static void setPartnerMasterSecret(String partnerMasterSecret) {
		E2EDecryptor.partnerMasterSecret = partnerMasterSecret;
	}

    /****************************************************************************
     * Misc
     ****************************************************************************/

    public static boolean hasEncryptedPrefix(String name) {
    	// Both prefix tests call startsWith on name, so name must not be null.
    	return hasE2EFieldPrefix(name) || hasExtE2EFieldPrefix(name);
    }
    
    public static boolean hasE2EFieldPrefix(String name) {
		return name.startsWith(E2E_PREFIX);
	}
    
	public static boolean hasExtE2EFieldPrefix(String name){
		return name.startsWith(EXTE2E_PREFIX);
	}

	/**
	 * Strips whichever prefix is present, so "_E2E123_pw" gives "pw"; names with neither prefix
	 * come back unchanged.
	 */
	public static String removeE2EPrefix(String name) {
		if(name.startsWith(E2E_PREFIX)){
			return name.substring(E2E_PREFIX.length());
		}else if (name.startsWith(EXTE2E_PREFIX)){
			return name.substring(EXTE2E_PREFIX.length());
		}else{
			return name;
		}	
	}

	/****************************************************************************
	 *                       Instance methods
	 ****************************************************************************/

	protected void init(String seedByURL) throws E2EException
	{
		if (seedByURL == null) {
			throw new E2EException(E2EException.SEED_NOT_EXISTS_IN_THE_SESSION);
		}

		// The decoded seed text must be a decimal int; masking keeps it as an unsigned 32-bit
		// value, so "-1" becomes 4294967295.
		String seedString = new String(Base64.decode(seedByURL));
		long sessionSeed = Integer.parseInt(seedString) & 0xFFFFFFFFL;
		
		try {
			// customMasterSecret must be set before makeRealSEED and makeE2ESessionKey, because
			// both of them read it.
			customMasterSecret = SBox.makeMaseterSecret(customCode);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		String realSeed = makeRealSEED(sessionSeed);

		makeE2ESessionKey(sessionSeed, realSeed);
	}

	protected String makeRealSEED(long sessionSeed) 
	{
		// Both secrets are parsed as hex, and their XOR with the session seed is cut to 31 bits:
		// 0x10 ^ 0x01 ^ 0x100 gives 0x111.
		long customMS = Long.valueOf(customMasterSecret, 16);
		long softcampMS = Long.valueOf(partnerMasterSecret, 16);
								
		long realSEED = (customMS ^ softcampMS ^ sessionSeed) & 0x7FFFFFFF;

		pt.make(realSEED);

		return toHexString((int) realSEED);
	}
	
	/**
	 * Always returns exactly 8 hex digits. An odd length gets one 0, then 00 pairs pad to 8, so
	 * 0xABC goes abc, 0abc, 000abc, 00000abc; negative values already give 8 digits.
	 */
	protected static String toHexString(int data) {
		String hex = Integer.toHexString(data);

		if (hex.length() % 2 != 0) {
			hex = "0" + hex;
		}

		while (hex.length() < 8) {
			hex = "00" + hex;
		}

		return hex;
	}
	
	protected void makeE2ESessionKey(long sessionSeed, String realSeed) throws E2EException
	{
		// Input layout: bytes 0-3 hold the session seed, 4-7 and 8-11 the first four bytes of the
		// custom and partner secrets, and 12-15 the real seed. Each secret must decode to at least
		// 4 bytes, or arraycopy throws.
		byte[] input = new byte[16];

		byte[] sessionSeedBytes = Hex.decode(toHexString((int)sessionSeed));
		
		System.arraycopy(sessionSeedBytes, 0, input, 0, sessionSeedBytes.length);
		System.arraycopy(Hex.decode(customMasterSecret), 0, input, 4, 4);
		System.arraycopy(Hex.decode(partnerMasterSecret), 0, input, 8, 4);
		System.arraycopy(Hex.decode(realSeed), 0, input, 12, 4);
				
		MessageDigest md = null;

		try {
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new E2EException(E2EException.EXTE2E_DECRYPT_ERROR);
		}

		byte[] output = md.digest(input);

		e2eSessionKey = new byte[output.length];

		// The key is the input XORed byte by byte with its MD5 digest, and both are 16 bytes long.
		for(int i=0; i<e2eSessionKey.length; i++){
			e2eSessionKey[i] = (byte)(input[i] ^ output[i]);
		}
	}

	/**
	 * Maps each character through pt on its own, so the output is as long as value.
	 */
	public String decrypt(String value)
	{
		StringBuffer sb = new StringBuffer();

		for (int i = 0; i < value.length(); i++) {
			sb.append(pt.change(value.charAt(i)));
		}

		return sb.toString();
	}

	/**
	 * Decodes the result bytes with the platform default charset.
	 */
	public String decryptExtension(String value)
	{
		try {
			return decryptExtension(value, null);
		} catch (UnsupportedEncodingException e) {

		}

		return null;
	}

	public String decryptExtension(String value, String charSetName) throws UnsupportedEncodingException
	{
		byte[] ret = null;

		try {
			// SEED needs an installed JCE provider that offers it; without one, getInstance fails
			// and the failure surfaces as EXTE2E_DECRYPT_UNKNOWN_ERROR.
			Cipher cipher = Cipher.getInstance("SEED/ECB/NoPadding");
			Key key = new SecretKeySpec(e2eSessionKey, "SEED");

			value = value.trim();

			// Every 24 Base64 characters decode to one 16-byte SEED block that yields one
			// plaintext byte, so 72 characters give 3 bytes; a length that is not a multiple of 24
			// is rejected.
			int count = value.length()/24;

			ret = new byte[count];

			if (value.length() % 24 != 0) {
				throw new E2ERuntimeException(E2EException.EXTE2E_DATA_FORMAT_ERROR, value);
			}
			
			for (int i=0; i<count; i++){
				byte[] data = Base64.decode(value.substring(i*24, (i+1)*24));
				cipher.init(Cipher.DECRYPT_MODE, key);

				byte[] output = cipher.doFinal(data); // first byte is the data, second the block index

				// The index byte wraps with the cast, so block 256 must carry 0; a mismatch is
				// reported as EXTE2E_DECRYPT_ERROR along with both bytes.
				if (output[1] != (byte)i) {
					throw new E2ERuntimeException(E2EException.EXTE2E_DECRYPT_ERROR, output[0]+","+output[1]);
				}

				ret[i] = output[0];
			}
		} catch (E2ERuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new E2ERuntimeException(E2EException.EXTE2E_DECRYPT_UNKNOWN_ERROR, e);
		}

		if (charSetName == null){
			return new String(ret);
		}else{	
			return new String(ret, charSetName);
		}
	}
}
