/*
 * Drives the Config activity against a fresh database. It checks that the six stored values fill
 * the fields and that the list adapter still returns the right row when handed a recycled view. It
 * also checks that saving refuses a missing required field, and that the delete-pending menu
 * action clears all sales once confirmed. Background tasks are held by TestUtil.deferTasks and run
 * only at runTasks, so assertions come after the work.
 */
package br.com.selvotor.ss.sig;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The config screen, on a screen too short to lay out all six fields. */
@RunWith(RobolectricTestRunner.class)
public class ConfigScreenTest {
	private AppDatabase db;

	@Before
	public void setUp() {
		TestUtil.deferTasks();
		db = TestUtil.database();
	}

	@After
	public void tearDown() {
		db.close();
	}

	private static EditText field(Config activity, int row) {
		// Column 1 of a row holds its input field; the row's first child is its label, as checked
		// below.
		return (EditText) activity.rows[row][1];
	}

	private String stored(int column) {
		Cursor c = db.config.getConfig();
		// Null when no config row exists.
		String value = c.moveToFirst() ? c.getString(column) : null;
		c.close();
		return value;
	}

	@Test
	public void configIsShownValidatedAndSaved() {
		db.config.saveConfig("01", "R1", "P1", "A1", "D1", "localhost:7373");
		Config activity = TestUtil.start(Config.class, null);
		String[] expected = { "01", "R1", "P1", "A1", "D1", "localhost:7373" };
		for (int i = 0; i < 6; i++)
			assertEquals(expected[i], field(activity, i).getText().toString());
		ListView list = activity.getListView();
		// The view built for row 0 is passed back as the convertView for row 5; the adapter must
		// still show row 5's own label and field.
		View recycled = list.getAdapter().getView(0, null, list);
		View row = list.getAdapter().getView(5, recycled, list);
		assertEquals("Endereço Servidor", ((TextView) ((ViewGroup) row).getChildAt(0)).getText().toString());
		assertEquals(field(activity, 5), ((ViewGroup) row).getChildAt(1));

		// With field 2 empty the save is refused, and stored(1) still reading "01" shows the
		// changed field 0 was not written either.
		field(activity, 2).setText("");
		field(activity, 0).setText("02");
		activity.findViewById(R.id.button1).performClick();
		assertEquals("Por favor preencha todos os campos", TestUtil.latestAlertMessage());
		assertEquals("01", stored(1));

		field(activity, 2).setText("P2");
		// Field 4 may be empty: the save goes through and stores "". Stored column i+1 mirrors
		// field i.
		field(activity, 4).setText("");
		activity.findViewById(R.id.button1).performClick();
		assertEquals("02", stored(1));
		assertEquals("P2", stored(3));
		assertEquals("", stored(5));
	}

	@Test
	public void deletePendingRemovesEverySaleAfterConfirmation() {
		db.stock.insert("P1", "Arroz", "kg", "C1", "10", "0", "", "", "");
		for (int i = 0; i < 2; i++)
			db.sales.insertSale("01", "R1", "P1", "A1", "2026-12-16 10:00:00", "K1", "V", "200", "01", "1",
					new AppDatabase.SaleItem[] { new AppDatabase.SaleItem("P1", "1", "1") });
		Config activity = TestUtil.start(Config.class, null);

		// The menu item opens dialog 1; runTasks lets the deferred delete finish before the count
		// is read.
		shadowOf(activity).clickMenuItem(R.id.menu_apaga_reg);
		((AlertDialog) shadowOf(activity).getDialogById(1)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestUtil.runTasks();

		assertEquals(0, TestUtil.count(db.sales.queryAll()));
	}
}
