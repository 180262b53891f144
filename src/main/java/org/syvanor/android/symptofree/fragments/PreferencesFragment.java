/*
 * Shows the settings screen and saves it: language, auto sync, temperature unit, default time and
 * an optional password, plus links to further setting pages. updateView reads the stored values
 * from SyvanorDataProviderDB and the default SharedPreferences, fills in the labels, and gives
 * each row a dialog or an action. Choices are held in fields until saveValues writes them back.
 * Saving happens in onPause, before each move to a sub-page, and from the save button. The fields
 * must therefore match what the checkboxes and dialogs show at those moments.
 */
package org.syvanor.android.symptofree.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import org.syvanor.android.symptofree.R;
import org.syvanor.android.symptofree.utils.AppHelper;
import org.syvanor.android.symptofree.utils.DataBox;
import org.syvanor.android.symptofree.utils.dba.SyvanorDataProviderDB;

public class PreferencesFragment extends Fragment {

    /**
     * These are rebuilt on every updateView. They are kept as fields so the item listeners can
     * close their own dialog after a choice.
     */
    private AlertDialog languageDialog;
    private AlertDialog tempFormatDialog;
    private AlertDialog defaultTimeDialog;

    /**
     * Index into both R.array.languagers (the shown names) and R.array.locales (the saved locale
     * codes), so the two arrays must be in the same order.
     */
    private int selectedLanguage;
    private boolean autoSync;
    private boolean pwEnabled;
    /**
     * 0 or 1 as an index into R.array.temp_format. Only index 1 is stored as useFahrenheit = 1.
     */
    private int selectedTempFormat;
    /**
     * Index into R.array.standard_time, stored as timeDefault.
     */
    private int selectedDefaultTime;
    private TextView prefTitle;

