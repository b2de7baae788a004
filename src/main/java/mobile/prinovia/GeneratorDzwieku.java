package mobile.prinovia;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Android sound generator built on prinovia.klient.GeneratorDzwieku. It plays 44100 Hz stereo
 * 16-bit PCM in stream mode and reaches the requested level by setting the system music volume
 * index. The track plays from start to stop of the base's generating thread.
 */
public class GeneratorDzwieku extends prinovia.klient.GeneratorDzwieku
{
    /**
     * Typ urządzenia wyjściowego, do którego jest kierowany dźwięk (według {@link AudioDeviceInfo#getType()}).
     */
    protected int aktTypUrzadzenia;
    /**
     * Zapas natężenia (w decybelach) odejmowany przy doborze głośności systemowej.
     */
    protected final double NAT_AMP_PREF = 30.0;
    /**
     * Poziom natężenia referencyjnego (minimum zakresu) przy pomiarze audiometrycznym (w decybelach).
     */
    protected final double REF_DB = -40.0;
    /**
     * Tablica zawierająca poziomy natężenia dźwięku odpowiadające każdej możliwej głośności rejestrowanej przez system.
     */
    protected double[] tablicaGlosnosci;
    /**
     * Aktualna głośność systemowa.
     */
    protected int indGlosnosci;
    /**
     * Maksymalna głośność systemowa.
     */
    protected int maxIndGlosnosci;
    /**
     * Minimalna głośność systemowa.
     */
    protected int minIndGlosnosci;
    /**
     * Korekta indeksu głośności systemowej (przy przesyłaniu sygnału na bezprzewodowe urządzenia wyjściowe
     * maksymalny indeks głośności jest zmniejszany o jeden).
     */
    protected int korektaIndGlosnosciDlaSluchBezprzew;

    /**
     * Every API branch in the constructor creates this track with the same format: 44100 Hz,
     * stereo, 16-bit PCM, stream mode.
     */
    protected final AudioTrack audioTrack;

    protected final AudioManager audioManager;

    /**
     * Level in dB of the volume index last chosen by ustalNatSystem. Callers get its negated
     * value.
     */
    protected double natSystem;

    /**
     * Domyślne poziomy natężenia dźwięku (w decybelach) używane, gdy system ich nie udostępnia.
     */
    protected final double[] TABLICA_GLOSNOSCI = new double[]{Double.NEGATIVE_INFINITY, -40.0, -34.0, -28.0, -22.0, -17.0, -12.0, -8.0, -5.0, -2.0, 1.0, 4.0, 7.0, 10.0, 13.0, 17.0};

