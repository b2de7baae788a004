/*
 * Band-pass filters a stereo buffer for a masking-noise test, one channel per target frequency,
 * and stores each channel's RMS level. filtruj maps each requested frequency to the nearest row of
 * a fixed table of second-order coefficients, then runs Filtr.iirN2Kanaly2 on channel 0 for the
 * signal frequency and on channel 1 for the masker frequency. The output buffer and the RMS array
 * are shared with the caller and changed only for channels whose frequency is not NaN.
 */
package prinovia;

public class FiltrSzumuMaskujacego {

	// współczynniki (0-Fc, 1-bezm, 2-miam)
	public static final float[][][] parametry = { //
	{ { 125 }, { 0.006257286f, 0, -0.006257286f }, { 1, -1.9871702f, 0.9874854f } }, //
			{ { 148.65f }, { 0.0074324496f, 0, -0.0074324496f }, { 1, -1.9846898f, 0.9851351f } }, //
			{ { 176.78f }, { 0.008826378f, 0, -0.008826378f }, { 1, -1.9817185f, 0.98234725f } }, //
			{ { 210.22f }, { 0.010479005f, 0, -0.010479005f }, { 1, -1.9781543f, 0.979042f } }, //
			{ { 250 }, { 0.012437238f, 0, -0.012437238f }, { 1, -1.9738727f, 0.97512555f } }, //
			{ { 297.3f }, { 0.014756047f, 0, -0.014756047f }, { 1, -1.9687203f, 0.9704879f } }, //
			{ { 353.55f }, { 0.017499672f, 0, -0.017499672f }, { 1, -1.9625078f, 0.9650006f } }, //
			{ { 420.45f }, { 0.020742945f, 0, -0.020742945f }, { 1, -1.9550006f, 0.9585141f } }, //
			{ { 500 }, { 0.02457271f, 0, -0.02457271f }, { 1, -1.9459054f, 0.9508546f } }, //
			{ { 594.6f }, { 0.029089281f, 0, -0.029089281f }, { 1, -1.9348553f, 0.94182146f } }, //
			{ { 707.11f }, { 0.03440794f, 0, -0.03440794f }, { 1, -1.9213878f, 0.9311841f } }, //
			{ { 840.9f }, { 0.040660344f, 0, -0.040660344f }, { 1, -1.9049174f, 0.9186793f } }, //
			{ { 1000 }, { 0.047995742f, 0, -0.047995742f }, { 1, -1.8846998f, 0.9040085f } }, //
			{ { 1189.21f }, { 0.056581948f, 0, -0.056581948f }, { 1, -1.8597852f, 0.8868361f } }, //
			{ { 1414.21f }, { 0.066605784f, 0, -0.066605784f }, { 1, -1.8289579f, 0.86678845f } }, //
			{ { 1681.79f }, { 0.07827297f, 0, -0.07827297f }, { 1, -1.7906593f, 0.84345406f } }, //
			{ { 2000 }, { 0.091807276f, 0, -0.091807276f }, { 1, -1.7428917f, 0.81638545f } }, //
			{ { 2378.41f }, { 0.10744886f, 0, -0.10744886f }, { 1, -1.6830995f, 0.7851023f } }, //
			{ { 2828.43f }, { 0.125452f, 0, -0.125452f }, { 1, -1.6080322f, 0.74909604f } }, //
			{ { 3363.59f }, { 0.14608262f, 0, -0.14608262f }, { 1, -1.5135926f, 0.7078348f } }, //
			{ { 4000 }, { 0.16961665f, 0, -0.16961665f }, { 1, -1.3946967f, 0.66076666f } }, //
			{ { 4756.83f }, { 0.19634081f, 0, -0.19634081f }, { 1, -1.2451906f, 0.6073184f } }, //
			{ { 5656.85f }, { 0.22655883f, 0, -0.22655883f }, { 1, -1.0579224f, 0.54688233f } }, //
			{ { 6727.17f }, { 0.26060778f, 0, -0.26060778f }, { 1, -0.8251501f, 0.4787844f } }, //
			{ { 8000 }, { 0.2988918f, 0, -0.2988918f }, { 1, -0.53961545f, 0.40221637f } }, //
			{ { 9513.66f }, { 0.34194604f, 0, -0.34194604f }, { 1, -0.19684044f, 0.31610793f } }, //
			{ { 11313.71f }, { 0.4372633f, 0, -0.4372633f }, { 1, 0.06873033f, 0.12547337f } }, //
			{ { 13454.34f }, { 0.3905532f, 0, -0.3905532f }, { 1, 0.20045926f, 0.2188936f } }, //
	};

	/**
	 * Channel 0 is filtered at the band nearest fpSygnal and channel 1 at the band nearest fpMask,
	 * both from buforPomocniczy. An index of -1 (NaN) leaves that channel and its RMS untouched.
	 */
	public static void filtruj(short[] buforMaskProg, float[] amplitudaRMS,
			short[] buforPomocniczy, double fpMask, double fpSygnal) {
		// Both lookups run before any filtering, so a NaN masker frequency still lets channel 0 be
		// filtered.
		int indeksMa = podajIndeksParametrow(fpMask);
		int indeksSy = podajIndeksParametrow(fpSygnal);
		if (indeksSy >= 0) {
			Filtr.iirN2Kanaly2(0, buforMaskProg, buforPomocniczy, parametry[indeksSy][1], parametry[indeksSy][2]);
			// Channel offset 0 is passed so only the even samples just written feed
			// amplitudaRMS[0]; buforMaskProg must be at least as long as buforPomocniczy.
			amplitudaRMS[0] = Narzedzia.obliczRMS(0, buforMaskProg);
		}
		if (indeksMa >= 0) {
			// Equal indices still filter channel 1 from its own samples, which differ from
			// channel 0's.
			if (indeksMa == indeksSy) {
				Filtr.iirN2Kanaly2(1, buforMaskProg, buforPomocniczy, parametry[indeksSy][1], parametry[indeksSy][2]);
				amplitudaRMS[1] = Narzedzia.obliczRMS(1, buforMaskProg);
			} else {
				Filtr.iirN2Kanaly2(1, buforMaskProg, buforPomocniczy, parametry[indeksMa][1], parametry[indeksMa][2]);
				amplitudaRMS[1] = Narzedzia.obliczRMS(1, buforMaskProg);
			}
		}
	}

	/**
	 * Linear search for the row whose centre frequency is closest to fp; NaN gives −1. Frequencies
	 * below 125 Hz map to row 0 and above the top row to row 27. For fp 1100 the distances are 100
	 * to 1000 Hz and 89.21 to 1189.21 Hz, so row 13 wins.
	 */
	protected static int podajIndeksParametrow(double fp) {
		if (Double.isNaN(fp))
			return -1;
		int indeks = 0;
		double delta = Double.NaN;
		for (int i = 0; i < parametry.length; i++) {
			// NaN delta makes the first row always win the first comparison; the strict less-than
			// keeps the lower row on an exact tie.
			if (Double.isNaN(delta) || Math.abs(parametry[i][0][0] - fp) < delta) {
				indeks = i;
				delta = Math.abs(parametry[i][0][0] - fp);
			}
		}
		return indeks;
	}
}
