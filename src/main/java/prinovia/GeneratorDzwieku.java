/*
 * Synthesises interleaved stereo 16-bit audio at CZESTOTLIWOSC in blocks on a background thread.
 * The public odtworz methods put ParamDzwieku requests into kolejkaOdtwarzania under
 * synchrObjOdtwarzanie. rozpocznij starts wykonuj, which on each pass lets
 * przepiszParametryDzwieku pick the current request and then writes one block: silence, a steady
 * tone with filtered masking noise, a swept tone, a calibration tone, or a recorded word with
 * noise. Levels in dB become amplitudes through podajAmpSygSin, using the frequency correction
 * chosen by typRetspl. Every block ends in przygotujIWypiszNaLinie, which adds edge fades and a
 * low background sine and hands the block to wpiszNaLinie in chunks, checking between chunks for a
 * stop from zakoncz or a cancel; przygotuj must run before rozpocznij because it allocates the
 * noise, window and tone buffers.
 */
package prinovia;

import android.os.Handler;

import java.util.ArrayList;

public class GeneratorDzwieku {
    /**
     * Sample rate in Hz shared by every buffer; sample counts and phase increments derive from it,
     * and since buffers are interleaved stereo, a block of s seconds holds 2 * s * CZESTOTLIWOSC
     * shorts.
     */
    public static final int CZESTOTLIWOSC = 44100;

    /**
     * Target frequency in Hz of the low sine that dodajTlo adds; dodajTlo rounds it to a whole
     * number of cycles per buffer, so the frequency actually produced depends on the buffer
     * length.
     */
    public static final int CZEST_TLA = 5;
    /**
     * Level in dB treated as silence: podajAmpSygSin returns 0 for it and anything below, the
     * noise and speech mixers skip such levels, and ParamDzwieku uses it as the default noise and
     * speech level.
     */
    public static final int CISZA = -100;
    public static final int GORNE_OGRANICZENIE_NAT = 100;

    public static final double REZERWA_NAT = 5.0;
    
    /**
     * Chooses the per-frequency correction that podajRetspl adds to a level before it becomes an
     * amplitude.
     */
    public enum TypRetspl {
        ZERO,
        AWEIGHT,
        TABLICA
    }
    
    /**
     * Row 0 holds frequencies in Hz and row 1 the matching corrections in dB, passed as they are
     * to Narzedzia.estymuj; podajRetsplZTablicy treats row 0's first entry as the lowest tabulated
     * frequency, and a null table yields 0.
     */
    protected double [][] tablicaRetspl = null;
    protected TypRetspl typRetspl = TypRetspl.AWEIGHT;
    
    /**
     * Length in seconds of one silence, tone or calibration block; przygotuj sizes the noise,
     * window and tone buffers from it, so after a change przygotuj must run again for the shared
     * buffers to match.
     */
    protected double okresStym = 0.5;
    /**
     * Period in seconds of the on/off tone window that przygotuj builds into oknoModulacjiBuf.
     */
    protected double okresModulacji = 0.5;
    
    /**
     * Phase in radians at which the next swept-tone block starts on each channel, returned by
     * podajFragTonuZmiennego so that consecutive blocks continue without a phase jump.
     */
    protected float przesuniecieKatoweStrPrawaSygZmiennego = 0.0F, przesuniecieKatoweStrLewaSygZmiennego = 0.0F;

    /**
     * Seconds of sound and of silence written since wykonuj began; calkCzasOdtwarzania stays 0
     * until the first sound block, which przygotujIWypiszNaLinie uses for the initial fade-in, and
     * przepiszParametryDzwieku compares it with poczOdtwarzania.
     */
    protected double calkCzasOdtwarzania = 0.0, calkCzasCiszy = 0.0;
    /**
     * Value of calkCzasOdtwarzania when the current request was taken, so the difference is how
     * long that request has been playing.
     */
    private double poczOdtwarzania = 0.0;
    
    /**
     * Interleaved stereo buffer reused by wpiszTon and wpiszTonZmienny, with even indices left and
     * odd right, sized by przygotuj to okresStym seconds.
     */
    private short [] buf = null;
    
    /**
     * szumBialy is the raw white noise; szumMowy is the noise mixed under words and starts as the
     * same array; szumPoFiltracji receives szumBialy filtered around the tone frequencies.
     */
    private short [] szumBialy = null, szumMowy = null, szumPoFiltracji = null;
    /**
     * Per-channel RMS values matching the noise arrays, with index 0 for the left channel and 1
     * for the right in the tone paths; the mixers divide by them so that the noise lands at the
     * requested level.
     */
    private float [] rmsSzumuMowy, rmsSzumuPoFiltracji;
    /**
     * Per-sample gain applied to steady and swept tones, with one entry per stereo frame of a
     * block.
     */
    private float [] oknoModulacjiBuf = null;
    
    /**
     * Source of word recordings; while it is null, or while a word is not ready, word requests
     * produce silence blocks and remain current.
     */
    protected BazaDzwiekow bazaDzwiekow = null;
    
    /**
     * Guards the queue and the hand-over of parameters to the generation thread, and serialises
     * rozpocznij and zakoncz.
     */
    protected final Object synchrObjOdtwarzanie = new Object();
    
    /**
     * aktParamDzwieku is the request being played; ostParamDzwieku is the one that was current
     * when the last sound block was written, and it supplies the starting level for noise ramps.
     */
    protected ParamDzwieku aktParamDzwieku = null, ostParamDzwieku = null;
    /**
     * Pending requests. Most odtworz methods clear it first, so the newest request replaces
     * anything not yet started; odtworzSlowa instead fills it with a sequence that is taken one
     * request per block.
     */
    protected final ArrayList<ParamDzwieku> kolejkaOdtwarzania = new ArrayList<ParamDzwieku>();
    
    protected final int czasBlokadyWznowieniaMilisekundy = 500;
    /**
     * Count of running lockouts; each zakoncz(true) adds one for czasBlokadyWznowieniaMilisekundy,
     * and rozpocznij does nothing while the count is above 0.
     */
    protected int blokadaCzasowaWznowienia = 0;

    /**
     * True while no generation thread is running; wykonuj copies
     * watekGenerowaniaGotowyDoZakonczenia into it on every loop test, so it turns true exactly
     * when the loop exits.
     */
    private boolean watekGenerowaniaZakonczony = true;
    /**
     * Set when a block was cut short after a stop request; it ends the loop in wykonuj.
     */
    private boolean watekGenerowaniaGotowyDoZakonczenia = false; 
    /**
     * Stop request from zakoncz; the next chunk written fades out and the rest of that block is
     * dropped.
     */
    private boolean watekGenerowaniaPrzygotujDoZakonczenia = false;
    
    /**
     * Cancels only the block being written; przygotujIWypiszNaLinie resets it at the start of
     * every block.
     */
    private boolean anulacjaSygnaluDzwiekowego = false;
    
    public GeneratorDzwieku()
    {
    }
    
    public void ustalOkresModulacji(double okresModulacji)
    {
        this.okresModulacji = okresModulacji;
    }

    public void ustalOkresStym(double okresStym)
    {
        this.okresStym = okresStym;
    }

    public void ustalBazeDzwiekow(BazaDzwiekow bazaDzwiekow)
    {
        this.bazaDzwiekow = bazaDzwiekow;
    }
    
    public void ustalTabliceRetspl(double [][] tablica)
    {
        tablicaRetspl = tablica;
    }
    
    public void ustalTypRetspl(TypRetspl typ)
    {
        typRetspl = typ;
    }
    
    /**
     * rms entries 0 and 1 pair with the noise samples read from offsets 0 and 1 in
     * wpiszSygDzwiekowy; przygotuj overwrites both with its own white noise, so a custom noise
     * must be set after przygotuj.
     */
    public void ustalSzumMowy(short [] szum, float [] rms)
    {
        szumMowy = szum;
        rmsSzumuMowy = rms;
    }
    
    public double podajOkresStym()
    {
        return okresStym;
    }
    
