/*
 * Draws a tonal audiogram: threshold curves over frequency, one curve for both sides together or
 * separate right and left curves, on a chart whose axes, scale and frequency-range shifting come
 * from AudiogramZNormami. Data arrive as a Dane object, built directly or parsed from a
 * pipe-separated string, and are handed over through ustalDane, which also picks the starting
 * active frequency and the matching X shift. rysujAudiogram first lets the base class draw the
 * chart and then draws the curves in two passes: a thicker white outline, then the real colours.
 * The active side and index (aktStrona, aktInd) decide drawing order and highlighting, and an
 * optional moving point can preview a threshold that has not yet been stored.
 */
package prinovia.audiometriaTonalna;

import prinovia.Grafika;
import prinovia.Narzedzia;

public class AudiogramTonalny extends AudiogramZNormami {

    /**
     * Used only by Dane.czyPodzialNa2Wykresy; the drawing code compares against the inherited
     * field czestPodzialuAudiogramu instead.
     */
    public static final float CZEST_PODZIALU_AUDIOGRAMU = 8000;

    protected int aktStrona = 0; //0 - strona prawa, 1 - strona lewa
    protected int aktInd = 0; //indeks aktywnej czestotliwosci
    /**
     * Edge length of each point symbol and of the out-of-range arrow; recomputed in ustalRozmiar
     * when autoRozmiar is set.
     */
    protected float rozmPkt = 16.0f;
    /**
     * Symbol used when the data hold a single curve; the next two apply to side 0 and side 1 of a
     * two-curve audiogram.
     */
    protected RodzajPunktu rodzajPunktuObieStrony = RodzajPunktu.pktTrojkat;
    protected RodzajPunktu rodzajPktStrPrawa = RodzajPunktu.pktKolo;
    protected RodzajPunktu rodzajPktStrLewa = RodzajPunktu.pktX;
    protected boolean czyRysujStrPrawa = true;
    protected boolean czyRysujStrLewa = true;
    protected boolean czyRysujPktAktywny = true;
    protected boolean czyPogrubPktAktywny = true;
    protected boolean czyRysujPktPrzesuwany = false; //czy ma byc rysowany punkt przesuwany
    /**
     * Stored as a float and mapped to a frequency through podajCzest when drawn, so it need not
     * fall exactly on a tested frequency.
     */
    protected float indPktPrzesuwanego; //indeks czestotliwosci przesuwanego punktu
    protected float natPktPrzesuwanego; //natezenie przesuwanego punktu
    protected int kolorKrzywaObieStrony = 0xFF007700;
    protected int kolorKrzywaStrPrawa = 0xFFFF0000;
    protected int kolorKrzywaStrLewa = 0xFF0000FF;
    protected int kolorNieaktywny = 0xFFBEBEBE;
    protected Dane dane;
    protected boolean czyBadanieObuuszne;

    public static enum RodzajPunktu {
        pktKolo,
        pktX,
        pktGwiazdka,
        pktKwadrat,
        pktTrojkat;
    }

    /**
     * Holds one audiogram's results; the first index of each two-dimensional array is the curve,
     * with 0 drawn in the right-side colour and 1 in the left-side colour, and the second index
     * follows czestotliwosci.
     */
    public static class Dane {
        public int[] czestotliwosci; //czestotliwosci tony probnego
        public float[][] krzywaProgowa; //krzywa progowa dla kolejnych czestotliwosci w punktach audiogramu, pierwszy wymiar rowny 1 - obie strony traktowane na raz
        public boolean[][] pozaZakresem; //zaznaczenie czy dla kolejnych czestotliwosci prog lezy poza zakresem natezen audiometru
        public boolean[][] przebadano; //czy dla kolejnych czestotliwosci wykonano badanie

        /**
         * Leaves every array null; used by Parsuj, which fills the fields only if parsuj succeeds.
         */
        protected Dane() {}

