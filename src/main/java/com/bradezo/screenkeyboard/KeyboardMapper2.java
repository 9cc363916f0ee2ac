/*
 * Decodes screen-keyboard parameters the way KeyboardMapper does, but with a per-session KeySet
 * instead of map files. The mapping comes from the KeyboardMapperSessionData stored in the session
 * under its NAME. getDecryptedParameter strips colons, checks for even length, and converts each
 * two-digit pair through that session's KeySet.
 */
package com.bradezo.screenkeyboard;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class KeyboardMapper2 {
    public static final String prefixForParameter = "dkSecure_";

    public static char getChar(HttpSession session, String hex) throws KeyboardMapperException {
        KeyboardMapperSessionData kmsd = (KeyboardMapperSessionData) session
                .getAttribute(KeyboardMapperSessionData.NAME);
        return getChar(kmsd, hex);
    }

    /**
     * 암호화된 파라메터를 복호화한다.
     */
    public static String getDecryptedParameter(HttpServletRequest request, String parameterName)
            throws KeyboardMapperException {
        HttpSession session = request.getSession();

        String hexstring = request.getParameter(prefixForParameter + parameterName);
        // An absent or empty parameter returns "" before any session data is looked at.
        if (hexstring == null || hexstring.length() == 0) {
            return "";
        }
        hexstring = hexstring.replaceAll(":", "");
        if (hexstring.length() % 2 != 0) {
            throw new IllegalStateException("hexstring should be even length but yours is : " + hexstring);
        }

        return getString(session, hexstring);
    }

    private static char getChar(KeyboardMapperSessionData kmsd, String hex) throws KeyboardMapperException {

        // No KeyboardMapperSessionData in the session means no keyboard was set up, reported as
        // SESSION_NOT_FOUND.
        if (kmsd == null) {
            throw new KeyboardMapperException(KeyboardMapperException.SESSION_NOT_FOUND, "세션에서 스크린 키보드 정보를 찾을수" +
                    " 없습니다.");
        }

        return kmsd.getE2eKeySet().getChar(hex);
    }

    private static String getString(HttpSession session, String hexstring) throws KeyboardMapperException {
        StringBuffer ret = new StringBuffer();
        for (int i = 0; i < hexstring.length();) {
            String hex = hexstring.substring(i, i + 2);
            // The session attribute is read again for every pair, so missing data fails on the
            // first pair.
            char ch = getChar(session, hex);
            i += 2;
            ret.append(ch);
        }
        return ret.toString();
    }

    static int parseHexIntWithZero(String hex) {
        if (hex.startsWith("0"))
            hex = hex.substring(1, hex.length());
        return Integer.parseInt(hex, 16);
    }

    static String keyword = "dolClickButton";

}
