package prinovia;

import java.util.ArrayList;

/**
 * Chart of hearing level (dB HL, growing downwards) against frequency (Hz, logarithmic). The
 * axis frequencies are czest; the view shows the range up to czestPodzialuAudiogramu and can be
 * scrolled to the part above it: przesuwX is the scroll in axis columns and przesuwY the vertical
 * scroll in intensity steps. Listeners hear of every change through rysujPonownie.
 */
public class Audiogram {

    public static final int CZESTPODZIALUAUDIOGRAMU = 8000;

    protected ArrayList<PodsluchAudiogramu> podsluchAudiogramu = new ArrayList<PodsluchAudiogramu>();
    protected String tytul = "";
    protected String opisPrawy;
    protected String opisLewy;
    protected int szerokosc;
    protected int wysokosc;
    protected boolean autoRozmiar = true;
    protected float rozmCzcionki = 12;
    protected float maxRozmCzcionki = 22;
    protected int[] czest = {125, 250, 500, 1000, 2000, 4000, 8000, 16000};
    protected int nX = czest.length;
    protected float czestPodzialuAudiogramu = CZESTPODZIALUAUDIOGRAMU;
    protected int natMin = -20;
    protected int natMax = 120;
    protected boolean skalaY = true;
    protected Rect audioRect = new Rect(0, 0, 0, 0);
    protected float przesuwX;
    protected float przesuwY;
    protected float srodekYAudiogramu = (natMin + natMax) / 2.0f / podajSkokNatezenia();
    protected float gruboscLinii = 2;
    protected float gruboscAktLinii = 4;
    protected float alfaUkryciaSkali = 1;
    protected int kolorWykresu = 0xFF9E9E9E;
    protected boolean ukrywanieWynikow;
    protected boolean rysowanieSeparatoraWykresow = true;
    protected boolean wTrakciePrzesuwania;
    protected boolean wTrakciePrzesuwaniaAutomatycznego;
    protected boolean przesunietyWPionie;
    protected boolean przesunietyWPoziomie;

    public void dodajPodsluchAudiogramu(PodsluchAudiogramu podsluch) {
        podsluchAudiogramu.add(podsluch);
    }

    public void ustalTytul(String tytul) {
        this.tytul = tytul;
    }

    /** Descriptions shown under the chart for the right and the left side; null shows none. */
    public void ustalOpis(String opisPrawy, String opisLewy) {
        this.opisPrawy = opisPrawy;
        this.opisLewy = opisLewy;
    }

    public void ustalMaxRozmiarCzcionki(float rozmiar) {
        maxRozmCzcionki = rozmiar;
        ustalRozmiar(szerokosc, wysokosc);
    }

    public void ustalRysowanieSeparatoraWykresow(boolean rysuj) {
        rysowanieSeparatoraWykresow = rysuj;
    }

    /** Without the Y scale the intensity labels are not drawn. */
    public void ustalSkaleY(boolean skalaY) {
        this.skalaY = skalaY;
    }

    public Audiogram ustalUkrywanieWynikow(boolean ukrywanieWynikow) {
        this.ukrywanieWynikow = ukrywanieWynikow;
        rysujPonownie();
        return this;
    }

    public boolean podajUkrywanieWynikow() {
        return ukrywanieWynikow;
    }

    public int podajSkokNatezenia() {
        return 5;
    }

    /** The font follows the height (1/20 of it) up to maxRozmCzcionki; margins follow the font. */
    public void ustalRozmiar(int szerokosc, int wysokosc) {
        this.szerokosc = szerokosc;
        this.wysokosc = wysokosc;
        if (autoRozmiar)
            rozmCzcionki = Math.min(maxRozmCzcionki, Math.max(1, wysokosc / 20.0f));
        audioRect = new Rect(3 * rozmCzcionki, 2 * rozmCzcionki, szerokosc - 4 * rozmCzcionki, wysokosc - 5 * rozmCzcionki);
    }

    public int podajSzerokosc() {
        return szerokosc;
    }

    public int podajWysokosc() {
        return wysokosc;
    }

    /** Colour of the chart's grid lines. */
    public void ustalKolorWykresu(int kolor) {
        kolorWykresu = kolor;
        uaktualnij();
    }

    public float podajRozmCzcionki() {
        return rozmCzcionki;
    }

    public float podajLewyMarginesUkladuWsp() {
        return audioRect.x;
    }

    public float podajPrawyMarginesUkladuWsp() {
        return audioRect.x + audioRect.dx;
    }

    public float podajGornyMarginesUkladuWsp() {
        return audioRect.y;
    }

    public float podajDolnyMarginesUkladuWsp() {
        return audioRect.y + audioRect.dy;
    }

    /**
     * Fractional index of frequency f among the rising frequencies tab, linear in log f and
     * extended past both ends with the neighbouring octave step. For 125, 250, 500: 354 gives 1.5.
     */
    public static float podajIndCzest(int[] tab, float f) {
        int i = 0;
        while (i < tab.length - 2 && tab[i + 1] < f)
            i++;
        if (tab.length == 1)
            return (float) (Math.log(f / tab[0]) / Math.log(2));
        return i + (float) (Math.log(f / tab[i]) / Math.log((double) tab[i + 1] / tab[i]));
    }

    /** Inverse of podajIndCzest. */
    public static float podajCzest(int[] tab, float ind) {
        if (tab.length == 1)
            return (float) (tab[0] * Math.pow(2, ind));
        int i = Math.max(0, Math.min((int) Math.floor(ind), tab.length - 2));
        return (float) (tab[i] * Math.pow((double) tab[i + 1] / tab[i], ind - i));
    }