        /**
         * All curves get the same frequency array and start untested and in range, with every
         * threshold at 40.
         */
        public Dane(int[] czestotliwosci, int liczbaKrzywych) {
            this.czestotliwosci = czestotliwosci;
            int liczbaCzest = czestotliwosci.length;
            krzywaProgowa = new float[liczbaKrzywych][];
            pozaZakresem = new boolean[liczbaKrzywych][];
            przebadano = new boolean[liczbaKrzywych][];
            for (int indStrony = 0; indStrony < krzywaProgowa.length; indStrony++) {
                krzywaProgowa[indStrony] = new float[liczbaCzest];
                pozaZakresem[indStrony] = new boolean[liczbaCzest];
                przebadano[indStrony] = new boolean[liczbaCzest];
                for (int indCzest = 0; indCzest < liczbaCzest; indCzest++) {
                    krzywaProgowa[indStrony][indCzest] = 40.0f;
                }
            }
        }

        /**
         * Returns null instead of a half-filled object when the string is null or cannot be
         * converted.
         */
        public static Dane Parsuj(String str) {
            Dane wynik = new Dane();
            if (wynik.parsuj(str))
                return wynik;
            else
                return null;
        }

        //Czy na tym audiogramie zakres czestotliwosci jest podzielony na dwie czesci: ponizej i powyzej 8000 Hz.
        public boolean czyPodzialNa2Wykresy() {
            // True only when the first frequency is at or below 8000 Hz and the last is above it,
            // e.g. {125, …, 8000, 12500} but not {125, …, 8000}; null or empty data give false.
            return czestotliwosci != null && czestotliwosci.length > 0 && czestotliwosci[0] <= CZEST_PODZIALU_AUDIOGRAMU && CZEST_PODZIALU_AUDIOGRAMU < czestotliwosci[czestotliwosci.length - 1];
        }

        public boolean parsuj(String str) {
            float[][] nKrzywaProgowa;
            boolean[][] nPozaZakresem;
            boolean[][] nPrzebadano;
            if (str != null) {
                // The limit -1 keeps trailing empty fields, so "f|t|o|p|||" still yields seven
                // fields and the one-curve test below sees them as empty.
                String[] s = str.split("\\|", -1);
                int liczbaKrzywych;
                // When fields 4-6 are all empty or missing, only one curve (both sides together)
                // is read.
                if (s.length < 7 || ("".equals(s[4]) && "".equals(s[5]) && "".equals(s[6])))
                    liczbaKrzywych = 1;
                else
                    liczbaKrzywych = 2;
                // Results go into local arrays and reach the fields only after every conversion
                // has succeeded, so a failed parse leaves the object as it was; any exception,
                // including too few fields for the chosen curve count, returns false.
                try {
                    int[] nCzestotliwosci = Narzedzia.konwertujDoTabInt(s[0]);
                    nKrzywaProgowa = new float[liczbaKrzywych][];
                    nPozaZakresem = new boolean[liczbaKrzywych][];
                    nPrzebadano = new boolean[liczbaKrzywych][];
                    for (int indKrzywej = 0; indKrzywej < liczbaKrzywych; indKrzywej++) {
                        // Curve k reads fields 1+3k, 2+3k and 3+3k: curve 0 uses fields 1–3 and
                        // curve 1 uses fields 4–6.
                        nKrzywaProgowa[indKrzywej] = Narzedzia.konwertujDoTabFloat(s[1 + indKrzywej * 3]);
                        nPozaZakresem[indKrzywej] = Narzedzia.konwertujDoTabBool(s[2 + indKrzywej * 3]);
                        nPrzebadano[indKrzywej] = Narzedzia.konwertujDoTabBool(s[3 + indKrzywej * 3]);
                    }
                    //przepisanie do wlasciwych pol
                    this.czestotliwosci = nCzestotliwosci;
                    this.krzywaProgowa = nKrzywaProgowa;
                    this.pozaZakresem = nPozaZakresem;
                    this.przebadano = nPrzebadano;
                    return true;
                } catch (Exception ex) {
                    return false;
                }
            } else
                return false;
        }

