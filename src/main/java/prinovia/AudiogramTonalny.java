package prinovia;

/**
 * Tone audiogram: one threshold curve per side, side 0 the right ear and side 1 the left. The
 * active point (aktStrona, aktInd) is drawn thicker; a dragged point is drawn at
 * (indPktPrzesuwanego, natPktPrzesuwanego).
 */
public class AudiogramTonalny extends AudiogramZNormami {

    public static enum RodzajPunktu {
        pktKolo,
        pktX
    }

    /**
     * Thresholds in dB HL indexed [side][frequency index]. As text, the fields are separated by
     * '|': the frequencies, then thresholds, out-of-range flags and tested flags of side 0, then
     * the same three of side 1.
     */
    public static class Dane {
        public int[] czestotliwosci;
        public int[][] krzywaProgowa;
        public boolean[][] pozaZakresem;
        public boolean[][] przebadano;

        /** Two untested sides at 40 dB HL for the given frequencies. */
        public void ustalWartosciDomyslne(int[] czestDomyslne) {
            czestotliwosci = czestDomyslne.clone();
            krzywaProgowa = new int[2][czestotliwosci.length];
            pozaZakresem = new boolean[2][czestotliwosci.length];
            przebadano = new boolean[2][czestotliwosci.length];
            for (int[] krzywa : krzywaProgowa)
                java.util.Arrays.fill(krzywa, 40);
        }

        public boolean czyPoprawneDane() {
            if (czestotliwosci == null || czestotliwosci.length == 0 || krzywaProgowa == null || krzywaProgowa.length != 2
                    || pozaZakresem == null || pozaZakresem.length != 2 || przebadano == null || przebadano.length != 2)
                return false;
            for (int strona = 0; strona < 2; strona++) {
                if (krzywaProgowa[strona].length != czestotliwosci.length || pozaZakresem[strona].length != czestotliwosci.length
                        || przebadano[strona].length != czestotliwosci.length)
                    return false;
            }
            return true;
        }

        /** Reads the text of obiekt into dane; false when it is missing or malformed. */
        public static boolean konwertujObjekt(Object obiekt, Dane dane) {
            if (obiekt == null || dane == null)
                return false;
            String[] s = obiekt.toString().split("\\|", -1);
            try {
                int[] czestotliwosci = Narzedzia.konwertujDoTabInt(s[0]);
                int[][] krzywaProgowa = new int[2][];
                boolean[][] pozaZakresem = new boolean[2][];
                boolean[][] przebadano = new boolean[2][];
                for (int strona = 0; strona < 2; strona++) {
                    krzywaProgowa[strona] = Narzedzia.konwertujDoTabInt(s[1 + 3 * strona]);
                    pozaZakresem[strona] = Narzedzia.konwertujDoTabBool(s[2 + 3 * strona]);
                    przebadano[strona] = Narzedzia.konwertujDoTabBool(s[3 + 3 * strona]);
                }
                dane.czestotliwosci = czestotliwosci;
                dane.krzywaProgowa = krzywaProgowa;
                dane.pozaZakresem = pozaZakresem;
                dane.przebadano = przebadano;
                return dane.czyPoprawneDane();
            } catch (RuntimeException e) {
                return false;
            }
        }

        /** The text that konwertujObjekt reads, or null for incomplete data. */
        public static String konwertujDane(Dane dane) {
            if (dane == null || !dane.czyPoprawneDane())
                return null;
            StringBuilder sb = new StringBuilder(Narzedzia.konwertujTabInt(dane.czestotliwosci));
            for (int strona = 0; strona < 2; strona++) {
                sb.append('|').append(Narzedzia.konwertujTabInt(dane.krzywaProgowa[strona]))
                        .append('|').append(Narzedzia.konwertujTabBool(dane.pozaZakresem[strona]))
                        .append('|').append(Narzedzia.konwertujTabBool(dane.przebadano[strona]));
            }
            return sb.toString();
        }

        /** The data of the text; empty data when it is missing or malformed. */
        public static Dane Parsuj(String lancuch) {
            Dane dane = new Dane();
            konwertujObjekt(lancuch, dane);
            return dane;
        }