    /**
     * Correction in dB added to a level before conversion to amplitude; the table mode applies
     * only below 10000 Hz and gives 0 at or above that frequency.
     */
    public double podajRetspl(double czestotliwosc)
    {
        switch (typRetspl)
        {
        case ZERO:
            return 0.0;
        case AWEIGHT:
            return podajAWeight(czestotliwosc);
        case TABLICA:
            return (czestotliwosc < 10000) ? podajRetsplZTablicy(czestotliwosc) : 0.0;
        default:
            return 0.0;
        }
    }
    
    /**
     * Interpolates the table with Narzedzia.estymuj. Below the first tabulated frequency it adds
     * the A-weighting difference between the two frequencies, continuing the curve with that
     * slope: for a table starting at 125 Hz and a request at 100 Hz, about 19.1 - 16.1 = 3.0 dB is
     * added to the estimate.
     */
    public double podajRetsplZTablicy(double czestotliwoscHz)
    {
        if (tablicaRetspl != null)
        {
            double retspl = Narzedzia.estymuj(tablicaRetspl[0], tablicaRetspl[1], czestotliwoscHz);

            if (czestotliwoscHz < tablicaRetspl[0][0])
            {
                retspl += (podajAWeight(czestotliwoscHz) - podajAWeight(tablicaRetspl[0][0])); 
            }
            
            return retspl;
        }
        return 0.0;
    }
    
    /**
     * Evaluates the standard A-weighting magnitude in dB and returns it negated, so the result is
     * about 0 near 1 kHz and grows positive toward low and very high frequencies, about +19.1 at
     * 100 Hz. At 0 Hz the numerator is 0, so the result is positive infinity and podajAmpSygSin
     * caps the amplitude at Short.MAX_VALUE.
     */
    public static double podajAWeight(double czestotliwoscHz)
    {
        double f = czestotliwoscHz;
        double f2 = f * f;
        
        double numer = Math.pow(10.0, 16.0) * 3.5041384 * Math.pow(f, 8.0);
        double denom = Math.pow(20.598997 * 20.598997 + f2, 2.0) * (107.65265 * 107.65265 + f2) * (737.86223 * 737.86223 + f2) * Math.pow(12194.217 * 12194.217 + f2, 2.0);
        
        return -(Math.log10(numer / denom) * 10.0);
    }
    
    public void ustalNasluchGenerowaniaSygDzwiekowego(NasluchGenerowaniaSygDzwiekowego nasluchGenerowaniaSygDzwiekowego)
    {
        this.nasluchGenerowaniaSygDzwiekowego = nasluchGenerowaniaSygDzwiekowego;
    }

    public void ustalNasluchGenerowaniaTonuZmiennego(NasluchGenerowaniaTonuZmiennego nasluchGenerowaniaTonuZmiennego)
    {
        this.nasluchGenerowaniaTonuZmiennego = nasluchGenerowaniaTonuZmiennego;
    }

    /**
     * Reports only whether a stop has been requested. It is false after zakoncz until a later
     * rozpocznij outside a lockout, and true otherwise, including before the first start; it does
     * not show whether the thread is running.
     */
    public boolean czyTrwaOdtwarzanie()
    {
        return (watekGenerowaniaPrzygotujDoZakonczenia == false);
    }

    /**
     * Fills 2 * okresStym seconds of mono samples with uniform random values over the full short
     * range; with okresStym 0.5 that is round(0.5 * 2 * 44100) = 44100 samples, the same length as
     * one interleaved block.
     */
    protected short [] przygotujSzumBialy()
    {
        int liczbaProbek = (int)(Math.round(okresStym * 2 * CZESTOTLIWOSC));
        
        short [] szum = new short [liczbaProbek];
        
        for (int i = 0; i < szum.length; i++)
        {
            szum[i] = (short)(Short.MAX_VALUE * (2.0 * Math.random() - 1.0));
        }
        return szum;
    }
    
    /**
     * Periodic window: i is taken modulo liczbaProbek, then comes a raised-cosine rise over
     * liczbaProbekZbocza samples, gain 1 up to half the period, a cosine fall of the same length,
     * and 0 for the rest. With 22050 and 1102, the rise covers 0..1101, the flat part runs to
     * 11024, the fall covers 11025..12126, and 12127..22049 are silent.
     */
    protected double przygotujProbkeOknaProstZeZboczemCos(int i, int liczbaProbekZbocza, int liczbaProbek)
    {
        i %= liczbaProbek;
        
        if (i < liczbaProbekZbocza)
        {
            return 0.5 - 0.5 * Math.cos(Math.PI * i / (double)liczbaProbekZbocza);
        }
        else if (i < liczbaProbek / 2) 
        {
            return 1;
        }
        else if (i < liczbaProbek / 2 + liczbaProbekZbocza)
        {
            return 0.5 + 0.5 * Math.cos(Math.PI * (liczbaProbek / 2.0f - i) / (double)liczbaProbekZbocza);
        }
        else
        {
            return 0;
        }        
    }
    
    /**
     * Builds one calibration block as two identical channels of one sine. Its amplitude moves
     * linearly from amplitudaL to amplitudaP over the first 50 ms, holds amplitudaP to the middle,
     * returns to amplitudaL over 50 ms and holds that to the end. At 44100 Hz and 0.5 s this gives
     * 22050 samples, 2205-sample ramps and the middle at 11025.
     */
    protected static double [][] przygotujFragmentSygnaluKalib(int czestProbkowania, double czestotliwoscHz, double czasTrwaniaS, double amplitudaP, double amplitudaL)
    {
        double [][] buf = new double[2][];
        
        buf[0] = new double[(int)(czestProbkowania * czasTrwaniaS)];
        buf[1] = new double[(int)(czestProbkowania * czasTrwaniaS)];

        int liczbaProbekZbocza = (int)(czestProbkowania * 0.05);
        float polowa = buf[0].length / 2.0F;
        
        for (int i = 0; i < buf[0].length; i++)
        {
            double amplituda;
            
            if (i < liczbaProbekZbocza)
            {
                amplituda = amplitudaL + (amplitudaP - amplitudaL) * i / (double)liczbaProbekZbocza;
            }
            else if (i < polowa) 
            {
                amplituda = amplitudaP;
            }
            else if (i < liczbaProbekZbocza + polowa)
            {
                amplituda = amplitudaP + (amplitudaL - amplitudaP) * (i - polowa) / (double)liczbaProbekZbocza;
            }
            else
            {
                amplituda = amplitudaL;
            }
            
            buf[0][i] = amplituda * Math.sin(2.0 * Math.PI * i * czestotliwoscHz / (double)czestProbkowania);
            buf[1][i] = buf[0][i];
        }
                
        return buf;
    }
    
    /**
     * Called under the lock once per loop pass; it returns true when it took a new request, so
     * wykonuj can restart the elapsed-time count. Once a sound block has been written for the
     * current request, that request becomes ostParamDzwieku; a word is dropped after one block,
     * while a tone keeps playing until replaced. A new request is taken only if the current one is
     * not a word or has already played, so a word that is not ready holds the queue back.
     */
    private boolean przepiszParametryDzwieku()
    {
        boolean aktualnyJestSygDzwiekowy = aktParamDzwieku != null && aktParamDzwieku.rodzajDzwieku == ParamDzwieku.RD_SYG_DZWIEKOWY;
        // True once calkCzasOdtwarzania has grown past poczOdtwarzania, that is, once at least one
        // sound block, not silence, has been written since the current request was taken.
        boolean minelCzas = (poczOdtwarzania < calkCzasOdtwarzania); 
        
        if (minelCzas)
        {
            ostParamDzwieku = aktParamDzwieku;
            
            if (aktualnyJestSygDzwiekowy)
            {
                aktParamDzwieku = null;
            }
        }
        
        if (!kolejkaOdtwarzania.isEmpty())
        {
            if (!aktualnyJestSygDzwiekowy || minelCzas)
            {
                aktParamDzwieku = kolejkaOdtwarzania.remove(0);
                
                return true;
            }
        }
        
        return false;
    }    
    
