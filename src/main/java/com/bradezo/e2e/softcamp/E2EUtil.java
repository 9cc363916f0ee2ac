/*
 * Static helpers used by E2EMap to compare and copy parameter values that are either a String or a
 * String[].
 */
package com.bradezo.e2e.softcamp;

import java.util.Arrays;
import java.util.HashSet;

public class E2EUtil {

	protected static boolean compareValueOrValues(Object decryptedValueOrValues, Object originalValueOrValues)
	  {
	    // Strings must match exactly, while arrays compare as sets, so {"a","b","a"} matches
	    // {"b","a"}. Mixed types, or a first value that is neither kind, give false.
	    if ((decryptedValueOrValues instanceof String))
	    {
	      if (((originalValueOrValues instanceof String)) && (decryptedValueOrValues.equals(originalValueOrValues))) {
	        return true;
	      }
	      return false;
	    }
	    if (((decryptedValueOrValues instanceof String[])) && ((originalValueOrValues instanceof String[]))) {
	      HashSet decryptedSet = new HashSet();
	      HashSet originalSet = new HashSet();

	      decryptedSet.addAll(Arrays.asList((String[])decryptedValueOrValues));
	      originalSet.addAll(Arrays.asList((String[])originalValueOrValues));

	      return decryptedSet.equals(originalSet);
	    }

	    return false;
	  }

	  protected static String[] copyOfStringArray(String[] org)
	  {
	    // A null array is returned as null; otherwise every element becomes a new String object.
	    if (org == null) return null;

	    String[] target = new String[org.length];
	    for (int i = 0; i < org.length; i++) {
	      target[i] = new String(org[i]);
	    }

	    return target;
	  }

}
