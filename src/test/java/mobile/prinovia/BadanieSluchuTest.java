package mobile.prinovia;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BadanieSluchuTest {

	@Test
	public void startPokazujeMenuGlowneZDwiemaOpcjami() {
		final BadanieSluchu aktywnosc = Robolectric.buildActivity(mobile.prinovia.pro.BadanieSluchu.class).setup().get();
		final ListView lista = (ListView) aktywnosc.findViewById(R.id.listaOpcji);
		lista.layout(0, 0, 480, 800);
		assertEquals(2, lista.getChildCount());
		assertEquals("Nowe badanie", ((TextView) lista.getChildAt(0).findViewById(android.R.id.text1)).getText());
		assertEquals("Wyniki badań", ((TextView) lista.getChildAt(1).findViewById(android.R.id.text1)).getText());
	}
}
