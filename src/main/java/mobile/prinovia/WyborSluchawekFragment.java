/*
 * Presents three headphone choices for a hearing test and routes each to its next screen. Rows 0
 * and 1 start background tasks that gather calibration coefficients from local storage, the remote
 * server database and the repository of earlier tests. When a task ends, it replaces the current
 * fragment with the tonal audiometry test, a coefficient choice list or a calibration screen; row
 * 2 starts the audiometry test at once. A boolean preference decides whether a task just uses
 * known coefficients or collects every candidate for the user to pick. Screen changes go through
 * BadanieSluchu.zamienFragment, and each audiometry start also shows its information dialog
 * targeted at the new fragment.
 */
package mobile.prinovia;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.IOException;
import java.util.ArrayList;

import mobile.prinovia.baza.BazaDanychSerwer;
import mobile.prinovia.baza.Repozytorium;

public class WyborSluchawekFragment extends WyborFragment
                                    implements AdapterView.OnItemClickListener {

    /**
     * Passes the label, option and description resource ids and three icon ids to the base class
     * through inicjalizuj.
     */
    public WyborSluchawekFragment() {
        ArrayList<Integer> ikony = new ArrayList<Integer>();
        ikony.add(R.drawable.ic_action_headphones);
        ikony.add(R.drawable.ic_action_headphones2);
        ikony.add(R.drawable.ic_action_forward);
        inicjalizuj(R.string.etykietaWyboruSluchawekOpisWyboru,
                R.array.opcjeWyboruSluchawek,
                R.array.opisOpcjiWyboruSluchawek,
                ikony);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Requested before super.onCreate so the fragment is marked as adding to the options menu
        // from the start.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // widok is used right after this call, so the base class must have set it here.
        super.onCreateView(inflater,container,savedInstanceState);

        ListView listaOpcji = widok.findViewById(R.id.listaOpcji);
        registerForContextMenu(listaOpcji);
        listaOpcji.setOnItemClickListener(this);

        return widok;

    }

    @Override
    public void onItemClick(AdapterView<?> av, //AdapterView where the click happened.
                            View v,            //View within the AdapterView that was clicked (this will be a view provided by the adapter).
                            int position,      //Position of the view in the adapter.
                            long id) {         //Row id of the item that was clicked.

        // Positions are fixed: 0 and 1 start background loading tasks and 2 skips calibration; any
        // other position does nothing.
        switch (position) {
            case 0:  //Sluchawki z zestawu

                // The preference defaults to false when unset; true makes the task collect every
                // candidate coefficient set for a choice screen instead of using a stored one
                // directly.
                boolean wyborWsp = PreferenceManager.getDefaultSharedPreferences(getActivity()).
                        getBoolean(getString(R.string.wlasciwosciWyborWspKalib),false);

                (new WczytanieWspKalibracjiDlaSluchawekZZestawu
                        ((BadanieSluchu)getActivity(),wyborWsp)).uruchom();

                break;
            case 1:  //Inne sluchawki

                wyborWsp = PreferenceManager.getDefaultSharedPreferences(getActivity()).
                        getBoolean(getString(R.string.wlasciwosciWyborWspKalib),false);

                (new WczytanieWspKalibracjiDlaInnychSluchawek
                        ((BadanieSluchu)getActivity(),wyborWsp)).uruchom();

                break;
            case 2:  //Brak sluchawek
                //uruchamiamy test audiometryczny tonalny
                AudiometriaTonalnaFragment atf = new AudiometriaTonalnaFragment();
                // Without headphones the test starts at once with a fixed coefficient set, and no
                // loading task runs.
                atf.ustalArgumenty( new WspKalibMobile(5) );
                ((BadanieSluchu)getActivity()).zamienFragment(atf, false);

                // The information dialog targets the audiometry fragment, so it is created after
                // that fragment and the replacement request.
                AudiometriaTonalnaFragment.OknoDialogoweInformacjiOAudiometriiTonalnejFragment
                        odiatf = new AudiometriaTonalnaFragment.OknoDialogoweInformacjiOAudiometriiTonalnejFragment();
                odiatf.setTargetFragment(atf,0);
                odiatf.show(getFragmentManager(), null);

                break;
        }
    }

    /**
     * Background task for the headphones tied to the kit. In the default mode it needs one
     * coefficient set (wspKalib); in choice mode it gathers the server set, the last local
     * calibration and the list of earlier tests.
     */
    public static class WczytanieWspKalibracjiDlaSluchawekZZestawu
            extends BadanieSluchu.ZadanieWTle
    {
        private WspKalibMobile wspKalib = new WspKalibMobile(2);
        private WspKalibMobile wspKalibUsrednione = new WspKalibMobile(2);
        private WspKalibMobile wspKalibOstatniaKalibracja = new WspKalibMobile(1);
        /**
         * Parallel lists filled by Repozytorium.wczytajListeWspKalib: coefficient string i belongs
         * with date i.
         */
        private ArrayList<String> wspKalibPoprzednichBadan = new ArrayList<String>();
        private ArrayList<String> datyPoprzednichBadan = new ArrayList<String>();
        private boolean wyborWspKalib = false;

        public WczytanieWspKalibracjiDlaSluchawekZZestawu(BadanieSluchu badanieSluchu, boolean wyborWspKalib ) {
            super(badanieSluchu);
            this.wyborWspKalib = wyborWspKalib;
        }

        @Override
        public void rozpocznij() {

            // wykonajWTle reads wspKalib as left by this local read and queries the server only
            // when it has no data. So the processing icon is shown only in that case, or always in
            // choice mode, which always queries the server.
            if ( !wyborWspKalib ) {

                wspKalib.wczytaj(context);

                if ( ! wspKalib.saDane() )
                    BadanieSluchu.badanieSluchu.pokazIkonePrzetwarzania();

            } else {

                BadanieSluchu.badanieSluchu.pokazIkonePrzetwarzania();

            }
        }

        @Override
        public boolean wykonajWTle() throws IOException {

            if ( !wyborWspKalib ) {

                // Skipped when rozpocznij already found local coefficients.
                if ( !wspKalib.saDane() ) {

                    //Wczytujemy wspKalibracji na sluchawki zwiazane z zestawem z bazy danych
                    // zdalnego serwera
                    BazaDanychSerwer db = new BazaDanychSerwer(context);
                    db.wczytajWspKalib(wspKalib);

                    // A server result is stored locally, so the next run finds it in rozpocznij
                    // and needs no network.
                    if (wspKalib.saDane()) {
                        //Zapisuje se lokalnie wspKalibracji
                        // (nawet jesli pochodzi tutaj z bazy danych)
                        wspKalib.zapisz(context);
                    }

                }
            } else {

                //Wczytujemy wspKalibracji na sluchawki zwiazane z zestawem z bazy danych
                // zdalnego serwera
                BazaDanychSerwer db = new BazaDanychSerwer(context);
                // In choice mode the server set goes into wspKalibUsrednione, and wspKalib stays
                // empty and unused.
                db.wczytajWspKalib(wspKalibUsrednione);

                //Wczytujemy lokalnie zapisana ostatnia kalibracje
                wspKalibOstatniaKalibracja.wczytaj(context);

                //Wczytanie listy wspKalibracji z poprzednich badan
                Repozytorium.wczytajListeWspKalib(context,
                        wspKalibPoprzednichBadan, datyPoprzednichBadan,
                        1);

                //Jesli nie istnieje lokalna ostatnia kalibracja a istnieja dane na temat
                // wspKalibracji na sluchawki zwiazane z zestawem to
                if( !wspKalibOstatniaKalibracja.saDane() && wspKalibUsrednione.saDane() ) {

                    // Fallback when there is no local last calibration: a server set of kind 1 is
                    // reused, so both fields refer to the same object; otherwise a second server
                    // query fills wspKalibOstatniaKalibracja.
                    if ( wspKalibUsrednione.rodzajWsp == 1 ) {

                        wspKalibOstatniaKalibracja = wspKalibUsrednione;

                    } else {

                        new BazaDanychSerwer(context).wczytajWspKalib(wspKalibOstatniaKalibracja);

                    }

                }

            }

            // Always reports success; an IOException from the server or repository reads is thrown
            // instead.
            return true;

        }

        @Override
        public void zakonczZSukcesem() {

            // Three outcomes: the default mode with coefficients starts audiometry, and choice
            // mode with a server set opens the choice list. Anything else opens the
            // missing-coefficients screen, including choice mode where only a local last
            // calibration was found.
            if ( !wyborWspKalib && wspKalib.saDane() ) {

                //Uruchamiamy test audiometryczny tonalny ze znanymi juz krzywymi kalibracji
                AudiometriaTonalnaFragment atf = new AudiometriaTonalnaFragment();
                atf.ustalArgumenty(wspKalib);
                BadanieSluchu.badanieSluchu.zamienFragment(atf,false);

                AudiometriaTonalnaFragment.OknoDialogoweInformacjiOAudiometriiTonalnejFragment
                        odiatf = new AudiometriaTonalnaFragment.OknoDialogoweInformacjiOAudiometriiTonalnejFragment();
                odiatf.setTargetFragment(atf,0);
                odiatf.show(BadanieSluchu.badanieSluchu.getSupportFragmentManager(), null);

            } else if ( wyborWspKalib && wspKalibUsrednione.saDane() ) {

                WyborWspKalibracjiFragment szkf =
                        new WyborWspKalibracjiFragment();
                // Each coefficient set travels as its toString form and is rebuilt by the choice
                // fragment in onCreate.
                szkf.ustalArgumenty(wspKalibUsrednione, wspKalibOstatniaKalibracja,
                        wspKalibPoprzednichBadan,datyPoprzednichBadan);
                BadanieSluchu.badanieSluchu.zamienFragment(szkf,false);

            } else {

                BrakWspKalibSluchawkiZZestawuFragment bwkszf =
                        new BrakWspKalibSluchawkiZZestawuFragment();
                BadanieSluchu.badanieSluchu.zamienFragment(bwkszf,false);

            }
        }
    }

    /**
     * Background task for other headphones: it always reads the last local calibration, in choice
     * mode also the list of earlier tests, and makes no server query.
     */
    public static class WczytanieWspKalibracjiDlaInnychSluchawek
            extends BadanieSluchu.ZadanieWTle
    {
        private WspKalibMobile wspKalibOstatniaKalibracja = new WspKalibMobile(0);
        private ArrayList<String> wspKalibPoprzednichBadan = new ArrayList<String>();
        private ArrayList<String> datyPoprzednichBadan = new ArrayList<String>();
        private boolean wyborWspKalib = false;

        public WczytanieWspKalibracjiDlaInnychSluchawek(BadanieSluchu badanieSluchu, boolean wyborWspKalib ) {
            super(badanieSluchu);
            this.wyborWspKalib = wyborWspKalib;
        }

        @Override
        public void rozpocznij() {
            // The processing icon appears only in choice mode and only when
            // BadanieSluchu.APLIKACJAPRO is false.
            if ( wyborWspKalib && !BadanieSluchu.APLIKACJAPRO )
                BadanieSluchu.badanieSluchu.pokazIkonePrzetwarzania();
        }

        @Override
        public boolean wykonajWTle() throws IOException {
            //Wczytujemy ostatnia kalibracje dla innych sluchawek
            wspKalibOstatniaKalibracja.wczytaj(context);

            if ( wyborWspKalib ) {
                //Wczytanie listy wspKalibracji z poprzednich badan
                Repozytorium.wczytajListeWspKalib(context,
                        wspKalibPoprzednichBadan, datyPoprzednichBadan,
                        0);
            }
            return true;
        }

        @Override
        public void zakonczZSukcesem() {

            // In the default mode the list is never filled, so only the last calibration decides;
            // with no calibration and no earlier tests, a calibration with argument 0 starts,
            // along with its information dialog.
            if ( !wspKalibOstatniaKalibracja.saDane() &&
                 wspKalibPoprzednichBadan.size()==0 ) {

                KalibracjaBekesyegoFragment kbf = new KalibracjaBekesyegoFragment();
                kbf.ustalArgumenty(0);
                BadanieSluchu.badanieSluchu.zamienFragment(kbf, false);

                new KalibracjaBekesyegoFragment.OknoDialogoweInformacjiOKalibracjiFragment()
                        .show(BadanieSluchu.badanieSluchu.getSupportFragmentManager(), null);

            } else {

                WyborWspKalibracjiFragment
                        wwkf;

                // Choice mode gets the full choice list; the default mode gets the prompt variant
                // with null lists. Both get no averaged set.
                if ( wyborWspKalib ) {
                    wwkf = new WyborWspKalibracjiInneSluchawkiFragment();
                } else {
                    wwkf = new MonitWspKalibracjiInneSluchawkiFragment();
                }
                wwkf.ustalArgumenty(null, wspKalibOstatniaKalibracja,
                        ((wyborWspKalib) ? wspKalibPoprzednichBadan : null),
                        ((wyborWspKalib) ? datyPoprzednichBadan : null));

                BadanieSluchu.badanieSluchu.zamienFragment(wwkf, false);

            }
        }
    }
}
