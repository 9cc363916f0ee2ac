// Stand-in for the screen keyboard: it writes the keyboard images' map files (lowerN.map, upperN.map,
// specialN.map: one "dolClickButton('c','HH')" area a key, a random code a key per keyboard N) and,
// as the browser does when the user clicks the keys, sends the codes of the typed text ("HH:HH:...").
package stubs;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.bradezo.screenkeyboard.KeySet;

public class ScreenKeyboard {

	private final List<Map<Character, String>> keyboards = new ArrayList<Map<Character, String>>();

	/** writes keyboards 0..count-1 into dir */
	public ScreenKeyboard(File dir, int count) throws IOException {
		dir.mkdirs();
		for (int n = 0; n < count; n++) {
			List<Integer> codes = new ArrayList<Integer>();
			for (int i = 0; i < 256; i++)
				codes.add(i);
			Collections.shuffle(codes, new SecureRandom());
			Map<Character, String> keys = new HashMap<Character, String>();
			FileWriter lower = new FileWriter(new File(dir, "lower" + n + ".map"));
			FileWriter upper = new FileWriter(new File(dir, "upper" + n + ".map"));
			FileWriter special = new FileWriter(new File(dir, "special" + n + ".map"));
			for (char c = 0x20; c < 0x7f; c++) {
				String hex = String.format("%02X", codes.get(c));
				keys.put(c, hex);
				FileWriter file = Character.isUpperCase(c) ? upper : Character.isLetterOrDigit(c) ? lower : special;
				file.write("<area shape=\"rect\" href=\"javascript:dolClickButton('" + c + "','" + hex + "')\">\n");
			}
			lower.close();
			upper.close();
			special.close();
			keyboards.add(keys);
		}
	}

	/** the field's value when the text is typed on keyboard n */
	public String type(int n, String text) {
		StringBuilder out = new StringBuilder();
		for (char c : text.toCharArray())
			out.append(out.length() == 0 ? "" : ":").append(keyboards.get(n).get(c));
		return out.toString();
	}

	/** the field's value when the text is typed on the keyboard that the server drew from the session's KeySet */
	public static String type(KeySet keySet, String text) {
		StringBuilder out = new StringBuilder();
		for (char c : text.toCharArray())
			out.append(out.length() == 0 ? "" : ":").append(keySet.getHex(c));
		return out.toString();
	}
}
