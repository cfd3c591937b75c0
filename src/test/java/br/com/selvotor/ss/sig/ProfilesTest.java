/*
 * Tests profiles kept in the default SharedPreferences under "perfil<i>_<field>" keys, with
 * "perfil_c" holding the count. SelecionaPerfilPreference lists them and, on a pick, copies the
 * profile into the database config, clears stock and clients and starts SigPDV. SigPDV's login
 * dialog guards ConfigPreference. ConfigPreference adds profiles, refuses duplicate names and
 * removes profiles, shifting later ones down so indexes stay contiguous.
 */
package br.com.selvotor.ss.sig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Profile pick at start and profile editing behind the login. */
@RunWith(RobolectricTestRunner.class)
public class ProfilesTest {
	private SharedPreferences prefs;
	private AppDatabase db;

	@Before
	public void setUp() {
		TestUtil.deferTasks();
		// The same preferences file the activities read, so profiles written here are seen by
		// them.
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		db = TestUtil.database();
	}

	@After
	public void tearDown() {
		db.close();
	}

	/**
	 * Sets perfil_c to i+1, so profiles must be stored in index order 0, 1, …; every profile gets
	 * unit "01", rep "R"+i, product "P"+i and an empty division.
	 */
	private void storeProfile(int i, String name, String url) {
		String p = "perfil" + i;
		prefs.edit().putString(p + "_nome", name).putString(p + "_cod_un", "01").putString(p + "_cod_rep", "R" + i)
				.putString(p + "_cod_pro", "P" + i).putString(p + "_cod_arm", "A1").putString(p + "_cod_div", "")
				.putString(p + "_url", url).putInt("perfil_c", i + 1).commit();
	}

	/**
	 * Depth-first search by title through nested groups; returns the first match or null.
	 */
	private static Preference find(PreferenceGroup group, String title) {
		for (int i = 0; i < group.getPreferenceCount(); i++) {
			Preference p = group.getPreference(i);
			if (title.equals(String.valueOf(p.getTitle())))
				return p;
			if (p instanceof PreferenceGroup && find((PreferenceGroup) p, title) != null)
				return find((PreferenceGroup) p, title);
		}
		return null;
	}

	private static void click(PreferenceActivity activity, String title) {
		Preference p = find(activity.getPreferenceScreen(), title);
		// Calls the click listener directly; throws if the title is missing or no listener is set.
		p.getOnPreferenceClickListener().onPreferenceClick(p);
	}

	@Test
	public void pickingAProfileStoresItAndOpensSigPdv() {
		storeProfile(0, "Rota Norte", "localhost:7373");
		// The empty URL makes this profile incomplete, while the equally empty division of "Rota
		// Norte" is accepted.
		storeProfile(1, "Rota Sul", "");
		// A different config plus stock and client rows, so the test can see a pick overwrite the
		// config and empty both tables.
		db.config.saveConfig("09", "R9", "P9", "A9", "", "outro:7373");
		db.stock.insert("P1", "Arroz", "kg", "C1", "10", "0", "", "", "");
		db.clients.insert("K1", "Mercado", "V");
		SelecionaPerfilPreference activity = Robolectric.buildActivity(SelecionaPerfilPreference.class).setup().get();
		// The selection screen waits for a pick instead of starting anything.
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertTrue(find(activity.getPreferenceScreen(), "Rota Norte") != null);
		assertTrue(find(activity.getPreferenceScreen(), "Iniciar com última configuração salva") != null);

		click(activity, "Rota Sul");
		assertEquals("Esse perfil não tem todos parâmetros definido!", TestUtil.latestAlertMessage());
		assertNull(shadowOf(activity).getNextStartedActivity());

		// Cleared first so the final assertion proves the pick sets it back to true.
		SigPDV.firstLoad = false;
		click(activity, "Rota Norte");
		Cursor c = db.config.getConfig();
		c.moveToFirst();
		// Config columns 1, 2 and 6 hold unit, rep and URL, copied from profile 0.
		assertEquals("01", c.getString(1));
		assertEquals("R0", c.getString(2));
		assertEquals("localhost:7373", c.getString(6));
		c.close();
		assertEquals(0, TestUtil.count(db.stock.queryWithBalance()));
		assertEquals(0, TestUtil.count(db.clients.queryAll()));
		assertEquals("Perfil Rota Norte selecionado com sucesso", ShadowToast.getTextOfLatestToast());
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(SigPDV.class.getName(), started.getComponent().getClassName());
		assertTrue(SigPDV.firstLoad);
	}

	private Dialog login(SigPDV activity, String user, String password) {
		// menu_conf opens the login dialog; its two fields take user and password and button1
		// submits.
		shadowOf(activity).clickMenuItem(R.id.menu_conf);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.editText1)).setText(user);
		((EditText) dialog.findViewById(R.id.editText2)).setText(password);
		dialog.findViewById(R.id.button1).performClick();
		return dialog;
	}

	@Test
	public void loginOpensProfilesOnlyWithTheRightPassword() {
		SigPDV.firstLoad = false;
		SigPDV activity = TestUtil.start(SigPDV.class, null);

		login(activity, "sigpdv", "000000");
		// A wrong password shows the invalid-login alert and starts nothing.
		assertEquals(activity.getText(R.string.login_usuario_senha_invalido), TestUtil.latestAlertMessage());
		assertNull(shadowOf(activity).getNextStartedActivity());

		login(activity, "sigpdv", "635131");
		assertEquals(ConfigPreference.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void profilesAreAddedOnceRemovedAndTheConfigScreenOpens() {
		storeProfile(0, "A", "a:1");
		storeProfile(1, "B", "b:1");
		// The controller is kept so the later removal can fetch the activity again through
		// controller.get().
		ActivityController<ConfigPreference> controller = Robolectric.buildActivity(ConfigPreference.class).setup();
		ConfigPreference activity = controller.get();
		Preference add = activity.findPreference("adic_perfil");
		// The "Configuração atual" entry opens the Config screen.
		find(activity.getPreferenceScreen(), "Configuração atual").performClick(activity.getPreferenceScreen());
		assertEquals(Config.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		// The listener accepts a new name, writes it at slot perfil_c (2) and raises the count to
		// 3; the repeated name "B" returns false with an alert and leaves the count alone.
		assertTrue(add.getOnPreferenceChangeListener().onPreferenceChange(add, "C"));
		assertEquals(3, prefs.getInt("perfil_c", 0));
		assertEquals("C", prefs.getString("perfil2_nome", ""));
		assertFalse(add.getOnPreferenceChangeListener().onPreferenceChange(add, "B"));
		assertEquals("Esse perfil já existe", TestUtil.latestAlertMessage());
		assertEquals(3, prefs.getInt("perfil_c", 0));

		// Removing slot 0 moves B, with its rep R1, down to slot 0 and C to slot 1, and drops
		// every slot 2 key.
		click(activity, "Remover perfil A");
		assertEquals(2, prefs.getInt("perfil_c", 0));
		assertEquals("B", prefs.getString("perfil0_nome", ""));
		assertEquals("R1", prefs.getString("perfil0_cod_rep", ""));
		assertEquals("C", prefs.getString("perfil1_nome", ""));
		assertFalse(prefs.contains("perfil2_nome"));

		// Runs pending main-thread work before the second removal, which finds "Remover perfil B"
		// under the renumbered profiles.
		TestUtil.idle();
		click(controller.get(), "Remover perfil B");
		assertEquals(1, prefs.getInt("perfil_c", 0));
		assertEquals("C", prefs.getString("perfil0_nome", ""));
	}
}
