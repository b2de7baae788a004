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
	/** wykonuje journ, gdy po strony przeciwnej potrzebny jest szum maskuj¹cy 
	 * @param natSygnaluPoStrPrzeciwnej nat sygna³u	u ucha przeciwnego
	 * @return nat szumu jaki da siê zastosowaæ po przeciwnej stronie */
	public abstract double podajNatSzumu(double natSygnaluPoStrPrzeciwnej);
	/** powiabwia, ¿e zosta³o rozpoczête wpisywanie maskera do bufora
	  * @param poziomMaskera poziom maskera	 */
	public abstract void rozpoczetoWpisywanieMaskeraDoBufora(PoziomMaskera poziomMaskera);
	/** powiabwia, ¿e zosta³o zakoñczone wpisywanie s³owa do bufora
	 * @param numerListySlow numer listy dla której s³owo zosta³o wype³nione do bufora
	 * @param numerSlowa numer s³ówka w liœcie 	 */
	public abstract void zakonczonoWpisywanieSlowaDoBufora(int numerListySlow,	int numerSlowa);
	/**
	 * powiadomuenei si wyznaczenie natê¿enia dŸwiêku po stronie prawej i lewej (jako sygna³ i szum) 
	 * po dodatniu do bufora .<br>
	 
	 * @param czestPKon - czêstotliwoœæ zakoñczonego rz¹dka po stronie prawej
	 * @param czestLKon - czêstotliwoœæ zakoñczonego rz¹dka po stronie lewej
	 * @param natPKon - natê¿enie w dB nHL u dzwiêku po stronie prawej po zapisie do bufora
	 * @param natLKon - natê¿enie w dB nHL u dzwiêku po stronie lewej po zapisie do bufora
	 * @param pozaZakresemP - czy nat¹ prawa ucha by³a poza zakresem
	 * @param pozaZakresemL - czy nat¹ lewa ucha by³a poza zakresem
	 */	
	public void zakonczonoWpisywanieSygnaluDoBufora(
			double czestPKon,
			double czestLKon,
			double natPKon,
			double natLKon,
			boolean pozaZakresemP,
			boolean pozaZakresemL);

}
