package mobile.prinovia;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Android Canvas implementation of prinovia.Grafika. A single Paint carries colour, font,
 * stroke and style between calls, so each drawing method sets the style it needs. ustalPlotno must
 * be called before any drawing.
 */
public class Grafika implements prinovia.Grafika
{
    public static final int TEKST_DUZY = 22;
    public static final int TEKST_SREDNI = 18;
    public static final int TEKST_MALY = 14;

    final Paint paint; // narzędzie rysujące
    final Context context; // kontekst aplikacji
    Canvas canvas; // canvas

    /* konstruktor narzędzia rysującego */
    public Grafika(Context context)
    {
        this.context = context;
        paint = new Paint();
        paint.setAntiAlias(true); // wygładzanie obrazu
    }

    /* ustalenie canvasa */
    public void ustalPlotno(Canvas canvas)
    {
        this.canvas = canvas;
    }

    /**
     * Scales by densityDpi / 160: 2 dp at 480 dpi gives 6 px.
     */
    public static float convertDpToPixel(float dp, Context context)
    {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return dp * (metrics.densityDpi / 160f);
    }

    @Override
    public int podajWysokoscCzcionki()
    {
        // top is negative and bottom positive, so top -20 with bottom 5 gives 25.
        return (int) (-paint.getFontMetrics().top + paint.getFontMetrics().bottom);
    }

    @Override
    public int podajDlugoscTekstu(String tekst)
    {
        return (int) paint.measureText(tekst);
    }

    @Override
    public void ustalKolor(int kolor)
    {
        paint.setColor(kolor);
    }

    @Override
    public void ustalKolor(float alfa, int kolor)
    {
        paint.setColor(dodajAlfa(alfa, kolor));
    }

    @Override
    public void ustalCzcionke(float rozmiar)
    {
        paint.setTextSize(rozmiar);
    }

    @Override
    public void ustalStylCzcionki(boolean czyGrubaCzcionka, boolean czyPochylonaCzcionka)
    {
        paint.setTypeface(czyGrubaCzcionka ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        // A negative skew leans glyphs to the right; zero restores upright text.
        paint.setTextSkewX(czyPochylonaCzcionka ? -0.25f : 0);
    }

    @Override
    public void ustalLinie(float grubosc)
    {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Thickness is given in dp and converted to px, with a minimum of 1 px. The dash effect is
        // cleared so later lines are solid.
        grubosc = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, grubosc, metrics);
        paint.setStrokeWidth(Math.max(grubosc, 1.0f));
        paint.setPathEffect(null);
    }

    @Override
    public void ustalLinie(float grubosc, float[] wzorLinii)
    {
        // Called first because it clears the path effect. The round join and cap set here stay on
        // the Paint afterwards.
        ustalLinie(grubosc);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setPathEffect(new DashPathEffect(wzorLinii, 0.0f));
    }

    @Override
    public void rysujLinie(float x1, float y1, float x2, float y2)
    {
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawLine(x1, y1, x2, y2, paint);
    }

    @Override
    public void rysujProstokat(float x, float y, float w, float h)
    {
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(x, y, x + w, y + h, paint);
    }

    /**
     * Rysuje linie z podanych współrzędnych, używając funkcji Beziera.
     *
     * @param xx tablica współrzędnych X
     * @param yy tablica współrzędnych Y
     */
    private void linieBeziera(float[] xx, float[] yy)
    {
        Path path = new Path();
        if (xx.length > 0 && yy.length > 0)
        {
            path.moveTo(xx[0], yy[0]);
        }
        for (int i = 1; i < xx.length && i < yy.length; i++)
        {
            if (i < xx.length - 1 && i < yy.length - 1)
            {
                // Each interior point is a control point, and the curve ends at the midpoint to
                // the next point. For (0,0), (10,10), (20,0) this gives quadTo to (15,5), then a
                // straight line to (20,0). Only the shorter array's length is used, and empty
                // arrays draw nothing.
                path.quadTo(xx[i], yy[i], xx[i] / 2 + xx[i + 1] / 2, yy[i] / 2 + yy[i + 1] / 2);
            }
            else
            {
                path.lineTo(xx[i], yy[i]);
            }
        }
        canvas.drawPath(path, paint);
    }

