/*
 * Shows average hearing thresholds for the right ear, the left ear and both ears, plus a
 * hearing-loss grade with its value range, symptoms and recommendations, all in views inflated
 * from a layout resource. Both constructors run utworzWidok, which looks up every text view once,
 * so the setters for font, background and padding work on those fields afterwards.
 * ustalStopienNiedosluchu turns audiogram data into the displayed texts. onLayout keeps the label
 * column at a third of the view's width and asks for a second layout pass whenever that width
 * changes.
 */
package mobile.prinovia;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import prinovia.AudiogramTonalny;

// klasyfikacja poziomu sluchu wedlug WHO
public class KlasyfikacjaWHO extends LinearLayout{
	View widok;
	/**
	 * Fields starting with etykieta are the label column whose width onLayout controls;
	 * etykietaWart… fields receive the computed averages, and stopienNiedosluchu… fields receive
	 * the texts for the chosen grade.
	 */
	TextView tytulSredniProg,
					   etykietaOpisSredniProgStrPrawa, etykietaOpisSredniProgStrLewa, etykietaOpisSredniProgObustronny,
					   etykietaWartSredniProgStrPrawa, etykietaWartSredniProgStrLewa, etykietaWartSredniProgObustronny,
	  	       		   tytulStopnieNiedosluchu , etykietaStopienNiedosluchu, etykietaWartoscNiedosluchu, etykietaObjawy, etykietaRekomendacje,
					   stopienNiedosluchu, stopienNiedosluchuWartosc, stopienNiedosluchuObjawy, stopienNiedosluchuRekomendacje;
	/**
	 * Container whose background and padding the setters change and which podajWidok returns.
	 */
	View srodek;
	/**
	 * Last applied column width in pixels; it starts at 0, so the first layout with a nonzero
	 * width always applies widths.
	 */
	int szerokoscKolumny = 0;
	
	public KlasyfikacjaWHO(Context context) {
		super(context);
		utworzWidok();
	}
	public KlasyfikacjaWHO(Context context, AttributeSet atrybuty) {
		super(context, atrybuty);
		utworzWidok();
	}
	protected void utworzWidok() {
		// Because inflate attaches the layout to this view, widok is this view itself, and each
		// lookup below searches its whole child tree; a missing id leaves the field null.
		widok = LayoutInflater.from(getContext()).inflate(R.layout.klasyfikacja_who, this, true);
		
		srodek = widok.findViewById(R.id.srodek);
		tytulSredniProg = (TextView) widok.findViewById(R.id.tytulSredniProg);
		etykietaOpisSredniProgStrPrawa = (TextView) widok.findViewById(R.id.etykietaOpisSredniProgStrPrawa);
		etykietaOpisSredniProgStrLewa = (TextView) widok.findViewById(R.id.etykietaOpisSredniProgStrLewa);
		etykietaOpisSredniProgObustronny = (TextView) widok.findViewById(R.id.etykietaOpisSredniProgObustronny);
		etykietaWartSredniProgStrPrawa = (TextView) widok.findViewById(R.id.etykietaWartSredniProgStrPrawa);
		etykietaWartSredniProgStrLewa = (TextView) widok.findViewById(R.id.etykietaWartSredniProgStrLewa);
		etykietaWartSredniProgObustronny = (TextView) widok.findViewById(R.id.etykietaWartSredniProgObustronny);
		tytulStopnieNiedosluchu = (TextView) widok.findViewById(R.id.tytulStopnieNiedosluchu);
		etykietaStopienNiedosluchu = (TextView) widok.findViewById(R.id.etykietaStopienNiedosluchu);
		etykietaWartoscNiedosluchu = (TextView) widok.findViewById(R.id.etykietaWartoscNiedosluchu);
		etykietaObjawy = (TextView) widok.findViewById(R.id.etykietaObjawy);
		etykietaRekomendacje = (TextView) widok.findViewById(R.id.etykietaRekomendacje);
		stopienNiedosluchu = (TextView) widok.findViewById(R.id.stopienNiedosluchu);
		stopienNiedosluchuWartosc = (TextView) widok.findViewById(R.id.stopienNiedosluchuWartosc);
		stopienNiedosluchuObjawy = (TextView) widok.findViewById(R.id.stopienNiedosluchuObjawy);
		stopienNiedosluchuRekomendacje = (TextView) widok.findViewById(R.id.stopienNiedosluchuRekomendacje);

	}
	/**
	 * TextView.setTextSize with a single number takes scaled pixels (sp).
	 */
	public void ustalRozmiarCzcionki(int rozmiarSP) {
		tytulSredniProg.setTextSize(rozmiarSP);
		etykietaOpisSredniProgStrPrawa.setTextSize(rozmiarSP);
		etykietaOpisSredniProgStrLewa.setTextSize(rozmiarSP);
		etykietaOpisSredniProgObustronny.setTextSize(rozmiarSP);
		etykietaWartSredniProgStrPrawa.setTextSize(rozmiarSP);
		etykietaWartSredniProgStrLewa.setTextSize(rozmiarSP);
		etykietaWartSredniProgObustronny.setTextSize(rozmiarSP);
		tytulStopnieNiedosluchu.setTextSize(rozmiarSP);
		etykietaStopienNiedosluchu.setTextSize(rozmiarSP);
		etykietaWartoscNiedosluchu.setTextSize(rozmiarSP);
		etykietaObjawy.setTextSize(rozmiarSP);
		etykietaRekomendacje.setTextSize(rozmiarSP);

		this.stopienNiedosluchu.setTextSize(rozmiarSP);
		this.stopienNiedosluchuWartosc.setTextSize(rozmiarSP);
		this.stopienNiedosluchuObjawy.setTextSize(rozmiarSP);
		this.stopienNiedosluchuRekomendacje.setTextSize(rozmiarSP);
	}
	public void ustalKolorTlaPolTekstowych(int kolor) {
		srodek.setBackgroundColor(kolor);
	}
	
