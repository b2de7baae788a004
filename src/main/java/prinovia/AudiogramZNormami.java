package prinovia;

/**
 * Audiogram with norms drawn behind the curves: the hearing-loss degrees as bands (up to 25 dB HL
 * normal hearing, then slight (to 40), moderate (to 60), severe (to 80) and profound loss, named
 * by ustalStopnieNiedosluchu in that order), or, once the centile grid is on, in their place the
 * percentile curves of StatProguSlyszenia for the grid's age. A change of that age is told to the
 * listeners through uaktualniono.
 */
public class AudiogramZNormami extends Audiogram {

    public static final int[] GRANICE_STOPNI_NIEDOSLUCHU = {25, 40, 60, 80};
    protected static final int[] KOLORY_STOPNI = {0xFFE8F5E9, 0xFFFFFDE7, 0xFFFFF3E0, 0xFFFBE9E7, 0xFFEFEBE9};

    protected static String[] stopnieNiedosluchu = new String[0];

    /** Range of the grid's age, that of the age norms. */
    public static final float WIEK_MIN = 18;
    public static final float WIEK_MAX = 90;
    protected static final int[] CENTYLE_SIATKI = {10, 25, 50, 75, 90};
    protected static final int KOLOR_SIATKI_CENTYLOWEJ = 0xFF2E7D32;

    protected boolean rysowanieSiatkiCentylowej;
    protected float wiekDlaSiatkiCentylowej = 50;

    public void ustalRysowanieSiatkiCentylowej(boolean rysuj) {
        rysowanieSiatkiCentylowej = rysuj;
        rysujPonownie();
    }

    public void ustalWiekDlaSiatkiCentylowej(float wiek) {
        wiekDlaSiatkiCentylowej = Math.min(Math.max(wiek, WIEK_MIN), WIEK_MAX);
        rysujPonownie();
    }

    public float podajWiekDlaSiatkiCentylowej() {
        return wiekDlaSiatkiCentylowej;
    }

    /** A drag: scrolls the frequency range as przesun(float) does and sets the grid's age. */
    public void przesun(float przesuniecieZakresuCzest, float wiek) {
        przesun(przesuniecieZakresuCzest);
        ustalWiekDlaSiatkiCentylowej(wiek);
    }

    protected static double podajProgCentylowy(float czestotliwosc, float wiek, int centyl) {
        return (czestotliwosc <= CZESTPODZIALUAUDIOGRAMU ? StatProguSlyszenia.statProguSlyszenia
                : StatProguSlyszenia.wysokoczestStatProguSlyszenia).estymujProg(czestotliwosc, wiek, centyl);
    }

    /** Each percentile curve over the whole axis, the median thicker, named at the view's right edge. */
    protected void rysujSiatkeCentylowa(Grafika g) {
        float czestKrawedzi = podajCzest(czest, Math.min(przesuwX + podajSzerokoscWidokuX(), nX - 1));
        g.wytnij(0, 0, audioRect.x, wysokosc);
        g.wytnij(audioRect.x + audioRect.dx, 0, szerokosc, wysokosc);
        for (int centyl : CENTYLE_SIATKI) {
            g.ustalKolor(KOLOR_SIATKI_CENTYLOWEJ);
            g.ustalLinie(centyl == 50 ? gruboscAktLinii : gruboscLinii);
            for (float ind = 0.25f; ind <= nX - 1; ind += 0.25f) {
                float f1 = podajCzest(czest, ind - 0.25f), f2 = podajCzest(czest, ind);
                g.rysujLinie(podajWspXZWart(f1), podajWspYZWart((float) podajProgCentylowy(f1, wiekDlaSiatkiCentylowej, centyl)),
                        podajWspXZWart(f2), podajWspYZWart((float) podajProgCentylowy(f2, wiekDlaSiatkiCentylowej, centyl)));
            }
            String opis = centyl + "%";
            g.rysujTekst(opis, audioRect.x + audioRect.dx - g.podajDlugoscTekstu(opis) - rozmCzcionki / 4,
                    podajWspYZWart((float) podajProgCentylowy(czestKrawedzi, wiekDlaSiatkiCentylowej, centyl)) - rozmCzcionki / 4);
        }
        g.usunWyciecie();
        g.usunWyciecie();
    }

    public static void ustalStopnieNiedosluchu(String[] opisy) {
        stopnieNiedosluchu = opisy;
    }

    @Override
    protected void rysujAudiogram(Grafika g) {
        if (rysowanieSiatkiCentylowej) {
            super.rysujAudiogram(g);
            rysujSiatkeCentylowa(g);
            return;
        }
        for (int i = 0; i <= GRANICE_STOPNI_NIEDOSLUCHU.length; i++) {
            float gora = Math.max(podajWspYZWart(i == 0 ? natMin : GRANICE_STOPNI_NIEDOSLUCHU[i - 1]), audioRect.y);
            float dol = Math.min(podajWspYZWart(i == GRANICE_STOPNI_NIEDOSLUCHU.length ? natMax : GRANICE_STOPNI_NIEDOSLUCHU[i]), audioRect.y + audioRect.dy);
            if (dol <= gora)
                continue;
            g.ustalKolor(alfaUkryciaSkali, KOLORY_STOPNI[i]);
            g.wypelnijProstokat(audioRect.x, gora, audioRect.dx, dol - gora);
            if (i < stopnieNiedosluchu.length) {
                g.ustalKolor(alfaUkryciaSkali, 0xFF616161);
                g.rysujTekst(stopnieNiedosluchu[i], audioRect.x + rozmCzcionki / 2, gora + rozmCzcionki);
            }
        }
        super.rysujAudiogram(g);
    }
}
