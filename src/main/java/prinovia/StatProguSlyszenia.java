package prinovia;

/**
 * Hearing thresholds of otologically normal people by age and percentile, from the figures of
 * ISO 7029:2000. The median threshold rises from 0 dB HL at 18 years by a·(wiek − 18)². The spread
 * above the median is b_u + 0.445·median and below it b_l + 0.356·median, and a percentile lies
 * that many spreads from the median as the standard normal quantile of the percentile says.
 * Percentile c means that c % of people of that age hear better. The figures are the mean of the
 * standard's rows for men and women, read between its frequencies on a log-frequency scale. The
 * standard ends at 8 kHz, so the high-frequency instance carries its 8 kHz row on above it.
 */
public class StatProguSlyszenia {

    /** Frequencies up to the audiogram's split frequency. */
    public static final StatProguSlyszenia statProguSlyszenia = new StatProguSlyszenia(
            new double[] {125, 250, 500, 1000, 1500, 2000, 3000, 4000, 6000, 8000},
            new double[] {0.0030, 0.0030, 0.0035, 0.0040, 0.00525, 0.0065, 0.0095, 0.0125, 0.0150, 0.0185},
            new double[] {6.95, 6.395, 6.12, 6.12, 6.67, 6.95, 7.505, 8.06, 9.175, 10.285},
            new double[] {5.56, 5.115, 4.89, 4.89, 5.34, 5.56, 6.005, 6.45, 7.34, 8.23});

    /** Frequencies above the split frequency. */
    public static final StatProguSlyszenia wysokoczestStatProguSlyszenia = new StatProguSlyszenia(
            new double[] {8000}, new double[] {0.0185}, new double[] {10.285}, new double[] {8.23});

    protected final double[] czest;
    protected final double[] a;
    protected final double[] bGorne;
    protected final double[] bDolne;

    public StatProguSlyszenia(double[] czest, double[] a, double[] bGorne, double[] bDolne) {
        this.czest = czest;
        this.a = a;
        this.bGorne = bGorne;
        this.bDolne = bDolne;
    }

    /** Threshold in dB HL that the given percentile of people of the given age reach. */
    public double estymujProg(double czestotliwosc, double wiek, double centyl) {
        double mediana = interpoluj(a, czestotliwosc) * Math.pow(Math.max(wiek - 18, 0), 2);
        double z = kwantylNormalny(centyl / 100);
        if (z > 0)
            return mediana + z * (interpoluj(bGorne, czestotliwosc) + 0.445 * mediana);
        return mediana + z * (interpoluj(bDolne, czestotliwosc) + 0.356 * mediana);
    }

    /** Linear in log frequency between the table's frequencies, constant beyond its ends. */
    protected double interpoluj(double[] wartosci, double czestotliwosc) {
        if (czestotliwosc <= czest[0])
            return wartosci[0];
        for (int i = 1; i < czest.length; i++) {
            if (czestotliwosc <= czest[i]) {
                double t = Math.log(czestotliwosc / czest[i - 1]) / Math.log(czest[i] / czest[i - 1]);
                return wartosci[i - 1] + t * (wartosci[i] - wartosci[i - 1]);
            }
        }
        return wartosci[wartosci.length - 1];
    }

    /** Quantile of the standard normal distribution (Abramowitz and Stegun 26.2.23, error below 0.00045). */
    protected static double kwantylNormalny(double p) {
        if (p == 0.5)
            return 0;
        double q = Math.min(p, 1 - p);
        double t = Math.sqrt(-2 * Math.log(q));
        double x = t - (2.515517 + 0.802853 * t + 0.010328 * t * t) / (1 + 1.432788 * t + 0.189269 * t * t + 0.001308 * t * t * t);
        return p < 0.5 ? -x : x;
    }
}
