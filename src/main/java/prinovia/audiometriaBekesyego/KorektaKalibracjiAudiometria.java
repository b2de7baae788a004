/*
 * Tonal audiometry with no tone generator, used to draw a previously measured audiogram under the
 * current threshold curves. ustalPoprzednieDane stores those older data and redraws, and
 * rysujKrzyweProgowe paints them with fixed colour constants before the base class draws the
 * current curves on top.
 */
package prinovia.audiometriaBekesyego;

import prinovia.Grafika;
import prinovia.audiometriaTonalna.AudiogramTonalny;
import prinovia.audiometriaTonalna.AudiometriaTonalna;

public class KorektaKalibracjiAudiometria extends
		AudiometriaTonalna {

	protected AudiogramTonalny.Dane daneDoKorekty;

	public KorektaKalibracjiAudiometria() {
		super(null);
	}

	public AudiogramTonalny.Dane podajDaneDoKorekty() {
		return daneDoKorekty;
	}

	@Override
	public int podajPoczInd() {
		// The start index is 0 whenever any frequency exists, otherwise −1.
		return (dane == null || dane.czestotliwosci == null || dane.czestotliwosci.length <= 0) ? -1 : 0;
	}

	public void ustalPoprzednieDane(AudiogramTonalny.Dane daneDoKorekty) {
		this.daneDoKorekty = daneDoKorekty;
		uaktualnij();
	}

	@Override
	public void rysujKrzyweProgowe(Grafika g) {
		rysujKrzyweProgowe(g, daneDoKorekty, true, gruboscLinii, false,
				gruboscAktLinii, 0xffccffcc, 0xffffcccc, 0xffccccff, 0xffbebebe);
		super.rysujKrzyweProgowe(g);
	}

}