    /**
     * Appends without clearing, unlike the public odtworz methods, so several steady tones can be
     * queued; each plays for one block and is then replaced by the next, and the last keeps
     * playing.
     */
    protected void dodajDoKolejkiOdtwarzaniaTonISzum(double czestotliwoscP, double czestotliwoscL, double natezenieHlP, double natezenieHlL, double natezenieSzumuHlP, double natezenieSzumuHlL, int zbocze)
    {
        synchronized (synchrObjOdtwarzanie) {
            ParamDzwieku nowyParametr = new ParamDzwieku();
            
            nowyParametr.rodzajDzwieku = ParamDzwieku.RD_SYG_TONALNY;
            nowyParametr.czestP = czestotliwoscP;
            nowyParametr.czestL = czestotliwoscL;
            nowyParametr.natP = natezenieHlP;
            nowyParametr.natL = natezenieHlL;
            nowyParametr.natSzumP = natezenieSzumuHlP;
            nowyParametr.natSzumL = natezenieSzumuHlL;
            nowyParametr.zbocze = zbocze;
            
            kolejkaOdtwarzania.add(nowyParametr);
        }
    }
    
    /**
     * Replaces anything pending with one steady tone plus masking noise, with no edge flags.
     */
    public void odtworzTonISzum(double czestotliwoscP, double czestotliwoscL, double natezenieHlP, double natezenieHlL, double natezenieSzumuHlP, double natezenieSzumuHlL)
    {
        synchronized (synchrObjOdtwarzanie) {
            kolejkaOdtwarzania.clear();

            dodajDoKolejkiOdtwarzaniaTonISzum(czestotliwoscP, czestotliwoscL, natezenieHlP, natezenieHlL, natezenieSzumuHlP, natezenieSzumuHlL, ParamDzwieku.ZB_BRAK);
        }
    }
    
    /**
     * zmCzest values are octaves per second and zmNat values are dB per second; wpiszTonZmienny
     * applies them from the moment the request is taken.
     */
    public void odtworzTonZmiennyISzum(double czestotliwoscP, double czestotliwoscL, double natezenieHlP, double natezenieHlL, double zmCzestotliwosciP, double zmCzestotliwosciL, double zmNatezeniaHlP, double zmNatezeniaHlL)
    {
        synchronized (synchrObjOdtwarzanie) {
            ParamDzwieku nowyParametr = new ParamDzwieku();

            nowyParametr.rodzajDzwieku = ParamDzwieku.RD_SYG_TONALNY_ZMIENNY;
            nowyParametr.czestP = czestotliwoscP;
            nowyParametr.czestL = czestotliwoscL;
            nowyParametr.natP = natezenieHlP;
            nowyParametr.natL = natezenieHlL;
            nowyParametr.zmCzestP = zmCzestotliwosciP;
            nowyParametr.zmCzestL = zmCzestotliwosciL;
            nowyParametr.zmNatP = zmNatezeniaHlP;
            nowyParametr.zmNatL = zmNatezeniaHlL;

            kolejkaOdtwarzania.clear();
            kolejkaOdtwarzania.add(nowyParametr);
        }
    }
        
    /**
     * Both channels carry the same frequency; wpiszSygKalib plays natezeniaHl + roznicaHl/2 in the
     * first half of each block and natezeniaHl - roznicaHl/2 in the second.
     */
    public void odtworzSygKalib(int natezeniaHl, double czestotliwoscHz, double roznicaHl)
    {
        synchronized (synchrObjOdtwarzanie) {
            ParamDzwieku nowyParametr = new ParamDzwieku();
            
            nowyParametr.rodzajDzwieku = ParamDzwieku.RD_SYG_KALIB;

            nowyParametr.natL = nowyParametr.natP = natezeniaHl;
            nowyParametr.czestL = nowyParametr.czestP = czestotliwoscHz;
            
            nowyParametr.roznicaSygKalib = roznicaHl;
            
            kolejkaOdtwarzania.clear();
            kolejkaOdtwarzania.add(nowyParametr);            
        }
    }
    
    /**
     * Starts the word list after the current one, or list 0 if nothing is current, at word 0; the
     * tone levels are set to CISZA so that only speech and noise sound.
     */
    public void odtworzNowaListe(int natezeniaMowyP, int natezeniaMowyL, int natezeniaSzumuP, int natezeniaSzumuL)    
    {
        synchronized (synchrObjOdtwarzanie) {
            ParamDzwieku nowyParametr = new ParamDzwieku();
            
            nowyParametr.rodzajDzwieku = ParamDzwieku.RD_SYG_DZWIEKOWY;
            
            nowyParametr.lista = aktParamDzwieku == null ? 0 : aktParamDzwieku.lista + 1;
            nowyParametr.slowo = 0;

            nowyParametr.natL = nowyParametr.natP = CISZA;
            
            nowyParametr.natMowyP = natezeniaMowyP;
            nowyParametr.natMowyL = natezeniaMowyL;
            
            nowyParametr.natSzumP = natezeniaSzumuP;
            nowyParametr.natSzumL = natezeniaSzumuL;
            
            nowyParametr.zbocze = ParamDzwieku.ZB_BRAK;
            
            kolejkaOdtwarzania.clear();
            kolejkaOdtwarzania.add(nowyParametr);            
        }
    }
    
    /**
     * Queues the next word of the current list with the same levels. A played word is cleared from
     * aktParamDzwieku on the next loop pass, so this acts only before then, for example from
     * przyWpisaniuDzwiekuDoBufora. The copy has no lead-in, because clone leaves
     * opoznienieOdtwarzaniaSlowa at 0.
     */
    public void odtworzNastDzwiek()
    {
        synchronized (synchrObjOdtwarzanie) {
            if (aktParamDzwieku != null)
            {
                ParamDzwieku nowyParametr = aktParamDzwieku.clone();

                nowyParametr.slowo = aktParamDzwieku.slowo + 1;
                
                kolejkaOdtwarzania.clear();
                kolejkaOdtwarzania.add(nowyParametr);            
            }
        }
    }
    
    /**
     * Plays one word from list 0 with separate speech levels per channel, replacing anything
     * pending.
     */
    public void odtworzSlowo(double natezenieHlMowyP, double natezenieHlMowyL, double natezeniaSzumuHlP, double natezeniaSzumuHlL, int slowo, int zbocze)
    {
        synchronized (synchrObjOdtwarzanie) {
            ParamDzwieku nowyParametr = new ParamDzwieku();
            
            nowyParametr.rodzajDzwieku = ParamDzwieku.RD_SYG_DZWIEKOWY;
            
            nowyParametr.lista = 0;
            nowyParametr.slowo = slowo;

            nowyParametr.natL = nowyParametr.natP = CISZA;
            
            nowyParametr.natMowyP = natezenieHlMowyP;
            nowyParametr.natMowyL = natezenieHlMowyL;
            
            nowyParametr.natSzumP = natezeniaSzumuHlP;
            nowyParametr.natSzumL = natezeniaSzumuHlL;
            
            nowyParametr.zbocze = zbocze;
                    
            kolejkaOdtwarzania.clear();
            kolejkaOdtwarzania.add(nowyParametr);            
        }
    }
    
