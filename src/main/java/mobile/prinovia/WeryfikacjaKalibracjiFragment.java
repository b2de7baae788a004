/*
 * Re-runs the Bekesy calibration inherited from the parent fragment and compares its result with
 * an earlier set of calibration coefficients. The coefficients being checked travel between
 * fragment instances as a string in the arguments or saved state, and are rebuilt as
 * WspKalibMobile only when the comparison starts. zapiszWyniki converts the new measurement, then
 * starts WeryfikujWspKalib in the background. That task first stores the new coefficients and
 * noise parameters on the server, outside the pro build. It then computes the mean and standard
 * deviation of the element-wise zeroRef differences and opens the result dialog, which rates the
 * agreement as good, moderate or weak.
 */
package mobile.prinovia;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.text.DecimalFormat;

import mobile.prinovia.baza.BazaDanychSerwer;

public class WeryfikacjaKalibracjiFragment extends KalibracjaBekesyegoFragment {

	/**
	 * Explanatory dialog whose text depends on the coefficient kind passed through ustalArgumenty.
	 */
	public static class OknoDialogoweInformacjiOWeryfikacjiKalibracjiFragment extends DialogFragment {

		public OknoDialogoweInformacjiOWeryfikacjiKalibracjiFragment() {
			super();
		}

		public OknoDialogoweInformacjiOWeryfikacjiKalibracjiFragment ustalArgumenty(
				final int rodzajWspKalib) {
			Bundle args = this.getArguments();
			if (args == null) {
				args = new Bundle();
			}
			// Reuses any existing arguments Bundle so keys set elsewhere survive; the key is read
			// back in onCreateDialog.
			args.putInt(RODZAJWSPKALIBDOWERYF, rodzajWspKalib);

			this.setArguments(args);
			return this;
		}

		@Override
		public Dialog onCreateDialog(final Bundle savedInstanceState) {
			// Stwórz i zwróć okno dialogowe.
			int rodzajWspKalib = -1;
			// Saved state is preferred over arguments when it holds the kind (a restored dialog's
			// state may not); if neither bundle exists the kind stays -1, which matches no case
			// below, so only the general description is shown.
			Bundle bundle = savedInstanceState != null && savedInstanceState.containsKey(RODZAJWSPKALIBDOWERYF) ? savedInstanceState : this.getArguments();
			if (bundle != null) {
				rodzajWspKalib = bundle.getInt(RODZAJWSPKALIBDOWERYF);
			}

			final AlertDialog.Builder adb = new AlertDialog.Builder(this.getActivity());

			String tresc = "";
			// Kinds 0 and 3 append the text for other headphones, kinds 1, 2 and 4 append the text
			// for headphones from the kit; any other value appends nothing.
			switch (rodzajWspKalib) {
			case 0:
			case 3:
				tresc += this.getString(R.string.etykietaOpisWeryfikacjiKalibracjiInneSluchawki);
				break;
			case 1:
			case 2:
			case 4:
				tresc += this.getString(R.string.etykietaOpisWeryfikacjiKalibracjiSluchawkiZZestawu);
				break;
			}

			adb.setMessage(this.getString(R.string.etykietaOpisWeryfikacjiKalibracji) + tresc);
			// A null listener means OK only dismisses the dialog without popping the back stack.
			adb.setPositiveButton(R.string.przyciskOk, null);

			final AlertDialog ad = adb.create();
			ad.setInverseBackgroundForced(true);
			// Touching outside does not cancel, but the back key still does, and that reaches
			// onCancel below.
			ad.setCanceledOnTouchOutside(false);
			return ad;
		}

		@Override
		public void onCancel(final DialogInterface dialog) {
			// Cancelling the explanation also leaves the verification screen by popping the
			// fragment back stack.
			this.getFragmentManager().popBackStack();
		}

		final public static String RODZAJWSPKALIBDOWERYF = "rodzajWspKalibDoWeryf";
	}

	public static class OknoDialogoweWynikuWeryfikacjiKalibracjiFragment extends DialogFragment {

		public OknoDialogoweWynikuWeryfikacjiKalibracjiFragment() {
			super();
		}

