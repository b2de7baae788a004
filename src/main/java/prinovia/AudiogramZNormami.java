package prinovia;

/**
 * Audiogram with the hearing-loss degrees drawn as bands behind the curves: up to 25 dB HL
 * normal hearing, then slight (to 40), moderate (to 60), severe (to 80) and profound loss. The
 * band names come from ustalStopnieNiedosluchu, in that order.
 */
public class AudiogramZNormami extends Audiogram {

    public static final int[] GRANICE_STOPNI_NIEDOSLUCHU = {25, 40, 60, 80};
    protected static final int[] KOLORY_STOPNI = {0xFFE8F5E9, 0xFFFFFDE7, 0xFFFFF3E0, 0xFFFBE9E7, 0xFFEFEBE9};

    protected static String[] stopnieNiedosluchu = new String[0];

    public static void ustalStopnieNiedosluchu(String[] opisy) {
        stopnieNiedosluchu = opisy;
    }

    @Override
    protected void rysujAudiogram(Grafika g) {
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
