/*
 * Main menu with two options: starting a new test and browsing stored results. The constructor
 * passes the menu resources and two icons to inicjalizuj. onCreateView registers this fragment as
 * the list's click listener and hides the instruction label. A click on the first row opens
 * headphone selection. A click on the second row starts WczytanieWynikowBadan, which loads stored
 * results in the background and either shows a toast when there are none or opens the results
 * browser.
 */
package mobile.prinovia;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;

import mobile.prinovia.baza.Repozytorium;

public class WyborGlownyFragment extends WyborFragment implements AdapterView.OnItemClickListener {

	public static class WczytanieWynikowBadan extends BadanieSluchu.ZadanieWTle {

		public WczytanieWynikowBadan(final Context context) {
			super(context);
		}

		@Override
		public boolean wykonajWTle() throws IOException {
			// Fills wynikiBadan from the repository; the returned flag decides whether the task
			// counts as successful.
			return Repozytorium.wczytajBadania(this.context, this.wynikiBadan);
		}

		@Override
		protected void zakonczZSukcesem() {
			// An empty id list means nothing has been recorded yet, so a toast is shown instead of
			// an empty browser.
			if (this.wynikiBadan.id.size() == 0) {
				final Toast toast = Toast.makeText(this.context,
						this.context.getString(R.string.etykietaBrakWykonanychBadan), Toast.LENGTH_LONG);
				toast.show();
			} else {
				final PrzegladanieWynikowFragment pwf =
						new PrzegladanieWynikowFragment();
				pwf.ustalArgumenty(this.wynikiBadan, false);
				BadanieSluchu.badanieSluchu.zamienFragment(pwf, false);
			}
		}

		protected PrzegladanieWynikowFragment.WynikiBadan wynikiBadan = new PrzegladanieWynikowFragment.WynikiBadan();
	}

	public WyborGlownyFragment() {
		super();
		// Icon order must match the entries in the two menu arrays: new test first, results
		// second.
		final ArrayList<Integer> ikony = new ArrayList<Integer>();
		ikony.add(R.drawable.ic_action_new);
		ikony.add(R.drawable.ic_action_collection);
		inicjalizuj(R.string.etykietaWyboruGlownegoOpisWyboru, R.array.opcjeWyboruGlownego,
				R.array.opisOpcjiWyboruGlownego, ikony);
	}

	@Override
	// Wywoływane przy pokazywaniu fragmentu po raz pierwszy.
	public View onCreateView(
			final LayoutInflater inflater,
			final ViewGroup container,
			final Bundle savedInstanceState) {
		// The parent inflates the layout and sets widok and the adapter, so widok can be used only
		// after this call.
		super.onCreateView(inflater, container, savedInstanceState);
		final ListView listaOpcji = ((ListView) this.widok.findViewById(R.id.listaOpcji));
		listaOpcji.setOnItemClickListener(this);

		((TextView) this.widok.findViewById(R.id.etykietaOpisWyboru)).setVisibility(View.GONE);
		return this.widok;
	}

	@Override
	public void onItemClick(final AdapterView<?> av, final View v, final int position, final long id) {
		// pominPozycje is not overridden, so no row is skipped and list positions equal the array
		// indices.
		switch (position) {
		case 0:
			((BadanieSluchu) getActivity()).zamienFragment(new WyborSluchawekFragment(), false);
			break;
		case 1:
			(new WczytanieWynikowBadan((BadanieSluchu)getActivity())).uruchom();
			break;
		}
	}
}