        @Override
        public String toString() {
            return konwertujDane(this);
        }
    }

    protected int[] czestDomyslne = {125, 250, 500, 1000, 2000, 3000, 4000, 6000, 8000};
    protected Dane dane;
    protected int aktStrona = 0;
    protected int aktInd = 0;
    protected float rozmPkt = 16;
    protected RodzajPunktu rodzajPktStrPrawa = RodzajPunktu.pktKolo;
    protected RodzajPunktu rodzajPktStrLewa = RodzajPunktu.pktX;
    protected int kolorKrzywaStrPrawa = 0xFFFF0000;
    protected int kolorKrzywaStrLewa = 0xFF0000FF;
    protected int kolorNieaktywny = 0xFFBEBEBE;
    protected boolean czyRysujPktAktywny = true;
    protected boolean czyPogrubPktAktywny = true;
    protected boolean czyRysujPktPrzesuwany = false;
    protected float indPktPrzesuwanego;
    protected float natPktPrzesuwanego;

    public void ustalDomyslneCzestBadania(int[] czestDomyslne) {
        this.czestDomyslne = czestDomyslne;
    }

    public void ustalKoloryKrzywych(int prawa, int lewa, int nieaktywne) {
        kolorKrzywaStrPrawa = prawa;
        kolorKrzywaStrLewa = lewa;
        kolorNieaktywny = nieaktywne;
        uaktualnij();
    }

    public void ustalRodzajePkt(RodzajPunktu strPrawa, RodzajPunktu strLewa) {
        rodzajPktStrPrawa = strPrawa;
        rodzajPktStrLewa = strLewa;
    }

    /** Data that are not complete get the default frequencies and thresholds first. */
    public void ustalDane(Dane dane) {
        if (!dane.czyPoprawneDane())
            dane.ustalWartosciDomyslne(czestDomyslne);
        this.dane = dane;
        aktStrona = 0;
        aktInd = podajPoczInd();
        przesuwX = podajPrzesuwXDlaInd(aktInd);
        rysujPonownie();
    }

    public Dane podajDane() {
        return dane;
    }

    @Override
    public void ustalRozmiar(int szerokosc, int wysokosc) {
        super.ustalRozmiar(szerokosc, wysokosc);
        rozmPkt = Math.max(4, Math.min(rozmCzcionki, szerokosc * 0.6f / nX));
    }

    /** True once every point of both sides is tested. */
    public boolean czyBadanieZakonczone() {
        if (dane == null || dane.przebadano == null)
            return false;
        for (boolean[] strona : dane.przebadano)
            for (boolean przebadano : strona)
                if (!przebadano)
                    return false;
        return true;
    }

    /** The test starts at 1000 Hz, or at the last frequency below it when 1000 is not tested. */
    public int podajPoczInd() {
        int ind = 0;
        for (int i = 0; dane != null && i < dane.czestotliwosci.length && dane.czestotliwosci[i] <= 1000; i++)
            ind = i;
        return ind;
    }

    /** The range above the split frequency is in view while the point lies above it. */
    public float podajPrzesuwXDlaInd(float ind) {
        if (!czyMoznaPrzesuwacZakresCzest())
            return 0;
        float czestPkt = podajCzest(dane.czestotliwosci, Math.max(0, Math.min(ind, dane.czestotliwosci.length - 1)));
        return czestPkt > czestPodzialuAudiogramu ? podajSzerokoscWidokuX() : 0;
    }

    @Override
    public boolean czyMoznaPrzesuwacZakresCzest() {
        return dane != null && dane.czestotliwosci[dane.czestotliwosci.length - 1] > czestPodzialuAudiogramu;
    }

    public int podajAktInd() {
        return aktInd;
    }

    public int podajAktStrone() {
        return aktStrona;
    }

    public Integer podajAktCzestotliwosc() {
        return dane == null || aktInd < 0 || aktInd >= dane.czestotliwosci.length ? null : dane.czestotliwosci[aktInd];
    }

