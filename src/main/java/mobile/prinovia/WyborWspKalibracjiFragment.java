/*
 * Lets the user pick the calibration coefficients for the tonal audiometry test: a server set, the
 * last local calibration, a collapsible list of sets from earlier tests, or a new calibration.
 * Inputs arrive as strings in the arguments Bundle from ustalArgumenty and are parsed back in
 * onCreate; saved state takes precedence, so the expanded list survives recreation. podajPozycje
 * maps the logical POZ_ ids to list rows; onCreateView uses it to disable rows that lack data, and
 * onItemClick uses it to classify a tap. rozwinListeWsp and zwinListeWsp insert and remove rows in
 * opcje and ikony, which shifts the recalibration row.
 */
package mobile.prinovia;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class WyborWspKalibracjiFragment extends WyborFragment
                                    implements AdapterView.OnItemClickListener {

    /**
     * Logical option ids, not row indexes; podajPozycje turns them into rows, and subclasses may
     * map them differently.
     */
    public static final int POZ_WSPKALIBUSREDNIONE = 0;
    public static final int POZ_WSPKALIBOSTATNIAKALIBRACJA = 1;
    public static final int POZ_WSPKALIBZPOPRZEDNICHBADAN = 2;
    public static final int POZ_REKALIBRACJA = 3;

    /**
     * Keys shared by the arguments Bundle and the saved instance state.
     */
    public static final String WSPKALIBUSREDNIONE = "wspKalibUsrednione";
    public static final String WSPKALIBOSTATNIAKALIBRACJA = "wspKalibOstatniaKalibracja";
    public static final String WSPKALIBPOPRZEDNICHBADAN = "wspKalibZPoprzednichBadan";
    public static final String DATYPOPRZEDNICHBADAN = "dataWspKalibZPoprzednichBadan";
    public static final String WYSWIETLANIELISTYWSP = "wyswietlanieListyWsp";

    public WspKalibMobile wspKalibUsrednione = null;
    public WspKalibMobile wspKalibOstatniaKalibracja = null;
    public ArrayList<String> wspKalibZPoprzednichBadan = null;
    public ArrayList<String> datyPoprzednichBadan = null;
    /**
     * True while rows for earlier tests are inserted below their header; podajPozycje reads it to
     * place the recalibration row.
     */
    public Boolean wyswietlanieListyWsp = false;

    public WyborWspKalibracjiFragment() {
        ArrayList<Integer> ikony = new ArrayList<Integer>();
        ikony.add(R.drawable.ic_database);
        ikony.add(R.drawable.ic_action_replay);
        ikony.add(R.drawable.ic_action_storage);
        ikony.add(R.drawable.ic_action_new);

        inicjalizuj(R.string.etykietaWyborWspKalibOpisWyboru,
                R.array.opcjeWyboruWspKalib,
                R.array.opisOpcjiWyboruWspKalib,
                ikony);
    }

    /**
     * Coefficient sets are stored by toString and rebuilt with WspKalibMobile.Parsuj in onCreate,
     * and a null stays null. An existing arguments Bundle is reused. The expansion flag is not
     * written, so a new fragment starts collapsed. Returns this so the call can be chained after
     * the constructor.
     */
    public WyborWspKalibracjiFragment ustalArgumenty(WspKalibMobile wspKalibUsrednione,
            WspKalibMobile wspKalibOstatniaKalibracja, ArrayList<String> wspKalibZPoprzednichBadan,
            ArrayList<String> datyPoprzednichBadan )
    {
        Bundle bundle = getArguments();
        if ( bundle == null )
            bundle = new Bundle();

        bundle.putString(WSPKALIBUSREDNIONE,(wspKalibUsrednione!=null?
                wspKalibUsrednione.toString():null));
        bundle.putString(WSPKALIBOSTATNIAKALIBRACJA,(wspKalibOstatniaKalibracja!=null?
                wspKalibOstatniaKalibracja.toString():null));
        bundle.putStringArrayList(WSPKALIBPOPRZEDNICHBADAN, wspKalibZPoprzednichBadan );
        bundle.putStringArrayList(DATYPOPRZEDNICHBADAN,datyPoprzednichBadan);
        setArguments(bundle);

        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle;
        // Saved state is preferred because onSaveInstanceState writes the same keys plus the
        // expansion flag; a fresh fragment reads its arguments.
        if ( savedInstanceState != null ) {
            bundle = savedInstanceState;
        } else {
            bundle = getArguments();
        }

        if ( bundle != null ) {

            String pom = bundle.getString(WSPKALIBUSREDNIONE);
            wspKalibUsrednione = (pom!=null)?WspKalibMobile.Parsuj(pom):null;

            pom = bundle.getString(WSPKALIBOSTATNIAKALIBRACJA);
            wspKalibOstatniaKalibracja = (pom!=null)?WspKalibMobile.Parsuj(pom):null;

            wspKalibZPoprzednichBadan = bundle.getStringArrayList(WSPKALIBPOPRZEDNICHBADAN);
            datyPoprzednichBadan =
                    bundle.getStringArrayList(DATYPOPRZEDNICHBADAN);
            wyswietlanieListyWsp = bundle.getBoolean(WYSWIETLANIELISTYWSP,false);
        }
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {

        super.onCreateView(inflater,container,savedInstanceState);

        ListView listaOpcji = (ListView)widok.findViewById(R.id.listaOpcji);
        listaOpcji.setOnItemClickListener(this);

        // Every row starts enabled, and rows whose data is missing are switched off below; the
        // recalibration row is never switched off.
        aktywny = new boolean[listaOpcji.getAdapter().getCount()];
        for ( int i = 0; i < aktywny.length; i++ )
            aktywny[i] = true;

        int poz = podajPozycje(POZ_WSPKALIBUSREDNIONE);
        // A negative position means the row is absent in this variant, as the averaged set is in
        // the other-headphones subclass.
        if ( poz >= 0 )
            aktywny[poz] =  wspKalibUsrednione != null &&
                            wspKalibUsrednione.saDane();

        poz = podajPozycje(POZ_WSPKALIBOSTATNIAKALIBRACJA);
        if ( poz >= 0 )
            aktywny[poz] = wspKalibOstatniaKalibracja != null &&
                    wspKalibOstatniaKalibracja.saDane();

        poz = podajPozycje(POZ_WSPKALIBZPOPRZEDNICHBADAN);
        if ( poz >= 0 )
            aktywny[poz] = wspKalibZPoprzednichBadan != null &&
                            wspKalibZPoprzednichBadan.size()!=0;

        // Re-expands the list after recreation when the saved flag was true.
        if ( wyswietlanieListyWsp )
            rozwinListeWsp();

        return widok;

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Mirrors ustalArgumenty plus the expansion flag, so onCreate can restore from either
        // source.
        outState.putString(WSPKALIBUSREDNIONE,(wspKalibUsrednione!=null?
                wspKalibUsrednione.toString():null));
        outState.putString(WSPKALIBOSTATNIAKALIBRACJA,(wspKalibOstatniaKalibracja!=null?
                wspKalibOstatniaKalibracja.toString():null));
        outState.putStringArrayList(WSPKALIBPOPRZEDNICHBADAN, wspKalibZPoprzednichBadan );
        outState.putStringArrayList(DATYPOPRZEDNICHBADAN, datyPoprzednichBadan );
        outState.putBoolean(WYSWIETLANIELISTYWSP,wyswietlanieListyWsp);

        super.onSaveInstanceState(outState);

    }

    @Override
    public void onItemClick(AdapterView<?> av, //AdapterView where the click happened.
                            View v,            //View within the AdapterView that was clicked (this will be a view provided by the adapter).
                            int position,      //Position of the view in the adapter.
                            long id) {         //Row id of the item that was clicked.

        // Rows are classified through podajPozycje. Example, expanded with three earlier sets: 0
        // server, 1 last, 2 header, 3 to 5 the sets, 6 recalibration; tapping 4 gives
        // wyborKalibPop and list index 4-2-1=1. When collapsed, recalibration is row 3, so no
        // position lies strictly between 2 and 3.
        boolean  wyborKalibUsr = (position==podajPozycje(POZ_WSPKALIBUSREDNIONE)),
                 wyborKalibOst = (position==podajPozycje(POZ_WSPKALIBOSTATNIAKALIBRACJA)),
                 pokazListeWsp = (position==podajPozycje(POZ_WSPKALIBZPOPRZEDNICHBADAN)),
                 wyborKalibPop = podajPozycje(POZ_WSPKALIBZPOPRZEDNICHBADAN) < position &&
                                 position < podajPozycje(POZ_REKALIBRACJA),
                 wyborRekalibracja = (position==podajPozycje(POZ_REKALIBRACJA));


        if ( wyborKalibUsr || wyborKalibOst || wyborKalibPop ) {

            WspKalibMobile wspKalib;

            // Whatever its source, the chosen set is saved locally before the audiometry test
            // starts with it.
            if ( wyborKalibUsr )
                wspKalib = wspKalibUsrednione;
            else if ( wyborKalibOst )
                wspKalib = wspKalibOstatniaKalibracja;
            else
                wspKalib =
                        WspKalibMobile.Parsuj
                                (wspKalibZPoprzednichBadan.get
                                        (position-podajPozycje(POZ_WSPKALIBZPOPRZEDNICHBADAN)-1));

            //Zapisuje se lokalnie wspKalibracji (nawet jesli pochodzi tutaj z bazy danych)
            wspKalib.zapisz(getActivity());

            //Uruchamiamy test audiometryczny tonalny ze znanymi juz krzywymi kalibracji
            AudiometriaTonalnaFragment atf = new AudiometriaTonalnaFragment();
            atf.ustalArgumenty(wspKalib);
            ((BadanieSluchu)getActivity()).zamienFragment(atf,false);

            AudiometriaTonalnaFragment.OknoDialogoweInformacjiOAudiometriiTonalnejFragment
                    odiatf = new AudiometriaTonalnaFragment.OknoDialogoweInformacjiOAudiometriiTonalnejFragment();
            odiatf.setTargetFragment(atf,0);
            odiatf.show(getFragmentManager(), null);

        } else if ( pokazListeWsp ) {

            // A header tap toggles the list; checking the flag keeps rozwinListeWsp from inserting
            // the rows a second time.
            if ( ! wyswietlanieListyWsp ) {

                rozwinListeWsp();

            } else {

                zwinListeWsp();

            }
        } else if ( wyborRekalibracja ) {

            wykonajRekalibracje();

        }
    }

    /**
     * Default layout: three fixed rows, then recalibration, shifted down by one per earlier set
     * while the list is expanded. wspKalibZPoprzednichBadan must be non-null then. Unknown ids
     * give -1.
     */
    protected int podajPozycje(int pozycja) {
        switch ( pozycja ) {
            case POZ_WSPKALIBUSREDNIONE:
                return 0;
            case POZ_WSPKALIBOSTATNIAKALIBRACJA:
                return 1;
            case POZ_WSPKALIBZPOPRZEDNICHBADAN:
                return 2;
            case POZ_REKALIBRACJA:
                return 3 + ((wyswietlanieListyWsp) ? wspKalibZPoprzednichBadan.size() : 0);
            default:
                return -1;
        }
    }

    /**
     * Sets the flag, swaps the header icon and inserts one row per earlier set right after the
     * header, each with a null icon; datyPoprzednichBadan must have an entry for every set.
     */
    public void rozwinListeWsp(){

        wyswietlanieListyWsp = true;
        int poz = podajPozycje(POZ_WSPKALIBZPOPRZEDNICHBADAN);
        ikony.remove(poz);
        ikony.add(poz,R.drawable.ic_action_expand);

        for( int i = 0; i < wspKalibZPoprzednichBadan.size(); i++ ) {

            String tytulIdWspKalib = getString(R.string.opcjaIdWspKalib);
            String tytulLokalnyWspKalib = getString(R.string.opcjaLokalnyWspKalib);
            String opis = getString(R.string.opisOpcjiWspKalib);
            String opisListaBadan = getString(R.string.opisOpcjiListaBadan);

            HashMap<String,String> map = new HashMap<String,String>(1);

            WspKalibMobile wspKalib = WspKalibMobile.Parsuj(wspKalibZPoprzednichBadan.get(i));

            // A set with a positive id shows that id in place of %%id; any other set gets the
            // local title.
            String tytul = (wspKalib.id>0)?tytulIdWspKalib.
                    replace("%%id",Integer.valueOf(wspKalib.id).toString()):
                    tytulLokalnyWspKalib;

            String opisRodzajuKalib = wspKalib.podajOpisRodzajKalibracji(getActivity());

            opisListaBadan = opisListaBadan.replace("%%daty",datyPoprzednichBadan.get(i));

            // With a calibration-kind description both placeholders are filled; without one, the
            // description is only the dates text.
            opis = (opisRodzajuKalib!=null)?
                    opis.replace("%%opisWspKalib", opisRodzajuKalib).replace("%%listaBadan", opisListaBadan):
                    opisListaBadan;

            map.put(OPCJA, tytul);
            map.put(OPIS, WspKalibMobile.zmienPoczNaWielkaLitere(opis));

            opcje.add(poz+1+i,map);
            ikony.add(poz+1+i,null);

        }

        // opcje and ikony were changed in place, so the adapter is told to redraw; the cast needs
        // the list's adapter to be a SimpleAdapter.
        ListView listaOpcji = (ListView)widok.findViewById(R.id.listaOpcji);
        ((SimpleAdapter)listaOpcji.getAdapter()).notifyDataSetChanged();

    }

    public void zwinListeWsp() {

        wyswietlanieListyWsp = false;
        int poz = podajPozycje(POZ_WSPKALIBZPOPRZEDNICHBADAN);
        ikony.remove(poz);
        ikony.add(poz,R.drawable.ic_action_storage);

        // Each removal shifts the next row up to poz+1, so removing at that index once per set
        // clears exactly the inserted rows; with the header at 2 and three sets, rows 3, 4 and 5
        // go.
        for( int i = 0; i < wspKalibZPoprzednichBadan.size(); i++ ) {
            opcje.remove(poz+1);
            ikony.remove(poz+1);
        }

        ListView listaOpcji = (ListView)widok.findViewById(R.id.listaOpcji);
        ((SimpleAdapter)listaOpcji.getAdapter()).notifyDataSetChanged();

    }

    /**
     * Starts calibration with argument 1 plus its information dialog; the subclass passes 0.
     */
    public void wykonajRekalibracje() {

        KalibracjaBekesyegoFragment kbf = new KalibracjaBekesyegoFragment();
        kbf.ustalArgumenty(1);
        ((BadanieSluchu)getActivity()).zamienFragment(kbf, false);

        new KalibracjaBekesyegoFragment.OknoDialogoweInformacjiOKalibracjiFragment()
                .show(getFragmentManager(), null);

    }
}