        /**
         * Writes the same seven-field layout parsuj reads, leaving fields 4–6 empty for a single
         * curve so the string parses back as one curve; returns null if any array is missing or
         * has no curves.
         */
        public String doLancuchaZnakow() {
            if (this.czestotliwosci != null && this.krzywaProgowa != null && this.krzywaProgowa.length > 0 && this.pozaZakresem != null && this.pozaZakresem.length > 0
                    && this.przebadano != null && this.przebadano.length > 0)
            {
                return new StringBuilder().append(Narzedzia.konwertujTabInt(this.czestotliwosci)).append('|')
                        .append(Narzedzia.konwertujTabFloat(this.krzywaProgowa[0], "#")).append('|')
                        .append(Narzedzia.konwertujTabBool(this.pozaZakresem[0])).append('|')
                        .append(Narzedzia.konwertujTabBool(this.przebadano[0])).append('|')
                        .append(1 < this.krzywaProgowa.length ? Narzedzia.konwertujTabFloat(this.krzywaProgowa[1], "#") : "").append('|')
                        .append(1 < this.pozaZakresem.length ? Narzedzia.konwertujTabBool(this.pozaZakresem[1]) : "").append('|')
                        .append(1 < this.przebadano.length ? Narzedzia.konwertujTabBool(this.przebadano[1]) : "").toString();
            } else
                return null;
        }
    }

    public AudiogramTonalny() {
        super();
        ustalTytul("AUDIOGRAM TONALNY");
    }

    public void ustalDane(Dane dane) {
        this.dane = dane;
        // The active index is reset to the starting frequency and the X shift is set so that
        // frequency is visible before the refresh.
        przesuwX = podajPrzesuwXDlaInd(aktInd = podajPoczInd());
        uaktualnij();
    }

    public void ustalRodzajePkt(RodzajPunktu str_prawa, RodzajPunktu str_lewa) {
        rodzajPktStrPrawa = str_prawa;
        rodzajPktStrLewa = str_lewa;
        uaktualnij();
    }

    public void ustalRozmiar(int szerokosc, int wysokosc) {
        super.ustalRozmiar(szerokosc, wysokosc);
        if (autoRozmiar) {
            // Takes the smallest of three limits; e.g. if nX were 10, an 800×440 area with font
            // size 12 gives min(48, 26, 18) = 18.
            rozmPkt = (float) Math.min(Math.min(szerokosc * 0.6 / nX, wysokosc * 1.3 / 22.0), rozmCzcionki * 1.5);
        }
    }

    public void ustalKoloryKrzywych(int prawa, int lewa, int nieaktywne) {
        kolorKrzywaStrPrawa = prawa;
        kolorKrzywaStrLewa = lewa;
        kolorNieaktywny = nieaktywne;
        uaktualnij();
    }

    /**
     * Unlike ustalRodzajePkt and ustalKoloryKrzywych, this and the next few setters only store the
     * flag and do not call uaktualnij.
     */
    public void ustalRysowanieAktywnegoPunktu(boolean czyRysowacPogrubione) {
        czyPogrubPktAktywny = czyRysowacPogrubione;
    }

    public void ustalRysowanieStrPrawej(boolean czyRysowacStrPrawa) {
        czyRysujStrPrawa = czyRysowacStrPrawa;
    }

    public void ustalRysowanieStrLewej(boolean czyRysowacStrLewa) {
        czyRysujStrLewa = czyRysowacStrLewa;
    }


    public void ustalBadanieObuuszne(boolean obuuszne) {
        czyBadanieObuuszne = obuuszne;
    }

    /**
     * Picks the index just before the first frequency above 1000 Hz, e.g. {250, 500, 1000, 2000}
     * gives 2; if the first frequency is already above 1000 it gives 0, if none is above it gives
     * the last index, and without data it gives -1.
     */
    public int podajPoczInd() {
        if (dane != null && dane.czestotliwosci != null) {
            for (int i = 0; i < dane.czestotliwosci.length; i++) {
                if (1000 < dane.czestotliwosci[i])
                    return Math.max(i - 1, 0);
            }
            return dane.czestotliwosci.length - 1;
        } else
            return -1;
    }

