package mobile.prinovia;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.FragmentActivity;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BadanieSluchuTest {

	@Test
	public void menuGlowneMaDwieOpcje() {
		final FragmentActivity aktywnosc = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		final WyborFragment wybor = new WyborFragment();
		final ArrayList<Integer> ikony = new ArrayList<Integer>();
		ikony.add(R.drawable.ic_action_new);
		ikony.add(R.drawable.ic_action_collection);
		wybor.inicjalizuj(R.string.etykietaWyboruGlownegoOpisWyboru, R.array.opcjeWyboruGlownego,
				R.array.opisOpcjiWyboruGlownego, ikony);
		aktywnosc.getSupportFragmentManager().beginTransaction().add(android.R.id.content, wybor).commitNow();
		final ListView lista = (ListView) aktywnosc.findViewById(R.id.listaOpcji);
		lista.layout(0, 0, 480, 800);
		assertEquals(2, lista.getChildCount());
		assertEquals("Nowe badanie", ((TextView) lista.getChildAt(0).findViewById(android.R.id.text1)).getText());
		assertEquals("Wyniki badań", ((TextView) lista.getChildAt(1).findViewById(android.R.id.text1)).getText());
	}
}
