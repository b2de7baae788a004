/*
 * Holds one calibration set: an id that stays -1 until assigned, the calibration frequencies, and
 * reference levels derived from the A-weighting at each frequency.
 */
package prinovia.klient;

public class WspKalib {
	
	/** częstotliwości kalibracyje progowej dla konwenansonalnego przetwornika narzybniego */
	public static double CZESTKALIBWIELOCZESTOTLIWOSCIOWEJ[] = {250, 500, 1000, 2000, 4000, 6000, 8000};
	
	/** id współczynników kalibracyjnych */
	public int id;
	/** czestotliwości kalibracyjne */
	public double czest[];
	/** poziomy odniesienia wyznaczone z wagi A dla czestotliwosci kalibracyjnych */ 
	public double zeroRef[];
	
	public WspKalib() {
		wyczysc();
	}
	
	public void wyczysc() {
		id = -1;
		// Cloning gives each instance its own frequency array, so changing it leaves the shared
		// static default untouched.
		czest = CZESTKALIBWIELOCZESTOTLIWOSCIOWEJ.clone();
		zeroRef = new double[czest.length];
		for (int i = 0; i < czest.length; i++)
			zeroRef[i] = GeneratorDzwieku.podajAWeight(czest[i]);	
	}

}
