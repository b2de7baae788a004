/*
 * Callbacks a sound generator sends to its registered listener while it writes its output buffer.
 * One is a query for the masking noise level to use against a given signal level at the opposite
 * ear. The others report that a masker, a word, or a tone segment with its reached frequency,
 * level and out-of-range flags has been written. AudiometriaBekesyego uses the tone report to
 * record curve points and leaves the masker and word reports empty.
 */
package prinovia.klient;

import prinovia.PoziomMaskera;

public interface PodsluchGeneratoraDzwieku {	
	/** wykonuje journ, gdy po strony przeciwnej potrzebny jest szum maskujący 
	 * @param natSygnaluPoStrPrzeciwnej nat sygnału	u ucha przeciwnego
	 * @return nat szumu jaki da się zastosować po przeciwnej stronie */
	public abstract double podajNatSzumu(double natSygnaluPoStrPrzeciwnej);
	/** powiabwia, że zostało rozpoczęte wpisywanie maskera do bufora
	  * @param poziomMaskera poziom maskera	 */
	public abstract void rozpoczetoWpisywanieMaskeraDoBufora(PoziomMaskera poziomMaskera);
	/** powiabwia, że zostało zakończone wpisywanie słowa do bufora
	 * @param numerListySlow numer listy dla której słowo zostało wypełnione do bufora
	 * @param numerSlowa numer słówka w liście 	 */
	public abstract void zakonczonoWpisywanieSlowaDoBufora(int numerListySlow,	int numerSlowa);
	/**
	 * powiadomuenei si wyznaczenie natężenia dźwięku po stronie prawej i lewej (jako sygnał i szum) 
	 * po dodatniu do bufora .<br>
	 
	 * @param czestPKon - częstotliwość zakończonego rządka po stronie prawej
	 * @param czestLKon - częstotliwość zakończonego rządka po stronie lewej
	 * @param natPKon - natężenie w dB nHL u dzwięku po stronie prawej po zapisie do bufora
	 * @param natLKon - natężenie w dB nHL u dzwięku po stronie lewej po zapisie do bufora
	 * @param pozaZakresemP - czy natą prawa ucha była poza zakresem
	 * @param pozaZakresemL - czy natą lewa ucha była poza zakresem
	 */	
	public void zakonczonoWpisywanieSygnaluDoBufora(
			double czestPKon,
			double czestLKon,
			double natPKon,
			double natLKon,
			boolean pozaZakresemP,
			boolean pozaZakresemL);

}
