/*
 * Choice list for other headphones: it has no server-averaged row, so every row moves up by one,
 * and recalibration starts with argument 0.
 */
package mobile.prinovia;

public class WyborWspKalibracjiInneSluchawkiFragment extends WyborWspKalibracjiFragment {

    @Override
    protected boolean pominPozycje( int pozycja ) {
        // Marks the averaged row as skipped, matching the -1 that podajPozycje returns for it.
        return pozycja == POZ_WSPKALIBUSREDNIONE;
    }

    @Override
    protected int podajPozycje( int pozycja ) {
        switch ( pozycja ) {
            case POZ_WSPKALIBUSREDNIONE:
                return -1;
            case POZ_WSPKALIBOSTATNIAKALIBRACJA:
                return 0;
            case POZ_WSPKALIBZPOPRZEDNICHBADAN:
                return 1;
            case POZ_REKALIBRACJA:
                // Collapsed, recalibration is row 2; expanded with four sets, it is row 6.
                return 2 + ((wyswietlanieListyWsp)?wspKalibZPoprzednichBadan.size():0);
            default:
                return -1;
        }
    }

    @Override
    public void wykonajRekalibracje() {

        KalibracjaBekesyegoFragment kbf = new KalibracjaBekesyegoFragment();
        kbf.ustalArgumenty(0);
        ((BadanieSluchu)getActivity()).zamienFragment(kbf, false);

        new KalibracjaBekesyegoFragment.OknoDialogoweInformacjiOKalibracjiFragment()
                .show(getFragmentManager(), null);

    }

}
