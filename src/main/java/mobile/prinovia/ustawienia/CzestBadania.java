/*
 * The test frequencies chosen in the settings.
 */
package mobile.prinovia.ustawienia;

import android.content.Context;

import mobile.prinovia.BadanieSluchu;
import prinovia.Narzedzia;

public class CzestBadania {

	/** Klucz właściwości z wybranymi częstotliwościami badania. */
	public static final String CZESTBADANIA = "czestBadania";

	/** Częstotliwości badania w Hz; bez wyboru w ustawieniach 125 Hz do 8 kHz. */
	public static int[] wczytajCzestWybrane(final Context context) {
		final String czest = BadanieSluchu.podajWlasciwosci(context).getString(CZESTBADANIA, null);
		return czest != null ? Narzedzia.konwertujDoTabInt(czest)
				: new int[] {125, 250, 500, 1000, 2000, 3000, 4000, 6000, 8000};
	}
}
