package mobile.prinovia;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;

/**
 * Lista badań ze specjalnym tekstem w przypadku braku badań.
 */
public class ListaBadan extends ListView
{
    /**
     * Reused across draws; colour and size are set again on every draw.
     */
    final TextPaint czcionka = new TextPaint();

    public ListaBadan(@NonNull Context context)
    {
        super(context);
    }

    /**
     * Konstruktor wołany przy tworzeniu widoku z pliku xml.
     *
     * @param context kontekst aplikacji
     * @param attrs atrybuty zawarte w pliku 'res/layout/....xml'
     */
    public ListaBadan(@NonNull Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Konstruktor wołany przy tworzeniu widoku z pliku xml z domyślnym stylem.
     *
     * @param context kontekst aplikacji
     * @param attrs atrybuty zawarte w pliku 'res/layout/....xml'
     * @param defStyleId identyfikator domyślnego zasobu
     */
    public ListaBadan(@NonNull Context context, AttributeSet attrs, int defStyleId)
    {
        super(context, attrs, defStyleId);
    }

    /**
     * Renderuje na canvasie listę badań i dodatkowo wyświetla komunikat o braku badań, gdy lista jest pusta.
     *
     * @param canvas canvas, na którym rysuje grafikę
     */
    @Override
    public void draw(@NonNull Canvas canvas)
    {
        // The list is drawn first so the message lies on top. It appears only when an adapter
        // exists and is empty.
        super.draw(canvas);
        ListAdapter adapter = getAdapter();
        if (adapter != null && adapter.getCount() == 0)
        {
            // An Activity context is required for the screen height; other contexts draw no
            // message.
            if (getContext() != null && getContext() instanceof Activity)
            {
                Activity activity = (Activity) getContext();
                // Vertical centre below the status and action bars: (1920 - 63 - 168) / 2 = 844
                // with integer division.
                int wysSrodka = (Grafika.podajWysokoscEkranu(activity) - Grafika.podajWysokoscPaskaStanu(activity) - Grafika.podajWysokoscPaskaAkcji(activity)) / 2;
                canvas.save();
                // The -90 degree rotation makes the text read bottom to top, centred on the middle
                // of the list.
                canvas.rotate(-90f, (float) getWidth() / 2, (float) wysSrodka);
                czcionka.setColor(Color.GRAY);
                czcionka.setTextSize(getResources().getDimension(R.dimen.kontrolkaRozmiarCzcionki));
                String komunikat = getContext().getString(R.string.etykietaBrakWyszukiwanychBadan);
                float szerKomunikatu = czcionka.measureText(komunikat);
                float wysCzcionki = -czcionka.getFontMetrics().top - czcionka.getFontMetrics().bottom; // wysokość czcionki
                // Half the text width is subtracted to centre it, and half the font height is
                // added to the baseline to centre it across the rotated line.
                canvas.drawText(komunikat, (float) getWidth() / 2 - szerKomunikatu / 2, wysSrodka + wysCzcionki / 2, czcionka);
                canvas.restore();
            }
        }
    }
}
