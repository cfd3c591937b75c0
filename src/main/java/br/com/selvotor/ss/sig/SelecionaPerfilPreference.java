/*
 * Lists the saved profiles held in the default SharedPreferences, which stores the count under
 * "perfil_c" and each profile's fields under keys such as "perfil0_nome" and "perfil0_url".
 * onResume rebuilds the list every time the screen appears. Choosing a profile first checks that
 * its required fields are filled in. It then compares the profile with the current config row in
 * AppDatabase. If they differ, it clears stock and clients and saves the profile as the new
 * config, and in every case it then opens SigPDV.
 */
package br.com.selvotor.ss.sig;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.Toast;

/**
 * Tela de seleção dos perfis salvos nas preferências
 * 
 * @see SharedPreferences
 */
public class SelecionaPerfilPreference extends PreferenceActivity {
	/**
	 * Set in onCreate, which runs before onResume calls loadProfiles. The click listeners read it
	 * later, looking keys up by each profile's prefix.
	 */
	SharedPreferences	preferences;
	AppDatabase database;

	/**
	 * Builds one clickable entry titled with the profile's "_nome" value. The listener captures
	 * profileKey, so each click reads that profile's values fresh from preferences at click time
	 * rather than when the list was built.
	 */
	public void addProfilePreference(final PreferenceCategory category, final String profileKey) {
		final String profileName = preferences.getString(profileKey + "_nome", "");
		Preference profilePreference = new Preference(category.getContext());
		profilePreference.setTitle(profileName);
		profilePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				// Returning true marks the click as handled even though nothing is done.
				if (database == null) return true;

				String novoCodUnidade = preferences.getString(profileKey + "_cod_un", "");
				String novoCodRepresentante = preferences.getString(profileKey + "_cod_rep", "");
				String novoCodPromotor = preferences.getString(profileKey + "_cod_pro", "");
				String novoCodArmazem = preferences.getString(profileKey + "_cod_arm", "");
				String novoCodDivisao = preferences.getString(profileKey + "_cod_div", "");
				String novoEnderecoWebService = preferences.getString(profileKey + "_url", "");

				// Promoter and division may be blank; unit, representative, warehouse and URL may
				// not. For example, a profile with no "_cod_arm" value shows this alert and leaves
				// the config untouched.
				if (novoCodUnidade.length() == 0 || novoCodRepresentante.length() == 0 || novoCodArmazem.length() == 0
						|| novoEnderecoWebService.length() == 0) {
					AlertDialog.Builder builder = new AlertDialog.Builder(SelecionaPerfilPreference.this);
					builder.setMessage("Esse perfil não tem todos parâmetros definido!")
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(getText(R.string.config_title))
					.setCancelable(true)
					.setNeutralButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
					AlertDialog alert = builder.create();
					alert.show();
					return true;
				}

				/** Faz refresh em caso de alteração */
				boolean refresh = true;
				// Config columns 1 to 6 are read in the same order as the arguments later passed
				// to saveConfig, so each stored value is compared against the matching profile
				// value.
				Cursor config = database.config.getConfig();
				if (config != null) {
					if (config.moveToNext()) {
						String codUnidade = config.getString(1);
						String codRepresentante = config.getString(2);
						String codPromotor = config.getString(3);
						String codArmazem = config.getString(4);
						String codDivisao = config.getString(5);
						String enderecoWebService = config.getString(6);

						// The profile value is on the left, so a null column counts as different
						// and forces a refresh instead of throwing.
						if (novoCodUnidade.equals(codUnidade) && novoCodRepresentante.equals(codRepresentante)
								&& novoCodPromotor.equals(codPromotor) && novoCodArmazem.equals(codArmazem)
								&& novoCodDivisao.equals(codDivisao) && novoEnderecoWebService.equals(enderecoWebService)) {
							refresh = false;
						}
						// Stock and clients are cleared only when an existing row differs. With no
						// config row at all, refresh stays true, nothing is cleared, and the
						// profile is still saved.
						if (refresh) {
							database.stock.clear();
							database.clients.clear();
						}
					}
				}
				if (config != null) config.close();
				if (refresh) {
					// A returned id of -1 is reported as a failure, but SigPDV is still started
					// afterwards.
					long id = database.config.saveConfig(novoCodUnidade, novoCodRepresentante,
							novoCodPromotor, novoCodArmazem, novoCodDivisao, novoEnderecoWebService);
					Toast.makeText(
							SelecionaPerfilPreference.this,
							id != -1 ? "Perfil " + profileName + " selecionado com sucesso" : "Falha selecionando perfil "
									+ profileName, Toast.LENGTH_SHORT).show();
				} else Toast.makeText(
						SelecionaPerfilPreference.this,
						"Continuando o perfil "	+ profileName, Toast.LENGTH_SHORT).show();
				// Set on both the refresh and continue paths before SigPDV is started.
				SigPDV.firstLoad = true;
				Intent intent = new Intent(SelecionaPerfilPreference.this, SigPDV.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				return true;
			}
		});
		category.addPreference(profilePreference);
	}

	/**
	 * removeAll runs first, so calling this from every onResume replaces the entries instead of
	 * appending duplicates.
	 */
	public void loadProfiles() {
		final int profileCount = preferences.getInt("perfil_c", 0);
		PreferenceScreen screen = getPreferenceScreen();
		screen.removeAll();

		Preference continuarPreference = new Preference(screen.getContext());
		continuarPreference.setTitle("Iniciar com última configuração salva");
		// This entry leaves the stored config as it is. Unlike a profile click, it also finishes
		// this activity.
		continuarPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(SelecionaPerfilPreference.this, SigPDV.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				finish();
				return true;
			}
		});
		screen.addPreference(continuarPreference);

		PreferenceCategory category = new PreferenceCategory(screen.getContext());
		category.setTitle("Selecione um perfil");
		screen.addPreference(category);

		// Keys are zero-based; with "perfil_c" equal to 3, profiles "perfil0", "perfil1" and
		// "perfil2" are added.
		for (int profileOffset = 0; profileOffset < profileCount; profileOffset++) {
			addProfilePreference(category, "perfil" + profileOffset);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		database = new AppDatabase(this);
		// Loads an empty resource so getPreferenceScreen has a root for loadProfiles to fill.
		addPreferencesFromResource(R.xml.empty);

		int count = preferences.getInt("perfil_c", 0);
		// With no saved profiles, SigPDV is opened at once, but this activity is not finished
		// here.
		if (count <= 0) {
			Intent intent = new Intent(SelecionaPerfilPreference.this, SigPDV.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
		}
	}

	@Override
	protected void onDestroy() {
		// The database opened in onCreate is closed only here, and the profile listeners use it
		// until then.
		if (database != null) database.close();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		loadProfiles();
	}
}
