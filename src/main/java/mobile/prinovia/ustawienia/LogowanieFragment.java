/*
 * Shows a login dialog for the app's own e-mail account, prefilled from the default
 * SharedPreferences. It validates the input locally, then hands it to LogujNaSerwer, a background
 * task that registers the account on the server, records it, checks verification and runs a
 * synchronization. The OK button is wired in onShow so that onClick can keep the dialog open on
 * bad input. Cancel and Back finish the whole host activity. The two link-style texts close this
 * dialog and open the password reminder or password change dialog instead.
 */
package mobile.prinovia.ustawienia;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import java.io.IOException;

import mobile.prinovia.R;
import mobile.prinovia.baza.BazaDanychSerwer;
import mobile.prinovia.baza.SynchronizacjaDanych;

public class LogowanieFragment extends DialogFragment implements
        View.OnClickListener {
    public static final String KLUCZ_STANBAZOWY = "kluczStanBazowy";

    protected EditText login;
    protected EditText haslo;
    protected View widok;
    /**
     * Set in onShow and null before that, so onClick can only match it once the dialog is visible.
     */
    protected Button przyciskOk;

    @Override
    @SuppressLint("InflateParams")
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
        adb.setTitle(R.string.tytulWlasciwosciLogowanie);

        widok = getActivity().getLayoutInflater().inflate(R.layout.logowanie,
                null);
        adb.setView(widok);

        login = (EditText) widok.findViewById(R.id.okienkoEdycjiLogin);
        haslo = (EditText) widok.findViewById(R.id.okienkoEdycjiHaslo);
        CheckBox pokazHaslo = (CheckBox) widok
                .findViewById(R.id.opcjaPokazHaslo);
        TekstWybieralny przypomnijHaslo = (TekstWybieralny) widok.findViewById(R.id.przypomnijHaslo);
        TekstWybieralny zmianaHasla = (TekstWybieralny) widok.findViewById(R.id.zmienHaslo);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        login.setText(pref.getString("prinoviaLogin", null));
        haslo.setText(pref.getString("prinoviaHaslo", null));
        // The hint template carries a %%nazwa placeholder that is replaced with the app name.
        haslo.setHint(getString(R.string.podpowiedzHaslo).replace("%%nazwa", getString(R.string.nazwaAplikacji)));
        // With a remembered login, the cursor starts in the password field.
        if(pref.getString("prinoviaLogin", null) != null) {
            haslo.requestFocus();
        }

        pokazHaslo
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        // Keeps TYPE_CLASS_TEXT and toggles only the variation between visible and
                        // masked password.
                        int format = (isChecked ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                                : InputType.TYPE_TEXT_VARIATION_PASSWORD)
                                | InputType.TYPE_CLASS_TEXT;

                        haslo.setInputType(format);
                    }
                });

        przypomnijHaslo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
                PrzypomnienieHaslaFragment dialog = new PrzypomnienieHaslaFragment();
                dialog.show(getActivity().getSupportFragmentManager(), null);
            }
        });

        zmianaHasla.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
                ZmianaHaslaFragment dialog = new ZmianaHaslaFragment();
                dialog.show(getActivity().getSupportFragmentManager(), null);
            }
        });

        // No listener is set here; the real handler is attached in onShow, so a click skips
        // AlertDialog's default path, which dismisses after any button press.
        adb.setPositiveButton(R.string.przyciskOk, null);

        adb.setNegativeButton(R.string.przyciskAnuluj,
                new Dialog.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getActivity().finish();
                    }
                });

        adb.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Back finishes the activity, and returning false still lets the dialog handle the
                // key normally.
                if (keyCode == KeyEvent.KEYCODE_BACK)
                    getActivity().finish();

                return false;
            }
        });

        AlertDialog ad = adb.create();
        ad.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface di) {
                // The button exists only once the dialog is shown, so it is fetched here and not
                // in onCreateDialog.
                przyciskOk = (((AlertDialog) getDialog())
                        .getButton(AlertDialog.BUTTON_POSITIVE));
                przyciskOk.setOnClickListener(LogowanieFragment.this);
            }
        });
        ad.setInverseBackgroundForced(true);
        // Touches outside are ignored, so the only exits are OK, Cancel, Back or the two links.
        ad.setCanceledOnTouchOutside(false);

        return ad;
    }


    @Override
    public void onClick(View v) {
        if(przyciskOk==v) {
            boolean loginBlad;
            boolean hasloBlad = false;

            if(login.getText() == null || !Patterns.EMAIL_ADDRESS.matcher(login.getText()).matches()) {
                loginBlad = true;
            }
            else {
                loginBlad = false;
            }

            // Passwords shorter than five characters are rejected; exactly five passes.
            if(haslo.getText() == null || haslo.getText().length()<5) {
                hasloBlad = true;
            }
            else {
                hasloBlad = false;
            }

            if(hasloBlad) {
                haslo.setError(getString(R.string.etykietaZaKrotkieHaslo));
                haslo.requestFocus();
            }

            // Checked after the password so that, when both are wrong, focus ends on the login
            // field.
            if(loginBlad) {
                login.setError(getString(R.string.etykietaNiepoprawnyEmail));
                login.requestFocus();
            }

            if(!loginBlad && !hasloBlad) {
                // The task runs with the activity as context and no token. The dialog closes at
                // once without waiting for the server.
                new LogujNaSerwer(getActivity(), login.getText().toString(), "mobile.prinovia", haslo.getText().toString(), null).uruchom();
                getDialog().dismiss();
            }
        }
    }

    /**
     * Takes an account name, type, password and token; the branch taken in wykonajWTle depends on
     * the type.
     */
    public static class LogujNaSerwer extends UstawieniaSynchronizacja.ZadanieWTle {
        protected String nazwaKonta;
        protected String typKonta;
        protected String haslo;
        protected String zeton;
        /**
         * Set by wykonajWTle and read by zakonczZSukcesem; it stays false for external account
         * types.
         */
        protected boolean zweryfikowane;

        public LogujNaSerwer(Context context, String nazwaKonta, String typKonta, String haslo, String zeton) {
            super(context);
            this.nazwaKonta = nazwaKonta;
            this.typKonta = typKonta;
            this.haslo = haslo;
            this.zeton = zeton;
        }

        @Override
        protected boolean wykonajWTle() throws IOException {
            BazaDanychSerwer baza = new BazaDanychSerwer(context);
            String hasloAndroid;

            // External account types: register with dodajKonto, whose result is passed to
            // ustalKonto as the account's password, then synchronize.
            if ("com.facebook.auth.login".endsWith(typKonta) || "com.google".equals(typKonta)) {
                hasloAndroid = baza.dodajKonto(nazwaKonta, typKonta, haslo, zeton);
                if (hasloAndroid != null) {
                    baza.ustalKonto(nazwaKonta, typKonta, hasloAndroid);
                    new SynchronizacjaDanych(context).synchronizuj();
                }
                // True only when dodajKonto returned a non-null value.
                return hasloAndroid != null;
            } else if (typKonta == "mobile.prinovia") {
                hasloAndroid = baza.dodajKonto(nazwaKonta, typKonta, haslo, zeton);

                if (hasloAndroid != null) {
                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                    // Remembers the login but removes any stored password, so the dialog prefills
                    // only the e-mail next time.
                    pref.edit().putString("prinoviaLogin", nazwaKonta).commit();
                    pref.edit().remove("prinoviaHaslo").commit();

                    baza.ustalKonto(nazwaKonta, typKonta, hasloAndroid);

                    // The verification state is cached in preferences, and an unverified account
                    // triggers a verification e-mail on each successful login.
                    zweryfikowane = baza.sprawdzCzyKontoZweryfikowane();
                    pref.edit().putBoolean("kontoZweryfikowane", zweryfikowane).commit();
                    if(!zweryfikowane)
                        baza.wyslijEmailZLinkiemWeryfikacyjnym();

                    new SynchronizacjaDanych(context).synchronizuj();
                }
                return hasloAndroid != null;
            }

            // Any other account type does nothing and reports failure.
            return false;
        }

        @Override
        protected void zakonczZSukcesem() {
            // The toast puts the login in place of %%login and appears only for the app's own
            // unverified accounts.
            if(!zweryfikowane && typKonta == "mobile.prinovia") {
                String info = context.getString(R.string.informacjaOWyslaniuLinkaWeryfikujacego).replace("%%login", nazwaKonta);
                Toast.makeText(context, info, Toast.LENGTH_LONG).show();
            }
            // Calls zakoncz(true) on the static UstawieniaSynchronizacja.ustawieniaSynchronizacja.
            UstawieniaSynchronizacja.ustawieniaSynchronizacja.zakoncz(true);
        }

    }
}