    /**
     * Queues one request per entry of numerySlow from list 0, played one per block; each speech
     * level array must be null, which gives silence, or at least as long as numerySlow. With
     * zboczaNaPoczatkuIKoncu the first word gets a rising edge and a 0.75 s lead-in and the last a
     * falling edge, so a single word gets both.
     */
    public void odtworzSlowa(double[] natezenieHlMowyP, double[] natezenieHlMowyL, double natezeniaSzumuHlP, double natezeniaSzumuHlL, int[] numerySlow, boolean zboczaNaPoczatkuIKoncu)
    {
        synchronized (synchrObjOdtwarzanie) {

            ParamDzwieku nowyParametr = new ParamDzwieku();

            nowyParametr.rodzajDzwieku = ParamDzwieku.RD_SYG_DZWIEKOWY;

            nowyParametr.lista = 0;
            nowyParametr.slowo = 0;

            nowyParametr.natL = nowyParametr.natP = CISZA;
            nowyParametr.natMowyP = nowyParametr.natMowyL = CISZA;

            nowyParametr.natSzumP = natezeniaSzumuHlP;
            nowyParametr.natSzumL = natezeniaSzumuHlL;

            nowyParametr.zbocze = ParamDzwieku.ZB_BRAK;

            kolejkaOdtwarzania.clear();

            for (int i = 0; i < numerySlow.length; i++)
            {
                ParamDzwieku parametr = nowyParametr.clone();
                parametr.slowo = numerySlow[i];
                parametr.natMowyP = (natezenieHlMowyP == null) ? CISZA : natezenieHlMowyP[i];
                parametr.natMowyL = (natezenieHlMowyL == null) ? CISZA : natezenieHlMowyL[i];

                if (zboczaNaPoczatkuIKoncu && i == 0)
                {
                    parametr.zbocze |= ParamDzwieku.ZB_ROSNACE;
                    parametr.opoznienieOdtwarzaniaSlowa = 0.75;
                }

                if (zboczaNaPoczatkuIKoncu && i == numerySlow.length - 1)
                {
                    parametr.zbocze |= ParamDzwieku.ZB_OPADAJACE;
                }

                kolejkaOdtwarzania.add(parametr);
            }

        }
    }
    
    /**
     * nat is not used. The background amplitude is whatever lifts the peak to 2^8 = 256, or 0 when
     * the peak is already 256 or more; a peak of 100 gives 156, and an all-zero buffer gives 256.
     */
    protected double podajAmpTla(double maksAmplituda, double nat)
    {
        return Math.max(0, Math.pow(2, 8) - maksAmplituda);
    }
    
    /**
     * Converts a level in dB to a peak amplitude as 10^((nat + correction + natSystem)/20), capped
     * at Short.MAX_VALUE; for example, 40 dB at 1 kHz with A-weighting and natSystem 0 gives about
     * 100. Levels at or below CISZA give exactly 0, which callers test to skip work.
     */
    protected double podajAmpSygSin(double nat, double czestotliwosc, double natSystem)
    {
        if (CISZA < nat)
        {
            return Math.min(Math.pow(10, (nat + podajRetspl(czestotliwosc) + natSystem) / 20.0), Short.MAX_VALUE);
        }
        return 0.0;
    }
    
    /**
     * Writes, rather than adds, each mono sample as a pair from offset on, scaled first by ampP
     * and then by ampL, so buf needs offset + 2 * sygnal.length shorts. Dividing by rms gives the
     * recording the RMS of a sine whose peak is podajAmpSygSin at 1 kHz; a channel at or below
     * CISZA gets zeros.
     */
    protected void dodajSygDzwiekowy(short [] buf, int offset, short [] sygnal, float rms, double natezeniaMowyP, double natezeniaMowyL, double natSystem)
    {
        double ampP = 0.0, ampL = 0.0;
        double amp;
        
        if (CISZA < natezeniaMowyL)
        {
            amp = podajAmpSygSin(natezeniaMowyL, 1000, natSystem) / Math.sqrt(2);

            ampL = amp / rms;
        }
        
        if (CISZA < natezeniaMowyP)
        {
            amp = podajAmpSygSin(natezeniaMowyP, 1000, natSystem) / Math.sqrt(2);

            ampP = amp / rms;
        }
        
        for (int i = 0; i < sygnal.length; i++) 
        {
            buf[offset++] = (short)(sygnal[i] * ampP);
            buf[offset++] = (short)(sygnal[i] * ampL);
        }
    }

    /**
     * Adds noise to every second sample starting at kanal, scaled so that its RMS matches a sine
     * at the given level at 1 kHz, with the noise index wrapping modulo szum.length. Nothing is
     * added when both levels are silent. With ampPop 0.5 and ampAkt 1.0, the gain halfway through
     * the buffer is 0.75.
     */
    private void dodajSzum(short [] buf, int kanal, short [] szum, int pozycjaWSzumie, float rms, double natezenieAkt, double natezeniePoprz, double natSystem)
    {
        double ampAkt = 0.0, ampPop = 0.0, ampSkok, amp;
                
        if (CISZA < natezenieAkt)
        {
            amp = podajAmpSygSin(natezenieAkt, 1000, natSystem) / Math.sqrt(2);

            ampAkt = amp / rms; 
        }
        
        if (CISZA < natezeniePoprz)
        {
            amp = podajAmpSygSin(natezeniePoprz, 1000, natSystem) / Math.sqrt(2);
            
            ampPop = amp / rms;
        }
        
        ampSkok = ampAkt - ampPop;
        
        boolean cisza = (ampAkt == 0.0 && ampPop == 0.0);
        
        for (int i = kanal; !cisza && i < buf.length; i += 2)
        {
            // Noise amplitude ramps linearly from the previous level at the start of the buffer to
            // the current one at the end, avoiding a jump between buffers. The channel's first
            // sample takes the noise from pozycjaWSzumie.
            buf[i] = (short)(buf[i] + (i * ampSkok / buf.length + ampPop) * szum[(pozycjaWSzumie + i - kanal) % szum.length]);
        }
    }
    
    /**
     * The left channel (index 0) takes the L levels and rms[0], and the right (index 1) the P
     * levels and rms[1]; the start positions 0 and 1 make the left read even and the right odd
     * noise samples, so the channels differ.
     */
    protected void dodajSzum(short [] buf, short [] szum, float [] rms, double natezeniaSzumuP, double natezeniaSzumuL, double poprzNatezeniaSzumuP, double poprzNatezeniaSzumuL, double natSystem)
    {
        dodajSzum(buf, 0, szum, 0, rms[0], natezeniaSzumuL, poprzNatezeniaSzumuL, natSystem);
        dodajSzum(buf, 1, szum, 1, rms[1], natezeniaSzumuP, poprzNatezeniaSzumuP, natSystem);
    }    
    
    /**
     * Fades the first and last delta stereo frames linearly, with gain i/delta for the i-th frame
     * from either end, so the outermost frames become 0 and the fifth reaches 0.8; delta is 5
     * unless the buffer is shorter, and every block starts and ends at zero.
     */
    protected void dodajLaczniki(short[] buf)
    {
        int delta = Math.min(5, buf.length / 2);
        
        for (int i = 0; i < delta; i++)
        {
            buf[2 * i + 0] *= i / (float)delta;
            buf[2 * i + 1] *= i / (float)delta;

            buf[buf.length - 2 * i - 2] *= i / (float)delta;
            buf[buf.length - 2 * i - 1] *= i / (float)delta;
        }
    }
    
    /**
     * dlugosc counts shorts, covering both channels. The rising ramp scales pairs from the start
     * of buf by i/dlugosc; the falling ramp walks back from the end of [offset, offset+dlugosc),
     * giving the last pair gain 0. For offset 10 and dlugosc 4, the pair at 12 gets 0 and the pair
     * at 10 gets 0.5.
     */
    protected void dodajZbocze(short[] buf, int offset, int dlugosc, int zbocze)
    {
        if ((zbocze & ParamDzwieku.ZB_ROSNACE) != 0)
        {
            for (int i = 0; i < dlugosc; i += 2)
            {
                buf[i  ] = (short)(buf[offset+i  ] * (double)i / dlugosc);
                buf[i+1] = (short)(buf[offset+i+1] * (double)i / dlugosc);
            }
        }

        if ((zbocze & ParamDzwieku.ZB_OPADAJACE) != 0)
        {
            for (int i = 0; i < dlugosc; i += 2)
            {
                int j = offset+dlugosc-i-2;
                buf[j  ] = (short)(buf[j  ] * (double)i / dlugosc);
                buf[j+1] = (short)(buf[j+1] * (double)i / dlugosc);
            }
        }
    }

