/*
 * Picks a filter row from a fixed table by nearest centre frequency and applies it separately to
 * the left and right samples of an interleaved stereo buffer, then measures the RMS of each
 * filtered channel. filtruj maps each side's requested frequency to a row through
 * podajIndeksParametrow and filters with that row's two coefficient arrays through
 * Filtr.iirN2Kanaly2. It writes RMSPoFiltracji[0] for left and [1] for right. A NaN frequency
 * skips that side, and its RMS slot is not written.
 */
package prinovia.klient;

import prinovia.Filtr;

/** klasa wspomagająca przy filtarcji na szumie tak aby otrzymać maksymalną 
 * cicha wartość nat efektywnej szumu na 
 * i wokół przetwornika */
public class FiltrSzumuMaskujacego {
	
	/** rozmiary parametry[n, m] n-nop zestawu parametów, m numer parametru */
	public static float parametry[][][] = { 
		{ {125}, { 0.006257286f, 0, -0.006257286f }, { 1, -1.9871702f, 0.9874854f } },
		{ {148.65f}, { 0.0074324496f, 0, -0.0074324496f }, { 1, -1.9846898f, 0.9851351f } },
		{ {176.78f}, { 0.008826378f, 0, -0.008826378f }, { 1, -1.9817185f, 0.98234725f } },
		{ {210.22f}, { 0.010479005f, 0, -0.010479005f }, { 1, -1.9781543f, 0.979042f } },
		{ {250}, { 0.012437238f, 0, -0.012437238f }, { 1, -1.9738727f, 0.97512555f } },
		{ {297.3f}, { 0.014756047f, 0, -0.014756047f }, { 1, -1.9687203f, 0.9704879f } },
		{ {353.55f}, { 0.017499672f, 0, -0.017499672f }, { 1, -1.9625078f, 0.9650006f } },
		{ {420.45f}, { 0.020742945f, 0, -0.020742945f }, { 1, -1.9550006f, 0.9585141f } },
		{ {500}, { 0.02457271f, 0, -0.02457271f }, { 1, -1.9459054f, 0.9508546f } },
		{ {594.6f}, { 0.029089281f, 0, -0.029089281f }, { 1, -1.9348553f, 0.94182146f } },
		{ {707.11f}, { 0.03440794f, 0, -0.03440794f }, { 1, -1.9213878f, 0.9311841f } },
		{ {840.9f}, { 0.040660344f, 0, -0.040660344f }, { 1, -1.9049174f, 0.9186793f } },
		{ {1000}, { 0.047995742f, 0, -0.047995742f }, { 1, -1.8846998f, 0.9040085f } },
		{ {1189.21f}, { 0.056581948f, 0, -0.056581948f }, { 1, -1.8597852f, 0.8868361f } },
		{ {1414.21f}, { 0.066605784f, 0, -0.066605784f }, { 1, -1.8289579f, 0.86678845f } },
		{ {1681.79f}, { 0.07827297f, 0, -0.07827297f }, { 1, -1.7906593f, 0.84345406f } },
		{ {2000}, { 0.091807276f, 0, -0.091807276f }, { 1, -1.7428917f, 0.81638545f } },
		{ {2378.41f}, { 0.10744886f, 0, -0.10744886f }, { 1, -1.6830995f, 0.7851023f } },
		{ {2828.43f}, { 0.125452f, 0, -0.125452f }, { 1, -1.6080322f, 0.74909604f } },
		{ {3363.59f}, { 0.14608262f, 0, -0.14608262f }, { 1, -1.5135926f, 0.7078348f } },
		{ {4000}, { 0.16961665f, 0, -0.16961665f }, { 1, -1.3946967f, 0.66076666f } },
		{ {4756.83f}, { 0.19634081f, 0, -0.19634081f }, { 1, -1.2451906f, 0.6073184f } },
		{ {5656.85f}, { 0.22655883f, 0, -0.22655883f }, { 1, -1.0579224f, 0.54688233f } },
		{ {6727.17f}, { 0.26060778f, 0, -0.26060778f }, { 1, -0.8251501f, 0.4787844f } },
		{ {8000}, { 0.2988918f, 0, -0.2988918f }, { 1, -0.53961545f, 0.40221637f } },
		{ {9513.66f}, { 0.34194604f, 0, -0.34194604f }, { 1, -0.19684044f, 0.31610793f } },
		{ {11313.71f}, { 0.4372633f, 0, -0.4372633f }, { 1, 0.06873033f, 0.12547337f } },
		{ {13454.34f}, { 0.3905532f, 0, -0.3905532f }, { 1, 0.20045926f, 0.2188936f } }  
	};
	
