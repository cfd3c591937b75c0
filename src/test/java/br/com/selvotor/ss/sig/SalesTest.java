/*
 * Tests the Vendas sale screen and the GerenciarPedidos list of orders kept on the device. setUp
 * seeds a database with a config, two clients and two products. addItem returns the message the
 * add-item dialog leaves in activity.message. finishSale selects the second entry of spinner3 in
 * dialog 2 and runs the deferred save. removeItem confirms the long-click dialog. Each saved sale
 * is checked against the stock exits (qtde_sai) it books and reverses.
 */
package br.com.selvotor.ss.sig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** New sale and orders kept on the device. */
@RunWith(RobolectricTestRunner.class)
public class SalesTest {
	private AppDatabase db;

	@Before
	public void setUp() {
		TestUtil.deferTasks();
		db = TestUtil.database();
		db.config.saveConfig("01", "R1", "P1", "A1", "", "localhost:7373");
		db.clients.insert("K1", "Mercado Central", "VAREJO");
		db.clients.insert("K2", "Padaria Boa Vista", "PADARIA");
		// P1 has 10 in stock and factor 1, so any whole amount up to 10 fits.
		db.stock.insert("P1", "Arroz 5kg", "FD", "1001", "10", "0", "FD", "FD", "1");
		// P2 carries factor 12 between box and unit; 5 is refused and 24 accepted by the
		// converted-quantity check below.
		db.stock.insert("P2", "Feijao 1kg", "UN", "1002", "36", "0", "CX", "UN", "12");
	}

	@After
	public void tearDown() {
		db.close();
	}

