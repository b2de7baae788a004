/*
 * Runs a tone audiometry test screen: it builds the test from saved state, launch arguments or
 * user preferences, and passes the test to a drawing panel. Taps on the on-screen buttons and
 * presses of the volume keys change the tone's intensity, frequency or ear. A hint counter and a
 * one-time masking-noise dialog add guidance along the way, and the dialogs start the test again
 * when they close. When the test reports that it has finished, the results are saved in the
 * background and the screen is replaced by a results view, or the back stack is cleared if
 * reloading the saved results fails.
 */
package mobile.eaudiologia.audiometriaTonalna;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import prinovia.NasluchAudiogramu;
import prinovia.audiometriaTonalna.AudiometriaTonalna;

import java.io.IOException;

import mobile.eaudiologia.BadanieFragment;
import mobile.eaudiologia.BadanieSluchu;
import mobile.eaudiologia.PrzegladanieWynikowFragment;
import mobile.eaudiologia.R;
import mobile.eaudiologia.RejestratorDzwieku;
import mobile.eaudiologia.RejestratorSzumu;
import mobile.eaudiologia.WspKalibMobile;
import mobile.eaudiologia.audiometriaBekesyego.OknoInformacyjneZeSprSluchawek;
import mobile.eaudiologia.baza.Repozytorium;
import mobile.eaudiologia.ustawienia.CzestBadania;

/**
 * The fragment receives callbacks from three sources: clicks on its seven buttons, update and
 * finish events from the audiometry object, and key events.
 */
public class AudiometriaTonalnaFragment extends BadanieFragment implements View.OnClickListener, NasluchAudiogramu, RejestratorDzwieku.NasluchRejestratoraDzwieku {

  protected RadioButton przyciskStrPrawa;
  protected RadioButton przyciskStrLewa;
  protected Button przyciskSlysze;
  protected Button przyciskNieSlysze;
  protected Button przyciskNaGranicySlyszenia;
  protected Button przyciskPoprzedni;
  protected Button przyciskNastepny;
  protected PanelAudiometriiTonalnej panelAudiometriiTonalnej;
  protected AudiometriaTonalna audiometria;
  protected View widok;
  protected MenuItem menuPokazUkryjWynikiBadan;
  /**
   * Hint state machine: 0 to 3 count alternating presses of heard and not heard, 4 is reached
   * briefly to trigger a hint, and 5 disables hints for good because no branch in
   * czyWyswietlicPodpowiedz advances it.
   */
  protected int stanWyswietleniaPodpowiedzi = 0;
  /**
   * Set to true when the masking-noise dialog is shown, and kept in the saved state, so the dialog
   * appears at most once for this fragment even after it is recreated.
   */
  protected boolean pokazanoInfoOSzumieMaskujacym;

  /**
   * Bundle keys that are shared by onSaveInstanceState, onCreate and the launch arguments.
   */
  public static final String
    POKAZANO_INFO_O_SZUMIE_MASKUJACYM = "pokazanoInfoOSzumieMaskujacym",
    AUDIOMETRIA_DANE = "audiometriaDane";

  public final static String STAN_WYSWIETLENIA_PODPOWIEDZI = "stanWyswietleniaPodpowiedzi";

  /**
   * Preference key for the "don't show again" checkbox of the masking-noise dialog.
   */
  static public final String NIE_POKAZUJ_INFO_O_SZUMIE_MASKUJACYM = "niePokazujInfoOSzumieMaskujacym";