    /**
     * Applies the rising ramp to the first dlugosc shorts and the falling ramp to the last
     * dlugosc, both clamped to the buffer length; the flags may be combined.
     */
    protected void dodajZbocze(short[] buf, int dlugosc, int zbocze)
    {
        if ((zbocze & ParamDzwieku.ZB_ROSNACE) != 0)
        {
            dodajZbocze(buf, 0, Math.min(dlugosc, buf.length), ParamDzwieku.ZB_ROSNACE);
        }

        if ((zbocze & ParamDzwieku.ZB_OPADAJACE) != 0)
        {
            dodajZbocze(buf, Math.max(0, buf.length-dlugosc), Math.min(dlugosc, buf.length), ParamDzwieku.ZB_OPADAJACE);
        }
    }
    
    /**
     * Adds the same low sine to both channels when the peak sample is below 256. Its frequency is
     * rounded to a whole number l of cycles per buffer, so it begins and ends at zero: a
     * 22050-frame block gives l = round(2.5) = 3, and blocks under about 4410 frames give l = 0,
     * so nothing is added.
     */
    protected void dodajTlo(short[] buf, double natSystem)
    {
        double amplitudaSzczytowa = 0;
        
        for (int i = 0; i < buf.length; i++)
        {
            amplitudaSzczytowa = Math.max(Math.abs(buf[i]), amplitudaSzczytowa);
        }
        
        double amplitudaTla = podajAmpTla(amplitudaSzczytowa, natSystem);
        
        if (0 < amplitudaTla)
        {
            int l = (int)Math.round((buf.length/2.0)*CZEST_TLA/(double)CZESTOTLIWOSC);
            // f reduces to 2 * pi * l / frames, the phase step per stereo frame.
            double f = l/(double)(buf.length/2.0f)*CZESTOTLIWOSC*(2*Math.PI)/(double)CZESTOTLIWOSC;
                    
            for (int i = 0, j = 0; i < buf.length; i+=2, j++)
            {
                short probka = (short)(Math.sin(f*j)*amplitudaTla);
                buf[i  ] += probka;
                buf[i+1] += probka;
            }
        }
    }
    
    /**
     * Builds a fresh okresStym-second block; it still passes through przygotujIWypiszNaLinie, so
     * it carries the background sine rather than pure zeros. The returned seconds are counted in
     * calkCzasCiszy, not in the play time.
     */
    protected double wpiszCisze()
    {
        double natSystem = ustalNatSystem(CISZA);
        
        int liczbaProbek = (int)(okresStym * CZESTOTLIWOSC) * 2; // *2 dla dwoch kanalow
        short [] buf = new short[liczbaProbek];
        
        for (int i = 0; i < buf.length; i += 2)
        {
            buf[i  ] = 0;
            buf[i+1] = 0;
        }

        przygotujIWypiszNaLinie(buf, natSystem);
        
        return buf.length / 2.0 / CZESTOTLIWOSC;
    }
    
    /**
     * The system level comes from the loudest of the current and previous tone and noise levels,
     * so one system level covers both ends of the noise ramp. Each channel is a windowed sine that
     * restarts at phase 0 every block; buf and oknoModulacjiBuf must come from the same przygotuj
     * call.
     */
    protected double wpiszTon()
    {
        double thl = CISZA;
        
        if (ostParamDzwieku != null)
        {
            thl = Math.max(ostParamDzwieku.natP, 
                  Math.max(ostParamDzwieku.natL, 
                  Math.max(ostParamDzwieku.natSzumP, 
                           ostParamDzwieku.natSzumL)));
        }
        
        thl = Math.max(thl, aktParamDzwieku.natP);
        thl = Math.max(thl, aktParamDzwieku.natL);
        thl = Math.max(thl, aktParamDzwieku.natSzumP);
        thl = Math.max(thl, aktParamDzwieku.natSzumL);
        
        double natSystem = ustalNatSystem(thl);

        // Sinus ..
        double aP = podajAmpSygSin(aktParamDzwieku.natP, aktParamDzwieku.czestP, natSystem);        
        double aL = podajAmpSygSin(aktParamDzwieku.natL, aktParamDzwieku.czestL, natSystem);
        
        float pulsaL = (float)(2 * Math.PI * aktParamDzwieku.czestL / (double)CZESTOTLIWOSC);
        float pulsaP = (float)(2 * Math.PI * aktParamDzwieku.czestP / (double)CZESTOTLIWOSC);
        
        // j counts frames and i counts shorts, two per frame, left first.
        for (int i = 0, j = 0; i < buf.length; i += 2, j++)
        {
            buf[i  ] = (short)(oknoModulacjiBuf[j] * aL * Math.sin(pulsaL * j));
            buf[i+1] = (short)(oknoModulacjiBuf[j] * aP * Math.sin(pulsaP * j));
        }

        // Szum ...
        FiltrSzumuMaskujacego.filtruj(szumPoFiltracji, rmsSzumuPoFiltracji, szumBialy, (CISZA < aktParamDzwieku.natSzumP) ? aktParamDzwieku.czestP : Double.NaN, (CISZA < aktParamDzwieku.natSzumL) ? aktParamDzwieku.czestL : Double.NaN);
        
        double natSzumP = aktParamDzwieku.natSzumP;
        double natSzumL = aktParamDzwieku.natSzumL;
        
        // Without a previous request, the noise ramps up from silence over this block.
        double natPoprzSzumP = CISZA;
        double natPoprzSzumL = CISZA;
        
        if (ostParamDzwieku != null)
        {
            natPoprzSzumP = ostParamDzwieku.natSzumP;
            natPoprzSzumL = ostParamDzwieku.natSzumL;
        }

        dodajSzum(buf, szumPoFiltracji, rmsSzumuPoFiltracji, natSzumP, natSzumL, natPoprzSzumP, natPoprzSzumL, natSystem);
        
        przygotujIWypiszNaLinie(buf, natSystem);
        
        return buf.length / 2.0 / CZESTOTLIWOSC;
    }
    
    /**
     * Writes one channel. Frequency and amplitude move geometrically from start to end across the
     * block, with x = j / frames and f = start * (end/start)^x, so a sweep from 1000 to 2000 Hz
     * reaches about 1414 Hz halfway. t accumulates cycles, and the return value adds the
     * fractional cycle reached to the starting phase, giving the phase at which the next block
     * continues.
     */
    private float podajFragTonuZmiennego(int kanal, float czestotliwoscStartHz, float czestotliwoscEndHz, float amplitudaStart, float amplitudaEnd, float przesuniecieKatowe)
    {
        float a;
        float f;
        
        double aMlt = amplitudaEnd / amplitudaStart;
        double fMlt = czestotliwoscEndHz / czestotliwoscStartHz;
        
        double fJ = 0;
        double fJMlt = 2.0 / (double)buf.length;
        
        float t = 0;
        
        for (int i = kanal, j = 0; i < buf.length; i += 2, j++)
        {
            f = (float)Math.pow(fMlt, fJ) * czestotliwoscStartHz;
            a = (float)Math.pow(aMlt, fJ) * amplitudaStart;
            buf[i  ] = (short)(a * oknoModulacjiBuf[j] * (float)Math.sin(2 * (float)Math.PI * t + przesuniecieKatowe));
      
            t += f / (float)CZESTOTLIWOSC;
            fJ += fJMlt;
        }
        
        return przesuniecieKatowe + 2 * (float)Math.PI * (float)(t - Math.floor(t));
    }
    
