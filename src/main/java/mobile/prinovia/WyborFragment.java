/*
 * Shows a list of options built from two string-array resources (titles and descriptions) plus an
 * optional icon per option, under an instruction label. inicjalizuj must be called before the view
 * is created, because onCreateView uses the resource ids and icons it stores. podajAdapterListy
 * fills the parallel lists opcje and ikony, skipping indices that a subclass rejects in
 * pominPozycje. The inner adapter then reads those lists, and the optional aktywny array, to hide
 * empty text, choose icon visibility and dim disabled rows.
 */
package mobile.prinovia;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WyborFragment extends Fragment {

	/**
	 * Inner class because getView and isEnabled read the outer fragment's opcje, ikony and
	 * aktywny.
	 */
	public class WyborListaAdapter extends SimpleAdapter {

		@SuppressWarnings("unchecked")
		public WyborListaAdapter(final Context context,
				final List<? extends Map<String, ?>> data,
				final int resource,
				final String[] from,
				final int[] to,
				final ArrayList<Integer> ikony) {
			super(context, data, resource, from, to);
		}

		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		@Override
		public View getView(final int position, final View convertView, final ViewGroup parent) {
			final View rowView = super.getView(position, convertView, parent);
			// setAlpha exists only from API 11, so disabled rows are drawn half transparent there
			// and undimmed on older versions.
			if (Build.VERSION_CODES.HONEYCOMB <= Build.VERSION.SDK_INT) {
				rowView.setAlpha(this.isEnabled(position) ? 1.0f : 0.5f);
			}

			// Ukryj wartości o wartości null jako pozycje listy.
			final TextView view1 = (TextView) rowView.findViewById(android.R.id.text1);
			final TextView view2 = (TextView) rowView.findViewById(android.R.id.text2);
			// A null title or description hides its TextView entirely, so the row shrinks instead
			// of showing an empty line.
			view1.setVisibility(WyborFragment.this.opcje.get(position).get(OPCJA) != null ? View.VISIBLE
					: View.GONE);
			view2.setVisibility(WyborFragment.this.opcje.get(position).get(OPIS) != null ? View.VISIBLE
					: View.GONE);

			final ImageView imageView = ((ImageView) rowView.findViewById(R.id.icon));
			// With no icon list, or a position past its end, the icon is GONE; a null entry makes
			// it INVISIBLE, keeping its space so text stays aligned with rows that do have icons.
			if (WyborFragment.this.ikony != null && position >= 0 && position < WyborFragment.this.ikony.size()) {
				if (WyborFragment.this.ikony.get(position) != null) {
					imageView.setImageResource(WyborFragment.this.ikony.get(position));
					imageView.setVisibility(View.VISIBLE);
				} else {
					// jedna z ikony jest niezdefiniowana, ale inne nie
					imageView.setVisibility(View.INVISIBLE);
				}
			} else {
				// żadna z ikony nie jest zdefiniowana
				imageView.setVisibility(View.GONE);
			}

			return rowView;
		}

		@Override
		public boolean isEnabled(final int position) {
			// aktywny is indexed by list position; when it is null or too short, the superclass
			// decides.
			return WyborFragment.this.aktywny != null && position >= 0
					&& position < WyborFragment.this.aktywny.length ? WyborFragment.this.aktywny[position]
					: super.isEnabled(position);
		}
	}

	public WyborFragment() {
		super();
	}

	/**
	 * Stores the string resource id of the instruction, the array resource ids for titles and
	 * descriptions, and the icon list indexed like those arrays.
	 */
	public void inicjalizuj(
			final int idInformacji,
			final int idOpcji,
			final int idOpisuOpcji,
			final ArrayList<Integer> bazaIkon) {
		this.idInformacji = idInformacji;
		this.idOpcji = idOpcji;
		this.idOpisuOpcji = idOpisuOpcji;
		this.bazaIkon = bazaIkon;
	}

	// Wywoływane przy pokazywaniu fragmentu po raz pierwszy.
	@SuppressLint("InlinedApi")
	@Override
	public View onCreateView(
			final LayoutInflater inflater,
			final ViewGroup container,
			final Bundle savedInstanceState) {
		// Wnętrze aktywności.
		this.widok = inflater.inflate(R.layout.wybor, container, false);
		// Lets the screen rotate freely while this list is shown.
		this.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);


		final ListView listaOpcji = ((ListView) this.widok.findViewById(R.id.listaOpcji));
		final TextView opisWyboru = ((TextView) this.widok.findViewById(R.id.etykietaOpisWyboru));

		listaOpcji.setAdapter(this.podajAdapterListy());
		// idInformacji is used as a string resource id.
		opisWyboru.setText(this.idInformacji);

		return this.widok;
	}

	/**
	 * Zwraca adapter do listy wyboru dla użytkownika. Metoda może zostać
	 * przedefiniowana w klasach pochodnych w celu wydzielenia/zmiany pozycji
	 * pokazywanych w liście.
	 *
	 * @return adapter do listy wyboru
	 */
	protected SimpleAdapter podajAdapterListy() {
		final String[] tytulOpcji = this.getResources().getStringArray(this.idOpcji);
		final String[] opisOpcji = this.getResources().getStringArray(this.idOpisuOpcji);
		this.opcje = new ArrayList<Map<String, String>>();
		this.ikony = new ArrayList<Integer>();

		// The shorter resource array sets the count, so surplus titles or descriptions are
		// ignored.
		for (int i = 0; i < Math.min(tytulOpcji.length, opisOpcji.length); ++i) {
			// A skipped index removes the title, description and icon together, keeping opcje and
			// ikony aligned; list positions become compacted, e.g. skipping index 1 of 3 maps
			// positions 0 and 1 to source indices 0 and 2. bazaIkon must hold an entry for every
			// index reached.
			if (this.pominPozycje(i)) {
				continue;
			}

			final Map<String, String> opcja = new HashMap<String, String>(2);
			opcja.put(OPCJA, tytulOpcji[i]);
			opcja.put(OPIS, opisOpcji[i]);
			this.opcje.add(opcja);

			this.ikony.add(this.bazaIkon.get(i));
		}

		final WyborListaAdapter adapterListy = new WyborListaAdapter(
				this.getActivity(),
				this.opcje,
				R.layout.element_wyboru,
				new String[] {
						OPCJA, OPIS
				},
				new int[] {
						android.R.id.text1, android.R.id.text2
				},
				this.ikony);
		return adapterListy;
	}

	/**
	 * Zwraca true, jeżeli dana pozycja ma zniknąć z listy.
	 */
	protected boolean pominPozycje(final int i) {
		// By default no option is hidden.
		return false;
	}

	/**
	 * Map keys for the title and description, bound by the adapter to text1 and text2.
	 */
	public final static String OPCJA = "opcja";

	public final static String OPIS = "opis";

	/**
	 * Pozycje w liście wyboru dla użytkownika.
	 */
	protected List<Map<String, String>> opcje;

	protected AdapterView.OnItemClickListener onItemClickListener = null;

	protected ArrayList<Integer> ikony = null;

	/**
	 * Optional per-position enabled flags, consulted by WyborListaAdapter.isEnabled.
	 */
	protected boolean[] aktywny = null;

	/**
	 * Tytuł pokazywany jako instrukcja dla użytkownika.
	 *
	 * @uml.property name="idInformacji"
	 */
	protected int idInformacji;

	/**
	 * Tytuły (lub nazwy) opcji, pomiędzy którymi użytkownik może wybierać.
	 *
	 * @uml.property name="idOpcji"
	 */
	protected int idOpcji;

	/**
	 * Szczegółowe opisy opcji, pomiędzy którymi użytkownik może wybierać.
	 *
	 * @uml.property name="idOpisuOpcji"
	 */
	protected int idOpisuOpcji;

	/**
	 * Okno UI, na którym jest umieszczony element do wyboru opcji.
	 *
	 * @uml.property name="widok"
	 */
	protected View widok;

	// Rozmiar wektora musi odpowiadać rozmiarom this.opcje (ergo this.ikony)
	protected ArrayList<Integer> bazaIkon;
}
