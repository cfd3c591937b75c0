/*
 * Edits any number of named profiles, each a group of six text settings stored in the default
 * SharedPreferences under keys "perfil<i>_<field>", with the profile count under "perfil_c".
 * onCreate rebuilds one section per stored slot through addProfileSection. The adic_perfil
 * preference appends a new slot after rejecting a duplicate name. Each section's remove entry
 * shifts the later slots down by one, deletes the last slot and restarts the activity, so slot
 * numbers stay contiguous from 0 to perfil_c-1.
 */
package br.com.selvotor.ss.sig;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.Toast;

public class ConfigPreference extends PreferenceActivity {

	/**
	 * Shared by all sections and listeners; it is set in onCreate before any section is built.
	 */
	SharedPreferences prefs;

	/**
	 * Adds one category for a slot key such as "perfil2", titled with that slot's stored name. The
	 * category holds six EditTextPreferences keyed by the slot prefix plus a field suffix,
	 * followed by a remove entry.
	 */
	public void addProfileSection(final String profile) {

		final PreferenceScreen prefScreen = getPreferenceScreen();
		final PreferenceCategory prefCategory = new PreferenceCategory(prefScreen.getContext());
		String title = prefs.getString(profile+"_nome", "");
		prefCategory.setTitle(title);

		prefScreen.addPreference(prefCategory);

		EditTextPreference codigoUnNegocioEditTextPref = new EditTextPreference(prefScreen.getContext());
		// The key ties this editor to its stored value, so the preference framework saves edits
		// under the slot's _cod_un key.
		codigoUnNegocioEditTextPref.setKey(profile+"_cod_un");
		codigoUnNegocioEditTextPref.setDefaultValue("");
		codigoUnNegocioEditTextPref.setSelectable(true);
		codigoUnNegocioEditTextPref.getEditText().setSingleLine(true);
		codigoUnNegocioEditTextPref.setTitle("Código Unidade de Négocio");
		codigoUnNegocioEditTextPref.setDialogTitle("Código Unidade de Négocio");

		String value = prefs.getString(profile+"_cod_un", "");

		// An empty value shows a prompt as the summary instead of a blank line.
		codigoUnNegocioEditTextPref.setSummary(value==null||value.length()==0 ? "Por favor preencha o Código da Unidade de Négocio" : value);

		codigoUnNegocioEditTextPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Returning true lets the new value be saved; the summary is updated by hand
				// because it was set from the old value above.
				preference.setSummary(newValue.toString());
				return true;
			}
		});

		prefCategory.addPreference(codigoUnNegocioEditTextPref);

		EditTextPreference codigoRepEditTextPref = new EditTextPreference(prefScreen.getContext());
		codigoRepEditTextPref.setKey(profile+"_cod_rep");
		codigoRepEditTextPref.setDefaultValue("");
		codigoRepEditTextPref.setSelectable(true);
		codigoRepEditTextPref.getEditText().setSingleLine(true);
		codigoRepEditTextPref.setTitle("Código Representante");
		codigoRepEditTextPref.setDialogTitle("Código Representante");

		value = prefs.getString(profile+"_cod_rep", "");
		codigoRepEditTextPref.setSummary(value==null||value.length()==0 ? "Por favor preencha o Código de Representante" : value);

		codigoRepEditTextPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				preference.setSummary(newValue.toString());
				return true;
			}
		});

		prefCategory.addPreference(codigoRepEditTextPref);


		EditTextPreference codigoProEditTextPref = new EditTextPreference(prefScreen.getContext());
		// Same pattern as the fields above, stored under the slot's _cod_pro key.
		codigoProEditTextPref.setKey(profile+"_cod_pro");
		codigoProEditTextPref.setDefaultValue("");
		codigoProEditTextPref.setSelectable(true);
		codigoProEditTextPref.getEditText().setSingleLine(true);
		codigoProEditTextPref.setTitle("Código Promotor");
		codigoProEditTextPref.setDialogTitle("Código Promotor");

		value = prefs.getString(profile+"_cod_pro", "");
		codigoProEditTextPref.setSummary(value==null||value.length()==0 ? "Por favor preencha o Código Promotor" : value);

		codigoProEditTextPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				preference.setSummary(newValue.toString());
				return true;
			}
		});

		prefCategory.addPreference(codigoProEditTextPref);

		EditTextPreference codigoArmazemEditTextPref = new EditTextPreference(prefScreen.getContext());
		codigoArmazemEditTextPref.setKey(profile+"_cod_arm");
		codigoArmazemEditTextPref.setDefaultValue("");
		codigoArmazemEditTextPref.setSelectable(true);
		codigoArmazemEditTextPref.getEditText().setSingleLine(true);
		codigoArmazemEditTextPref.setTitle("Código de Armazem");
		codigoArmazemEditTextPref.setDialogTitle("Código de Armazem");

		value = prefs.getString(profile+"_cod_arm", "");
		codigoArmazemEditTextPref.setSummary(value==null||value.length()==0 ? "Por favor preencha o Código de Armazem" : value);

		codigoArmazemEditTextPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				preference.setSummary(newValue.toString());
				return true;
			}
		});

		prefCategory.addPreference(codigoArmazemEditTextPref);

		EditTextPreference codigoDivisaoEditTextPref = new EditTextPreference(prefScreen.getContext());
		codigoDivisaoEditTextPref.setKey(profile+"_cod_div");
		codigoDivisaoEditTextPref.setDefaultValue("");
		codigoDivisaoEditTextPref.setSelectable(true);
		codigoDivisaoEditTextPref.getEditText().setSingleLine(true);
		codigoDivisaoEditTextPref.setTitle("Código de Divisão");
		codigoDivisaoEditTextPref.setDialogTitle("Código de Divisão");

		value = prefs.getString(profile+"_cod_div", "");
		codigoDivisaoEditTextPref.setSummary(value==null||value.length()==0 ? "Por favor preencha o Código de Divisão" : value);

		codigoDivisaoEditTextPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				preference.setSummary(newValue.toString());
				return true;
			}
		});

		prefCategory.addPreference(codigoDivisaoEditTextPref);

		EditTextPreference servidorEditTextPref = new EditTextPreference(prefScreen.getContext());
		servidorEditTextPref.setKey(profile+"_url");
		servidorEditTextPref.setDefaultValue("");
		servidorEditTextPref.setSelectable(true);
		servidorEditTextPref.getEditText().setSingleLine(true);
		servidorEditTextPref.setTitle("Endereço do Servidor");
		servidorEditTextPref.setDialogTitle("Endereço do Servidor");
		// The hint shows the host:port format this setting is expected to hold.
		servidorEditTextPref.getEditText().setHint("servidor:porta");

		value = prefs.getString(profile+"_url", "");
		servidorEditTextPref.setSummary(value==null||value.length()==0 ? "Por favor preencha o endereço do servidor" : value);

		servidorEditTextPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				preference.setSummary(newValue.toString());
				return true;
			}
		});

		prefCategory.addPreference(servidorEditTextPref);

		// A clickable entry with no key or stored value, used only as this section's remove
		// button.
		Preference btRemover = new Preference(prefScreen.getContext());
		btRemover.setTitle("Remover perfil "+title);

		btRemover.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {

				// After count-- the value is both the new profile total and the index of the last
				// slot, which is the one deleted below.
				int count = prefs.getInt("perfil_c", 0);
				count--;

				// The slot number follows the "perfil" prefix, so "perfil12" gives 12.
				int index = Integer.parseInt(profile.substring("perfil".length()), 10);

				prefScreen.removePreference(prefCategory);

				// Reads in the loop go to prefs, which still holds the committed values, so each
				// copy takes the original contents of the next slot.
				final SharedPreferences.Editor edit = prefs.edit();

				// shift the following profiles down by one slot
				while (index < count) {

					System.out.println("atualizando index " + index + " = " + (index+1) + " = " + prefs.getString("perfil" + (index+1)+ "_nome", ""));

					edit.putString("perfil"+index +"_nome", prefs.getString("perfil"+(index+1)+"_nome","") )
						.putString("perfil"+index +"_cod_un", prefs.getString("perfil"+(index+1)+"_cod_un","") )
						.putString("perfil"+index +"_cod_rep", prefs.getString("perfil"+(index+1)+"_cod_rep","") )
						.putString("perfil"+index +"_cod_pro", prefs.getString("perfil"+(index+1)+"_cod_pro","") )
						.putString("perfil"+index +"_cod_arm", prefs.getString("perfil"+(index+1)+"_cod_arm","") )
						.putString("perfil"+index +"_cod_div", prefs.getString("perfil"+(index+1)+"_cod_div","") )
						.putString("perfil"+index +"_url", prefs.getString("perfil"+(index+1)+"_url","") );

					index++;
				}

				System.out.println("removendo " + profile + " = " + prefs.getString(profile + "_nome", ""));

				// With three profiles and perfil0 removed, count is 2 and the loop copies slot 1
				// to 0 and slot 2 to 1; slot 2 is then deleted and perfil_c becomes 2. Removing
				// the last slot skips the loop and just deletes it.
				edit.putInt("perfil_c", count).remove("perfil"+count +"_nome")
					.remove("perfil"+count +"_cod_un")
					.remove("perfil"+count +"_cod_rep")
					.remove("perfil"+count +"_cod_pro")
					.remove("perfil"+count +"_cod_arm")
					.remove("perfil"+count +"_cod_div")
					.remove("perfil"+count +"_url")
					.commit();

				// the sections after the removed one still name their old slots, so they are rebuilt
				recreate();

				return true;
			}
		});

		prefCategory.addPreference(btRemover);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		addPreferencesFromResource(R.xml.config);

		// Slots 0 to perfil_c-1 each get a section, in slot order.
		int perfil_c = prefs.getInt("perfil_c", 0);

		for (int i = 0; i < perfil_c; i++) {
			addProfileSection("perfil"+i);
		}

		final Preference adicPerfil = findPreference("adic_perfil");

		// Runs when the adic_perfil value changes; the typed value becomes the new profile's name.
		adicPerfil.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{

				int perfil_c = prefs.getInt("perfil_c", 0);

				Toast.makeText(ConfigPreference.this, "perfil "+perfil_c+", valor: "+newValue.toString(), Toast.LENGTH_SHORT).show();

				// A name equal to any existing profile's name is rejected: returning false keeps
				// the change from being stored, and no slot is added.
				for (int i = 0; i < perfil_c; i++) {
					String perfil = prefs.getString("perfil"+i+"_nome", "");
					if (newValue.equals( perfil )) {
						AlertDialog.Builder builder = new AlertDialog.Builder( ConfigPreference.this );
						builder.setMessage("Esse perfil já existe")
								.setIcon(android.R.drawable.ic_dialog_alert)
								.setTitle("Adicionar novo perfil")
								.setCancelable(true);
						builder.create().show();
						return false;
					}
				}

				// The new profile takes the next free slot, numbered perfil_c, and only its name
				// is stored; its fields start empty through the "" defaults.
				prefs.edit().putString("perfil"+perfil_c+"_nome", newValue.toString())
					.putInt("perfil_c",perfil_c+1)
					.commit();

				// The section is added directly, without a restart, since no existing slot numbers
				// change.
				addProfileSection("perfil"+(perfil_c));

				return true;
			}

		});
	}

}