    /** Width of the view in axis columns: the columns up to the split frequency. */
    protected float podajSzerokoscWidokuX() {
        return podajIndCzest(czest, czestPodzialuAudiogramu);
    }

    public float podajWspXZWart(float czestotliwosc) {
        return audioRect.x + (podajIndCzest(czest, czestotliwosc) - przesuwX) * audioRect.dx / podajSzerokoscWidokuX();
    }

    public float podajWspYZWart(float natezenie) {
        float liczbaKrokow = (natMax - natMin) / (float) podajSkokNatezenia();
        return audioRect.y + ((natezenie - natMin) / podajSkokNatezenia() - przesuwY) * audioRect.dy / liczbaKrokow;
    }

    /** 0 while the view shows the range up to the split frequency, 1 once it shows the rest. */
    public float podajPrzesuniecieZakresuCzest() {
        return przesuwX / podajSzerokoscWidokuX();
    }

    public boolean czyMoznaPrzesuwacZakresCzest() {
        return false;
    }

    public void rozpocznijPrzesuwanie() {
        wTrakciePrzesuwania = true;
        przesunietyWPoziomie = false;
    }

    /** Scrolls the frequency range to the given 0..1 position, when the data span the split. */
    public void przesun(float przesuniecieZakresuCzest) {
        if (wTrakciePrzesuwania && czyMoznaPrzesuwacZakresCzest()) {
            float nowy = Math.min(Math.max(przesuniecieZakresuCzest, 0), 1) * podajSzerokoscWidokuX();
            przesunietyWPoziomie |= nowy != przesuwX;
            przesuwX = nowy;
            rysujPonownie();
        }
    }

    /** Snaps the scroll to the nearer of the two ranges. */
    public void zakonczPrzesuwanie() {
        wTrakciePrzesuwania = false;
        przesuwX = Math.round(podajPrzesuniecieZakresuCzest()) * podajSzerokoscWidokuX();
        rysujPonownie();
    }

    public boolean czyPrzesuwany() {
        return wTrakciePrzesuwania && przesunietyWPoziomie;
    }

    public void uaktualnij() {
        rysujPonownie();
    }

    public void rysujPonownie() {
        for (PodsluchAudiogramu podsluch : new ArrayList<PodsluchAudiogramu>(podsluchAudiogramu))
            podsluch.uaktualniono(this);
    }

    public void rysuj(Grafika g) {
        g.ustalKolor(0xFFFFFFFF);
        g.wypelnijProstokat(0, 0, szerokosc, wysokosc);
        rysujAudiogram(g);
    }

    /** Grid, axis labels, title and descriptions; the scale fades with alfaUkryciaSkali. */
    protected void rysujAudiogram(Grafika g) {
        g.ustalCzcionke(rozmCzcionki);
        g.ustalLinie(1);
        g.wytnij(0, 0, audioRect.x, wysokosc);
        g.wytnij(audioRect.x + audioRect.dx, 0, szerokosc, wysokosc);
        for (int f : czest) {
            float x = podajWspXZWart(f);
            g.ustalKolor(alfaUkryciaSkali, kolorWykresu);
            g.rysujLinie(x, audioRect.y, x, audioRect.y + audioRect.dy);
            g.ustalKolor(alfaUkryciaSkali, 0xFF212121);
            String opis = f < 1000 ? String.valueOf(f) : (f / 1000) + "k";
            g.rysujTekst(opis, x - g.podajDlugoscTekstu(opis) / 2.0f, audioRect.y - rozmCzcionki / 2);
        }
        g.usunWyciecie();
        g.usunWyciecie();
        for (int nat = natMin; nat <= natMax; nat += 10) {
            float y = podajWspYZWart(nat);
            if (y < audioRect.y || audioRect.y + audioRect.dy < y)
                continue;
            g.ustalKolor(alfaUkryciaSkali, kolorWykresu);
            g.rysujLinie(audioRect.x, y, audioRect.x + audioRect.dx, y);
            if (skalaY) {
                g.ustalKolor(alfaUkryciaSkali, 0xFF212121);
                g.rysujTekst(String.valueOf(nat), rozmCzcionki / 4, y + rozmCzcionki / 3);
            }
        }
        g.ustalKolor(0xFF212121);
        g.rysujProstokat(audioRect.x, audioRect.y, audioRect.dx, audioRect.dy);
        float yOpisu = audioRect.y + audioRect.dy + 1.5f * rozmCzcionki;
        g.rysujTekst(tytul, audioRect.x, yOpisu);
        if (opisPrawy != null)
            g.rysujTekst(opisPrawy, audioRect.x, yOpisu + 1.2f * rozmCzcionki);
        if (opisLewy != null)
            g.rysujTekst(opisLewy, audioRect.x + audioRect.dx / 2, yOpisu + 1.2f * rozmCzcionki);
        rysujZnacznikPrzesuwania(g);
    }

    /** Bar under the chart that shows which part of the frequency range is in view. */
    protected void rysujZnacznikPrzesuwania(Grafika g) {
        if (rysowanieSeparatoraWykresow) {
            float y = audioRect.y + audioRect.dy + rozmCzcionki / 3;
            float dl = audioRect.dx / 2;
            g.ustalKolor(0xFF9E9E9E);
            g.wypelnijProstokat(audioRect.x + podajPrzesuniecieZakresuCzest() * dl, y, dl, rozmCzcionki / 4);
        }
    }
}
