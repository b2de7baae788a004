/*
 * Shows a two-option choice screen for headphones from the set when no calibration coefficients
 * exist, and sends a tapped option either to calibration or straight to tone audiometry. The
 * constructor hands the superclass a label, option and description arrays and two icons.
 * onCreateView lets the superclass build widok and then registers this fragment as the list's
 * click listener. Each branch swaps in the new fragment through the BadanieSluchu activity and
 * then shows that fragment's information dialog on top of it.
 */
package mobile.prinovia;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Fragment dla opcji "brak współczynników kalibracji - słuchawki z zestawu".
 */
public class BrakWspKalibSluchawkiZZestawuFragment extends WyborFragment implements AdapterView.OnItemClickListener {

    public BrakWspKalibSluchawkiZZestawuFragment() {
        ArrayList<Integer> ikony = new ArrayList<>();
        ikony.add(R.drawable.ic_action_balance);
        ikony.add(R.drawable.ic_action_forward);
        inicjalizuj(R.string.etykietaSluchawkiZZestawuOpisWyboru,
                    R.array.opcjeSluchawkiZZestawu,
                    R.array.opisOpcjiSluchawkiZZestawu,
                    ikony);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // widok is filled in by super.onCreateView, so this lookup must come after that call; the
        // cast assumes the layout holds a ListView with this id.
        ListView listaOpcji = (ListView) widok.findViewById(R.id.listaOpcji);
        listaOpcji.setOnItemClickListener(this);
        return widok;
    }

    /**
     * Wywoływana gdy wybrano opcję z listy.
     */
    @Override
    public void onItemClick(AdapterView<?> av, View v, int position, long id) {
        switch (position) {
            case 0 /*KALIBRACJA*/:
                KalibracjaBekesyegoFragment kbf = new KalibracjaBekesyegoFragment(); // fragment wykonywania kalibracji
                // ustalArgumenty stores 1 unchanged, since only 2, 3 and 4 are remapped there.
                kbf.ustalArgumenty(1);
                ((BadanieSluchu)getActivity()).zamienFragment(kbf, false);
                KalibracjaBekesyegoFragment.OknoDialogoweInformacjiOKalibracjiFragment oiok = new KalibracjaBekesyegoFragment.OknoDialogoweInformacjiOKalibracjiFragment();
                oiok.show(getFragmentManager(), null);
                break;
            case 1: /*POMIAR*/
                AudiometriaTonalnaFragment atf; // fragment wykonywania pomiarów audiometrycznych
                atf = new AudiometriaTonalnaFragment();
                atf.ustalArgumenty(new WspKalibMobile(6));
                ((BadanieSluchu)getActivity()).zamienFragment(atf, false);
                AudiometriaTonalnaFragment.OknoDialogoweInformacjiOAudiometriiTonalnejFragment odoatf = new AudiometriaTonalnaFragment.OknoDialogoweInformacjiOAudiometriiTonalnejFragment();
                // Unlike the calibration branch, this dialog gets the new fragment as its target.
                odoatf.setTargetFragment(atf, 0);
                odoatf.show(getFragmentManager(), null);
                break;
        }
    }

}
