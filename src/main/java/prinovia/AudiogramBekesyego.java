package prinovia;

/**
 * Békésy audiogram: each curve is the track of a sweeping tone, one point per reversal of the
 * level direction. Curves 0 and 1 are the right side and 2 and 3 the left; with one curve both
 * sides are tested together. A curve starts at (CZESTPOCZ, NATPOCZ) and ends once its frequency
 * passes CZESTKON.
 */
public class AudiogramBekesyego extends AudiogramZNormami {

    public static double CZESTPOCZ = 125;
    public static double CZESTKON = 8000;
    public static double NATPOCZ = 0;

    protected static final int[] KOLORY_KRZYWYCH = {0xFFFF0000, 0xFFC62828, 0xFF0000FF, 0xFF283593};

    /** Frequencies and levels indexed [curve][point]; a curve not started yet is null. */
    public static class Dane {
        public double[][] czestotliwosci = new double[4][];
        public double[][] krzywa = new double[4][];

        /** Data read from the text of toString; empty data when the text is missing or malformed. */
        public static Dane Parsuj(String lancuch) {
            Dane dane = new Dane();
            if (lancuch == null)
                return dane;
            String[] s = lancuch.split("\\|", -1);
            try {
                for (int k = 0; k < dane.czestotliwosci.length; k++) {
                    if (!s[2 * k].isEmpty()) {
                        dane.czestotliwosci[k] = Narzedzia.konwertujDoTabDouble(s[2 * k]);
                        dane.krzywa[k] = Narzedzia.konwertujDoTabDouble(s[2 * k + 1]);
                    }
                }
            } catch (RuntimeException e) {
                return new Dane();
            }
            return dane;
        }

        /** Frequency and level of each curve, the fields separated by '|'. */
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            for (int k = 0; k < czestotliwosci.length; k++) {
                sb.append(k == 0 ? "" : "|");
                if (czestotliwosci[k] != null)
                    sb.append(Narzedzia.konwertujTabDouble(czestotliwosci[k], "#.##")).append('|')
                            .append(Narzedzia.konwertujTabDouble(krzywa[k], "#.##"));
                else
                    sb.append('|');
            }
            return sb.toString();
        }
    }

    protected Dane dane = new Dane();
    protected int liczbaKrzywych = 4;
    protected int aktKrzywa = 0;
    protected boolean czyRysujPktPrzesuwany;
    protected float czestPktPrzesuwanego;
    protected float natPktPrzesuwanego;

    public void ustalLiczbeKrzywych(int liczbaKrzywych) {
        this.liczbaKrzywych = liczbaKrzywych;
    }

    /** With odPierwszejNiezakonczonej the active curve becomes the first one not ended yet. */
    public void ustalDane(Dane dane, boolean odPierwszejNiezakonczonej) {
        this.dane = dane;
        if (odPierwszejNiezakonczonej) {
            aktKrzywa = 0;
            while (aktKrzywa < liczbaKrzywych - 1 && czyKrzywaZakonczona(aktKrzywa))
                aktKrzywa++;
        }
        rysujPonownie();
    }

    public Dane podajDane() {
        return dane;
    }

    public int podajAktKrzywa() {
        return aktKrzywa;
    }

    public void ustalAktKrzywa(int krzywa) {
        aktKrzywa = Math.max(0, Math.min(krzywa, liczbaKrzywych - 1));
    }

    public boolean czyAktKrzywaPusta() {
        double[] czest = dane.czestotliwosci[aktKrzywa];
        return czest == null || czest.length <= 1;
    }

    protected boolean czyKrzywaZakonczona(int krzywa) {
        double[] czest = dane.czestotliwosci[krzywa];
        return czest != null && czest.length > 0 && CZESTKON < czest[czest.length - 1];
    }

    public boolean czyAktKrzywaZakonczona() {
        return czyKrzywaZakonczona(aktKrzywa);
    }

    public boolean czyBadanieZakonczone() {
        for (int k = 0; k < liczbaKrzywych; k++)
            if (!czyKrzywaZakonczona(k))
                return false;
        return true;
    }

    /** Sets point ind of the active curve, lengthening the curve when ind is past its end. */
    public void dodajDoAktKrzywej(int ind, double czest, double nat) {
        double[] c = dane.czestotliwosci[aktKrzywa] == null ? new double[0] : dane.czestotliwosci[aktKrzywa];
        double[] n = dane.krzywa[aktKrzywa] == null ? new double[0] : dane.krzywa[aktKrzywa];
        if (ind >= c.length) {
            c = java.util.Arrays.copyOf(c, ind + 1);
            n = java.util.Arrays.copyOf(n, ind + 1);
        }
        c[ind] = czest;
        n[ind] = nat;
        dane.czestotliwosci[aktKrzywa] = c;
        dane.krzywa[aktKrzywa] = n;
    }

    @Override
    protected void rysujAudiogram(Grafika g) {
        super.rysujAudiogram(g);
        g.wytnij(0, 0, audioRect.x, wysokosc);
        g.wytnij(audioRect.x + audioRect.dx, 0, szerokosc, wysokosc);
        for (int k = 0; k < liczbaKrzywych; k++) {
            double[] c = dane.czestotliwosci[k];
            if (c == null)
                continue;
            g.ustalLinie(k == aktKrzywa ? gruboscAktLinii : gruboscLinii);
            g.ustalKolor(KOLORY_KRZYWYCH[k]);
            for (int i = 1; i < c.length; i++)
                g.rysujLinie(podajWspXZWart((float) c[i - 1]), podajWspYZWart((float) dane.krzywa[k][i - 1]),
                        podajWspXZWart((float) c[i]), podajWspYZWart((float) dane.krzywa[k][i]));
        }
        if (czyRysujPktPrzesuwany) {
            g.ustalKolor(KOLORY_KRZYWYCH[aktKrzywa]);
            float x = podajWspXZWart(czestPktPrzesuwanego);
            float y = podajWspYZWart(natPktPrzesuwanego);
            g.rysujOwal(x - gruboscAktLinii * 2, y - gruboscAktLinii * 2, gruboscAktLinii * 4, gruboscAktLinii * 4);
        }
        g.usunWyciecie();
        g.usunWyciecie();
    }
}
