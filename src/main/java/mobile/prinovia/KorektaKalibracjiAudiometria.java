/*
 * Audiometry view holding a second audiogram, set through ustalPoprzednieDane, which it draws in
 * fixed colours before the inherited curves, so those are painted over it.
 */
package mobile.prinovia;

import prinovia.AudiogramTonalny;
import prinovia.klient.AudiometriaTonalna;

public class KorektaKalibracjiAudiometria extends AudiometriaTonalna {
	protected AudiogramTonalny.Dane daneDoKorekty = new AudiogramTonalny.Dane();

	public KorektaKalibracjiAudiometria() {
		super(null);
	}
	
	public AudiogramTonalny.Dane podajDaneDoKorekty() {
		return daneDoKorekty;
	}
	@Override
	public int podajPoczInd() {
		// Returns 0 only when the inherited data has frequencies, else -1.
		if (dane != null && dane.czestotliwosci != null && dane.czestotliwosci.length > 0)
			return 0;
		return -1;
	}
	/**
	 * Copies the field references, so the arrays stay shared with the caller's object; it redraws
	 * and returns this for chaining.
	 */
	public KorektaKalibracjiAudiometria ustalPoprzednieDane(AudiogramTonalny.Dane daneDoKorekty) {		
		this.daneDoKorekty.czestotliwosci = daneDoKorekty.czestotliwosci;
		this.daneDoKorekty.krzywaProgowa = daneDoKorekty.krzywaProgowa;
		this.daneDoKorekty.pozaZakresem = daneDoKorekty.pozaZakresem;
		this.daneDoKorekty.przebadano = daneDoKorekty.przebadano;
		rysujPonownie();
		return this;
	}
	@Override
	public void rysujKrzyweProgowe(prinovia.Grafika g) {
		this.rysujKrzywaProgowa(g, daneDoKorekty, true, gruboscLinii, false, gruboscAktLinii, 0xFFFFCCCC, 0xFFCCCCFF, 0xFFBEBEBE);
		super.rysujKrzyweProgowe(g);
	}
}