    @Override
    public void rysujLinieBeziera(float[] xx, float[] yy)
    {
        paint.setStyle(Paint.Style.STROKE);
        linieBeziera(xx, yy);
    }

    @Override
    public void rysujOwal(float x, float y, float w, float h)
    {
        RectF rectF = new RectF(x, y, x + w, y + h);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawOval(rectF, paint);
    }

    @Override
    public void rysujTekst(String text, float x, float y)
    {
        paint.setStyle(Paint.Style.FILL);
        canvas.drawText(text, x, y, paint);
    }

    @Override
    public void rysujTekst(String text, float x, float y, double pochyl)
    {
        // Rotation converts pochyl from radians to degrees around (x, y). save/restore keeps it
        // from affecting later drawing.
        canvas.save();
        canvas.rotate((float) (pochyl * 180 / Math.PI), x, y);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawText(text, x, y, paint);
        canvas.restore();
    }

    @Override
    public void rysujTekst(String tekst, float x, float y, float szerokosc, int kolorKonca)
    {
        paint.setStyle(Paint.Style.FILL);
        if (szerokosc < podajDlugoscTekstu(tekst))
        {
            // Text wider than szerokosc fades to kolorKonca over the last font-height of the
            // width. CLAMP keeps kolorKonca beyond that point.
            paint.setShader(new LinearGradient(x + szerokosc - podajWysokoscCzcionki(), 0, x + szerokosc, 0, paint.getColor(), kolorKonca, Shader.TileMode.CLAMP));
        }
        canvas.drawText(tekst, x, y, paint);
        // The shader is cleared so later drawing is not tinted.
        paint.setShader(null);
    }

    @Override
    public void rysujTekst(String tekst, float x, float y, double pochyl, float wyostrzenieGrafizmu, int kolorWyostrzenia)
    {
        // Draws the text in kolorWyostrzenia at four diagonal offsets to form an outline, then
        // restores the original colour and draws the text on top.
        int kolor = paint.getColor();
        ustalKolor(kolorWyostrzenia);
        rysujTekst(tekst, x - wyostrzenieGrafizmu, y - wyostrzenieGrafizmu, pochyl);
        rysujTekst(tekst, x - wyostrzenieGrafizmu, y + wyostrzenieGrafizmu, pochyl);
        rysujTekst(tekst, x + wyostrzenieGrafizmu, y - wyostrzenieGrafizmu, pochyl);
        rysujTekst(tekst, x + wyostrzenieGrafizmu, y + wyostrzenieGrafizmu, pochyl);
        ustalKolor(kolor);
        rysujTekst(tekst, x, y, pochyl);
    }

    @Override
    public void rysujBitmape(Object b, float x1, float y1, float x2, float y2)
    {
        Rect rect = new Rect((int) x1, (int) y1, (int) x2, (int) y2);
        // A null source rectangle scales the whole bitmap into the target. Coordinates are
        // truncated to int.
        canvas.drawBitmap((Bitmap) b, null, rect, paint);
    }

    @Override
    public void wypelnijProstokat(float x, float y, float w, float h)
    {
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(x, y, x + w, y + h, paint);
    }

    @Override
    public void wypelnijWielokat(float[] xx, float[] yy)
    {
        paint.setStyle(Paint.Style.FILL);
        Path path = new Path();
        // At least one point is required; empty arrays throw.
        path.moveTo(xx[0], yy[0]);
        for (int i = 1; i < Math.min(xx.length, yy.length); i++)
        {
            path.lineTo(xx[i], yy[i]);
        }
        path.close();
        canvas.drawPath(path, paint);
    }

    @Override
    public void wypelnijLinieBeziera(float[] xx, float[] yy)
    {
        paint.setStyle(Paint.Style.FILL);
        linieBeziera(xx, yy);
    }

    @Override
    public void wytnij(float left, float top, float right, float bottom)
    {
        // This save must be paired with the restore in usunWyciecie. The clip excludes the
        // rectangle from later drawing.
        canvas.save();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
        {
            //noinspection deprecation
            canvas.clipRect(left, top, right, bottom, Region.Op.DIFFERENCE);
        }
        else
        {
            canvas.clipOutRect(left, top, right, bottom);
        }
    }

    @Override
    public void usunWyciecie()
    {
        canvas.restore();
    }

