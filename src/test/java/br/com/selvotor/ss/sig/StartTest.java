/*
 * Checks that SelecionaPerfilPreference starts SigPDV right after setup, and that SigPDV, started
 * with that intent after two stock rows are written, lists both rows and counts them in its title.
 */
package br.com.selvotor.ss.sig;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherWithoutProfilesOpensSigPdvWhichShowsLocalStock() {
		// This must come before the launcher is built, so that tasks started by the launcher or by
		// SigPDV wait until TestUtil.start runs them.
		TestUtil.deferTasks();
		SelecionaPerfilPreference launcher = Robolectric.buildActivity(SelecionaPerfilPreference.class).setup().get();
		Intent started = shadowOf(launcher).getNextStartedActivity();
		assertEquals(SigPDV.class.getName(), started.getComponent().getClassName());

		AppDatabase db = TestUtil.database();
		db.stock.insert("P1", "Arroz", "kg", "C1", "10", "3", "", "", "");
		db.stock.insert("P2", "Feijao", "kg", "C2", "5", "0", "", "", "");
		db.close();

		// firstLoad is static, so this value also holds for every later SigPDV in the same JVM.
		SigPDV.firstLoad = false;
		SigPDV sigpdv = TestUtil.start(SigPDV.class, started);

		assertEquals(2, sigpdv.getExpandableListAdapter().getGroupCount());
		assertEquals("SigPDV - 2 itens, 0 registro(s) pendente", sigpdv.getTitle().toString());
	}
}
