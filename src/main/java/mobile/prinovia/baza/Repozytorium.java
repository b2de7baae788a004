/*
 * Routes hearing-test records to one of two stores depending on the build flag
 * BadanieSluchu.APLIKACJAPRO. The PRO build reads and writes BazaDanychLokalna and, when
 * Ustawienia.czySynchronizacja allows it, pushes changes to the server in the background. The
 * other build talks to BazaDanychSerwer directly. Every write stamps the change with
 * podajAktualnyCzas. Background work goes through ZadanieWTle, whose IOExceptions are printed and
 * never reach the caller.
 */
package mobile.prinovia.baza;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import prinovia.AudiogramTonalny;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;

import mobile.prinovia.BadanieSluchu;
import mobile.prinovia.PrzegladanieWynikowFragment;
import mobile.prinovia.WspKalibMobile;
import mobile.prinovia.ustawienia.Ustawienia;

public class Repozytorium {

    /**
     * Returns -1 in the PRO build even though a local id exists; the other build returns whatever
     * id the server save yields. One timestamp fills all three date arguments.
     */
    public static int zapiszDaneAudiometriiTonalnej(final Context context, final WspKalibMobile wspKalib, final AudiogramTonalny.Dane dane) throws IOException {
        final Timestamp data = podajAktualnyCzas();
        int id;

        //wersja PRO
        if (BadanieSluchu.APLIKACJAPRO) {
            id = new BazaDanychLokalna(context).zapiszDaneAudiometriiTonalnej(wspKalib, null, null, data, data, data, dane, null, null, false);
            if (Ustawienia.czySynchronizacja(context)) {
                new ZadanieWTle() {
                    @Override
                    protected void wykonajWTle() throws IOException {
                        int idBadania;
                        idBadania = new BazaDanychSerwer(context).zapiszDaneAudiometriiTonalnej(wspKalib, null, data, data, data, dane, null, null, false);
                        // A non-positive id means the server save gave no record, so the local row
                        // is left without a server id.
                        if (idBadania > 0) {
                            // Links the local row id from the foreground save to the server id;
                            // this runs on a background thread after the method has already
                            // returned.
                            new BazaDanychLokalna(context).zapiszIdBadania(id, idBadania, wspKalib);
                        }
                    }
                }.uruchom();
            }
            return -1;
        }
        // wersja FREE
        else {
            return new BazaDanychSerwer(context).zapiszDaneAudiometriiTonalnej(wspKalib, null, data, data, data, dane, null, null, false);
        }
    }


    /**
     * Every id in the list is deleted with the same timestamp. An empty list deletes nothing, yet
     * in the PRO build a sync may still be started.
     */
    public static void usunBadanie(final Context context, final ArrayList<Integer> idDoUsuniecia) throws IOException {
        Timestamp dataModyfikacjiIZapisu = podajAktualnyCzas();
        //wersja PRO
        if (BadanieSluchu.APLIKACJAPRO) {
            BazaDanychLokalna bazaDanychLokalna = new BazaDanychLokalna(context);
            for (int i = 0; i < idDoUsuniecia.size(); i++)
                bazaDanychLokalna.usunBadanie(idDoUsuniecia.get(i), dataModyfikacjiIZapisu, dataModyfikacjiIZapisu);

            if (Ustawienia.czySynchronizacja(context)) {
                // Sync is started once after all local deletes, not once per id.
                new SynchronizacjaDanych(context).synchronizujWTle();
            }
        }
        // wersja FREE
        else {
            BazaDanychSerwer bazaDanychSerwer = new BazaDanychSerwer(context);
            for (int i = 0; i < idDoUsuniecia.size(); i++)
                bazaDanychSerwer.usunBadanie(idDoUsuniecia.get(i), dataModyfikacjiIZapisu, dataModyfikacjiIZapisu);
        }
    }

    /**
     * Fills wynikiBadan from the store of the current build and passes on that store's boolean
     * result.
     */
    public static boolean wczytajBadania(Context context, PrzegladanieWynikowFragment.WynikiBadan wynikiBadan) throws IOException {
        //wersja PRO
        if (BadanieSluchu.APLIKACJAPRO) {
            return new BazaDanychLokalna(context).wczytajBadania(wynikiBadan, null);
        }
        // wersja FREE
        else {
            return new BazaDanychSerwer(context).wczytajBadania(wynikiBadan, null);
        }
    }


    public static boolean wczytajListeWspKalib(Context context, ArrayList<String> wspKalibZPoprzednichBadan, ArrayList<String> datyPoprzednichBadan, int rodzajWsp) throws IOException {
        //wersja PRO
        if (BadanieSluchu.APLIKACJAPRO) {
            return new BazaDanychLokalna(context).wczytajListeWspKalib(context, wspKalibZPoprzednichBadan, datyPoprzednichBadan, rodzajWsp);
        }
        // wersja FREE
        else {
            return new BazaDanychSerwer(context).wczytajListeWspKalib(context, wspKalibZPoprzednichBadan, datyPoprzednichBadan, rodzajWsp);
        }

    }

    /**
     * Same pattern as zapiszWiek: a local save plus an optional background sync in PRO, a direct
     * server save otherwise.
     */
    public static void zapiszNotatke(final Context context, final Integer idBadania, String opis, String komentarz) throws IOException{
        Timestamp dataModyfikacjiIZapisu = podajAktualnyCzas();
        // wersja PRO
        if (BadanieSluchu.APLIKACJAPRO) {
            new BazaDanychLokalna(context).zapiszNotatke(idBadania, dataModyfikacjiIZapisu, dataModyfikacjiIZapisu, opis, komentarz);
            if (Ustawienia.czySynchronizacja(context)) {
               new SynchronizacjaDanych(context).synchronizujWTle();
            }
        }
        // wersja FREE
        else {
                new BazaDanychSerwer(context).zapiszNotatke(idBadania, dataModyfikacjiIZapisu, dataModyfikacjiIZapisu, opis, komentarz);
        }
    }

    public static void zapiszWiek(final Context context, final Integer idBadania, Integer wiek) throws IOException {
        Timestamp dataModyfikacjiIZapisu = podajAktualnyCzas();
        // wersja PRO
        if (BadanieSluchu.APLIKACJAPRO) {
            new BazaDanychLokalna(context).zapiszWiek(idBadania, dataModyfikacjiIZapisu, dataModyfikacjiIZapisu, wiek);
            if (Ustawienia.czySynchronizacja(context)) {
                new SynchronizacjaDanych(context).synchronizujWTle();
            }
        }
        // wersja FREE
        else {
                new BazaDanychSerwer(context).zapiszWiek(idBadania, dataModyfikacjiIZapisu, dataModyfikacjiIZapisu, wiek);
        }
    }

    /**
     * Drops milliseconds so stored times are whole seconds, e.g. a clock of 12345 ms gives 12000
     * ms.
     */
    public static Timestamp podajAktualnyCzas() {
        return new Timestamp((new Date().getTime() / 1000) * 1000);
    }

    /**
     * AsyncTask wrapper whose subclasses put their work in wykonajWTle; start it with uruchom.
     */
    public static abstract class ZadanieWTle extends AsyncTask<Void, Void, Void> {
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public void uruchom() {
            // API 12 and below call execute. Newer levels name the thread pool explicitly, because
            // plain execute there runs tasks one at a time on a serial executor.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR1)
                execute((Void) null);
            else
                executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                wykonajWTle();
            } catch (IOException e) {
                // Failures are only printed; the task returns null either way, so callers get no
                // signal.
                e.printStackTrace();
            }
            return null;
        }

        protected abstract void wykonajWTle() throws IOException;
    }
}