  @Override
  public void onCreate(Bundle zapisanyStanWystapienia) {
    super.onCreate(zapisanyStanWystapienia);
    final SharedPreferences wlasciwosci = PreferenceManager.getDefaultSharedPreferences(getActivity());
    // The fragment's arguments use the same keys as the saved state, so a fresh launch can preload
    // data and hint state.
    if (zapisanyStanWystapienia == null)
      zapisanyStanWystapienia = getArguments();
    AudiometriaTonalna.Dane dane = null;
    if (zapisanyStanWystapienia != null) {
      dane = AudiometriaTonalna.Dane.Parsuj(zapisanyStanWystapienia.getString(AUDIOMETRIA_DANE));
      stanWyswietleniaPodpowiedzi = zapisanyStanWystapienia.getInt(STAN_WYSWIETLENIA_PODPOWIEDZI, 0);
      pokazanoInfoOSzumieMaskujacym = zapisanyStanWystapienia.getBoolean(POKAZANO_INFO_O_SZUMIE_MASKUJACYM, false);
    }
    // If there was no bundle, or parsing returned null, a new data set is built from the selected
    // frequencies, with the second argument chosen by the binaural preference.
    if (dane == null) {
      boolean obuuszne = wlasciwosci.getBoolean(getString(R.string.wlasciwosciBadanieObuuszne), false);
      dane = new AudiometriaTonalna.Dane(CzestBadania.wczytajCzestWybrane(getActivity()), obuuszne ? 1 : 2);
    }
    audiometria = new AudiometriaTonalna(generatorDzwieku);
    audiometria.ustalTytul(getString(R.string.etykietaAudiometriaTonalna));
    audiometria.ustalOpis(wspKalib.podajOpis(getActivity(), false), wspKalib.podajOpis(getActivity(), true));
    audiometria.ustalRysowanieSeparatoraWykresow(false);
    audiometria.ustalNasluchAudiogramu(this);
    audiometria.ustalDane(dane);
    // The 22 sp cap is converted to pixels. For example, a scaledDensity of 2.0 gives a cap of 44
    // px.
    audiometria.ustalMaxRozmiarCzcionki(22f * getResources().getDisplayMetrics().scaledDensity);
    // Masking noise stays on unless the preference that disables it is set.
    final boolean badanieZSzumemMaskujacym = !wlasciwosci.getBoolean(getString(R.string.wlasciwosciWylSzumMaskujacy), false);
    audiometria.ustalSzumMaskujacy(badanieZSzumemMaskujacym);
    // The step is stored as a string preference, so it is parsed here. When the preference is
    // absent, the default is 5.
    final float skokNatezenia = Float.parseFloat(wlasciwosci.getString(getString(R.string.wlasciwosciSkokNatezenia), "5"));
    audiometria.ustalSkokNatezenia(skokNatezenia);
  }

