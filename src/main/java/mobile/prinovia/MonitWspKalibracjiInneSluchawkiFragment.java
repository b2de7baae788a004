/*
 * Sets up the inherited option list with its texts and icons and hides options 0 and 2, leaving
 * options 1 and 3; podajPozycje returns -1 for hidden or unknown options.
 */
package mobile.prinovia;

/**
 * Wybór jaki monitoring współczynników kalibracji należy dobrać do badanych sluchawek.
 */
public class MonitWspKalibracjiInneSluchawkiFragment extends WyborWspKalibracjiInneSluchawkiFragment {
	
	public MonitWspKalibracjiInneSluchawkiFragment() {
		inicjalizuj(R.string.etykietaInneSluchawkiOpisWyboru, R.array.opcjeInneSluchawki, R.array.opisOpcjiInneSluchawki, bazaIkon);
	}
	
	@Override
	protected boolean pominPozycje(int pozycja) {
		return pozycja == 0 || pozycja == 2;
	}
	
	@Override
	protected int podajPozycje(int pozycja) {
		switch (pozycja) {
		case 0:	// pozycja pomijana
			return -1;
		case 1:
			return 0;
		case 2:	// pozycja pomijana
			return -1;
		case 3: // lista współczynników kalibracji wyznaczonych w poprzednich badaniach
			// Position after the first entry and, when the list is shown, after every coefficient
			// set from earlier tests; three sets give 4.
			return wyswietlanieListyWsp ? wspKalibZPoprzednichBadan.size() + 1 : 1;
		default:
			return -1;
		}	
	}
}