    /**
     * czasAktH is the number of seconds since the request was taken. With czestL 1000 Hz, zmCzestL
     * 1 octave per second, 0.5 s elapsed and okresStym 0.5, the block sweeps from about 1414 to
     * 2000 Hz. Levels change by zmNat dB per second and are capped at the lower podajMaxGlosnosc
     * of the two end frequencies.
     */
    protected double wpiszTonZmienny(double czasAktH, WynikWpisaniaTonuZmiennego wynik)
    {
        // Czestotliwosci lewa i prawa ...
        float czestotliwoscLStartHz = (float)(aktParamDzwieku.czestL * Math.pow(2, (czasAktH)                   * aktParamDzwieku.zmCzestL)); 
        float czestotliwoscLEndHz   = (float)(aktParamDzwieku.czestL * Math.pow(2, (czasAktH + okresStym) * aktParamDzwieku.zmCzestL)); 

        float czestotliwoscPStartHz = (float)(aktParamDzwieku.czestP * Math.pow(2, (czasAktH)                   * aktParamDzwieku.zmCzestP)); 
        float czestotliwoscPEndHz   = (float)(aktParamDzwieku.czestP * Math.pow(2, (czasAktH + okresStym) * aktParamDzwieku.zmCzestP)); 

        double maxNatezenieP = Math.min(podajMaxGlosnosc(czestotliwoscPStartHz), podajMaxGlosnosc(czestotliwoscPEndHz));
        double maxNatezenieL = Math.min(podajMaxGlosnosc(czestotliwoscLStartHz), podajMaxGlosnosc(czestotliwoscLEndHz));
        
        // The level changes linearly in dB, and the cap holds it at the maximum once reached.
        double natezeniaLStart = Math.min(maxNatezenieL, aktParamDzwieku.natL + aktParamDzwieku.zmNatL * (czasAktH        )); 
        double natezeniaLEnd   = Math.min(maxNatezenieL, aktParamDzwieku.natL + aktParamDzwieku.zmNatL * (czasAktH + okresStym));
        
        double natezeniaPStart = Math.min(maxNatezenieP, aktParamDzwieku.natP + aktParamDzwieku.zmNatP * (czasAktH        )); 
        double natezeniaPEnd   = Math.min(maxNatezenieP, aktParamDzwieku.natP + aktParamDzwieku.zmNatP * (czasAktH + okresStym));
        
        // The listener maps the end levels to noise levels. These affect only the system level and
        // whether each channel's noise is filtered; the noise mixed in below uses the levels
        // stored in aktParamDzwieku.
        double natSzumL = (nasluchGenerowaniaTonuZmiennego == null) ? CISZA : nasluchGenerowaniaTonuZmiennego.podajNatSzumu(natezeniaLEnd);
        double natSzumP = (nasluchGenerowaniaTonuZmiennego == null) ? CISZA : nasluchGenerowaniaTonuZmiennego.podajNatSzumu(natezeniaPEnd);
        
        double natSystem = ustalNatSystem(Math.max(Math.max(Math.max(natezeniaPStart, natezeniaPEnd), Math.max(natezeniaLStart, natezeniaLEnd)), Math.max(natSzumL, natSzumP)));
        
        float aLStart = (float)podajAmpSygSin(natezeniaLStart, czestotliwoscLStartHz, natSystem);        
        float aLEnd   = (float)podajAmpSygSin(natezeniaLEnd  , czestotliwoscLEndHz  , natSystem);
        
        float aPStart = (float)podajAmpSygSin(natezeniaPStart, czestotliwoscPStartHz, natSystem);        
        float aPEnd   = (float)podajAmpSygSin(natezeniaPEnd  , czestotliwoscPEndHz  , natSystem);

        // The result reports end-of-block values; pozaZakresem is set when the end level has
        // reached the cap.
        wynik.czestP = czestotliwoscPEndHz;
        wynik.natP = natezeniaPEnd;

        wynik.czestL = czestotliwoscLEndHz;
        wynik.natL = natezeniaLEnd;

        wynik.pozaZakresemP = (maxNatezenieP <= wynik.natP);
        wynik.pozaZakresemL = (maxNatezenieL <= wynik.natL);
        
        // A silent channel is zeroed, and its phase is left as it was.
        if (aLStart != 0 || aLEnd != 0)
        {
            przesuniecieKatoweStrLewaSygZmiennego = podajFragTonuZmiennego(0, czestotliwoscLStartHz, czestotliwoscLEndHz, aLStart, aLEnd, przesuniecieKatoweStrLewaSygZmiennego);
        }
        else
        {
            for (int i = 0; i < buf.length; i += 2)
            {
                buf[i] = 0;
            }
        }

        if (aPStart != 0 || aPEnd != 0)
        {
            // When both channels would be identical, the left samples are copied instead of being
            // synthesised again.
            if (aPStart == aLStart && aPEnd == aLEnd && czestotliwoscPStartHz == czestotliwoscLStartHz && czestotliwoscPEndHz == czestotliwoscLEndHz)
            {
                for (int i = 0; i < buf.length; i += 2)
                {
                    buf[i+1] = buf[i];
                }
            } else
            {
                przesuniecieKatoweStrPrawaSygZmiennego = podajFragTonuZmiennego(1, czestotliwoscPStartHz, czestotliwoscPEndHz, aPStart, aPEnd, przesuniecieKatoweStrPrawaSygZmiennego);
            }
        }
        else
        {
            for (int i = 1; i < buf.length; i += 2)
            {
                buf[i] = 0;
            }
        }

        // Dodawanie szumu ...
        FiltrSzumuMaskujacego.filtruj(szumPoFiltracji, rmsSzumuPoFiltracji, szumBialy, (CISZA < natSzumP) ? czestotliwoscPStartHz : Double.NaN, (CISZA < natSzumL) ? czestotliwoscLStartHz : Double.NaN);

        // Without a previous request, the previous noise level equals the current one, so the
        // first block has flat noise rather than a ramp from silence.
        double natPoprzSzumP = aktParamDzwieku.natSzumP;
        double natPoprzSzumL = aktParamDzwieku.natSzumL;
        
        if (ostParamDzwieku != null)
        {
            natPoprzSzumP = ostParamDzwieku.natSzumP;
            natPoprzSzumL = ostParamDzwieku.natSzumL;
        }
        
        dodajSzum(buf, szumPoFiltracji, rmsSzumuPoFiltracji, aktParamDzwieku.natSzumP, aktParamDzwieku.natSzumL, natPoprzSzumP, natPoprzSzumL, natSystem);
        
        przygotujIWypiszNaLinie(buf, natSystem);
        
        return buf.length / 2.0 / CZESTOTLIWOSC;
    }
    
    /**
     * Centres on natP: the first half of the block carries natP + roznica/2 and the second half
     * natP - roznica/2, so natP 60 with roznica 10 gives 65 then 55 dB, and both output channels
     * are identical.
     */
    protected double wpiszSygKalib()
    {
        double natSystem = ustalNatSystem(aktParamDzwieku.natP);
        
        double amplitudaP = podajAmpSygSin(aktParamDzwieku.natP + aktParamDzwieku.roznicaSygKalib / 2.0, aktParamDzwieku.czestP, natSystem);
        double amplitudaL = podajAmpSygSin(aktParamDzwieku.natP - aktParamDzwieku.roznicaSygKalib / 2.0, aktParamDzwieku.czestP, natSystem);
        
        double [][]buf = przygotujFragmentSygnaluKalib(CZESTOTLIWOSC, aktParamDzwieku.czestP, okresStym, amplitudaP, amplitudaL);
        
        // Interleaves the two channel arrays into one stereo buffer.
        short [] buf2 = new short[buf[0].length * 2];
        
        for (int i = 0, j =0; i < buf[0].length; i++, j+=2)
        {
            buf2[j  ] = (short)buf[0][i];
            buf2[j+1] = (short)buf[1][i];
        }
        
        przygotujIWypiszNaLinie(buf2, natSystem);
        
        return buf2.length / 2.0 / CZESTOTLIWOSC;
    }
    
    protected short[] modulujSygnal(short[] sygnal)
    {
        int okres = (int)(okresModulacji * CZESTOTLIWOSC);
        double amp = 1.0 / Math.pow(10.0, 0.75);
        
        short[] bufor = new short[sygnal.length];
        
        for (int i = 0; i < bufor.length; i++)
        {
            double a = ((i % okres < okres   / 2) ? 1.0 : amp);
            
            bufor[i] = (short)(a * sygnal[i]);
        }
        
        return bufor;
    }
    