  @Override
  public View onCreateView(final LayoutInflater inflater, ViewGroup kontener, final Bundle zapisanyStanWystapienia) {
    widok = inflater.inflate(R.layout.audiometria_tonalna, kontener, false);
    // Locks the screen to landscape, choosing either landscape direction from the sensor.
    if (getActivity() != null)
      getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    panelAudiometriiTonalnej = widok.findViewById(R.id.panelAudiometriiTonalnej);
    przyciskStrPrawa = widok.findViewById(R.id.przyciskStrPrawa);
    przyciskStrPrawa.setOnClickListener(this);
    przyciskStrLewa = widok.findViewById(R.id.przyciskStrLewa);
    przyciskStrLewa.setOnClickListener(this);
    przyciskSlysze = widok.findViewById(R.id.przyciskSlysze);
    przyciskSlysze.setOnClickListener(this);
    przyciskNieSlysze = widok.findViewById(R.id.przyciskNieSlysze);
    przyciskNieSlysze.setOnClickListener(this);
    przyciskNaGranicySlyszenia = widok.findViewById(R.id.przyciskNaGranicySlyszenia);
    przyciskNaGranicySlyszenia.setOnClickListener(this);
    przyciskPoprzedni = widok.findViewById(R.id.przyciskPoprzedni);
    przyciskPoprzedni.setOnClickListener(this);
    przyciskNastepny = widok.findViewById(R.id.przyciskNastepny);
    przyciskNastepny.setOnClickListener(this);
    // The panel draws this same audiometry object, so changes made through the buttons show up
    // when przyAktualizacji invalidates the panel.
    panelAudiometriiTonalnej.ustalAudiometrie(audiometria);
    return widok;
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.menu_akcji_audiometria, menu);
    // Keeps a reference to the menu item so that onOptionsItemSelected can swap its icon and
    // title.
    menuPokazUkryjWynikiBadan = menu.findItem(R.id.menuPokazUkryjWynikiBadan);
    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == R.id.menuPokazUkryjWynikiBadan) {
      // Toggles result hiding. The icon and title then describe the opposite action: while results
      // are hidden, the item offers to show them.
      audiometria.ustalUkrywanieWynikow(!audiometria.podajUkrywanieWynikow());
      menuPokazUkryjWynikiBadan.setIcon(audiometria.podajUkrywanieWynikow() ? R.drawable.ic_visibility_white_24dp : R.drawable.ic_visibility_off_white_24dp);
      menuPokazUkryjWynikiBadan.setTitle(getString(audiometria.podajUkrywanieWynikow() ? R.string.menuPokazWynikiBadan : R.string.menuUkryjWynikiBadan));
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onStart() {
    super.onStart();
    // Syncs the ear radio buttons with the side the test currently holds, which may have come from
    // restored data.
    uaktualnijPrzyciski();
  }

  @Override
  protected void rozpocznijBadanie() {
    // Starts the audiometry object before the base class updates its own running state.
    audiometria.rozpocznij();
    super.rozpocznijBadanie();
  }

  @Override
  public void onResume() {
    // Resets the labels of the ear buttons from resources each time the fragment resumes.
    przyciskStrPrawa.setText(getString(R.string.przyciskStrPrawa));
    przyciskStrLewa.setText(getString(R.string.przyciskStrLewa));
    super.onResume();
  }

  @Override
  protected void wstrzymajBadanie(boolean wstrzymaj, boolean bezZmianyPrzyciskow) {
    // Passes the flag on, so the audiometry object can leave its buttons unchanged when the caller
    // asks for that.
    audiometria.zakoncz(bezZmianyPrzyciskow);
    super.wstrzymajBadanie(wstrzymaj, bezZmianyPrzyciskow);
  }

  @Override
  public void onSaveInstanceState(final Bundle paczkaDanych) {
    // Stores the data as a string under the key that onCreate parses. Nothing is stored when there
    // is no data, and onCreate then rebuilds it from preferences.
    if (audiometria.podajDane() != null)
      paczkaDanych.putString(AUDIOMETRIA_DANE, audiometria.podajDane().doLancuchaZnakow());
    paczkaDanych.putInt(STAN_WYSWIETLENIA_PODPOWIEDZI, stanWyswietleniaPodpowiedzi);
    paczkaDanych.putBoolean(POKAZANO_INFO_O_SZUMIE_MASKUJACYM, pokazanoInfoOSzumieMaskujacym);
    super.onSaveInstanceState(paczkaDanych);
  }

  /**
   * Instruction dialog. Its text does not depend on the headphone check state, and it always asks
   * for that check.
   */
  public static class OknoInformacyjneOAudiometriiTonalnej extends OknoInformacyjneZeSprSluchawek {
    @Override
    protected String podajInformacje(int stanSprSluchawek) {
      return getString(R.string.etykietaOpisWykonaniaAudiometriiTonalnej);
    }

    @Override
    protected boolean czySprawdzajSluchawki(int stanSprSluchawek) {
      return true;
    }

    @Override
    protected void zamknijOkno() {
      super.zamknijOkno();
      // Closing the dialog starts the test in the fragment that opened it, if that fragment is set
      // as the target.
      if (getTargetFragment() != null)
        ((AudiometriaTonalnaFragment) getTargetFragment()).rozpocznijBadanie();
    }
  }

  /**
   * Dialog shown once when the tone reaches its top level without masking noise. Pressing OK or
   * cancelling it starts the test again.
   */
  public static class OknoInformacyjneOSzumieMaskujacym extends DialogFragment {
    protected CheckBox opcjaNiePokazujWiecej;

    @Override
    public Dialog onCreateDialog(final Bundle paczkaDanych) {
      final AlertDialog.Builder oknoDialogowe = new AlertDialog.Builder(requireActivity());
      final LayoutInflater inflater = requireActivity().getLayoutInflater();
      final View widok = inflater.inflate(R.layout.info_szum_maskujacy, null);
      opcjaNiePokazujWiecej = widok.findViewById(R.id.niePokazujWiecejInfoOSzumieMaskujacym);
      // The checkbox starts from the stored preference, and each click writes its new state
      // straight away with apply.
      opcjaNiePokazujWiecej.setChecked(BadanieSluchu.podajWlasciwosci(requireActivity()).getBoolean(NIE_POKAZUJ_INFO_O_SZUMIE_MASKUJACYM, false));
      opcjaNiePokazujWiecej.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          final SharedPreferences.Editor edytorWlasciwosci = BadanieSluchu.podajWlasciwosci(requireActivity()).edit();
          edytorWlasciwosci.putBoolean(NIE_POKAZUJ_INFO_O_SZUMIE_MASKUJACYM, opcjaNiePokazujWiecej.isChecked());
          edytorWlasciwosci.apply();
        }
      });
      oknoDialogowe.setView(widok);
      oknoDialogowe.setPositiveButton(R.string.przyciskOk, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
          final AudiometriaTonalnaFragment fragment = (AudiometriaTonalnaFragment) getTargetFragment();
          // Resumes only while the target fragment still has an activity, because
          // rozpocznijBadanie needs a live screen.
          if (fragment != null && fragment.getActivity() != null)
            fragment.rozpocznijBadanie();
        }
      });
      final AlertDialog okno = oknoDialogowe.create();
      okno.setInverseBackgroundForced(true);
      // Touching outside does not close the dialog, so it closes only through OK or cancel (back),
      // and both of those resume the test.
      okno.setCanceledOnTouchOutside(false);
      return okno;
    }//public Dialog onCreateDialog(Bundle paczkaDanych)

    @Override
    public void onCancel(DialogInterface dialog) {
      final AudiometriaTonalnaFragment fragment = (AudiometriaTonalnaFragment) getTargetFragment();
      if (fragment != null && fragment.getActivity() != null)
        fragment.rozpocznijBadanie();
      super.onCancel(dialog);
    }
  }

  @Override
  public void onClick(View widok) {
    // Without an activity, the preference cannot be read, so the code treats the case as "don't
    // show the info".
    final boolean niePokazujInfo = getActivity() != null ? BadanieSluchu.podajWlasciwosci(getActivity()).getBoolean(NIE_POKAZUJ_INFO_O_SZUMIE_MASKUJACYM, false) : true;
    // The masking-noise dialog takes over a not-heard press only at maximum intensity without
    // masking, if the user has not opted out and the dialog has not been shown yet. The test is
    // paused without changing the buttons, and the dialog resumes it.
    if (przyciskNieSlysze == widok && audiometria.czyMaxNatBezSzumuMaskujacego() && !niePokazujInfo && !pokazanoInfoOSzumieMaskujacym) {
      pokazanoInfoOSzumieMaskujacym = true;
      wstrzymajBadanie(false, true);
      final DialogFragment okno = new OknoInformacyjneOSzumieMaskujacym();
      okno.setTargetFragment(this, 0);
      okno.show(requireFragmentManager(), null);
    } else if (przyciskSlysze == widok || przyciskNieSlysze == widok) {
      rozpocznijBadanie();
      // The flag is true for not heard. onKeyDown passes the same flag for volume up.
      audiometria.zmienIntensywnoscDzwieku(przyciskNieSlysze == widok);
      if (czyWyswietlicPodpowiedz(przyciskNieSlysze == widok))
        Toast.makeText(getActivity(), getString(R.string.etykietaPodpowiedz), Toast.LENGTH_LONG).show();
    } else if (przyciskNaGranicySlyszenia == widok) {
      // Confirming a threshold sets the hint state to 5, so no more hints appear.
      audiometria.zatwierdzProg();
      nieWyswietlajPodpowiedzi();
    } else if (przyciskNastepny == widok || przyciskPoprzedni == widok) {
      rozpocznijBadanie();
      // true moves to the next frequency and false to the previous one.
      audiometria.zmienCzestotliwosc(przyciskNastepny == widok);
    } else if (przyciskStrPrawa == widok || przyciskStrLewa == widok) {
      rozpocznijBadanie();
      // The ear comes from the right radio button's checked state after the click.
      audiometria.zmienStrone(przyciskStrPrawa.isChecked());
    }//else if(przyciskStrPrawa == widok || przyciskStrLewa == widok)
  }//public void onClick(View widok)

  @Override
  public boolean onKeyDown(int kod, KeyEvent zdarzenie) {
    // Mute pauses the test but returns false, so the key is not reported as handled.
    if (kod == KeyEvent.KEYCODE_VOLUME_MUTE) {
      wstrzymajBadanie(badajPrzyWznowieniu, false);
      return false;
    } else if ((kod != KeyEvent.KEYCODE_VOLUME_DOWN && kod != KeyEvent.KEYCODE_VOLUME_UP))
      return false;
    else {
      // Volume keys start the test if needed and step the intensity, and the method returns true
      // to report the key as handled.
      rozpocznijBadanie();
      audiometria.zmienIntensywnoscDzwieku(kod == KeyEvent.KEYCODE_VOLUME_UP);
      return true;
    }
  }//public boolean onKeyDown(int kod, KeyEvent zdarzenie)

  /**
  Sprawdza, czy czas wyświetlić podpowiedź dla osoby wykonującej badanie działania panelu, po naciśnięciu przycisku określającego czy dźwięk jest słyszalny lub nie.

  @param nieSlysze informuje, czy naciśnięto przycisk, określający, iż badany nie słyszy dźwięku, czy też przycisk, określający iż badany słyszy dźwięk

  @return informuje, czy wyświetlić podpowiedź, czy nie
  */
  public boolean czyWyswietlicPodpowiedz(boolean nieSlysze) { //! Sprawdza, czy czas wyświetlić podpowiedź dla osoby wykonującej badanie, po naciśnięciu przycisku określającego czy dźwięk jest słyszalny lub nie
    // A mismatched press leaves the state as it is. Trace: heard gives 1, not heard gives 2, heard
    // gives 3, not heard gives 4, and the method returns true and resets to 2. From then on, each
    // further heard then not-heard pair shows the hint again.
    if (!nieSlysze && (stanWyswietleniaPodpowiedzi == 0 || stanWyswietleniaPodpowiedzi == 2))
      ++stanWyswietleniaPodpowiedzi;
    else if (nieSlysze && (stanWyswietleniaPodpowiedzi == 1 || stanWyswietleniaPodpowiedzi == 3))
      ++stanWyswietleniaPodpowiedzi;
    if (stanWyswietleniaPodpowiedzi == 4) {
      stanWyswietleniaPodpowiedzi = 2;
      return true;
    }
    return false;
  }//public boolean czyWyswietlicPodpowiedz(boolean nieSlysze)

  /**
  Wyłącza całkowicie wyświetlanie podpowiedzi dla osoby wykonującej badanie, po naciśnięciu przycisku określającego czy dźwięk jest słyszalny lub nie.
  */
  public void nieWyswietlajPodpowiedzi() { //! Wyłącza całkowicie wyświetlanie podpowiedzi dla osoby wykonującej badanie, po naciśnięciu przycisku określającego czy dźwięk jest słyszalny lub nie
    stanWyswietleniaPodpowiedzi = 5;
  }

  /**
  Uaktualnia stan przycisków wyboru strony (prawej lub lewej) zgodnie z aktualnie badaną stroną.
  */
  public void uaktualnijPrzyciski() { //! Uaktualnia stan przycisków wyboru strony zgodnie z aktualnie badaną stroną
    // widok is null until onCreateView runs, and so are the button fields, so they must not be
    // touched before then.
    if (widok != null) {
      // Side 0 checks the right button and side 1 the left one. Any other value leaves both
      // unchecked.
      przyciskStrPrawa.setChecked(audiometria.podajAktStrone() == 0);
      przyciskStrLewa.setChecked(audiometria.podajAktStrone() == 1);
    }
  }//public void uaktualnijPrzyciski()

  @Override
  public void przyAktualizacji(final Object nadawca) {
    // Called by the audiometry object after a change. The buttons are synced and the panel is
    // redrawn if it exists.
    uaktualnijPrzyciski();
    if (panelAudiometriiTonalnej != null)
      panelAudiometriiTonalnej.invalidate();
  }

  @Override
  public void przyZakonczeniuBadania(final Object nadawca) {
    // Stops the test and changes the buttons before the save starts. The save cannot be cancelled.
    wstrzymajBadanie(false, false);
    Toast.makeText(getActivity(), getString(R.string.etykietaBadanieZakonczone), Toast.LENGTH_SHORT).show();
    new ZapisDanychAudiometriiTonalnej(audiometria.podajDane(), wspKalib, rejestratorSzumu.podajSzumTla())
      .ustalMoznaAnulowac(false)
      .uruchom();
  }

  /**
   * Background task that saves one finished test and then reloads all saved tests for the results
   * view.
   */
  public static class ZapisDanychAudiometriiTonalnej extends BadanieSluchu.ZadanieWTle {
    protected final AudiometriaTonalna.Dane dane;
    protected final WspKalibMobile wspKalib;
    protected final RejestratorSzumu.SzumTla szumTla;
    protected final PrzegladanieWynikowFragment.WynikiBadan wynikiBadan = new PrzegladanieWynikowFragment.WynikiBadan();
    protected boolean powrotDoPoczatku = false;

    public ZapisDanychAudiometriiTonalnej(AudiometriaTonalna.Dane dane, WspKalibMobile wspKalib, RejestratorSzumu.SzumTla szumTla) {
      this.dane = dane;
      this.wspKalib = wspKalib;
      this.szumTla = szumTla;
    }

    @Override
    public boolean wykonajWTleZKontrolaBledu(Context kontekst) throws IOException {
      // An IOException from saving leaves this method, so the reload below does not run.
      Repozytorium.zapiszBadanie(kontekst, wspKalib, dane, szumTla, null, null);
      try {
        // A failure while reloading is not reported as an error. It only sets powrotDoPoczatku,
        // and the task still ends as a success.
        Repozytorium.wczytajBadania(kontekst, wynikiBadan);
      } catch (Exception e) {
        powrotDoPoczatku = true;
      }
      return true;
    }

    @Override
    public void przyZakonczeniuZSukcesem() {
      // After a good reload, the results view replaces this screen. Otherwise the whole back stack
      // is popped to its root.
      if (!powrotDoPoczatku) {
        final PrzegladanieWynikowFragment przegladanieWynikow = new PrzegladanieWynikowFragment();
        przegladanieWynikow.ustalArgumenty(podajAktywnosc(), wynikiBadan, true);
        BadanieSluchu.badanieSluchu.get().zamienFragment(przegladanieWynikow, true);
      } else //if(!powrotDoPoczatku)
        BadanieSluchu.badanieSluchu.get().getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }
  }

}//public class AudiometriaTonalnaFragment extends BadanieFragment