    /**
     * Podaje wysokość ekranu w pikselach.
     *
     * @param aktywnosc aktywność, której menedżer okien podaje ekran
     * @return wysokość ekranu urządzenia
     */
    public static int podajWysokoscEkranu(Activity aktywnosc)
    {
        Display display = aktywnosc.getWindowManager().getDefaultDisplay();
        Point point = new Point();
        //noinspection deprecation
        display.getSize(point);
        return point.y;
    }

    /**
     * Podaje wysokość paska stanu na bieżącym urządzeniu w pikselach.
     *
     * @param aktywnosc kontekst aplikacji
     * @return wysokość paska stanu; zwraca {@code 0}, jeśli wysokość paska stanu nie jest dostępna
     */
    @SuppressLint("DiscouragedApi")
    protected static int podajWysokoscPaskaStanu(Context aktywnosc)
    {
        // Looks up the system dimension by name and yields 0 when it is absent.
        int resourceId = aktywnosc.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0)
        {
            return aktywnosc.getResources().getDimensionPixelSize(resourceId);
        }
        else
        {
            return 0;
        }
    }

    /**
     * Podaje wysokość paska akcji na bieżącym urządzeniu w pikselach.
     *
     * @param aktywnosc kontekst aplikacji
     * @return wysokość paska akcji; zwraca {@code 0}, jeśli wysokość paska akcji nie jest dostępna
     */
    protected static int podajWysokoscPaskaAkcji(Context aktywnosc)
    {
        TypedValue typedValue = new TypedValue();
        // The resolved dimension is converted to px using the current display metrics.
        if (aktywnosc.getTheme().resolveAttribute(R.attr.actionBarSize, typedValue, true))
        {
            return TypedValue.complexToDimensionPixelSize(typedValue.data, aktywnosc.getResources().getDisplayMetrics());
        }
        else
        {
            return 0;
        }
    }

    /**
     * Oblicza szerokość kolumny na podstawie podanych etykiet.
     *
     * @param etykiety tablica etykiet, których najdłuższy tekst wyznacza szerokość kolumny
     * @return szerokość kolumny obliczona na podstawie tekstu najdłuższej etykiety
     */
    public static float obliczSzerokoscKolumny(TextView[] etykiety)
    {
        float szerokosc = 0f;
        // szerokość liczona z tekstu etykiet przy rozmiarze czcionki pierwszej etykiety
        Paint textPaint = new Paint();
        // Every label is measured at the first label's text size. An empty array throws.
        textPaint.setTextSize(etykiety[0].getTextSize());
        for (TextView etykieta : etykiety)
        {
            szerokosc = Math.max(szerokosc, textPaint.measureText(etykieta.getText().toString()));
        }
        return szerokosc;
    }

    /**
     * Ustala szerokość podanych etykiet na podaną szerokość kolumny powiększoną o rozmiar czcionki pierwszej etykiety.
     *
     * @param etykiety tablica etykiet, których szerokość jest ustalana
     * @param szerokosc żądana szerokość kolumny
     */
    public static void ustalSzerokoscKolumny(TextView[] etykiety, float szerokosc)
    {
        for (TextView etykieta : etykiety)
        {
            // Each label gets the width plus the first label's text size and a WRAP_CONTENT
            // height; any existing layout params are replaced.
            etykieta.setLayoutParams(new LinearLayout.LayoutParams((int) (szerokosc + etykiety[0].getTextSize()), ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * Oblicza szerokość kolumny na podstawie podanych etykiet, a następnie ją ustala,
     * nie przekraczając maksymalnej żądanej szerokości.
     *
     * @param etykiety tablica etykiet, których najdłuższy tekst wyznacza szerokość kolumny
     * @param szerokosc maksymalna żądana szerokość kolumny
     */
    public static void obliczIUstalSzerokoscKolumny(TextView[] etykiety, float szerokosc)
    {
        ustalSzerokoscKolumny(etykiety, Math.min(obliczSzerokoscKolumny(etykiety), szerokosc));
    }

    @Override
    public int dodajAlfa(float alfa, int kolor)
    {
        // Scales only the alpha byte and keeps RGB. 0x80FF0000 with alfa 0.5 gives alpha 64, so
        // 0x40FF0000. Only the low 8 bits of the product survive the shift.
        return (((int) (alfa * (((kolor & 0xFF000000) >> 24) & 0xFF))) << 24) | (kolor & 0x00FFFFFF);
    }
}
