/*
 * The host's audio clock, for the start command and the tests. Robolectric's AudioTrack shadow
 * takes every block at once, so a tone generator would run ahead of the app's time. Here a write
 * returns only when the device would have room for the block: when the main looper's clock reaches
 * the end of the audio already queued on that track, as a device plays in real time. While the
 * main thread waits in the app (for example for a generator to end), writes return at once, as
 * the device plays on meanwhile. uplyw lets time pass on the main looper in small steps and, after
 * each, waits for the generator threads to reach their next write.
 */
package mobile.prinovia;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAudioTrack;

public final class ZegarDzwieku {

	private static final long KROK = 100;
	private static final Object blokada = new Object();
	/** Clock time at which each track's queued audio ends. */
	private static final Map<AudioTrack, Long> koniecNagrania = new WeakHashMap<>();
	/** Threads waiting in a write, with the clock time they wait for. */
	private static final Map<Thread, Long> czekajace = new ConcurrentHashMap<>();
	private static volatile boolean uplywa;

	private ZegarDzwieku() {
	}

	public static void zainstaluj() {
		ShadowAudioTrack.addAudioDataListener(ZegarDzwieku::zapisano);
	}

	private static void zapisano(final AudioTrack sciezka, final byte[] dane, final AudioFormat format) {
		final Thread glowny = Looper.getMainLooper().getThread();
		synchronized (blokada) {
			final long teraz = SystemClock.uptimeMillis();
			final long poczatek = Math.max(koniecNagrania.getOrDefault(sciezka, teraz), teraz);
			koniecNagrania.put(sciezka, poczatek + dane.length * 1000L / (format.getSampleRate() * format.getChannelCount() * 2));
			czekajace.put(Thread.currentThread(), poczatek);
			try {
				while (SystemClock.uptimeMillis() < poczatek && (uplywa || glowny.getState() == Thread.State.RUNNABLE))
					blokada.wait(5);
			} catch (final InterruptedException e) {
				Thread.currentThread().interrupt();
			} finally {
				czekajace.remove(Thread.currentThread());
			}
		}
	}

	/** Lets the time pass on the main looper; the generators play along with it. */
	public static void uplyw(final long milisekundy) {
		for (long t = 0; t < milisekundy; t += KROK) {
			Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(KROK, milisekundy - t)));
			czekajNaGeneratory();
		}
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	private static void czekajNaGeneratory() {
		uplywa = true;
		try {
			final long limit = System.currentTimeMillis() + 2000;
			while (!gotowe() && System.currentTimeMillis() < limit)
				Thread.sleep(1);
		} catch (final InterruptedException e) {
			Thread.currentThread().interrupt();
		} finally {
			uplywa = false;
		}
	}

	/** True when each live generator thread waits in a write for a time still to come. */
	private static boolean gotowe() {
		final Thread[] watki = new Thread[Thread.activeCount() + 16];
		final int liczba = Thread.enumerate(watki);
		for (int i = 0; i < liczba; i++) {
			final Long czas = czekajace.get(watki[i]);
			if (watki[i] instanceof prinovia.klient.GeneratorDzwieku.WatekGenerowania && watki[i].isAlive()
					&& (czas == null || czas <= SystemClock.uptimeMillis()))
				return false;
		}
		return true;
	}
}