    //Zwraca wartosc zmiennej przesuwajacej os X do wyswietlenia punktu o zadanym indeksie czestotliwosci
    protected float podajPrzesuwXDlaInd(float ind)
    {
        float przesuw = 0.0f;
        // When every frequency lies above the split the chart is fully shifted (1), when every one
        // lies at or below it no shift is needed (0); only mixed data depend on ind.
        if (dane == null || dane.czestotliwosci == null || dane.czestotliwosci.length == 0)
            przesuw = 0.0f;
        else if (czestPodzialuAudiogramu < dane.czestotliwosci[0])
            przesuw = 1.0f;
        else if (dane.czestotliwosci[dane.czestotliwosci.length - 1] <= czestPodzialuAudiogramu)
           przesuw = 0.0f;
        else {
            // g1 rises from 0 to 1 as ind goes one step past the floored split index; with that
            // floor at 5, ind 5 gives 0, 5.5 gives 0.5 and 6 or more gives 1.
            float g1 = Math.min(Math.max(ind - (int)Math.floor(podajIndCzest(dane.czestotliwosci, czestPodzialuAudiogramu)), 0.0f), 1.0f);
            float g2 = Math.min(Math.max(ind - (dane.czestotliwosci.length - 1), 0.0f), 1.0f);
            // g2 cancels g1 once ind passes the last index by a full step, and a negative ind adds
            // up to 1, so ind -1 also yields a full shift.
            przesuw = g1 - g2 + Math.min(Math.max(0.0f - ind, 0.0f), 1.0f);
        }
        // The 0–1 factor is scaled by the value podajIndCzest returns for czest and the split
        // frequency.
        return przesuw * podajIndCzest(czest, czestPodzialuAudiogramu);
    }

    public int podajAktInd() {
        return aktInd;
    }

    public int podajAktStrone() {
        return aktStrona;
    }

    /**
     * Null when there are no data or aktInd is outside the frequency array, e.g. -1 from
     * podajPoczInd.
     */
    public Integer podajAktCzestotliwosc() {
        if (dane != null && dane.czestotliwosci != null && aktInd >= 0 && aktInd < dane.czestotliwosci.length)
            return dane.czestotliwosci[aktInd];
        else
            return null;
    }

    /**
     * Null when the active side or index does not exist in krzywaProgowa, e.g. aktStrona 1 with
     * single-curve data.
     */
    public Float podajAktNatezenie() {
        if (dane != null && dane.krzywaProgowa != null && aktStrona >= 0 && aktStrona < dane.krzywaProgowa.length && aktInd >= 0
                && aktInd < dane.krzywaProgowa[aktStrona].length)
        {
            return dane.krzywaProgowa[aktStrona][aktInd];
        } else
            return null;
    }

    public Dane podajDane() {
        return dane;
    }

    @Override
    protected void rysujAudiogram(Grafika grafika) {
        // The base chart is drawn first so the curves end up on top of it.
        super.rysujAudiogram(grafika);
        rysujKrzyweProgowe(grafika);
    }

    protected void rysujZnacznikPrzesuwania(Grafika grafika) {
        // The shift marker is shown only when the data span both parts of the split.
        if (dane != null && dane.czyPodzialNa2Wykresy())
            super.rysujZnacznikPrzesuwania(grafika);
    }

