/*
 * Password reminder: takes the account's e-mail and asks the results server to send the password
 * to it; a toast tells the result, and the sign-in dialog comes back.
 */
package mobile.prinovia.ustawienia;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import java.io.IOException;

import mobile.prinovia.BadanieSluchu;
import mobile.prinovia.R;
import mobile.prinovia.baza.BazaDanychSerwer;

public class PrzypomnienieHaslaFragment extends DialogFragment {

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		// The field starts with the login stored under "prinoviaLogin". A null leaves it empty.
		final EditText email = new EditText(getActivity());
		// With a view id, the typed text survives when the dialog is rebuilt.
		email.setId(R.id.okienkoEdycjiLogin);
		email.setHint(R.string.podpowiedzEmail);
		email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		email.setText(BadanieSluchu.podajWlasciwosci(getActivity()).getString("prinoviaLogin", null));
		final AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
		adb.setTitle(R.string.tytulPrzypomnienieHasla);
		adb.setView(email);
		adb.setPositiveButton(R.string.przyciskOk, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				// The address is read here, on the main thread, before the task starts, so the
				// background work never touches the view.
				final String adres = email.getText().toString();
				// This is the task of UstawieniaSynchronizacja, whose failure path shows the
				// sign-in dialog again. Success does the same below, so either way the user
				// returns to sign-in.
				new UstawieniaSynchronizacja.ZadanieWTle(getActivity()) {
					@Override
					protected boolean wykonajWTle() throws IOException {
						return new BazaDanychSerwer(this.context).przypomnijHaslo(adres);
					}

					@Override
					protected void zakonczZSukcesem() {
						// Casts the context to UstawieniaSynchronizacja, so the dialog must be
						// shown by that activity.
						Toast.makeText(this.context, R.string.etykietaHasloWyslane, Toast.LENGTH_LONG).show();
						((UstawieniaSynchronizacja) this.context).pokazLogowanie();
					}
				}.uruchom();
			}
		});
		// Cancel returns to sign-in, just as success and failure do.
		adb.setNegativeButton(R.string.przyciskAnuluj, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				((UstawieniaSynchronizacja) getActivity()).pokazLogowanie();
			}
		});
		return adb.create();
	}

	/**
	 * Back or a touch outside the dialog also returns to sign-in.
	 */
	@Override
	public void onCancel(final DialogInterface dialog) {
		((UstawieniaSynchronizacja) getActivity()).pokazLogowanie();
	}
}
