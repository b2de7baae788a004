/*
 * The app's settings that other classes read.
 */
package mobile.prinovia.ustawienia;

import android.content.Context;

import mobile.prinovia.BadanieSluchu;

public class Ustawienia {

	/** Klucz właściwości włączającej synchronizację wyników z serwerem. */
	public static final String SYNCHRONIZACJA = "synchronizacja";

	/** True when results are to be synchronized with the server; off unless set. */
	public static boolean czySynchronizacja(final Context context) {
		return BadanieSluchu.podajWlasciwosci(context).getBoolean(SYNCHRONIZACJA, false);
	}
}