    /**
     * The block holds a lead-in of opoznienieOdtwarzaniaSlowa seconds, then 0.125 s of padding,
     * the word, and 0.125 s more; CZESTOTLIWOSC / 4 shorts is 0.125 s of stereo. With a 0.75 s
     * lead-in, delta is 66150 shorts and the speech starts at 77175.
     */
    protected float wpiszSygDzwiekowy()
    {
        // The system level follows the loudest speech or noise level of the request.
        double maxNatezenie = Math.max(aktParamDzwieku.natMowyP, aktParamDzwieku.natMowyL);
        
        maxNatezenie = Math.max(maxNatezenie, aktParamDzwieku.natSzumP);
        maxNatezenie = Math.max(maxNatezenie, aktParamDzwieku.natSzumL);
        
        double natSystem = ustalNatSystem(maxNatezenie);
        
        int numerListy = aktParamDzwieku.lista;
        int numerSlowa  = aktParamDzwieku.slowo;
        
        short [] sygnalDzwiekowy = bazaDzwiekow.podajSygDzwiekowy(numerListy, numerSlowa);
        bazaDzwiekow.zwolnijSygDzwiekowy(numerListy, numerSlowa);
        
        float rmsSygnaluDzwiekowego = bazaDzwiekow.podajRmsSygDzwiekowego(numerListy, numerSlowa);
        
        int delta = (int)(2 * aktParamDzwieku.opoznienieOdtwarzaniaSlowa * CZESTOTLIWOSC);
        short [] buf = new short[delta + sygnalDzwiekowy.length * 2 + CZESTOTLIWOSC / 2];
        
        dodajSygDzwiekowy(buf, delta + CZESTOTLIWOSC / 4, sygnalDzwiekowy, rmsSygnaluDzwiekowego, aktParamDzwieku.natMowyP, aktParamDzwieku.natMowyL, natSystem);

        // Dodawanie szumu
        int pozycja = (int)(Math.random() * Short.MAX_VALUE) * 2;
        int pozycjaP, pozycjaL;
        // rms[k] pairs with the noise samples of parity k; when the right speech level is lower,
        // the left reads parity 0 and the right parity 1, otherwise the two swap.
        if (aktParamDzwieku.natMowyP < aktParamDzwieku.natMowyL)
        {
             pozycjaL = 0;
             pozycjaP = 1;
        }
        else
        {
             pozycjaL = 1;
             pozycjaP = 0;
        }
        
        // Both ramp ends use the same level, so word noise is flat across the block; the random
        // even start position varies the noise from word to word.
        dodajSzum(buf, 0, szumMowy, pozycja+pozycjaL, rmsSzumuMowy[pozycjaL], aktParamDzwieku.natSzumL, aktParamDzwieku.natSzumL, natSystem);
        dodajSzum(buf, 1, szumMowy, pozycja+pozycjaP, rmsSzumuMowy[pozycjaP], aktParamDzwieku.natSzumP, aktParamDzwieku.natSzumP, natSystem);
        
        // Dodawanie zbocza
        dodajZbocze(buf, CZESTOTLIWOSC / 2, aktParamDzwieku.zbocze);
        
        przygotujIWypiszNaLinie(buf, natSystem);
        
        return (buf.length / 2.0f) / CZESTOTLIWOSC;
    }
    
    /**
     * These return 0 here, so podajAmpSygSin works with no system offset unless a subclass
     * supplies one.
     */
    protected double podajNatSystem()
    {
        return 0.0;
    }
    
    protected double ustalNatSystem(double nat)
    {
        return 0.0;
    }

    protected double ustalNatSystem(double nat, int kanal)
    {
        return 0.0;
    }
    
    /**
     * Called once per chunk; the last chunk may run past the end (pozycja + dlugoscBloku >
     * buf.length), so an implementation must clip to buf.length.
     */
    protected void wpiszNaLinie(short[] buf, int pozycja, int dlugoscBloku)
    {
    }

    /**
     * Finishes a block and hands it over in chunks: the join fades come first, then the background
     * sine, which is measured on the faded samples. The chunk length works out to about half of
     * okresStym: with okresStym 0.5, a 22050-frame block gives a step of 2 and chunks of 22050
     * shorts, and a 132300-frame word gives a step of 12 and again chunks of 22050 shorts.
     */
    protected void przygotujIWypiszNaLinie(short [] buf, double natSystem)
    {
        dodajLaczniki(buf);
        dodajTlo(buf, natSystem);
        
        int liczbaProbekPomiedzyProbkowaniem = (int)Math.ceil(buf.length / 2.0f / (okresStym * CZESTOTLIWOSC)) * 2;
        int dlugoscBloku = (int)Math.ceil((buf.length / 2.0f) / liczbaProbekPomiedzyProbkowaniem) * 2;

        // Before any sound has been written, the first chunk fades in; calkCzasOdtwarzania stays 0
        // through silence blocks, so each of those gets the fade too.
        if (calkCzasOdtwarzania == 0)
        {
            dodajZbocze(buf, 0, Math.min(buf.length, dlugoscBloku), ParamDzwieku.ZB_ROSNACE);
        }
        
        // A cancel requested between blocks is cleared here before it can act.
        anulacjaSygnaluDzwiekowego = false;
        boolean anulowano = false;
        
        for (int pozycja = 0; pozycja < buf.length && !anulowano; pozycja += dlugoscBloku)
        {
            // A stop or cancel seen before a chunk fades that chunk out, writes it, and drops the
            // rest of the block.
            if (watekGenerowaniaPrzygotujDoZakonczenia || anulacjaSygnaluDzwiekowego)
            {
                int dlugosc = Math.min(dlugoscBloku, buf.length - pozycja);
                
                dodajZbocze(buf, pozycja, dlugosc, ParamDzwieku.ZB_OPADAJACE);
                
                anulowano = true;
            }
            
            wpiszNaLinie(buf, pozycja, dlugoscBloku);
        }
        
        // Only a stop that actually cut a block ends the loop; a stop arriving after the last
        // chunk takes effect on the next block.
        if (watekGenerowaniaPrzygotujDoZakonczenia && anulowano)
        {
            watekGenerowaniaGotowyDoZakonczenia = true;
        }
    }
    
    /**
     * Must run before rozpocznij, and again after okresStym or okresModulacji change. It makes the
     * white noise, resets the word noise to it with equal RMS for both channels, allocates the
     * filter outputs, fills the tone window with 1102-sample cosine edges, and allocates the tone
     * buffer.
     */
    public void przygotuj()
    {
        szumBialy = przygotujSzumBialy();
        
        float rms = Narzedzia.obliczRMS(0, szumBialy);
        
        ustalSzumMowy(szumBialy, new float[] { rms, rms });
        
        szumPoFiltracji = new short[szumBialy.length];
        rmsSzumuPoFiltracji = new float[2];
        
        oknoModulacjiBuf = new float[(int)(okresStym * CZESTOTLIWOSC)];

        for (int i = 0; i < oknoModulacjiBuf.length; i++)
        {
            oknoModulacjiBuf[i] =(float)przygotujProbkeOknaProstZeZboczemCos(i, 1102, (int)
                    (okresModulacji * CZESTOTLIWOSC)
            );
        }
        
        buf = new short[(int)(okresStym * CZESTOTLIWOSC) * 2];
    }
    
    /**
     * Ignored during a lockout. Clearing the stop flags also revives a thread that is still
     * finishing, because wykonuj re-tests them; a new thread, and the call to
     * rozpocznijOdtwarzanie, start only if the previous thread has exited.
     */
    public void rozpocznij()
    {
        synchronized (synchrObjOdtwarzanie) {    
            if (blokadaCzasowaWznowienia == 0)
            {
                watekGenerowaniaPrzygotujDoZakonczenia = false;
                watekGenerowaniaGotowyDoZakonczenia = false;

                if (watekGenerowaniaZakonczony)
                {
                    watekGenerowaniaZakonczony = false;

                    new Thread(new Runnable() {

                        @Override
                        public void run()
                        {
                            wykonuj();
                        }

                    }).start();

                    rozpocznijOdtwarzanie();
                }
            }
        }
    }
    
    protected void rozpocznijOdtwarzanie()
    {
    }