    /**
     * Konstruktor generatora dźwięku.
     *
     * @param audioManager menedżer usługi dźwięku
     */
    @SuppressLint("InlinedApi") // sam sprawdzam wymaganą wersję interfejsu API
    public GeneratorDzwieku(AudioManager audioManager)
    {
        // Must be assigned before ustalTabeleGlosnosci runs below, because that method reads the
        // manager.
        this.audioManager = audioManager;
        //noinspection deprecation
        audioTrack = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP
                // tworzę ścieżkę dźwięku
                ? new AudioTrack(AudioManager.STREAM_MUSIC, CZESTOTLIWOSC, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, 44100, AudioTrack.MODE_STREAM)
                : Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                ? new AudioTrack(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_UNKNOWN).setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN).build(),
                new AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT).setSampleRate(CZESTOTLIWOSC).setChannelMask(AudioFormat.CHANNEL_OUT_STEREO).build(), 44100, AudioTrack.MODE_STREAM, AudioManager.AUDIO_SESSION_ID_GENERATE)
                : new AudioTrack.Builder().setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_UNKNOWN).setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN).build())
                .setAudioFormat(new AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT).setSampleRate(CZESTOTLIWOSC).setChannelMask(AudioFormat.CHANNEL_OUT_STEREO).build())
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build();
        // Runs after audioTrack is assigned because the table build reads the track's routed
        // device.
        ustalTabeleGlosnosci();
    }

    /**
     * Podaje pierwszy skończony poziom z tablicy.
     *
     * @param poziomy tablica poziomów natężenia
     * @return najmniejszy niewyciszony poziom natężenia
     */
    private double podajMinNiezciszonyPoziom(double[] poziomy)
    {
        // The array must hold at least one finite value. If every entry is infinite or NaN, i
        // reaches the length and the read below throws ArrayIndexOutOfBoundsException.
        int i = 0;
        while (i < poziomy.length && !Double.isFinite(poziomy[i]))
        {
            ++i;
        }
        return poziomy[i];
    }

    /**
     * Jeśli udostępnione są informacje o akustycznym poziomie odniesienia (Android 9.0 i nowszy), to ustala
     * tabelę {@link #tablicaGlosnosci} przy wykorzystaniu poziomów natężenia zwracanych przez system.
     * W przeciwnym przypadku poziomy są interpolowane z {@link #TABLICA_GLOSNOSCI}.
     */
    void ustalTabeleGlosnosci()
    {
        // Level 28 is Android 9, where getStreamVolumeDb exists. Without a reported routed device,
        // the interpolated default table in the else branch is used instead.
        if (Build.VERSION_CODES.P <= Build.VERSION.SDK_INT && audioTrack != null && audioTrack.getRoutedDevice() != null)
        {
            aktTypUrzadzenia = audioTrack.getRoutedDevice().getType();
            minIndGlosnosci = audioManager.getStreamMinVolume(AudioManager.STREAM_MUSIC);
            // One entry per index from min to max inclusive. For example, min 0 and max 15 give 16
            // entries.
            tablicaGlosnosci = new double[(maxIndGlosnosci = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)) - minIndGlosnosci + 1];
            boolean systSterowanyProcentami = true;
            for (int ii = 0; ii < maxIndGlosnosci - minIndGlosnosci + 1; ii++)
            {
                tablicaGlosnosci[ii] = audioManager.getStreamVolumeDb(AudioManager.STREAM_MUSIC, minIndGlosnosci + ii, aktTypUrzadzenia);
                if (Double.isFinite(tablicaGlosnosci[ii]))
                {
                    // The flag stays true only if every finite entry lies in [0, 1]. Non-finite
                    // entries, such as minus infinity for mute, are ignored.
                    systSterowanyProcentami = systSterowanyProcentami && ((0.0 <= tablicaGlosnosci[ii] && tablicaGlosnosci[ii] <= 1.0));
                }
            }
            if (systSterowanyProcentami)
                // gdy system podaje wartości z przedziału [0, 1] zamiast decybeli, decybele są liczone samodzielnie
            {
                for (int ii = 0; ii < tablicaGlosnosci.length; ++ii)
                {
                    // Converts a fraction of the top entry to dB: 0.5 of the maximum gives
                    // 20*log10(0.5) = -6.02, plus log10(15) = 1.18, so -4.84. A zero fraction
                    // becomes minus infinity. The shift below removes the constant term, so only
                    // the ratios remain.
                    tablicaGlosnosci[ii] = Math.log10(15.0)
                            + 20 * Math.log10(tablicaGlosnosci[ii] / tablicaGlosnosci[tablicaGlosnosci.length - 1]);
                }
            }
            // After the shift, the lowest finite level equals REF_DB. For example, [-inf, -60,
            // -30, 0] becomes [-inf, -40, -10, 20]; minus infinity stays muted.
            double minNiezciszPoz = podajMinNiezciszonyPoziom(tablicaGlosnosci);
            // przesunięcie tablicy tak, aby najmniejszy niewyciszony poziom był równy REF_DB
            for (int ii = 0; ii < tablicaGlosnosci.length; ++ii)
            {
                tablicaGlosnosci[ii] = tablicaGlosnosci[ii]
                        - minNiezciszPoz
                        + REF_DB;
            }
            // przy słuchawkach bezprzewodowych maksymalny indeks głośności jest zmniejszany o jeden
            korektaIndGlosnosciDlaSluchBezprzew =
                    (czyPodlaczoneSluchawkiBezprzewodowe(audioManager)
                            ? -1
                            : 0);
        }
        else
        {
            // minimalna głośność przyjęta jako zero
            minIndGlosnosci = 0;
            // Index 0 is always muted (minus infinity). Indexes 1..max are spread over entries
            // 1..15 of TABLICA_GLOSNOSCI.
            tablicaGlosnosci = new double[(maxIndGlosnosci = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)) - minIndGlosnosci + 1];
            tablicaGlosnosci[0] = TABLICA_GLOSNOSCI[0];
            for (int i = 0; i < tablicaGlosnosci.length - 1; i++)
            {
                // Maps i onto 0..14 of the default table. With max 15 the table is copied exactly.
                // With max 7, i = 1 gives 2.333, so -28 + (-22 - -28) * 0.333 = -26.
                double pozycja = (float) (i * (TABLICA_GLOSNOSCI.length - 2)) / (float) (tablicaGlosnosci.length - 2);
                // liniowa interpolacja między sąsiednimi poziomami domyślnej tablicy
                int pozycjaBazowa = (int) Math.floor(pozycja) + 1;
                // The clamp keeps the last position (14) from reading past the end; it yields 17.
                int pozycjaDociagu = Math.min(pozycjaBazowa + 1, TABLICA_GLOSNOSCI.length - 1);
                tablicaGlosnosci[i + 1] = TABLICA_GLOSNOSCI[pozycjaBazowa] + (TABLICA_GLOSNOSCI[pozycjaDociagu] - TABLICA_GLOSNOSCI[pozycjaBazowa]) * (pozycja - Math.floor(pozycja));
            }
            // przy słuchawkach bezprzewodowych maksymalny indeks głośności jest zmniejszany o jeden
            korektaIndGlosnosciDlaSluchBezprzew =
                    (czyPodlaczoneSluchawkiBezprzewodowe(audioManager)
                            ? -1
                            : 0);
        }
    }

    /**
     * Ustala okres modulacji {@link #okresModulacji} jako wielokrotność czasu trwania minimalnego bufora.
     *
     * @param okres żądany okres (w sekundach [s])
     */
    @Override
    public void ustalOkresModulacji(double okres)
    {
        // czas trwania minimalnego bufora (w sekundach)
        double czasBufora = ((double) AudioTrack.getMinBufferSize(CZESTOTLIWOSC, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT)) / CZESTOTLIWOSC / 2.0;
        //noinspection IntegerDivisionInFloatingPointContext
        okresModulacji = okres > czasBufora ? ((int) (okres / czasBufora)) * czasBufora : czasBufora;
    }

    /**
     * Ustala czas trwania stymulacji {@link #okresStym} jako wielokrotność czasu trwania minimalnego bufora.
     *
     * @param okres żądany czas trwania (w sekundach [s])
     */
    @Override
    public void ustalOkresStym(double okres)
    {
        // Rounds the request down to a whole multiple of czasBufora, with one unit as the minimum.
        // A buffer size of 3528 gives czasBufora 3528 / 44100 / 2 = 0.04, so a request of 0.1
        // becomes 0.08.
        double czasBufora = ((double) AudioTrack.getMinBufferSize(CZESTOTLIWOSC, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT)) / CZESTOTLIWOSC / 2.0;
        //noinspection IntegerDivisionInFloatingPointContext
        okresStym = okres > czasBufora ? ((int) (okres / czasBufora)) * czasBufora : czasBufora;
    }

    /**
     * Podaje, czy jest podłączone urządzenie bezprzewodowe dźwięku.
     *
     * @param audioManager menedżer usług audio w systemie Android
     * @return {@code true}, jeśli jest podłączone urządzenie bezprzewodowe dźwięku; w przeciwnym razie zwraca {@code false}
     */
    private static boolean czyPodlaczoneSluchawkiBezprzewodowe(AudioManager audioManager)
    {
        // A null manager yields false. Before Android 6 the deprecated Bluetooth flags are used;
        // from 6 on, the output devices are scanned for A2DP or SCO.
        boolean podlSluchBezprzew = false;
        if (audioManager != null)
        {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            {
                //noinspection deprecation
                podlSluchBezprzew = audioManager.isBluetoothScoOn() || audioManager.isBluetoothA2dpOn();
            }
            else
            {
                for (AudioDeviceInfo deviceInfo : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS))
                {
                    if (deviceInfo.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP || deviceInfo.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO)
                    {
                        return true;
                    }
                }
            }
        }
        return podlSluchBezprzew;
    }

    /**
     * Podaje, czy jest podłączone urządzenie przewodowe dźwięku.
     *
     * @param audioManager menedżer usług audio w systemie Android
     * @return {@code true}, jeśli jest podłączone urządzenie przewodowe dźwięku; w przeciwnym razie zwraca {@code false}
     */
    private static boolean czyPodlaczoneSluchawkiPrzewodowe(AudioManager audioManager)
    {
        if (audioManager != null)
        {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            {
                //noinspection deprecation
                return audioManager.isWiredHeadsetOn();
            }
            else
            {
                for (AudioDeviceInfo deviceInfo : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS))
                {
                    // Only these two wired types count. Other outputs, such as USB, are not
                    // treated as headphones.
                    if (deviceInfo.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET || deviceInfo.getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES)
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Podaje, czy jest podłączone jakiekolwiek urządzenie dźwięku.
     *
     * @return {@code true}, jeśli jest podłączone urządzenie dźwięku;
     * w przeciwnym razie zwraca {@code false}
     */
    public boolean czyPodlaczoneSluchawki()
    {
        // True when either a wired or a wireless output is present.
        return czyPodlaczoneSluchawkiPrzewodowe(audioManager) || czyPodlaczoneSluchawkiBezprzewodowe(audioManager);
    }

    /**
     * Podaje, czy jest podłączone jakiekolwiek urządzenie dźwięku.
     *
     * @param kontekst kontekst programu
     * @return {@code true}, jeśli jest podłączone urządzenie dźwięku;
     * w przeciwnym razie lub gdy kontekst jest {@code null}, zwraca {@code false}
     */
    public static boolean czyPodlaczoneSluchawki(Context kontekst)
    {
        if (kontekst != null)
        {
            // The helpers treat a null manager as no headphones.
            AudioManager audioManager = (AudioManager) kontekst.getSystemService(Context.AUDIO_SERVICE);
            return czyPodlaczoneSluchawkiPrzewodowe(audioManager) || czyPodlaczoneSluchawkiBezprzewodowe(audioManager);
        }
        else
        {
            return false;
        }
    }

    /**
     * Zwraca poziom natężenia dźwięku (w decybelach) przy danej głośności systemowej.
     * W razie potrzeby najpierw ponownie ustala tablicę głośności.
     *
     * @param poziom wartość z zakresu {@link AudioManager#getStreamMinVolume(int) getStreamMinVolume} - {@link AudioManager#getStreamMaxVolume(int) getStreamMaxVolume}
     * @return poziom natężenia z tablicy {@link #tablicaGlosnosci}
     */
    public double podajDecyBele(int poziom)
    {
        // Below Android 9 the table is rebuilt on every call, because no routing change can be
        // detected. From 9 on, it is rebuilt only when the routed device type differs from
        // aktTypUrzadzenia. The index is then ceil((length - 1) * (poziom - min) / (max - min));
        // since length - 1 equals max - min, this is poziom - min. With min 0 and max 15, poziom 7
        // reads entry 7. Values outside min..max fall outside the array.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
        {
            if (tablicaGlosnosci != null)
            {
                ustalTabeleGlosnosci();
            }
            korektaIndGlosnosciDlaSluchBezprzew =
                    (czyPodlaczoneSluchawkiBezprzewodowe(audioManager)
                            ? -1
                            : 0);
        }
        else if (audioTrack != null && audioTrack.getRoutedDevice() != null && (audioTrack.getRoutedDevice().getType() != aktTypUrzadzenia))
        {
            ustalTabeleGlosnosci();
        }
        // indeks głośności systemowej z tablicy
        return tablicaGlosnosci[(int) Math.ceil(((float) (tablicaGlosnosci.length - 1) * (poziom - minIndGlosnosci)) / (maxIndGlosnosci - minIndGlosnosci))];
    }

    protected double podajNatSystem()
    {
        return -natSystem;
    }

    @Override
    protected double ustalNatSystem(double natezenie)
    {
        // Starts one above the minimum so the muted lowest index is skipped.
        indGlosnosci = minIndGlosnosci + 1;
        // Target system level. With podajRetspl(1000.0) at 10, natezenie 40 gives 40 + 10 - 30 =
        // 20 dB.
        double szukanyPoziom = natezenie
                + podajRetspl(1000.0)
                - NAT_AMP_PREF;

        // Picks the lowest index whose level reaches the target. The index is capped at max, or
        // max - 1 with wireless headphones.
        while (podajDecyBele(indGlosnosci) < szukanyPoziom &&
                indGlosnosci < maxIndGlosnosci + korektaIndGlosnosciDlaSluchBezprzew // korekta dla słuchawek bezprzewodowych
            )
        {
            ++indGlosnosci;
        }

        // When the cap is hit, the stored level may be below the target.
        natSystem = podajDecyBele(indGlosnosci);

        // Same sign convention as podajNatSystem.
        return -natSystem;
    }

    /**
     * The natSystem parameter hides the field of the same name.
     */
    @Override
    protected double podajAmpTla(double amplitudaToniSinusoidalnego, double natSystem)
    {
        // poziom tła w decybelach przeliczany na amplitudę liniową
        double poziomTla
                = (natSystem + REF_DB
                + Math.log10(Math.pow(2.0, 14.0)) * 20);

        // 20*log10(2^14) is 84.29. For natSystem -20 the exponent is (-20 - 40 + 84.29) / 20,
        // giving 16384 * 0.001 = 16.38. The sine amplitude is subtracted from that and the result
        // is floored at zero.
        return Math.max(0.0, Math.pow(10.0, poziomTla / 20.0) - amplitudaToniSinusoidalnego);
    }

    @Override
    public double podajMaxGlosnosc(double fc)
    {
        // 20*log10(32767) is 90.31 dB, the full-scale sample. The result is the level at the
        // capped top index plus that, minus RETSPL at fc and a 5 dB margin, and never above 100.
        return Math.min(
                podajDecyBele(maxIndGlosnosci + korektaIndGlosnosciDlaSluchBezprzew)
                        + Math.log10(Short.MAX_VALUE) * 20 // poziom przy maksymalnej amplitudzie próbki
                        - podajRetspl(fc)
                        - 5, // zapas pięciu decybeli
                100.0); // górne ograniczenie
    }

    // METODY OBSŁUGI USŁUGI AUDIOTRACK

    protected void wpiszNaLinie(short[] tablica, int przesuniecie, int rozmiar)
    {
        // The system volume is read once. The loop then counts in a local variable, so it always
        // ends after |current - target| steps, each with flag 0.
        int aktGlosnoscSystemowa = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        while (aktGlosnoscSystemowa != indGlosnosci)
        {
            aktGlosnoscSystemowa += aktGlosnoscSystemowa < indGlosnosci
                    ? 1
                    : -1;
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, aktGlosnoscSystemowa, 0);
        }
        // Runs only after the system volume equals indGlosnosci, so every block plays at the
        // chosen index. The samples go as bytes in the platform's order, which every track takes.
        ByteBuffer bajty = ByteBuffer.allocate(2 * rozmiar).order(ByteOrder.nativeOrder());
        bajty.asShortBuffer().put(tablica, przesuniecie, rozmiar);
        audioTrack.write(bajty.array(), 0, 2 * rozmiar);
    }

    protected void rozpocznijOdtwarzanie()
    {
        audioTrack.play();
    }

    /**
     * stop() is called only on an initialized track that is not already stopped, because stop() on an uninitialized track throws IllegalStateException.
     */
    protected void zakonczOdtwarzanie()
    {
        if (audioTrack.getState() == AudioTrack.STATE_INITIALIZED)
        {
            if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_STOPPED)
            {
                audioTrack.stop();
            }
        }
    }

    @Override
    protected void wpiszNaLinie(short[] tablica)
    {
        wpiszNaLinie(tablica, 0, tablica.length);
    }

    /** The track's playback head, in frames of 44100 Hz, as microseconds. */
    @Override
    protected long podajPozycjeLiniiWMikrosekundach()
    {
        return audioTrack.getPlaybackHeadPosition() * 1000000L / CZESTOTLIWOSC;
    }

    @Override
    public void start()
    {
        rozpocznijOdtwarzanie();
        super.start();
    }

    @Override
    public void stop()
    {
        super.stop();
        zakonczOdtwarzanie();
    }
}