    /**
     * Set in updateView. saveValues fetches its own local instance instead.
     */
    private SharedPreferences prefs;
    private FragmentActivity activity;
    /**
     * In-memory copy of the stored password, where "" means none is set. Dialog handlers change
     * it, and saveValues writes it together with pwEnabled.
     */
    protected String password;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is only inflated here. All labels and listeners are attached later in
        // updateView, once getView() is available.
        View v = inflater.inflate(R.layout.preferences, container, false);
        // Cached as the Context for the database, SharedPreferences, dialogs and toasts.
        activity = getActivity();
        return v;

    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the whole screen from storage on each resume, so values saved in onPause come
        // back as the current state.
        updateView();
        // Assigned after updateView. That works because prefTitle is only read inside click
        // handlers, which run later.
        prefTitle = ((TextView) getView().findViewById(R.id.settingsTitle));
    }

    @Override
    public void onPause() {
        // Saves before the superclass pause, while getView() still returns the checkbox that
        // saveValues reads.
        saveValues();
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Adds one fixed string entry to the outgoing bundle before the superclass stores its own
        // state.
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
    }


    /**
     * Writes the current choices to both stores and then applies the chosen locale. It is called
     * from onPause and before each navigation.
     */
    private void saveValues() {
        // Read straight from the checkbox rather than trusting the field, since the box can be
        // toggled directly without the row listener.
        autoSync = ((CheckBox) getView().findViewById(R.id.checkBoxAutoSync)).isChecked();
        DataBox data =  new DataBox();
        data.setInt("languageId", selectedLanguage);
        data.setInt("autoSync", autoSync ? 1 : 0);
        // Index 1 is stored as 1, and anything else as 2. For example, index 0 saves 2, and
        // updateView reads 2 back as index 0.
        data.setInt("useFahrenheit", (selectedTempFormat == 1 ? 1 : 2));
        data.setInt("timeDefault", selectedDefaultTime);
        // The numeric preferences go to the app database through a DataBox.
        SyvanorDataProviderDB.getSimpleUniqueInstance(activity).updatePreferences(data);


        // Turns the chosen index into a locale code, e.g. selectedLanguage 2 saves locales[2]
        // under "langer".
        String[] supportedLocales = getResources().getStringArray(R.array.locales);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        prefs.edit().
                putString("langer", supportedLocales[selectedLanguage])
                .apply();
        // Runs after the "langer" write so that forceLocale sees the new choice.
        AppHelper.forceLocale(activity);

        // Saved on each call, so a password typed in the dialog lasts only once this runs.
        prefs.edit().putBoolean("pwEnabled", pwEnabled).putString("password", password).apply();

    }

    /**
     * Fills every label and attaches every listener. It is safe to call again, because each call
     * replaces the listeners and dialogs it created before.
     */
    private void updateView() {
        // DataBox values from the database drive language, sync, unit and time. The password
        // settings come from SharedPreferences.
        SyvanorDataProviderDB dba = SyvanorDataProviderDB.getSimpleUniqueInstance(activity);
        DataBox preferences = dba.getPreferences();
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);

        ((TextView) getView().findViewById(R.id.settingsTitle)).setText(R.string.s2292);

        ((TextView) getView().findViewById(R.id.pw_enable)).setText(R.string.s2362);
        ((TextView) getView().findViewById(R.id.password)).setText(R.string.s2363);

        //Language
        ((TextView) getView().findViewById(R.id.language)).setText(R.string.s1440);
        // The stored languageId must be a valid index into languagers and locales, or the lookups
        // below throw ArrayIndexOutOfBoundsException.
        selectedLanguage = preferences.getInt("languageId");
        ((TextView) getView().findViewById(R.id.languageDesc)).setText(
                getResources().getStringArray(R.array.languagers)[selectedLanguage]);
        AlertDialog.Builder builderLang = new AlertDialog.Builder(this.getView().getContext());
        builderLang.setTitle(getResources().getString(R.string.s1440));

        // Picking an item takes effect at once: the label and the field update, and the dialog
        // closes.
        builderLang.setSingleChoiceItems(R.array.languagers, selectedLanguage, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                ((TextView) getView().findViewById(R.id.languageDesc)).setText(
                        getResources().getStringArray(R.array.languagers)[which]);
                selectedLanguage = which;
                languageDialog.dismiss();
            }
        });
        // This button carries the cancel label but only closes the dialog. A choice already made
        // stays.
        builderLang.setPositiveButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        languageDialog = builderLang.create();
        // Both the title row and its description open the same dialog.
        getView().findViewById(R.id.language).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                languageDialog.show();
            }
        });
        getView().findViewById(R.id.languageDesc).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                languageDialog.show();
            }
        });

        //Auto Sync
        ((TextView) getView().findViewById(R.id.auto_sync)).setText(R.string.s2366);
        // Any stored value other than 1 shows as off.
        autoSync =  preferences.getInt("autoSync") == 1;
        ((CheckBox) getView().findViewById(R.id.checkBoxAutoSync)).setChecked(autoSync);

        // Tapping the row toggles the checkbox as if it were tapped itself, then copies its new
        // state into the field.
        getView().findViewById(R.id.auto_sync).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((CheckBox) getView().findViewById(R.id.checkBoxAutoSync)).performClick();
                autoSync = ((CheckBox) getView().findViewById(R.id.checkBoxAutoSync)).isChecked();

            }
        });

        //TempFormat
        ((TextView) getView().findViewById(R.id.tempFormat)).setText(R.string.s2370);
        // Maps the stored code to a list index: 1 gives index 1, and any other value (0, 2, ...)
        // gives index 0.
        int tempFormat =  preferences.getInt("useFahrenheit") == 1 ? 1: 0;
        selectedTempFormat = tempFormat;
        if(tempFormat >= 0 && tempFormat < 2)
            ((TextView) getView().findViewById(R.id.tempFormatDesc)).setText(
                    getResources().getStringArray(R.array.temp_format)[selectedTempFormat]); //Val != 1 => Default Celsius
        else
            ((TextView) getView().findViewById(R.id.tempFormatDesc)).setText(
                    getResources().getStringArray(R.array.temp_format)[0]); //Default Celsius
        // Built like the language dialog, using the same immediate-select pattern.
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getView().getContext());
        builder.setTitle(getResources().getString(R.string.s2370));
        builder.setSingleChoiceItems(R.array.temp_format, selectedTempFormat, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((TextView) getView().findViewById(R.id.tempFormatDesc)).setText(
                        getResources().getStringArray(R.array.temp_format)[which]);
                selectedTempFormat = which;
                tempFormatDialog.dismiss();
            }
        });
        builder.setPositiveButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        tempFormatDialog = builder.create();
        // Besides opening the dialog, these rows also switch the header text.
        getView().findViewById(R.id.tempFormat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tempFormatDialog.show();
                prefTitle.setText(R.string.s2265);
            }
        });
        getView().findViewById(R.id.tempFormatDesc).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tempFormatDialog.show();
                prefTitle.setText(R.string.s2265);
            }
        });
        //Expert Mode
        ((TextView) getView().findViewById(R.id.expert_mode)).setText(R.string.s2246);
        // This row only changes the header text.
        getView().findViewById(R.id.expert_mode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prefTitle.setText(R.string.s2267);
            }
        });
        //Default Standard Time
        ((TextView) getView().findViewById(R.id.defaultTime)).setText(R.string.s2235);
        // Must be a valid index into R.array.standard_time, or the label lookup below throws.
        selectedDefaultTime = preferences.getInt("timeDefault");
        ((TextView) getView().findViewById(R.id.defaultTimeDesc)).setText(
                getResources().getStringArray(R.array.standard_time)[selectedDefaultTime]); //Default
        // Its title uses a different string from the row label set above.
        AlertDialog.Builder builderTime = new AlertDialog.Builder(this.getView().getContext());
        builderTime.setTitle(getResources().getString(R.string.s2425));
        builderTime.setSingleChoiceItems(R.array.standard_time, selectedDefaultTime, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((TextView) getView().findViewById(R.id.defaultTimeDesc)).setText(
                        getResources().getStringArray(R.array.standard_time)[which]);
                selectedDefaultTime = which;
                // Uses the dialog passed in, which is the same object as defaultTimeDialog.
                dialog.dismiss();
            }
        });
        builderTime.setPositiveButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        defaultTimeDialog = builderTime.create();

        getView().findViewById(R.id.defaultTime).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                defaultTimeDialog.show();
                prefTitle.setText(R.string.s2270);
            }
        });
        getView().findViewById(R.id.defaultTimeDesc).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                defaultTimeDialog.show();
                prefTitle.setText(R.string.s2270);
            }
        });

        //Anonymous Links
        ((TextView) getView().findViewById(R.id.anon_links)).setText(R.string.s1350);
        // Like the expert-mode row, this only swaps the header text.
        getView().findViewById(R.id.anon_links).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prefTitle.setText(R.string.s2263);
            }
        });

        //Password Protect
        pwEnabled = prefs.getBoolean("pwEnabled", false) ;
        ((CheckBox)getView().findViewById(R.id.checkbox_pw_enable)).setChecked(pwEnabled);
        // Tapping the row toggles the checkbox, which then runs the change listener below.
        getView().findViewById(R.id.pw_enable).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((CheckBox) getView().findViewById(R.id.checkbox_pw_enable)).performClick();
            }
        });
        ((CheckBox)getView().findViewById(R.id.checkbox_pw_enable)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning protection on opens the password dialog at once. Turning it off only
                // clears the flag and keeps the stored password text.
                pwEnabled = isChecked;
                if(isChecked) getView().findViewById(R.id.password).performClick();
            }
        });

        // Loaded before any dialog can open, so the cancel checks below compare against the stored
        // value.
        password = prefs.getString("password", "");
        getView().findViewById(R.id.password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A new dialog with two masked fields is built on each tap. The second field must
                // match the first.
                AlertDialog.Builder builderPassword = new AlertDialog.Builder(activity);
                final EditText pwfield = new EditText(activity);
                pwfield.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                final EditText pwfieldValid = new EditText(activity);
                pwfieldValid.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                LinearLayout linearLayout = new LinearLayout(activity);
                linearLayout.setOrientation(LinearLayout.VERTICAL);
                linearLayout.addView(pwfield);
                linearLayout.addView(pwfieldValid);
                builderPassword.setView(linearLayout);
                builderPassword.setCancelable(true);
                // Back or a tap outside leaves protection on only with a password to ask for.
                builderPassword.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (password.equals("")) ((CheckBox)getView().findViewById(R.id.checkbox_pw_enable)).setChecked(false);
                    }
                });
                builderPassword.setTitle(R.string.s2363);
                // Both buttons get null listeners here. Their real handlers are set in onShow,
                // which replaces the default click-then-dismiss, so a mismatch can keep the dialog
                // open.
                builderPassword.setNegativeButton(android.R.string.cancel, null);
                builderPassword.setNeutralButton(android.R.string.ok,null);
                final AlertDialog dialog = builderPassword.create();

                // Buttons exist only after the dialog is shown, so their listeners can only be
                // swapped in here.
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {
                        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Clearing the password and unchecking the box turns protection
                                // off. Unchecking runs the change listener with false, which
                                // clears pwEnabled.
                                password = "";
                                ((CheckBox)getView().findViewById(R.id.checkbox_pw_enable)).setChecked(false);
                                dialog.dismiss();
                            }
                        });

                        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View view) {
                                String passwordNew = pwfield.getText().toString();
                                String passwordValid = pwfieldValid.getText().toString();
                                // On a mismatch only a toast appears. The dialog stays open and
                                // password is left unchanged.
                                if (!passwordNew.equals(passwordValid)){
                                    Toast toast = Toast.makeText(activity,R.string.password_not_valid, Toast.LENGTH_LONG);
                                    // Offsets the toast by half the screen height from the top,
                                    // e.g. 960 px on a 1920 px tall screen, about mid-screen.
                                    toast.setGravity(Gravity.TOP, 0, getResources().getDisplayMetrics().heightPixels/2);
                                    toast.show();
                                }
                                else {
                                    password = passwordNew;
                                    // Two matching empty fields count as no password, so
                                    // protection is switched off.
                                    if (password.equals("")){
                                        ((CheckBox)getView().findViewById(R.id.checkbox_pw_enable)).setChecked(false);
                                    }
                                    dialog.dismiss();
                                }
                            }
                        });
                    }
                });

                dialog.show();
            }
        });


        //MORE

        //Personal Settings
        ((TextView) getView().findViewById(R.id.persSettings)).setText(R.string.s2255);
        getView().findViewById(R.id.persSettings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves first, because the replacement below moves this fragment out of view.
                saveValues();
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                // Swaps in the new page in place of this fragment's parent container, using that
                // container's id. The back stack entry lets Back return here.
                transaction.replace(((View) getView().getParent()).getId(), new PersSettingsFragment());
                transaction.addToBackStack(null);
                transaction.commitAllowingStateLoss();
            }
        });

        //Profile
        ((TextView) getView().findViewById(R.id.profile)).setText(R.string.s1330);
        getView().findViewById(R.id.profile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveValues();
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.replace(((View) getView().getParent()).getId(), new ProfileFragment());
                transaction.addToBackStack(null);
                transaction.commitAllowingStateLoss();
            }
        });

        //Legal
        ((TextView) getView().findViewById(R.id.legal)).setText(R.string.s1249);
        getView().findViewById(R.id.legal).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveValues();
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.replace(((View) getView().getParent()).getId(), new LegalFragment());
                transaction.addToBackStack(null);
                transaction.commitAllowingStateLoss();
            }
        });

        // Saves, then either refreshes the screens in place or leaves, depending on the layout.
        getView().findViewById(R.id.saveBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveValues();
                // When the activity has a frame_more2 view, the MoreFragment in frame_more is
                // refreshed and this screen reloads from storage. Otherwise Back closes this
                // screen.
                if (activity.findViewById(R.id.frame_more2) != null) {
                    Fragment fragment = getFragmentManager().findFragmentById(R.id.frame_more);
                    if (fragment instanceof MoreFragment) {
                        ((MoreFragment)fragment).updateView();
                    }
                    updateView();
                } else {
                    activity.onBackPressed();
                }
            }
        });

    }

}