		/**
		 * Stores the mean and standard deviation computed by WeryfikujWspKalib; both are in the
		 * same units as the zeroRef values.
		 */
		public OknoDialogoweWynikuWeryfikacjiKalibracjiFragment ustalArgumenty(
				final double srRoznicaWartWspKalib,final double odchylRoznicyWartWspKalib
				) {
			Bundle args = this.getArguments();
			if (args == null) {
				args = new Bundle();
			}
			args.putDouble(SRROZNICAWARTWSPKALIB, srRoznicaWartWspKalib);
			args.putDouble(ODCHYLROZNICYWARTWSPKALIB, odchylRoznicyWartWspKalib);

			this.setArguments(args);
			return this;
		}

		@SuppressLint("InflateParams")
		@Override
		public Dialog onCreateDialog(final Bundle savedInstanceState) {
			// Stwórz i zwróć okno dialogowe.
			final Bundle bundle = savedInstanceState != null ? savedInstanceState
					: this.getArguments();
			// With no bundle at all both values become NaN.
			this.srRoznicaWartWspKalib = bundle != null ? bundle.getDouble(SRROZNICAWARTWSPKALIB)
					: Double.NaN;
			this.odchylRoznicyWartWspKalib = bundle != null ? bundle.getDouble(ODCHYLROZNICYWARTWSPKALIB)
					: Double.NaN;

			final AlertDialog.Builder adb = new AlertDialog.Builder(this.getActivity());
			final View widok = this.getActivity().getLayoutInflater()
					.inflate(R.layout.wynik_weryfikacji, null);
			final TextView etykietaRoznicaWspKalib = (TextView) widok
					.findViewById(R.id.etykietaRoznicaWspKalib);
			// At most one decimal digit is shown, e.g. 3.14 becomes "3.1" and 2.0 becomes "2".
			DecimalFormat df = new DecimalFormat("#.#");
			// The string resource must contain the placeholders %%sr and %%odchyl, which are
			// replaced by the formatted mean and deviation.
			etykietaRoznicaWspKalib.setText(this
					.getString(R.string.etykietaRoznicaWspKalib)
					.replace("%%sr", df.format(srRoznicaWartWspKalib))
					.replace("%%odchyl", df.format(odchylRoznicyWartWspKalib)));

			View kontrolkaZgodnoscDobra = widok.findViewById(R.id.kontrolkaPoziomSzumu3);
			View kontrolkaZgodnoscUmiarkowana = widok.findViewById(R.id.kontrolkaPoziomSzumu2);
			View kontrolkaZgodnoscSlaba = widok.findViewById(R.id.kontrolkaPoziomSzumuOK);
			TextView etykietaZgodnosc = (TextView) widok.findViewById(R.id.etykietaZgodnosc);
			// Good needs |mean| < 5 and |deviation| < 10; moderate needs < 10 and < 15; anything
			// else is weak. For example, mean 4 with deviation 12 fails the good test on the
			// deviation, passes the moderate test and colours the middle indicator yellow. Exactly
			// one indicator is coloured.
			if (Math.abs(srRoznicaWartWspKalib) < SRROZNICAWARTWSPKALIB_ZGODNOSCDOBRA
					&& Math.abs(odchylRoznicyWartWspKalib) < ODCHYLROZNICYWARTWSPKALIB_ZGODNOSCDOBRA) {
				kontrolkaZgodnoscDobra.setBackgroundColor(0xFF00FF00);
				etykietaZgodnosc.setText(this.getString(R.string.etykietaZgodnoscDobra));
			} else if (Math.abs(srRoznicaWartWspKalib) < SRROZNICAWARTWSPKALIB_ZGODNOSCUMIARKOWANA
					&& Math
							.abs(odchylRoznicyWartWspKalib) < ODCHYLROZNICYWARTWSPKALIB_ZGODNOSCUMIARKOWANA) {
				kontrolkaZgodnoscUmiarkowana.setBackgroundColor(0xFFFFFF00);
				etykietaZgodnosc.setText(this.getString(R.string.etykietaZgodnoscUmiarkowana));
			} else {
				kontrolkaZgodnoscSlaba.setBackgroundColor(0xFFFF0000);
				etykietaZgodnosc.setText(this.getString(R.string.etykietaZgodnoscSlaba));
			}

			adb.setView(widok);
			adb.setPositiveButton(this.getString(R.string.przyciskOk), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					// Both OK and cancel pop the back stack, so closing the result also leaves the
					// verification screen.
					OknoDialogoweWynikuWeryfikacjiKalibracjiFragment.this.getFragmentManager().popBackStack();
				}
			});
			adb.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(final DialogInterface dialog) {
					OknoDialogoweWynikuWeryfikacjiKalibracjiFragment.this.getFragmentManager().popBackStack();
				}
			});

			final AlertDialog ad = adb.create();
			ad.setInverseBackgroundForced(true);
			ad.setCanceledOnTouchOutside(false);
			return ad;
		}

		@Override
		public void onSaveInstanceState(final Bundle outState) {
			// Saving the two values lets onCreateDialog rebuild the same text from
			// savedInstanceState after recreation.
			outState.putDouble(SRROZNICAWARTWSPKALIB, srRoznicaWartWspKalib);
			outState.putDouble(ODCHYLROZNICYWARTWSPKALIB, odchylRoznicyWartWspKalib);
			super.onSaveInstanceState(outState);
		}

		public final static String ODCHYLROZNICYWARTWSPKALIB = "odchylRoznicyWartWspKalib";

		final public static String SRROZNICAWARTWSPKALIB = "srRoznicaWartWspKalib";

		public double odchylRoznicyWartWspKalib;

		public double srRoznicaWartWspKalib;
	}

	/**
	 * Background task: optional server upload, then the comparison, then the result dialog on
	 * success.
	 */
	public static class WeryfikujWspKalib  extends BadanieSluchu.ZadanieWTle {

		public WeryfikujWspKalib(final Context context, final WspKalibMobile wspKalibDoWeryf,
				final WspKalibMobile wspKalib, final RejestratorSzumu.ParamSzumu paramSzumu) {
			super(context);
			this.wspKalibDoWeryf = wspKalibDoWeryf;
			this.wspKalib = wspKalib;
			this.paramSzumu = paramSzumu;
		}

		protected void obliczSredniaIOdchylenieStd(WspKalibMobile wspKalibDoWeryf, WspKalibMobile wspKalibBaza) {
			// obliczamy wartość średnią różnicy wartości wsp. kalibr. od
			// wartości w bazie;
			// następnie obliczamy odchylenie standardowe wokół tej średniej
			// (średnia odległość);
			//
			double srRoznicaWartWspKalib = 0;
			double odchylRoznicyWartWspKalib = 0;

			// Only the common prefix of both zeroRef arrays is compared; if either is empty, k is
			// 0, both loops are skipped and mean and deviation stay 0.
			int k = Math.min(wspKalibDoWeryf.zeroRef.length, wspKalibBaza.zeroRef.length);

			for (int i = 0; i < k; ++i) {
				// Dividing each difference by k before summing yields the mean; for differences 2,
				// 4 and 6 it gives 4.
				srRoznicaWartWspKalib += (wspKalibDoWeryf.zeroRef[i] - wspKalibBaza.zeroRef[i])
						/ k;
			}
			for (int i = 0; i < k; ++i) {
				// Population variance around that mean (divided by k, not k-1): for 2, 4, 6 it is
				// (4 + 0 + 4) / 3 ≈ 2.67, and the square root below gives ≈ 1.63.
				odchylRoznicyWartWspKalib += Math
						.pow((srRoznicaWartWspKalib - (wspKalibDoWeryf.zeroRef[i] - wspKalibBaza.zeroRef[i])),
								2) / k;
			}

			odchylRoznicyWartWspKalib = Math.sqrt(odchylRoznicyWartWspKalib);
			this.srRoznicaWartWspKalib = srRoznicaWartWspKalib;
			this.odchylRoznicyWartWspKalib = odchylRoznicyWartWspKalib;
		}

		@Override
		public boolean wykonajWTle() throws IOException {
			// Outside the pro build the new coefficients and then the background noise (keyed by
			// wspKalib.id) are written to the server; an IOException from either write ends the
			// task before the comparison runs.
			if (!BadanieSluchu.APLIKACJAPRO) {
				new BazaDanychSerwer(this.context).zapiszWspKalib(wspKalib);
				new BazaDanychSerwer(this.context).zapiszSzumTlaBezKontroliBledu(wspKalib.id, null, paramSzumu);
			}
			obliczSredniaIOdchylenieStd(wspKalibDoWeryf, wspKalib);
			return true;
		}

		@Override
		public void zakonczZSukcesem() {
			// Runs after the background work succeeds and shows the result through the activity's
			// static support fragment manager.
			final DialogFragment df = (new WeryfikacjaKalibracjiFragment.OknoDialogoweWynikuWeryfikacjiKalibracjiFragment())
					.ustalArgumenty(srRoznicaWartWspKalib, this.odchylRoznicyWartWspKalib);
			df
					.show(BadanieSluchu.badanieSluchu.getSupportFragmentManager(), null);
		}

		protected double odchylRoznicyWartWspKalib = 0;
		protected WspKalibMobile wspKalibDoWeryf = null;
		protected WspKalibMobile wspKalib = null;
		protected RejestratorSzumu.ParamSzumu paramSzumu = null;

		protected double srRoznicaWartWspKalib = 0;

		protected Boolean wynik = null;
	}

	public WeryfikacjaKalibracjiFragment() {
		super();
	}

	@Override
	public WeryfikacjaKalibracjiFragment ustalArgumenty(final WspKalibMobile wspKalibDoWeryf) {
		// The parent receives the coefficient kind; this class additionally stores the whole
		// coefficient set in its toString form.
		super.ustalArgumenty(wspKalibDoWeryf.rodzajWsp);
		Bundle args = this.getArguments();
		if (args == null) {
			args = new Bundle();
		}
		// onCreate reads this string back, and zapiszWyniki parses it with the
		// WspKalibMobile(String) constructor.
		args.putString(WSPKALIBDOWERYF, wspKalibDoWeryf.toString());

		this.setArguments(args);
		return this;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Saved state takes precedence, so the string survives recreation through
		// onSaveInstanceState below.
		final Bundle bundle = savedInstanceState != null ? savedInstanceState : this.getArguments();
		if (bundle != null) {
			this.wspKalibDoWeryf = bundle.getString(WSPKALIBDOWERYF);
		}
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		outState.putString(WSPKALIBDOWERYF, this.wspKalibDoWeryf);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void zapiszWyniki() {
		final WspKalibMobile wspKalib = this.konwertujWynikiNaWspKalib();
		// A null result means the calibration failed. Otherwise a toast confirms completion, and a
		// non-cancellable WeryfikujWspKalib task is started with the rebuilt old coefficients, the
		// new ones and the recorder's noise parameters.
		if (wspKalib != null) {
			// kalibracja zakończona
			final Toast toast = Toast.makeText(this.getActivity(),
					this.getString(R.string.etykietaKalibracjaZakonczona),
					Toast.LENGTH_SHORT);
			toast.show();

			// Porównanie z poprzednią wersją
			(new WeryfikacjaKalibracjiFragment.WeryfikujWspKalib((BadanieSluchu) this
					.getActivity(), new WspKalibMobile(this.wspKalibDoWeryf), wspKalib, this.rejestratorSzumu.podajParamSzumu())
            ).ustalMoznaAnulowac(false).uruchom();
		} else {
			// An invalid calibration shows the parent's error dialog and no comparison is made.
			final DialogFragment df = new KalibracjaBekesyegoFragment.OknoDialogoweNiepoprawnaKalibracjaFragment();
			df.show(this.getFragmentManager(), null);
		}
	}

	/**
	 * Thresholds used by the result dialog: the mean limits are 5 (good) and 10 (moderate), and
	 * the deviation limits are 10 (good) and 15 (moderate).
	 */
	public final static int ODCHYLROZNICYWARTWSPKALIB_ZGODNOSCDOBRA = 10;

	public final static int ODCHYLROZNICYWARTWSPKALIB_ZGODNOSCUMIARKOWANA = 15;
	public final static int SRROZNICAWARTWSPKALIB_ZGODNOSCDOBRA = 5;

	protected View widok;

	final public static String WSPKALIBDOWERYF = "wspKalibDoWeryf";

	public final static int SRROZNICAWARTWSPKALIB_ZGODNOSCUMIARKOWANA = 10;

	/**
	 * Serialized coefficients being verified, in the form produced by WspKalibMobile.toString.
	 */
	protected String wspKalibDoWeryf = null;

}