    protected void rysujKrzyweProgowe(Grafika grafika) {
        // Both outline widths are widened by the gap between the active and normal widths; e.g.
        // widths 2 and 4 give an outline of 4 and 6.
        float roznicaGrubosci = gruboscAktLinii - gruboscLinii;
        //rysowanie najpierw grubszymi liniami w kolorze bialym (obwodka)
        rysujKrzyweProgowe(grafika, dane, czyRysujPktAktywny, gruboscLinii + roznicaGrubosci, czyPogrubPktAktywny, gruboscAktLinii + roznicaGrubosci, -1, -1, -1, -1);
        //rysowanie wlasciwe w docelowych kolorach
        rysujKrzyweProgowe(grafika, dane, czyRysujPktAktywny, gruboscLinii, czyPogrubPktAktywny, gruboscAktLinii, kolorKrzywaObieStrony,
                kolorKrzywaStrPrawa, kolorKrzywaStrLewa, kolorNieaktywny);
        //rysowanie aktualnego dla strony punktu przesuwalnego
        if (czyRysujPktPrzesuwany) {
            // Same outline-then-colour order as the curves, so the moving point also gets a white
            // border.
            rysujPktPrzesuwany(grafika, gruboscAktLinii + roznicaGrubosci, -1, -1, -1);
            rysujPktPrzesuwany(grafika, gruboscAktLinii, kolorKrzywaObieStrony, kolorKrzywaStrPrawa, kolorKrzywaStrLewa);
        }
    }

