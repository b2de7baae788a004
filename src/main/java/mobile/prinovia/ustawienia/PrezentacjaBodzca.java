/*
 * Lets the user pick one of three stimulus modes, stored as 0, 1 or 2 under "prezentacjaBodzca" in
 * the "wlasciwosci" preferences, plus a manual-stimulus flag stored under "bodziecManualny". The
 * outer class creates the dialog, and a0 builds its view from the stored values. The class's
 * single onClick handles every control: the radios enable or disable the switch, OK writes both
 * values and calls finish on Q(), and Cancel calls finish without writing.
 */
package mobile.prinovia.ustawienia;

import a3.f_2;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.Switch;

import androidx.fragment.app.l_2;
import androidx.fragment.app.n_2;
import androidx.fragment.app.v_2;

import d.h_2;

import mobile.prinovia.BadanieSluchu;
import mobile.prinovia.R;

public class PrezentacjaBodzca extends v_2
{
    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The dialog is created only on a fresh start, when savedInstanceState is null, not on
        // re-creation.
        if (savedInstanceState == null)
            new StimulusPresentationDialog().c0(m());
    }

    public static class StimulusPresentationDialog extends n_2 implements View.OnClickListener
    {
        public RadioButton radioAutomatic, radioBinaural, radioAdvanced;
        public Switch manualStimulusSwitch;
        public Button okButton, cancelButton;
        /**
         * This is the fallback when no mode is stored, so the first radio starts checked. It is
         * also the mode saved if no radio is checked.
         */
        public static final int defaultMode = 0;
        
        @Override
        public final Dialog a0(Bundle savedInstanceState)
        {
            l_2 builder = new l_2(Q());
            h_2 params = (h_2) builder.b;
            params.d = u(R.string.tytulWlasciwosciPrezentacjaBodzca);
            View dialogView = Q().getLayoutInflater().inflate(R.layout.prezentacja_bodzca, null);
            
            SharedPreferences properties = R().getSharedPreferences("wlasciwosci", 0);
            radioAutomatic = dialogView.findViewById(R.id.opcjaPrezentacjaBodzcaAutomatyczna);
            // Each radio reads the same int and is checked only when it equals its own index. A
            // stored value outside 0 to 2 leaves no radio checked.
            radioAutomatic.setChecked(properties.getInt("prezentacjaBodzca", defaultMode) == 0);
            radioAutomatic.setOnClickListener(this);
            
            radioBinaural = dialogView.findViewById(R.id.opcjaPrezentacjaBodzcaObuuszna);
            radioBinaural.setChecked(properties.getInt("prezentacjaBodzca", defaultMode) == 1);
            radioBinaural.setOnClickListener(this);

            radioAdvanced = dialogView.findViewById(R.id.opcjaPrezentacjaBodzcaZaawansowana);
            radioAdvanced.setChecked(properties.getInt("prezentacjaBodzca", defaultMode) == 2);
            radioAdvanced.setOnClickListener(this);

            manualStimulusSwitch = dialogView.findViewById(R.id.przelacznikBodziecManualny);
            // The label is a template whose "%%opcja" placeholder is replaced by the option's
            // name.
            manualStimulusSwitch.setText(u(R.string.etykietaSzablonDlaInfoOWersjiPro).replace("%%opcja", u(R.string.etykietaBodziecManualny)));
            manualStimulusSwitch.setChecked(properties.getBoolean("bodziecManualny", false));
            manualStimulusSwitch.setOnClickListener(this);
            // The switch starts disabled when mode 0 is selected, the same rule onClick applies
            // later.
            manualStimulusSwitch.setEnabled(! radioAutomatic.isChecked());
            
            okButton = dialogView.findViewById(R.id.przyciskOk);
            okButton.setOnClickListener(this);
            cancelButton = dialogView.findViewById(R.id.przyciskAnuluj);
            cancelButton.setOnClickListener(this);
            
            params.j = dialogView;
            // Any dismissal also calls finish on Q(), not only the OK and Cancel buttons.
            params.f = new DialogInterface.OnDismissListener()
                {
                    @Override
                    public void onDismiss(DialogInterface dialog) { Q().finish(); }
                };
            
            final d.l_2 dialog = builder.a();
            // Touches outside the dialog do not cancel it.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setOnShowListener(new f_2(dialog, 1));

            return dialog;
        }

        @Override
        public final void onClick(View view)
        {
            if (view == radioAutomatic || view == radioBinaural || view == radioAdvanced)
            {
                // Mode 0 disables the switch, and modes 1 and 2 enable it. The checked state is
                // left unchanged, so a stored true is saved again even while the switch is
                // disabled.
                manualStimulusSwitch.setEnabled(view == radioAutomatic ? false : true);
            }
            else if (view == manualStimulusSwitch)
            {
                // Manual stimulus is only available in the pro version, so the switch stays off
                BadanieSluchu.openAppPage(R(), "mobile.prinovia.pro");
                // A click has already toggled the switch, so it is forced back off. As a result,
                // true is saved only when it was already stored.
                manualStimulusSwitch.setChecked(false);
            }
            else if (view == okButton)
            {
                SharedPreferences.Editor editor = R().getSharedPreferences("wlasciwosci", 0).edit();
                // The first checked radio wins. For example, if the second radio is checked the
                // mode is 1, and if none is checked it is defaultMode, 0.
                int mode = radioAutomatic.isChecked() ? 0 : (radioBinaural.isChecked() ? 1 : (radioAdvanced.isChecked() ? 2 : defaultMode));
                editor.putInt("prezentacjaBodzca", mode);
                editor.putBoolean("bodziecManualny", manualStimulusSwitch.isChecked());
                // apply commits the edit asynchronously, but the new values are visible to readers
                // at once.
                editor.apply();
                Q().finish();
            }
            else if (view == cancelButton)
            {
                // Nothing is written, so the previously stored values stay.
                Q().finish();
            }
        }
    }
}
