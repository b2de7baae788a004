/*
 * Password change of the account signed in last: takes the old and the new password and asks the
 * results server to change it; a toast tells the result, and the sign-in dialog comes back.
 */
package mobile.prinovia.ustawienia;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.IOException;

import mobile.prinovia.BadanieSluchu;
import mobile.prinovia.R;
import mobile.prinovia.baza.BazaDanychSerwer;

public class ZmianaHaslaFragment extends DialogFragment {

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		// The old and the new password fields are stacked vertically in widok below.
		final EditText stare = new EditText(getActivity());
		// Each field has its own id, so each keeps its own text when the dialog is rebuilt.
		stare.setId(R.id.okienkoEdycjiHaslo);
		stare.setHint(R.string.podpowiedzStareHaslo);
		stare.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		final EditText nowe = new EditText(getActivity());
		nowe.setId(R.id.okienkoEdycjiNoweHaslo);
		nowe.setHint(R.string.podpowiedzNoweHaslo);
		nowe.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		final LinearLayout widok = new LinearLayout(getActivity());
		widok.setOrientation(LinearLayout.VERTICAL);
		widok.addView(stare);
		widok.addView(nowe);
		// The login is read once, when the dialog is built, and is sent as it is to zmienHaslo,
		// null included.
		final String login = BadanieSluchu.podajWlasciwosci(getActivity()).getString("prinoviaLogin", null);
		final AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
		adb.setTitle(R.string.tytulZmianaHasla);
		adb.setView(widok);
		adb.setPositiveButton(R.string.przyciskOk, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				// Both passwords are read on the main thread before the task starts.
				final String stareHaslo = stare.getText().toString();
				final String noweHaslo = nowe.getText().toString();
				// The failure path of this task shows the sign-in dialog again.
				new UstawieniaSynchronizacja.ZadanieWTle(getActivity()) {
					@Override
					protected boolean wykonajWTle() throws IOException {
						// The boolean answer of zmienHaslo is the task's result.
						return new BazaDanychSerwer(this.context).zmienHaslo(login, stareHaslo, noweHaslo);
					}

					@Override
					protected void zakonczZSukcesem() {
						// The stored password under "prinoviaHaslo" is removed, since the server
						// now expects the new one. The sign-in dialog shown next then has no old
						// password to use.
						BadanieSluchu.podajWlasciwosci(this.context).edit().remove("prinoviaHaslo").apply();
						Toast.makeText(this.context, R.string.etykietaHasloZmienione, Toast.LENGTH_LONG).show();
						((UstawieniaSynchronizacja) this.context).pokazLogowanie();
					}
				}.uruchom();
			}
		});
		// Cancel, success and failure all lead back to sign-in.
		adb.setNegativeButton(R.string.przyciskAnuluj, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				((UstawieniaSynchronizacja) getActivity()).pokazLogowanie();
			}
		});
		return adb.create();
	}

	/**
	 * Back or a touch outside the dialog returns to sign-in as well.
	 */
	@Override
	public void onCancel(final DialogInterface dialog) {
		((UstawieniaSynchronizacja) getActivity()).pokazLogowanie();
	}
}