    public Integer podajAktNatezenie() {
        return dane == null || aktInd < 0 || aktInd >= dane.czestotliwosci.length ? null : dane.krzywaProgowa[aktStrona][aktInd];
    }

    @Override
    protected void rysujAudiogram(Grafika g) {
        super.rysujAudiogram(g);
        if (dane == null)
            return;
        g.wytnij(0, 0, audioRect.x, wysokosc);
        g.wytnij(audioRect.x + audioRect.dx, 0, szerokosc, wysokosc);
        rysujKrzyweProgowe(g);
        g.usunWyciecie();
        g.usunWyciecie();
    }

    /** This audiogram's curves and, while a point is dragged, that point. */
    protected void rysujKrzyweProgowe(Grafika g) {
        rysujKrzywaProgowa(g, dane, czyRysujPktAktywny, gruboscLinii, czyPogrubPktAktywny, gruboscAktLinii,
                kolorKrzywaStrPrawa, kolorKrzywaStrLewa, kolorNieaktywny);
        if (czyRysujPktPrzesuwany) {
            g.ustalLinie(gruboscAktLinii);
            g.ustalKolor(aktStrona == 0 ? kolorKrzywaStrPrawa : kolorKrzywaStrLewa);
            rysujPunkt(g, podajWspXZWart(podajCzest(dane.czestotliwosci, indPktPrzesuwanego)), podajWspYZWart(natPktPrzesuwanego),
                    aktStrona == 0 ? rodzajPktStrPrawa : rodzajPktStrLewa);
        }
    }

    /**
     * The curves of both sides of the given data, the active side last, on top. The point at the
     * active position is left out unless czyRysowacAktywne, and is emphasised (opaque, in the
     * curve's colour, with the thicker line) when czyPogrubicAktywne; untested points take
     * kolorNieaktywny.
     */
    protected void rysujKrzywaProgowa(Grafika g, Dane dane, boolean czyRysowacAktywne, float grubosc, boolean czyPogrubicAktywne,
            float gruboscAkt, int kolorPrawa, int kolorLewa, int kolorNieaktywny) {
        if (dane == null || !dane.czyPoprawneDane())
            return;
        for (int i = 1; i <= 2; i++) {
            int strona = (aktStrona + i) % 2; // the active side is drawn last, on top
            int kolor = strona == 0 ? kolorPrawa : kolorLewa;
            g.ustalLinie(grubosc);
            g.ustalKolor(alfaUkryciaSkali, kolor);
            for (int ind = 1; ind < dane.czestotliwosci.length; ind++)
                g.rysujLinie(podajWspXZWart(dane.czestotliwosci[ind - 1]), podajWspYZWart(dane.krzywaProgowa[strona][ind - 1]),
                        podajWspXZWart(dane.czestotliwosci[ind]), podajWspYZWart(dane.krzywaProgowa[strona][ind]));
            for (int ind = 0; ind < dane.czestotliwosci.length; ind++) {
                boolean aktywny = strona == aktStrona && ind == aktInd;
                if (aktywny && !czyRysowacAktywne)
                    continue;
                boolean wyrozniony = aktywny && czyPogrubicAktywne;
                g.ustalKolor(wyrozniony ? 1 : alfaUkryciaSkali, dane.przebadano[strona][ind] || wyrozniony ? kolor : kolorNieaktywny);
                g.ustalLinie(wyrozniony ? gruboscAkt : grubosc);
                rysujPunkt(g, podajWspXZWart(dane.czestotliwosci[ind]), podajWspYZWart(dane.krzywaProgowa[strona][ind]),
                        strona == 0 ? rodzajPktStrPrawa : rodzajPktStrLewa);
            }
        }
    }

    protected void rysujPunkt(Grafika g, float x, float y, RodzajPunktu rodzaj) {
        float r = rozmPkt / 2;
        if (rodzaj == RodzajPunktu.pktKolo)
            g.rysujOwal(x - r, y - r, rozmPkt, rozmPkt);
        else {
            g.rysujLinie(x - r, y - r, x + r, y + r);
            g.rysujLinie(x - r, y + r, x + r, y - r);
        }
    }
}