	/** podaje skutecna wartosc natężenia sygnału
	 * @param strona, 0, gdy po stronie lewej, 1 gdy prawej
	 * @param buf bufor z którego ma zostać wyznaczony rms
	 * @return rms sygnału	 */
	public static float podajRMS(int strona, short buf[]) {
		// Summing every second sample from index strona covers one channel of the interleaved
		// buffer; doubling each square and dividing by the full length gives that channel's mean
		// square. A silent channel returns 1, not 0.
		float rms = 0;		
		for (int i = strona; i < buf.length; i+=2) rms += buf[i]*2*buf[i];
		rms = rms != 0 ? (float) Math.sqrt(rms/buf.length) : 1;
		return rms;
	}	
	
	/**
	 * filtruje sygnal filtrem pasmowym o czestotliwosci srodkowej najblizszej podanej,
	 * osobno dla kanalu lewego (0) i prawego (1), i wyznacza RMS sygnalu po filtracji
	 * @param RMSPoFiltracji wartosci skuteczne po filtracji: [0] kanal lewy, [1] kanal prawy
	 * @param sygnalPoFiltracji sygnał po filtracji
	 * @param sygnal orygialny
	 * @param czestSrodkowoPrzepustowaStrPrawa czestotliwość środek przepustowości po stronie prawej
	 * @param czestSrodkowoPrzepustowaStrLewa czestotliwość środek przepustowości po stronie lewej
	 */
	public static void filtruj(short sygnalPoFiltracji[], float RMSPoFiltracji[], short sygnal[],
			double czestSrodkowoPrzepustowaStrPrawa, double czestSrodkowoPrzepustowaStrLewa) {		
		// Both sides are looked up before any filtering so that a shared row can be detected
		// below.
		int indP = podajIndeksParametrow(czestSrodkowoPrzepustowaStrPrawa);
		int indL = podajIndeksParametrow(czestSrodkowoPrzepustowaStrLewa);
		if (indL >= 0) {
			Filtr.iirN2Kanaly2(0, sygnalPoFiltracji, sygnal, parametry[indL][1], parametry[indL][2]);      
			RMSPoFiltracji[0] = podajRMS(0, sygnalPoFiltracji);
		}
		if (indP >= 0) {
			// If both sides map to the same row, the right samples are filtered with that row too,
			// as the two channels hold different noise.
			if (indP == indL) {
				Filtr.iirN2Kanaly2(1, sygnalPoFiltracji, sygnal, parametry[indL][1], parametry[indL][2]);
				RMSPoFiltracji[1] = podajRMS(1, sygnalPoFiltracji);
				return;
			}
			// Channel index 1 selects the right samples, matching strona 1 in podajRMS.
			Filtr.iirN2Kanaly2(1, sygnalPoFiltracji, sygnal, parametry[indP][1], parametry[indP][2]);      
			RMSPoFiltracji[1] = podajRMS(1, sygnalPoFiltracji);
		}
	}
	
	
	/**
	 * podaje indeks zestawu parametrow filtru o czestotliwosci srodkowej najblizszej podanej
	 * @param czestSrodkowoPrzepustowej czestotliwosc srodkowa filtru
	 * @return indeks w tablicy parametry, -1 gdy czestotliwosc jest NaN
	 */
	protected static int podajIndeksParametrow(double czestSrodkowoPrzepustowej) {		
		//NaN oznacza, ze sygnal nie ma byc filtrowany
		if (Double.isNaN(czestSrodkowoPrzepustowej)) return -1; 
		//lokalizuje częstośc w tablie parametrów
		int indParam = 0;
		// Because delta starts as NaN, the first row is taken first; a later row replaces it only
		// when strictly closer, so a tie keeps the lower row. For 1100 Hz, 1000 is 100 away and
		// 1189.21 is 89.21 away, so row 13 wins. Any value above the last centre picks row 27, and
		// any value below the first picks row 0.
		double delta = Double.NaN;		
		for (int nr = 0; nr < parametry.length; nr++) {
			if (Double.isNaN(delta) ||
					Math.abs(parametry[nr][0][0]-czestSrodkowoPrzepustowej) < delta) {
				delta = Math.abs(parametry[nr][0][0]-czestSrodkowoPrzepustowej);
				indParam = nr;
			}
		}		
		return indParam;		
	}


}
