/*
 * Derives a token as the decimal CRC32 of the reversed input plus a fixed suffix; null input
 * yields null.
 */
package mobile.prinovia.ustawienia;

import java.util.zip.CRC32;

public class Zeton {
	private static String STALA = "prinovia";
	
	public static String wygeneruj(String str) {
		String zeton;
		
		if(str == null) {
			zeton = null;
		}
		else {
			CRC32 crc = new CRC32();

			str = new StringBuilder(str + STALA).reverse().toString();

			crc.update(str.getBytes());
			zeton = Long.valueOf(crc.getValue()).toString();
		}
		
		return zeton;
	}

}
