/*
 * The settings screen, built from res/xml/ustawienia.xml: the choice among calibration sets, the
 * masking noise switch, the test frequencies (CzestBadania) and synchronization with the results
 * server (UstawieniaSynchronizacja). The settings are read by the classes that use them; this one
 * also answers whether synchronization is on.
 */
package mobile.prinovia.ustawienia;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import mobile.prinovia.BadanieSluchu;
import mobile.prinovia.R;

public class Ustawienia extends PreferenceActivity {

	/** Klucz właściwości włączającej synchronizację wyników z serwerem. */
	public static final String SYNCHRONIZACJA = "synchronizacja";

	/** True when results are to be synchronized with the server; off unless set. */
	public static boolean czySynchronizacja(final Context context) {
		return BadanieSluchu.podajWlasciwosci(context).getBoolean(SYNCHRONIZACJA, false);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.ustawienia);
	}
}
