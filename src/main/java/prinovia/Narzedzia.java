package prinovia;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Helpers shared by the audiograms and the sound generator: arrays written as text with the
 * elements separated by ';' (decimal point '.', whatever the locale), and table interpolation.
 */
public class Narzedzia {

    public static final String SEPARATOR = ";";

    /**
     * Value of the table y(x) at x0, linear in log x between the two nearest points of the rising
     * array x. Outside the table the nearest end value is returned.
     */
    public static double estymuj(double[] x, double[] y, double x0) {
        if (x0 <= x[0])
            return y[0];
        for (int i = 1; i < x.length; i++) {
            if (x0 <= x[i])
                return y[i - 1] + (y[i] - y[i - 1]) * Math.log(x0 / x[i - 1]) / Math.log(x[i] / x[i - 1]);
        }
        return y[y.length - 1];
    }

    /** The same for a curve of whole numbers, such as an audiogram's thresholds. */
    public static double estymuj(int[] x, int[] y, double x0) {
        double[] xx = new double[x.length], yy = new double[y.length];
        for (int i = 0; i < x.length; i++) {
            xx[i] = x[i];
            yy[i] = y[i];
        }
        return estymuj(xx, yy, x0);
    }

    protected static String[] dziel(String lancuch) {
        return lancuch.isEmpty() ? new String[0] : lancuch.split(SEPARATOR);
    }

    public static int[] konwertujDoTabInt(String lancuch) {
        String[] s = dziel(lancuch);
        int[] wynik = new int[s.length];
        for (int i = 0; i < s.length; i++)
            wynik[i] = Integer.parseInt(s[i]);
        return wynik;
    }

    public static double[] konwertujDoTabDouble(String lancuch) {
        String[] s = dziel(lancuch);
        double[] wynik = new double[s.length];
        for (int i = 0; i < s.length; i++)
            wynik[i] = Double.parseDouble(s[i]);
        return wynik;
    }

    /** Reads the digits 1 and 0 that konwertujTabBool writes. */
    public static boolean[] konwertujDoTabBool(String lancuch) {
        String[] s = dziel(lancuch);
        boolean[] wynik = new boolean[s.length];
        for (int i = 0; i < s.length; i++) {
            if (!"1".equals(s[i]) && !"0".equals(s[i]))
                throw new NumberFormatException(s[i]);
            wynik[i] = "1".equals(s[i]);
        }
        return wynik;
    }

    public static String konwertujTabInt(int[] tab) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < tab.length; i++)
            sb.append(i == 0 ? "" : SEPARATOR).append(tab[i]);
        return sb.toString();
    }

    /** wzor is a DecimalFormat pattern, e.g. "#.##" keeps at most two decimals. */
    public static String konwertujTabDouble(double[] tab, String wzor) {
        DecimalFormat format = new DecimalFormat(wzor, DecimalFormatSymbols.getInstance(Locale.US));
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < tab.length; i++)
            sb.append(i == 0 ? "" : SEPARATOR).append(format.format(tab[i]));
        return sb.toString();
    }

    public static String konwertujTabBool(boolean[] tab) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < tab.length; i++)
            sb.append(i == 0 ? "" : SEPARATOR).append(tab[i] ? '1' : '0');
        return sb.toString();
    }
}
