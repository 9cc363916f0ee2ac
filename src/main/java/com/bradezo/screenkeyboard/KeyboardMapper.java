/*
 * Decodes screen-keyboard input, where each typed character arrives as a two-digit hex code that a
 * per-layout table turns back into the character. setPathAndMax must run first: it loads
 * RANDOM_MAX tables from .map files into the static tables array, which all sessions share. Later
 * calls pick a table by the index stored as a String in the session under RANDOM_KEY_NAME.
 * getDecryptedParameter reads the "dkSecure_" parameter, strips colons, and decodes it two digits
 * at a time through getString and getChar.
 */
package com.bradezo.screenkeyboard;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringWriter;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class KeyboardMapper {
    public static final String RANDOM_KEY_NAME = "RANDOM_FOR_SCREENKEYBOARD";
    public static final String prefixForParameter = "dkSecure_";
    public static String skimagesdir = null;
    /**
     * Number of layouts; tables is sized by it, so it must be set before the files are read.
     */
    public static int RANDOM_MAX = 0;

    public static Hashtable[] tables;
    /**
     * When true, prints each map file name and every parsed mapping.
     */
    private static boolean verborse = false;

    public static void setPathAndMax(String skimagepath, int max) throws IOException {
        RANDOM_MAX = max;
        // Adds a missing trailing slash so that file names can be appended directly.
        if (!skimagepath.endsWith("/"))
            skimagepath = skimagepath + "/";
        setSKImagesDir(skimagepath);
    }

    private static void setSKImagesDir(String dir) throws IOException {
        skimagesdir = dir;
        tables = new Hashtable[RANDOM_MAX];
        for (int i = 0; i < RANDOM_MAX; i++) {
            // A missing or unreadable map file throws and stops loading, which leaves the later
            // slots of tables null.
            tables[i] = resolveMapFile(i);
        }
    }

    private static Hashtable resolveMapFile(int num) throws IOException {
        String lowerfilename = skimagesdir + "lower" + num + ".map";
        String upperfilename = skimagesdir + "upper" + num + ".map";
        String specialfilename = skimagesdir + "special" + num + ".map";

        // All three files of a layout go into a single table; a code repeated in a later file
        // (lower, then upper, then special) replaces the earlier entry.
        Hashtable keytable = new Hashtable();
        resolveMapFile(lowerfilename, keytable);
        resolveMapFile(upperfilename, keytable);
        resolveMapFile(specialfilename, keytable);
        return keytable;
    }

    private static Hashtable resolveMapFile(String filename, Hashtable keytable) throws IOException {
        if (verborse)
            System.out.println(filename);
        File file = new File(filename);
        FileReader in = new FileReader(file);
        java.io.StringWriter sw = new java.io.StringWriter();
        char[] buf = new char[1024];
        int count = 0;
        while ((count = in.read(buf)) >= 0) {
            sw.write(buf, 0, count);
        }
        in.close();
        sw.close();
        saveMap(sw.toString(), keytable);
        return keytable;
    }

    static String keyword = "dolClickButton";

    /**
     * Only lines containing keyword are used. For a line such as dolClickButton('a','3F'), the
     * character sits two places past the keyword ('a'). The code is the two characters before the
     * last single quote ("3F"), so 63 is stored mapping to 'a'.
     */
    private static void saveMap(String map, Hashtable table) {
        StringTokenizer st = new StringTokenizer(map, "\n");
        while (st.hasMoreTokens()) {
            String line = st.nextToken();
            if (!line.contains(keyword))
                continue;

            int idx = line.indexOf(keyword) + keyword.length() + 2;
            char ch = line.charAt(idx);

            idx = line.lastIndexOf("'");
            String hex = line.substring(idx - 2, idx);
            Integer hexI = new Integer(parseHexIntWithZero(hex));
            table.put(hexI, new Integer(ch));
            if (verborse)
                System.out.println(ch + ":" + hex + " => " + line);
        }
    }

    /**
     * 복호화된 패킷에서 키를 구한다.
     *
     * @param session
     *            키패드 번호가 담긴 세션
     * @param hex
     *            암호화된 키
     * @return 원래 키값
     * @throws KeyboardMapperException
     */
    public static char getChar(HttpSession session, String hex) throws KeyboardMapperException {
        // The session holds the layout index as a String; a missing index means no keyboard was
        // set up for this session.
        String num = (String) session.getAttribute(RANDOM_KEY_NAME);
        if (num == null)
            throw new KeyboardMapperException(KeyboardMapperException.SESSION_NOT_FOUND, "세션에서 스크린 키보드 정보를 찾을수" +
                    " 없습니다.");
        // idx must lie in [0, RANDOM_MAX) or the array access throws.
        int idx = Integer.parseInt(num);
        return getChar(tables[idx], hex);
    }

    /**
     * 복호화된 패킷에서 키를 구한다.
     *
     * @param keytable
     *            사용한 키패드 테이블
     * @param hex
     *            암호화된 키
     * @return 원래 키값
     * @throws KeyboardMapperException
     */
    private static char getChar(Hashtable keytable, String hex) throws KeyboardMapperException {
        Integer hexI = new Integer(parseHexIntWithZero(hex));
        Integer charI = (Integer) keytable.get(hexI);
        // An unknown code is reported as DECRYPT_FAIL, with the code in the message.
        if (charI == null) {
            throw new KeyboardMapperException(KeyboardMapperException.DECRYPT_FAIL,
                    "복호화에 실패했습니다. [" + hex + "] 값은 ScreenKeyboard Map에  존재하지 않습니다.");
        }
        return (char) charI.intValue();
    }

    /**
     * 암호화된 패킷을 원래 String으로 만든다.
     */
    private static String getString(int idx, String hexstring) throws KeyboardMapperException {
        StringBuffer ret = new StringBuffer();
        // Steps two characters at a time, so hexstring must have even length, which
        // getDecryptedParameter checks; for example, "BF707C53" yields four characters.
        for (int i = 0; i < hexstring.length();) {
            String hex = hexstring.substring(i, i + 2);
            char ch = getChar(tables[idx], hex);
            i += 2;
            ret.append(ch);
        }
        return ret.toString();
    }

    static int parseHexIntWithZero(String hex) {
        // Drops one leading zero; "0A" and "A" both parse to 10, and "00" parses to 0.
        if (hex.startsWith("0"))
            hex = hex.substring(1, hex.length());
        return Integer.parseInt(hex, 16);
    }

    /**
     * 암호화된 파라메터를 복호화한다.
     *
     * @param request
     * @param parameterName
     */
    public static String getDecryptedParameter(HttpServletRequest request, String parameterName)
            throws KeyboardMapperException {
        HttpSession session = request.getSession();
        String num = (String) session.getAttribute(RANDOM_KEY_NAME);

        String hexstring = request.getParameter(prefixForParameter + parameterName);

        // Session data is checked before the parameter, so a request without a keyboard index
        // fails even when the parameter is absent.
        if (session == null || num == null) {
            throw new KeyboardMapperException(KeyboardMapperException.SESSION_NOT_FOUND, "ScreenKeyboard was NOT used " +
                    "before !");
        }
        if (hexstring == null || hexstring.length() == 0) {
            return "";
        }
        // Colons are only separators, so "BF:70" becomes "BF70".
        hexstring = hexstring.replaceAll(":", "");
        if (hexstring.length() % 2 != 0) {
            throw new IllegalStateException("hexstring should be even length but yours is : " + hexstring);
        }

        int idx = Integer.parseInt(num);
        return getString(idx, hexstring);
    }

    /**
     * Demo that loads four layouts with verbose output and prints sample decodings from the last
     * one.
     */
    public static void main(String[] args) throws IOException, KeyboardMapperException {
        String skpath = "/Users/demo/Desktop/skimages";
        verborse = true;
        setPathAndMax(skpath, 4);

        System.out.println(getChar(tables[3], "BF") + ":BF" + getChar(tables[3], "70") + ":70 "
                + getChar(tables[3], "7C") + ":7C " + getChar(tables[3], "53") + ":53 ");
        System.out.println("BF707C53 -> " + getString(3, "BF707C53"));
    }

}
