/*
 * Builds a random one-to-one code for the 95 printable ASCII characters from 0x20 to 0x7E. Each
 * character gets a distinct number from 0 to 254 drawn from SecureRandom. keytable maps code to
 * character and hextable maps character to code, and getHex and getChar translate through them as
 * two-digit hex strings.
 */
package com.bradezo.screenkeyboard;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Random;

public class KeySet {
	
	Hashtable keytable; 
	
	Hashtable hextable;
	
	public KeySet() {
		generate();
		for(int i = 0x20; i < 0x7f; i++) {
			String hex = getHex((char)i);
			char c = getChar(hex);
		}
	}
	
	public static void main(String[] args) {
		new KeySet();
	}
	
	
	/**
	 * hex must be a code this instance produced, since no other code has an entry in keytable.
	 */
	public char getChar(String hex) {
		Integer hexI = new Integer(Integer.parseInt(hex, 16));
		Integer charI = (Integer)keytable.get(hexI);
		return (char)charI.intValue();
	}
	
	public String getHex(char ch) {
		Integer idxI = new Integer(ch);
		Integer hexI = (Integer)hextable.get(idxI);
		
		// Pads to two digits; for example, 10 gives "A" and then "0A".
		String ret = Integer.toHexString(hexI).toUpperCase();
		if(ret.length() == 1)
			ret = "0" + ret;
		return ret;
	}
	
	
	private void generate() {
		keytable = new Hashtable();
		hextable = new Hashtable();
		List reserved = new ArrayList();
		Random random = new SecureRandom();
		for(int i = 0x20; i < 0x7f; i++) {
			while(true) {
				// nextInt(0xFF) never returns 255. A code already taken is drawn again, which
				// always ends because only 95 of 255 codes are needed.
				int ran = random.nextInt(0xFF);
				Integer ranI = new Integer(ran);
				Integer keyI = new Integer(i);
				
				Integer ch = (Integer)keytable.get(ranI);
				if(ch == null) {
					keytable.put(ranI, keyI);
					hextable.put(keyI, ranI);
					break;
				}
				continue;
			}
		}
	}

}
