/*
 * Applies direct-form IIR filters to 16-bit sample buffers: a second-order section over one
 * channel of an interleaved stereo buffer, and a sixth-order filter working in place. Both compute
 * y = b0·x + b1·x1 + … − a1·y1 − …, never read the first denominator coefficient, start the output
 * history at zero and truncate each result toward zero into a short.
 */
package prinovia;

public class Filtr {

	/**
	 * Filtr IIR 2. rzędu dla jednego kanału bufora stereo (co druga próbka,
	 * począwszy od offset).
	 */
	public static void iirN2Kanaly2(int offset, short[] bufWy, short[] bufWe,
			float[] wspolBezMian, float[] wspolMian) {
		// Past inputs are read back from bufWe itself with wrap-around, so at i equal to offset
		// they come from the buffer's end: with dlBuf 8 and offset 1, the first sample uses
		// indices 7 and 5.
		int dlBuf = bufWe.length;
		float wejscie = 0, wyjscie1 = 0, wyjscie2 = 0;

		for (int i = offset; i < dlBuf; i += 2) {
			wejscie = bufWe[i];
			float wyjscie = (wspolBezMian[0] * wejscie
					+ wspolBezMian[1] * bufWe[(i + dlBuf - 2) % dlBuf] + wspolBezMian[2]
					* bufWe[(i + dlBuf - 4) % dlBuf] - wspolMian[1] * wyjscie1 - wspolMian[2]
					* wyjscie2);
			wyjscie2 = wyjscie1;
			wyjscie1 = wyjscie;
			bufWy[i] = (short) wyjscie1;
		}
	}

	/**
	 * Filtr IIR 6. rzędu działający w miejscu na pierwszych dlBuf próbkach.
	 */
	public static void iirN6(short[] bufor, int dlBuf,
			double[] wspolBezMian, double[] wspolMian) {
		double wejscie = 0, wejscie1 = 0, wejscie2 = 0, wejscie3 = 0, wejscie4 = 0, wejscie5 = 0, wejscie6 = 0, wyjscie1 = 0, wyjscie2 = 0, wyjscie3 = 0, wyjscie4 = 0, wyjscie5 = 0, wyjscie6 = 0;

		// Each input is shifted into the local history before bufor[i] is overwritten, which is
		// what lets the filter run in place; both coefficient arrays need at least seven entries.
		for (int i = 0; i < dlBuf; i++) {
			wejscie6 = wejscie5;
			wejscie5 = wejscie4;
			wejscie4 = wejscie3;
			wejscie3 = wejscie2;
			wejscie2 = wejscie1;
			wejscie1 = wejscie;
			wejscie = bufor[i];
			double wyjscie = (wspolBezMian[0] * wejscie + wspolBezMian[1] * wejscie1 + wspolBezMian[2]
					* wejscie2 + wspolBezMian[3] * wejscie3 + wspolBezMian[4] * wejscie4 + wspolBezMian[5]
					* wejscie5 + wspolBezMian[6] * wejscie6 - wspolMian[1] * wyjscie1 - wspolMian[2]
					* wyjscie2 - wspolMian[3] * wyjscie3 - wspolMian[4] * wyjscie4 - wspolMian[5]
					* wyjscie5 - wspolMian[6] * wyjscie6);
			wyjscie6 = wyjscie5;
			wyjscie5 = wyjscie4;
			wyjscie4 = wyjscie3;
			wyjscie3 = wyjscie2;
			wyjscie2 = wyjscie1;
			wyjscie1 = wyjscie;
			bufor[i] = (short) wyjscie1;
		}
	}

}
