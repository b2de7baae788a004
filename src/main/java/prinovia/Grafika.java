/*
 * Drawing operations the audiogram classes call; the colour and line width set by ustalKolor and
 * ustalLinie apply to the drawing calls that follow, which is why the audiograms set both before
 * each curve or point.
 */
package prinovia;

/**
 * Drawing surface used by the audiograms. mobile.prinovia.Grafika implements it on an Android
 * Canvas; colours are ARGB ints and coordinates are pixels.
 */
public interface Grafika {
    int podajWysokoscCzcionki();
    int podajDlugoscTekstu(String tekst);
    void ustalKolor(int kolor);
    /**
     * The audiograms pass 1 here for an emphasised, opaque point and alfaUkryciaSkali otherwise.
     */
    void ustalKolor(float alfa, int kolor);
    void ustalCzcionke(float rozmiar);
    void ustalStylCzcionki(boolean czyGrubaCzcionka, boolean czyPochylonaCzcionka);
    void ustalLinie(float grubosc);
    void ustalLinie(float grubosc, float[] wzorLinii);
    void rysujLinie(float x1, float y1, float x2, float y2);
    void rysujProstokat(float x, float y, float w, float h);
    void rysujLinieBeziera(float[] xx, float[] yy);
    void rysujOwal(float x, float y, float w, float h);
    void rysujTekst(String text, float x, float y);
    void rysujTekst(String text, float x, float y, double pochyl);
    void rysujTekst(String tekst, float x, float y, float szerokosc, int kolorKonca);
    void rysujTekst(String tekst, float x, float y, double pochyl, float wyostrzenieGrafizmu, int kolorWyostrzenia);
    void rysujBitmape(Object b, float x1, float y1, float x2, float y2);
    void wypelnijProstokat(float x, float y, float w, float h);
    void wypelnijWielokat(float[] xx, float[] yy);
    void wypelnijLinieBeziera(float[] xx, float[] yy);
    /**
     * The audiograms call it with the strips left and right of the plot, then undo each call with
     * one usunWyciecie.
     */
    void wytnij(float left, float top, float right, float bottom);
    void usunWyciecie();
    int dodajAlfa(float alfa, int kolor);
}