    /**
     * Runs on the generation thread. The lock is held only while parameters are swapped and each
     * block is written outside it, so odtworz calls can queue a replacement while a block plays;
     * requests are consumed at most once per block.
     */
    public void wykonuj()
    {
        calkCzasOdtwarzania = 0.0;
        calkCzasCiszy = 0.0;

        ostParamDzwieku = null;
        aktParamDzwieku = null;
        
        // The assignment publishes the loop result, so watekGenerowaniaZakonczony turns true as
        // the loop ends.
        while (!(watekGenerowaniaZakonczony = watekGenerowaniaGotowyDoZakonczenia))
        {
            synchronized (synchrObjOdtwarzanie) {                                    
                if (przepiszParametryDzwieku())
                {
                    poczOdtwarzania = calkCzasOdtwarzania;
                }
            }

            if (aktParamDzwieku == null)
            {
                calkCzasCiszy += wpiszCisze();
            }
            else{

                switch (aktParamDzwieku.rodzajDzwieku)
                {
                case ParamDzwieku.RD_SYG_DZWIEKOWY:
                    // A word whose recording is not ready yields silence and stays current, so it
                    // is retried on the next pass.
                    if (bazaDzwiekow != null && bazaDzwiekow.czyGotowySygDzwiekowy(aktParamDzwieku.lista, aktParamDzwieku.slowo))
                    {
                        calkCzasOdtwarzania += wpiszSygDzwiekowy();

                        // The listener runs on this thread after the word block is written and
                        // before the next pass drops the word.
                        if (nasluchGenerowaniaSygDzwiekowego != null)
                        {
                            nasluchGenerowaniaSygDzwiekowego.przyWpisaniuDzwiekuDoBufora(aktParamDzwieku.lista, aktParamDzwieku.slowo);
                        }
                    }
                    else
                    {
                        calkCzasCiszy += wpiszCisze();
                    }
                    break;

                case ParamDzwieku.RD_SYG_TONALNY_ZMIENNY:

                        WynikWpisaniaTonuZmiennego wynik = new WynikWpisaniaTonuZmiennego();

                        // The elapsed seconds since the request was taken set where the sweep
                        // continues.
                        calkCzasOdtwarzania += wpiszTonZmienny(calkCzasOdtwarzania-poczOdtwarzania, wynik);

                    if (nasluchGenerowaniaTonuZmiennego != null)
                    {
                        nasluchGenerowaniaTonuZmiennego.przyWpisaniuTonuZmiennegoDoBufora(
                            wynik.czestP,
                            wynik.czestL,
                            wynik.natP, 
                            wynik.natL,
                            wynik.pozaZakresemP,
                            wynik.pozaZakresemL);
                    }
                    break;

                case ParamDzwieku.RD_SYG_TONALNY:
                    calkCzasOdtwarzania += wpiszTon();
                    break;

                case ParamDzwieku.RD_SYG_KALIB:
                    calkCzasOdtwarzania += wpiszSygKalib();
                    break;

                default:
                    calkCzasCiszy += wpiszCisze();
                }
            }
        }
        
        zakonczOdtwarzanie();
    }
    
    protected void zakonczOdtwarzanie()
    {
    }

    /**
     * Cuts only the block now being written, at its next chunk boundary; the thread then goes on
     * to the next request.
     */
    public void anulujSygnalDzwiekowy()
    {
        anulacjaSygnaluDzwiekowego = true;
    }

    /**
     * With zblokuj, rozpocznij is blocked for czasBlokadyWznowieniaMilisekundy. new Handler()
     * binds to the calling thread's Looper, so that path must be called from a thread that has
     * one, such as the main thread.
     */
    public void zakoncz(boolean zblokuj)
    {
        synchronized (synchrObjOdtwarzanie) {    
            watekGenerowaniaPrzygotujDoZakonczenia = true;

            if (zblokuj)
            {
                blokadaCzasowaWznowienia++;

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        blokadaCzasowaWznowienia--;
                    }
                }, czasBlokadyWznowieniaMilisekundy);
            }
        }
    }
    
    public boolean czyPodlaczoneSluchawki()
    {
        return false;
    }
    
    /**
     * Upper level limit used by wpiszTonZmienny; returning 0 here caps swept tones at 0 dB.
     */
    public double podajMaxGlosnosc(double czestotliwosc)
    {
        return 0.0;
    }
    
    /**
     * One playback request. rodzajDzwieku picks the writer in wykonuj, and zbocze holds ZB_ROSNACE
     * and ZB_OPADAJACE as bit flags that can be combined with |.
     */
    public static class ParamDzwieku
    {
        public static final int RD_BRAK = 0; 
        public static final int RD_SYG_KALIB = 1; 
        public static final int RD_SYG_TONALNY = 2; 
        public static final int RD_SYG_DZWIEKOWY = 3; 
        public static final int RD_SYG_TONALNY_ZMIENNY = 4; 

        public static final int ZB_BRAK = 0; 
        public static final int ZB_ROSNACE = 1; 
        public static final int ZB_OPADAJACE = 2; 
        
        public double natL = 0.0, natP = 0.0;
        public double czestL = 0.0, czestP = 0.0;
        
        public double zmNatL = 0.0, zmNatP = 0.0;
        public double zmCzestL = 0.0, zmCzestP = 0.0;
        
        /**
         * Noise and speech default to CISZA, so any level left unset stays silent.
         */
        public double natSzumL = CISZA, natSzumP = CISZA;
        public double roznicaSygKalib = 0.0;
        
        public double natMowyL = CISZA, natMowyP = CISZA;
        /**
         * Seconds of silence placed before a word by wpiszSygDzwiekowy; the default is 0.
         */
        public double opoznienieOdtwarzaniaSlowa;
        
        /**
         * These stay -1 until an odtworz method sets them.
         */
        public int slowo = -1;
        public int lista = -1;
        
        public int rodzajDzwieku = RD_BRAK;

        public int zbocze = ZB_BRAK;
        
        /**
         * Copies field by field; opoznienieOdtwarzaniaSlowa is not copied, so the copy starts with
         * no lead-in.
         */
        @Override
        public ParamDzwieku clone()
        {
            ParamDzwieku cl = new ParamDzwieku();
            
            cl.czestP = czestP;
            cl.czestL = czestL;
            cl.natP = natP;
            cl.natL = natL;
            
            cl.zmCzestP = zmCzestP;
            cl.zmCzestL = zmCzestL;
            cl.zmNatP = zmNatP;
            cl.zmNatL = zmNatL;
            
            cl.natSzumP = natSzumP;
            cl.natSzumL = natSzumL;
            cl.roznicaSygKalib = roznicaSygKalib;
            
            cl.natMowyP = natMowyP;
            cl.natMowyL = natMowyL;
            
            cl.lista = lista;
            cl.slowo = slowo;
            cl.rodzajDzwieku = rodzajDzwieku;
            
            cl.zbocze = zbocze;
            
            return cl;
        }
    }

    /**
     * Carries end-of-block values from wpiszTonZmienny to the tone listener.
     */
    protected static class WynikWpisaniaTonuZmiennego
    {
        public boolean pozaZakresemP, pozaZakresemL;
        
        public double natP, natL;
        public double czestP, czestL;

        public WynikWpisaniaTonuZmiennego()
        {
        }
    }
    
    /**
     * Called on the generation thread after each word block has been written.
     */
    public static interface NasluchGenerowaniaSygDzwiekowego
    {
        void przyWpisaniuDzwiekuDoBufora(int lista, int slowo);
    }
    
    /**
     * Called on the generation thread: podajNatSzumu maps a tone level to a masking noise level,
     * and przyWpisaniuTonuZmiennegoDoBufora reports the end state of each swept block.
     */
    public static interface NasluchGenerowaniaTonuZmiennego
    {
        void przyWpisaniuTonuZmiennegoDoBufora(double czestP, double czestL, double natP, double natL, boolean pozaZakresemP, boolean pozaZakresemL);
        double podajNatSzumu(double natTonu);
    }

    /**
     * Set through the setters; while null, the callbacks are skipped and swept tones use CISZA as
     * their noise level.
     */
    protected NasluchGenerowaniaSygDzwiekowego nasluchGenerowaniaSygDzwiekowego;
    protected NasluchGenerowaniaTonuZmiennego nasluchGenerowaniaTonuZmiennego;
}