	@Override
	protected void onLayout(boolean zmiana, int lewoPX, int gorePX, int prawoPX, int dolPX) {
		// Integer division drops the remainder: 1000 px wide gives 333 px per column.
		int nowaSzerokoscKolumny = (prawoPX-lewoPX)/3;
		// The check stops a loop: the posted requestLayout runs onLayout again, finds the same
		// width and does nothing more.
		if (szerokoscKolumny != nowaSzerokoscKolumny) {
			szerokoscKolumny = nowaSzerokoscKolumny;
			this.zmienSzerokoscKolumny(szerokoscKolumny);
			// ponowny uklad po zmianie szerokosci kolumn
			new Handler().postDelayed(
				new Runnable() {
					public void run() {
						KlasyfikacjaWHO.this.requestLayout();
					}
				}, 0
			);
		}
		// This pass still places children by the earlier measurement, so the new label widths only
		// show after the posted re-layout.
		super.onLayout(zmiana, lewoPX, gorePX, prawoPX, dolPX);
	}
	/**
	 * Inside a LinearLayout subclass, LayoutParams means LinearLayout.LayoutParams, and each call
	 * replaces any weight or margins the label had from the layout file.
	 */
	protected void zmienSzerokoscKolumny(int szerokosc) {
		if (etykietaOpisSredniProgStrPrawa != null)
			etykietaOpisSredniProgStrPrawa.setLayoutParams(new LayoutParams(szerokosc, LayoutParams.WRAP_CONTENT));
		if (etykietaOpisSredniProgStrLewa != null)
			etykietaOpisSredniProgStrLewa.setLayoutParams(new LayoutParams(szerokosc, LayoutParams.WRAP_CONTENT));
		if (etykietaOpisSredniProgObustronny != null)
			etykietaOpisSredniProgObustronny.setLayoutParams(new LayoutParams(szerokosc, LayoutParams.WRAP_CONTENT));
		if (etykietaStopienNiedosluchu != null)
			etykietaStopienNiedosluchu.setLayoutParams(new LayoutParams(szerokosc, LayoutParams.WRAP_CONTENT));
		if (etykietaWartoscNiedosluchu != null)
			etykietaWartoscNiedosluchu.setLayoutParams(new LayoutParams(szerokosc, LayoutParams.WRAP_CONTENT));
		if (etykietaObjawy != null)
			etykietaObjawy.setLayoutParams(new LayoutParams(szerokosc, LayoutParams.WRAP_CONTENT));
		if (etykietaRekomendacje != null)
			etykietaRekomendacje.setLayoutParams(new LayoutParams(szerokosc, LayoutParams.WRAP_CONTENT));
	}