    /**
     * The four colour arguments are all -1 for the outline pass; czyRysowacAktywne false leaves
     * out the active point and lets the lines use the moving point's threshold.
     */
    protected void rysujKrzyweProgowe(Grafika grafika, Dane dane, boolean czyRysowacAktywne, float gruboscLiniiProguNieaktywne,
                                      boolean czyPogrubicAktywne, float gruboscAktLinii, int kolorKrzywaObieStrony,
                                      int kolorKrzywaPrawa, int kolorKrzywaLewa, int kolorNieaktywny)
    {
        if (dane != null && dane.czestotliwosci != null && dane.krzywaProgowa != null && dane.pozaZakresem != null) {
            // wyklucz obszary na lewo i na prawo od audiogramu
            grafika.wytnij(0.0f, 0.0f, audioRect.x, wysokosc);
            grafika.wytnij(audioRect.x + audioRect.dx, 0.0f, szerokosc, wysokosc);
            // With two curves and aktStrona 0 the order is side 1 then side 0; with one curve the
            // index is always 0, so czyRysujStrPrawa alone controls it.
            for (int indStrony = 0; indStrony < dane.krzywaProgowa.length; indStrony++) {
                int strona = (aktStrona + indStrony + 1) % dane.krzywaProgowa.length; //strona aktywna rysowana na koncu
                if (strona == 0 && czyRysujStrPrawa || strona == 1 && czyRysujStrLewa) {
                    grafika.ustalLinie(gruboscLiniiProguNieaktywne);
                    int kolor = dane.krzywaProgowa.length == 1 ? kolorKrzywaObieStrony : (strona == 0 ? kolorKrzywaPrawa : kolorKrzywaLewa);
                    RodzajPunktu rodzajPunktu = dane.krzywaProgowa.length == 1 ? rodzajPunktuObieStrony : (strona == 0 ? rodzajPktStrPrawa : rodzajPktStrLewa);
                    for (int indCzest = 1; indCzest < dane.czestotliwosci.length; indCzest++) {
                        float czestPop = dane.czestotliwosci[indCzest - 1];
                        float czestAkt = dane.czestotliwosci[indCzest];
                        // Segments below the split fade out as the range shift grows, segments
                        // above it fade in, and a segment crossing the split gets alpha 0 and is
                        // hidden.
                        float alfaPrzes = czestAkt <= czestPodzialuAudiogramu ? (1.0f - podajPrzesuniecieZakresuCzest()) : (czestPodzialuAudiogramu < czestPop ? podajPrzesuniecieZakresuCzest() : 0.0f);
                        grafika.ustalKolor(alfaUkryciaSkali * alfaPrzes, kolor);
                        // Only a pass that leaves out the active point bends the line to the
                        // moving point, so the line follows the value being set rather than the
                        // stored one.
                        boolean czyUzyjPrzesuwanegoPodgladu = czyRysujPktPrzesuwany && !czyRysowacAktywne && strona == aktStrona;
                        float natPop = czyUzyjPrzesuwanegoPodgladu && (indCzest - 1) == aktInd ? natPktPrzesuwanego : dane.krzywaProgowa[strona][indCzest - 1];
                        float natAkt = czyUzyjPrzesuwanegoPodgladu && indCzest == aktInd ? natPktPrzesuwanego : dane.krzywaProgowa[strona][indCzest];
                        grafika.rysujLinie(podajWspXZWart(czestPop), podajWspYZWart(natPop),
                                podajWspXZWart(czestAkt), podajWspYZWart(natAkt));
                    }
                    for (int indCzest = 0; indCzest < dane.czestotliwosci.length; indCzest++) {
                        boolean czyAktywnyPkt = indCzest == aktInd && strona == aktStrona;
                        if (czyRysowacAktywne || !czyAktywnyPkt) {
                            // Untested frequencies are drawn in the inactive colour unless the
                            // point is the active one and highlighting is on.
                            int kolor1 = dane.przebadano[strona][indCzest] || (czyAktywnyPkt && czyPogrubicAktywne) ?
                                    (dane.krzywaProgowa.length == 1 ? kolorKrzywaObieStrony : (strona == 0 ? kolorKrzywaPrawa : kolorKrzywaLewa))
                                    : kolorNieaktywny;
                            float alfaPrzesuniecie = dane.czestotliwosci[indCzest] <= czestPodzialuAudiogramu ? (1.0f - podajPrzesuniecieZakresuCzest()) :
                                    (czestPodzialuAudiogramu < dane.czestotliwosci[indCzest] ? podajPrzesuniecieZakresuCzest() : 0.0f);
                            // A highlighted active point ignores the scale-hide and shift fading
                            // and is always drawn fully opaque.
                            grafika.ustalKolor(czyAktywnyPkt && czyPogrubicAktywne ? 1.0f : alfaUkryciaSkali * alfaPrzesuniecie, kolor1);
                            grafika.ustalLinie((czyAktywnyPkt && czyPogrubicAktywne) ? gruboscAktLinii : gruboscLiniiProguNieaktywne);
                            float x = podajWspXZWart(dane.czestotliwosci[indCzest]);
                            float y = podajWspYZWart(dane.krzywaProgowa[strona][indCzest]);
                            rysujPunkt(grafika, x, y, rodzajPunktu);
                            if (dane.pozaZakresem[strona][indCzest]) {
                                // The out-of-range arrow points away from the symbol toward
                                // negative X for side 0 and positive X for side 1.
                                int kierunek = strona == 0 ? 1 : -1;
                                // With rozmPkt 16 on side 0 the shaft ends at (x-16, y+16) and the
                                // two head strokes reach (x-16, y+10.67) and (x-10.67, y+16).
                                grafika.rysujLinie(x, y, x - kierunek * rozmPkt, rozmPkt + y);
                                grafika.rysujLinie(x - kierunek * rozmPkt, rozmPkt + y, x - kierunek * rozmPkt, 2.0f * rozmPkt / 3.0f + y);
                                grafika.rysujLinie(x - kierunek * rozmPkt, rozmPkt + y, x - kierunek * 2 * rozmPkt / 3.0f, rozmPkt + y);
                            }
                        }
                    }
                }
            }
            // Two removals undo the two clip areas set at the start of this block.
            grafika.usunWyciecie();
            grafika.usunWyciecie();
        }
    }

    protected void rysujPktPrzesuwany(Grafika grafika, float gruboscLinii, int kolorObieStrony, int kolorPrawa, int kolorLewa)
    {
        if (dane != null && dane.czestotliwosci != null && dane.krzywaProgowa != null && dane.pozaZakresem != null) {
            // The stored float index is converted to a frequency before mapping, so the point is
            // placed by frequency like the curve points.
            float x = podajWspXZWart(podajCzest(dane.czestotliwosci, indPktPrzesuwanego));
            float y = podajWspYZWart(natPktPrzesuwanego);
            int kolor = (dane.krzywaProgowa.length == 1 ? kolorObieStrony : (aktStrona == 0 ? kolorPrawa : kolorLewa));
            RodzajPunktu rodzajPunktu = dane.krzywaProgowa.length == 1 ? rodzajPunktuObieStrony : (aktStrona == 0 ? rodzajPktStrPrawa : rodzajPktStrLewa);
            grafika.ustalLinie(gruboscLinii);
            // No alpha is passed here, unlike the curve drawing, so shift fading does not apply to
            // the moving point.
            grafika.ustalKolor(kolor);
            rysujPunkt(grafika, x, y, rodzajPunktu);
        }
    }

