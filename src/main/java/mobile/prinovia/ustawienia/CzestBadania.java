/*
 * The test frequencies chosen in the settings: a screen that lists the frequencies that the tone
 * audiogram shows, up to 16 kHz, and stores the ticked ones under CZESTBADANIA, which the next
 * pure-tone test reads through wczytajCzestWybrane.
 */
package mobile.prinovia.ustawienia;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;

import mobile.prinovia.BadanieSluchu;
import prinovia.Narzedzia;

public class CzestBadania extends Activity {

	/** Klucz właściwości z wybranymi częstotliwościami badania. */
	public static final String CZESTBADANIA = "czestBadania";

	/** Częstotliwości, które można wybrać, w Hz. */
	public static final int[] CZESTDOWYBORU = {125, 250, 500, 750, 1000, 1500, 2000, 3000, 4000, 6000, 8000, 10000, 12500, 16000};

	/** Częstotliwości badania w Hz; bez wyboru w ustawieniach 125 Hz do 8 kHz. */
	public static int[] wczytajCzestWybrane(final Context context) {
		final String czest = BadanieSluchu.podajWlasciwosci(context).getString(CZESTBADANIA, null);
		return czest != null ? Narzedzia.konwertujDoTabInt(czest)
				: new int[] {125, 250, 500, 1000, 2000, 3000, 4000, 6000, 8000};
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final ListView lista = new ListView(this);
		final String[] opisy = new String[CZESTDOWYBORU.length];
		for (int i = 0; i < opisy.length; i++)
			opisy[i] = CZESTDOWYBORU[i] < 1000 ? CZESTDOWYBORU[i] + " Hz" : (CZESTDOWYBORU[i] / 1000.0 + " kHz").replace(".0 ", " ").replace('.', ',');
		lista.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, opisy));
		lista.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		final int[] wybrane = wczytajCzestWybrane(this);
		for (int i = 0; i < CZESTDOWYBORU.length; i++)
			lista.setItemChecked(i, Arrays.binarySearch(wybrane, CZESTDOWYBORU[i]) >= 0);
		lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> av, final View v, final int pozycja, final long id) {
				zapisz(lista.getCheckedItemPositions());
			}
		});
		setContentView(lista);
	}

	/** Stores the ticked frequencies in rising order; with none ticked the default ones apply. */
	protected void zapisz(final SparseBooleanArray zaznaczone) {
		final ArrayList<Integer> czest = new ArrayList<Integer>();
		for (int i = 0; i < CZESTDOWYBORU.length; i++)
			if (zaznaczone.get(i))
				czest.add(CZESTDOWYBORU[i]);
		final int[] tablica = new int[czest.size()];
		for (int i = 0; i < tablica.length; i++)
			tablica[i] = czest.get(i);
		if (tablica.length == 0)
			BadanieSluchu.podajWlasciwosci(this).edit().remove(CZESTBADANIA).apply();
		else
			BadanieSluchu.podajWlasciwosci(this).edit().putString(CZESTBADANIA, Narzedzia.konwertujTabInt(tablica)).apply();
	}
}