	/** Opens the add-item dialog, picks the row named product, types the quantity and adds. */
	private String addItem(Vendas activity, String product, String quantity) {
		// Cleared so a null return means the item went in with no message at all.
		activity.message = null;
		shadowOf(activity).clickMenuItem(R.id.menu_adic_item);
		ListView list = (ListView) activity.itemDialog.findViewById(R.id.listView1);
		// Clicking the row whose text equals the product name selects that product in the dialog.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			TextView row = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.text1);
			if (product.equals(row.getText().toString()))
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		}
		((EditText) activity.itemDialog.findViewById(R.id.editText1)).setText(quantity);
		activity.itemDialog.findViewById(R.id.imageButton1).performClick();
		// Runs posted main-thread work so the message is set before it is read.
		TestUtil.idle();
		return activity.message;
	}

	private void finishSale(Vendas activity) {
		shadowOf(activity).clickMenuItem(R.id.menu_finalizar_venda);
		Dialog dialog = shadowOf(activity).getDialogById(2);
		((Spinner) dialog.findViewById(R.id.spinner3)).setSelection(1);
		dialog.findViewById(R.id.imageButton1).performClick();
		// Runs the deferred save, after which the activity finishes.
		TestUtil.runTasks();
	}

	private void removeItem(Vendas activity, int position) {
		// Calls the long-click listener directly with a null view; dialog 1 then asks for
		// confirmation.
		activity.listView.getOnItemLongClickListener().onItemLongClick(activity.listView, null, position, position);
		((AlertDialog) shadowOf(activity).getDialogById(1)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestUtil.idle();
	}

	@Test
	public void newSaleChecksEachItemAndSavesWithStockExits() {
		Vendas activity = TestUtil.start(Vendas.class, null);

		// 11 exceeds P1's balance of 10 minus 0; 0 gets its own message.
		assertEquals("Qtde acima da permitida", addItem(activity, "Arroz 5kg", "11"));
		assertEquals("Qtde inválido", addItem(activity, "Arroz 5kg", "0"));
		assertTrue(addItem(activity, "Feijao 1kg", "5").startsWith("A quantidade desse produto convertida não foi inteira"));
		assertEquals(null, addItem(activity, "Arroz 5kg", "4"));
		// A product already in the sale cannot be added again.
		assertEquals("Já foi adicionado esse item", addItem(activity, "Arroz 5kg", "1"));
		assertEquals(null, addItem(activity, "Feijao 1kg", "24"));
		assertEquals(2, activity.listView.getAdapter().getCount());

		// Removes Feijao, so the saved sale holds only 4 of P1 and P2's exits stay at 0.
		removeItem(activity, 1);
		assertEquals(1, activity.listView.getAdapter().getCount());
		finishSale(activity);

		assertTrue(activity.isFinishing());
		Cursor sale = db.sales.queryAll();
		assertEquals(1, sale.getCount());
		sale.moveToFirst();
		// Column 6 holds client K1 although the test never picks a client.
		assertEquals("K1", sale.getString(6));
		assertEquals("1", sale.getString(10));
		Cursor items = db.sales.queryItems(sale.getLong(0));
		sale.close();
		assertEquals(1, items.getCount());
		items.moveToFirst();
		assertEquals("P1", items.getString(1));
		assertEquals(4, items.getDouble(2), 0);
		items.close();
		assertEquals(4, TestUtil.stockField(db, "P1", "qtde_sai"), 0);
		assertEquals(0, TestUtil.stockField(db, "P2", "qtde_sai"), 0);
	}

	@Test
	public void quantityRulesHoldForDecimalInputAndProductsWithoutConversion() {
		// P3 has empty conversion fields and still takes a plain quantity of 3.
		db.stock.insert("P3", "Sal 1kg", "UN", "1003", "10", "0", "", "", "");
		Vendas activity = TestUtil.start(Vendas.class, null);

		assertTrue(addItem(activity, "Feijao 1kg", "5").startsWith("A quantidade desse produto convertida não foi inteira"));
		// A lone "." is refused with a different message than "0".
		assertEquals("Qtde e/ou preço inválido", addItem(activity, "Feijao 1kg", "."));
		assertEquals(null, addItem(activity, "Sal 1kg", "3"));
		// "24.00" passes because its converted quantity, 24/12=2, is whole.
		assertEquals(null, addItem(activity, "Feijao 1kg", "24.00"));
		assertEquals(2, activity.listView.getAdapter().getCount());
	}

	@Test
	public void newSaleWithoutClientsShowsMessageAndCloses() {
		// With no clients, dialog 6 shows vendas_sem_dados and its neutral button closes the
		// screen.
		db.clients.clear();
		Vendas activity = TestUtil.start(Vendas.class, null);
		AlertDialog dialog = (AlertDialog) shadowOf(activity).getDialogById(6);
		assertEquals(activity.getText(R.string.vendas_sem_dados), shadowOf(dialog).getMessage());
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		TestUtil.idle();
		assertTrue(activity.isFinishing());
	}

	private long localSale() {
		// Total is 2×2.5 + 12×1 = 17, which the list shows as "R$ 17,0".
		return db.sales.insertSale("01", "R1", "P1", "A1", "2026-12-16 10:00:00", "K2", "PADARIA", "200", "01", "1",
				new AppDatabase.SaleItem[] { new AppDatabase.SaleItem("P1", "2", "2.5"), new AppDatabase.SaleItem("P2", "12", "1") });
	}

	@Test
	public void localOrdersAreListedDetailedEditedAndCancelled() {
		long id = localSale();
		GerenciarPedidos activity = TestUtil.start(GerenciarPedidos.class, null);

		assertEquals(1, activity.getListAdapter().getCount());
		Cursor row = (Cursor) activity.getListAdapter().getItem(0);
		assertEquals(String.valueOf(id), row.getString(row.getColumnIndex("c")));
		assertEquals("R$ 17,0", row.getString(row.getColumnIndex("t")));
		// The stored timestamp is shown day-first with slashes.
		assertEquals("16/12/2026 10:00:00", row.getString(row.getColumnIndex("d")));
		assertEquals("Padaria Boa Vista", row.getString(row.getColumnIndex("n")));

		// Context item 1 fills the detail list, item 3 starts Vendas with the order code in extra
		// "cod", and item 2 opens cancelarDialog.
		TestUtil.contextItem(activity, 1, 0);
		assertEquals(2, activity.listViewDetalhe.getAdapter().getCount());

		TestUtil.contextItem(activity, 3, 0);
		Intent edit = shadowOf(activity).getNextStartedActivity();
		assertEquals(String.valueOf(id), edit.getStringExtra("cod"));
		Vendas vendas = TestUtil.start(Vendas.class, edit);
		assertEquals(2, vendas.listView.getAdapter().getCount());
		// Resaving the edit replaces the sale rather than adding one: still one sale, one item, P1
		// out 2 and P2's earlier 12 reversed to 0.
		removeItem(vendas, 1);
		finishSale(vendas);
		Cursor saved = db.sales.queryAll();
		assertEquals(1, saved.getCount());
		saved.moveToFirst();
		assertEquals(1, TestUtil.count(db.sales.queryItems(saved.getLong(0))));
		saved.close();
		assertEquals(2, TestUtil.stockField(db, "P1", "qtde_sai"), 0);
		assertEquals(0, TestUtil.stockField(db, "P2", "qtde_sai"), 0);

		// Reloading still lists one order, so the edit did not duplicate it.
		shadowOf(activity).clickMenuItem(R.id.menu_busca_mais);
		TestUtil.runTasks();
		assertEquals(1, activity.getListAdapter().getCount());
		TestUtil.contextItem(activity, 2, 0);
		((AlertDialog) activity.cancelarDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestUtil.runTasks();
		assertEquals(0, TestUtil.count(db.sales.queryAll()));
		assertEquals(0, TestUtil.stockField(db, "P1", "qtde_sai"), 0);
		assertEquals(0, activity.getListAdapter().getCount());
	}

	@Test
	public void editedSaleKeepsItsTotalAcrossRotationAndSurvivesAFailedSave() {
		long id = localSale();
		Intent edit = new Intent(RuntimeEnvironment.getApplication(), Vendas.class).putExtra("cod", String.valueOf(id));
		ActivityController<Vendas> controller = Robolectric.buildActivity(Vendas.class, edit).setup();
		TestUtil.runTasks();
		// The total is rebuilt from the stored items after loading: 17.
		assertEquals(17, controller.get().total, 0.001);

		// Recreating the activity, as on rotation, must keep both items and the total.
		controller.recreate();
		TestUtil.runTasks();
		Vendas vendas = controller.get();
		assertEquals(2, vendas.listView.getAdapter().getCount());
		assertEquals(17, vendas.total, 0.001);

		// stock reloaded without P2: the new sale can't be stored, so the old one must stay
		db.stock.clear();
		// P1's qtde_sai of 2 matches what the old sale already booked, so only the missing P2
		// makes the save fail.
		db.stock.insert("P1", "Arroz 5kg", "FD", "1001", "10", "2", "FD", "FD", "1");
		finishSale(vendas);
		assertEquals("Falha salvando venda", vendas.message);
		assertEquals(2, TestUtil.count(db.sales.queryItems(id)));
	}
}