    protected void rysujPunkt(Grafika grafika, float x, float y, RodzajPunktu rodzajPunktu)
    {
        // Every symbol is centred on (x, y) and sized by rozmPkt.
        if (rodzajPunktu == RodzajPunktu.pktKolo)
            grafika.rysujOwal(x - rozmPkt / 2, y - rozmPkt / 2, rozmPkt, rozmPkt);
        else if (rodzajPunktu == RodzajPunktu.pktX)
        {
            grafika.rysujLinie(x - rozmPkt / 2.0f, y - rozmPkt / 2.0f, rozmPkt / 2 + x, rozmPkt / 2 + y);
            grafika.rysujLinie(x - rozmPkt / 2.0f, y + rozmPkt / 2, x + rozmPkt / 2, y - rozmPkt / 2);
        }
        else if (rodzajPunktu == RodzajPunktu.pktGwiazdka)
        {
            // The cast applies to rozmPkt before the integer division, so 16.0 gives 8 and 15.7
            // gives 7.
            int prom = (int)rozmPkt / 2;
            grafika.rysujLinie(x - prom, y, x + prom, y);
            grafika.rysujLinie(x, y - prom, x, y + prom);
            // The diagonals use prom/√2 on each axis so their ends lie at the same distance prom
            // from the centre as the straight arms.
            grafika.rysujLinie(x - (float)(prom / Math.sqrt(2.0)), y - (float)(prom / Math.sqrt(2.0)),
                    x + (float)(prom / Math.sqrt(2.0)), y + (float)(prom / Math.sqrt(2.0)));
            grafika.rysujLinie(x - (float)(prom / Math.sqrt(2.0)), y + (float)(prom / Math.sqrt(2.0)),
                    x + (float)(prom / Math.sqrt(2.0)), y - (float)(prom / Math.sqrt(2.0)));
        }
        else if (rodzajPunktu == RodzajPunktu.pktKwadrat) {
            grafika.rysujLinie(x - rozmPkt / 2, y - rozmPkt / 2, x - rozmPkt / 2, y + rozmPkt / 2);
            grafika.rysujLinie(x - rozmPkt / 2, y + rozmPkt / 2, x + rozmPkt / 2, y + rozmPkt / 2);
            grafika.rysujLinie(x + rozmPkt / 2, y + rozmPkt / 2, x + rozmPkt / 2, y - rozmPkt / 2);
            grafika.rysujLinie(x + rozmPkt / 2, y - rozmPkt / 2, x - rozmPkt / 2, y - rozmPkt / 2);
        }
        else if (rodzajPunktu == RodzajPunktu.pktTrojkat)
        {
            // Equilateral triangle of side rozmPkt with its centroid on (x, y): for 16 the height
            // is about 13.86, the base sits at y-4.62 and the apex at y+9.24.
            float wysokosc = (float)(rozmPkt * Math.sqrt(3.0) / 2.0);
            grafika.rysujLinie(x - rozmPkt / 2, y - wysokosc / 3, x, y + 2 * wysokosc / 3);
            grafika.rysujLinie(x, y + 2 * wysokosc / 3, x + rozmPkt / 2, y - wysokosc / 3);
            grafika.rysujLinie(x - rozmPkt / 2, y - wysokosc / 3, x + rozmPkt / 2, y - wysokosc / 3);
        }
    }

    /**
     * Shifting the frequency range is offered only when the data have frequencies on both sides of
     * 8000 Hz.
     */
    public boolean czyMoznaPrzesuwacZakresCzest() {
        return dane != null && dane.czyPodzialNa2Wykresy();
    }
}
