/*
 * Base of the test screens. It holds the tone generator set to the calibration coefficients given
 * through ustalArgumenty, and the noise recorder that runs while the test runs. Each interval the
 * recorder reports adds to the noise histograms, and a noise of the alarm class shows the noise
 * dialog. Key presses come from the Activity through onKeyDown.
 */
package mobile.prinovia;

import android.app.AlertDialog;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;

import prinovia.klient.GeneratorDzwieku;
import prinovia.klient.PodsluchRejestratoraDzwieku;

public class BadanieFragment extends Fragment implements PodsluchRejestratoraDzwieku {

	/** Klucz współczynników kalibracji w argumentach i zapisanym stanie. */
	protected static final String WSPKALIB = "wspKalib";

	/** Generator tonów badania, grający przez ścieżkę dźwięku urządzenia. */
	protected GeneratorDzwieku generatorDzwieku;
	protected RejestratorSzumu rejestratorSzumu;
	/** Współczynniki kalibracji badania; bez argumentów zestaw domyślny. */
	protected WspKalibMobile wspKalib = new WspKalibMobile();
	/** Otwarte ostrzeżenie o szumie; póki jest widoczne, kolejnego się nie pokazuje. */
	private AlertDialog oknoSzumu;

	/** Ustala współczynniki kalibracji, z którymi badanie zostanie wykonane. */
	public BadanieFragment ustalArgumenty(WspKalibMobile wspKalib) {
		Bundle bundle = getArguments();
		if (bundle == null)
			bundle = new Bundle();
		bundle.putString(WSPKALIB, wspKalib.toString());
		setArguments(bundle);
		return this;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		Bundle bundle = (savedInstanceState != null) ? savedInstanceState : getArguments();
		if (bundle != null && bundle.getString(WSPKALIB) != null)
			wspKalib = WspKalibMobile.Parsuj(bundle.getString(WSPKALIB));
		generatorDzwieku = new mobile.prinovia.GeneratorDzwieku((AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE));
		generatorDzwieku.ustalTabliceRetspl(new double[][] {wspKalib.czest, wspKalib.zeroRef});
		generatorDzwieku.ustalTypRetspl(GeneratorDzwieku.TypRetspl.TABLICA);
		rejestratorSzumu = new RejestratorSzumu((AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE));
		rejestratorSzumu.ustalPodsluch(this);
		rejestratorSzumu.wczytajProgiSzumu(getActivity());
		if (!BadanieSluchu.APLIKACJAPRO)
			rejestratorSzumu.wczytajProgiSzumuAsynchronicznieZBazyDanych(getActivity().getApplicationContext());
		if (savedInstanceState != null)
			rejestratorSzumu.wczytajRozkladySzumu(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString(WSPKALIB, wspKalib.toString());
		rejestratorSzumu.zapiszRozkladySzumu(outState);
		super.onSaveInstanceState(outState);
	}

	/** Rozpoczyna rejestrację szumu razem z badaniem. */
	public void rozpocznijBadanie() {
		rejestratorSzumu.start();
	}

	/** Wstrzymuje rejestrację szumu razem z badaniem. */
	public void wstrzymajBadanie() {
		rejestratorSzumu.stop();
	}

	/** Wywoływane przez rejestrator po każdym interwale, w jego wątku. */
	public void obliczonoSzumTla() {
		rejestratorSzumu.uaktualnijRozkladySzumu();
		if (rejestratorSzumu.podajKlaseSzumu() == 2)
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					if (isAdded() && (oknoSzumu == null || !oknoSzumu.isShowing()))
						pokazOknoDialogoweMiernikaSzumu();
				}
			});
	}

	/** Ostrzega, że szum otoczenia jest za duży do badania. */
	protected void pokazOknoDialogoweMiernikaSzumu() {
		oknoSzumu = new AlertDialog.Builder(getActivity())
				.setMessage(R.string.etykietaZaDuzySzum)
				.setPositiveButton(R.string.przyciskOk, null)
				.show();
	}

	/** Klawisz przekazany przez aktywność; zwraca true, gdy został obsłużony. */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}
}