	public View podajWidok() {
		return srodek;
	}
    public void ustalMarginesPolTekstowych(int marginesDP) {
    	// Converts dp to pixels with the screen density: 8 dp at density 2.0 gives 16 px; the
    	// casts below drop any fraction.
    	float marginesPX = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, marginesDP, getResources().getDisplayMetrics());
		srodek.setPadding((int) marginesPX,(int) marginesPX,(int) marginesPX,(int) marginesPX);
		// Labels get padding only on the right, to keep their text apart from the value column.
		etykietaOpisSredniProgStrPrawa.setPadding(0,0,(int) marginesPX,0);
		etykietaOpisSredniProgStrLewa.setPadding(0,0,(int) marginesPX,0);
		etykietaOpisSredniProgObustronny.setPadding(0,0,(int) marginesPX, 0);
		etykietaStopienNiedosluchu.setPadding(0, 0, (int) marginesPX, 0);
		etykietaWartoscNiedosluchu.setPadding(0, 0, (int) marginesPX, 0);
		etykietaObjawy.setPadding(0, 0, (int) marginesPX, 0);
		etykietaRekomendacje.setPadding(0, 0, (int) marginesPX, 0);
	}
	public void ustalStopienNiedosluchu(AudiogramTonalny.Dane daneAudiogram) {
		// Clearing first means null data, or data lacking a required frequency, leaves the fields
		// empty rather than showing an earlier result.
		etykietaWartSredniProgStrPrawa.setText(null);
		etykietaWartSredniProgStrLewa.setText(null);
		etykietaWartSredniProgObustronny.setText(null);
		stopienNiedosluchu.setText(null);
		stopienNiedosluchuWartosc.setText(null);
		stopienNiedosluchuObjawy.setText(null);
		stopienNiedosluchuRekomendacje.setText(null);

        if (daneAudiogram != null) {
        	int sumaStrPrawa = 0,
        		sumaStrLewa = 0;
        	// Index of the next required frequency; matching stops advancing if a required
        	// frequency is absent or listed out of ascending order, and then nothing is shown.
        	int wskCzest = 0;
        	int czest[] = {500, 1000, 2000, 4000};
        	for (int i=0; i<daneAudiogram.czestotliwosci.length && wskCzest<czest.length; i++) {
	        	if (daneAudiogram.czestotliwosci[i] == czest[wskCzest]) {
	        		// Row 0 of krzywaProgowa feeds the right-ear sum and row 1 the left-ear sum,
	        		// at the column where the frequency matched.
	        		sumaStrPrawa += daneAudiogram.krzywaProgowa[0][i];
	        		sumaStrLewa  += daneAudiogram.krzywaProgowa[1][i];
	        		wskCzest++;
	        	}
        	}
        	if (wskCzest == czest.length) {
	        	// Right thresholds 20, 30, 40, 50 sum to 140, and 140/4 gives 35; a sum of 130
	        	// gives 32.5, which Math.round makes 33. The two-ear average divides both sums by
	        	// 8.
	        	int sredniaStrPrawa = Math.round((float)sumaStrPrawa/czest.length);
	    		int sredniaStrLewa  = Math.round((float)sumaStrLewa/czest.length);
	    		int sredniaObustronna = Math.round((float) (sumaStrPrawa+sumaStrLewa)/ ((czest.length)*2));

	        	etykietaWartSredniProgStrPrawa.setText(Integer.valueOf(sredniaStrPrawa).toString()+"dB");
	        	etykietaWartSredniProgStrLewa.setText(Integer.valueOf(sredniaStrLewa).toString()+"dB");
	        	etykietaWartSredniProgObustronny.setText(Integer.valueOf(sredniaObustronna).toString()+"dB");

				// The grade comes from the lower, better, of the two ear averages.
				int lepszeUcho = Math.min(sredniaStrPrawa,sredniaStrLewa);
	    		int wskStopien = 0;
	    		int wartStopieni[] = {25, 40, 60, 80, Integer.MAX_VALUE};
	    		// Finds the first bound not below the average: 35 gives index 1, exactly 25 gives
	    		// index 0, 81 gives index 4; the Integer.MAX_VALUE bound keeps the index within
	    		// the arrays.
	    		while(wartStopieni[wskStopien]<lepszeUcho)
	    			wskStopien++;

	    		// Each of the four ID arrays has five entries, matching the five bounds, and is
	    		// indexed by wskStopien.
	    		int stopienNiedosluchuOpisID[] = {R.string.stopienNiedosluchu0, R.string.stopienNiedosluchu1, R.string.stopienNiedosluchu2, R.string.stopienNiedosluchu3, R.string.stopienNiedosluchu4};
	    		int stopienNiedosluchuWartoscID[] = {R.string.stopienNiedosluchu0Wartosc,R.string.stopienNiedosluchu1Wartosc,R.string.stopienNiedosluchu2Wartosc,R.string.stopienNiedosluchu3Wartosc,R.string.stopienNiedosluchu4Wartosc};
				int stopienNiedosluchuObjawyID[] = {R.string.stopienNiedosluchu0Objawy,R.string.stopienNiedosluchu1Objawy,R.string.stopienNiedosluchu2Objawy,R.string.stopienNiedosluchu3Objawy,R.string.stopienNiedosluchu4Objawy};
				int stopienNiedosluchuRekomendacjeID[] = {R.string.stopienNiedosluchu0Rekomendacje,R.string.stopienNiedosluchu1Rekomendacje,R.string.stopienNiedosluchu2Rekomendacje,R.string.stopienNiedosluchu3Rekomendacje,R.string.stopienNiedosluchu4Rekomendacje};

	    		stopienNiedosluchu.setText(getContext().getString(stopienNiedosluchuOpisID[wskStopien]));
	    		stopienNiedosluchuWartosc.setText(getContext().getString(stopienNiedosluchuWartoscID[wskStopien]));
	    		stopienNiedosluchuObjawy.setText(getContext().getString(stopienNiedosluchuObjawyID[wskStopien]));
	    		stopienNiedosluchuRekomendacje.setText(getContext().getString(stopienNiedosluchuRekomendacjeID[wskStopien]));
        	}
        }
	}
}
