/*
 * Checks AppDatabase's sale and stock tables on a fresh database from TestUtil. Each test starts
 * from one stock row, P1. The tests cover: a sale raises the product's qtde_sai, deleting with
 * restock returns it, and a sale naming an unknown product leaves neither header nor items. They
 * also cover how a JSON merge treats existing and new codes, and how recent totals are formatted.
 */
package br.com.selvotor.ss.sig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppDatabaseTest {
	private AppDatabase db;

	@Before
	public void open() {
		db = TestUtil.database();
		// P1 starts with 10 entered and 0 out, so every exit count below is measured from zero.
		db.stock.insert("P1", "Arroz", "kg", "C1", "10", "0", "", "", "");
	}

	@After
	public void close() {
		db.close();
	}

	private long sale(String product, String quantity, String price) {
		return db.sales.insertSale("U", "R", "P", "A", "2026-12-16 10:00:00", "K1", "M", "200", "01", "1",
				new AppDatabase.SaleItem[] { new AppDatabase.SaleItem(product, quantity, price) });
	}

	@Test
	public void insertSaleRaisesExitsAndRestockGivesThemBack() {
		long id = sale("P1", "3", "2.5");
		assertTrue(id > 0);
		assertEquals(3, TestUtil.stockField(db, "P1", "qtde_sai"), 0);
		assertEquals(1, TestUtil.count(db.sales.queryItems(id)));

		db.sales.deleteSaleRestock(id, true);
		assertEquals(0, TestUtil.stockField(db, "P1", "qtde_sai"), 0);
		assertEquals(0, TestUtil.count(db.sales.queryAll()));
		assertEquals(0, TestUtil.count(db.sales.queryItems(id)));
	}

	@Test
	public void insertSaleWithUnknownProductLeavesNothingBehind() {
		// insertSale answers -1 when an item's product is not in stock, and the header must not
		// survive either.
		assertEquals(-1, sale("XX", "1", "1"));
		assertEquals(0, TestUtil.count(db.sales.queryAll()));
		Cursor items = db.sales.queryItems(1);
		assertEquals(0, TestUtil.count(items));
	}

	@Test
	public void mergeFromJsonReplacesEntriesAndInsertsNewCodes() throws Exception {
		// The existing P1 takes only the new quantity and keeps its name and unit despite the "x"
		// fields, while the unknown P2 is inserted with all its fields.
		db.stock.mergeFromJson(new JSONObject(
				"{\"P1\":{\"q\":\"25\",\"n\":\"x\",\"u\":\"x\",\"c\":\"x\"},\"P2\":{\"q\":\"4\",\"n\":\"Sal\",\"u\":\"un\",\"c\":\"C2\"}}"));
		Cursor c = db.stock.queryWithBalance();
		assertEquals(2, c.getCount());
		c.moveToFirst();
		assertEquals("Arroz", c.getString(c.getColumnIndex("nome")));
		// The balance text joins the quantity and the unit, here 25 entered minus 0 out.
		assertEquals("25 kg", c.getString(c.getColumnIndex("saldo_unid")));
		c.moveToNext();
		assertEquals("Sal", c.getString(c.getColumnIndex("nome")));
		assertEquals("4 un", c.getString(c.getColumnIndex("saldo_unid")));
		c.close();
	}

	@Test
	public void queryRecentTotalsItemsWithComma() {
		sale("P1", "5", "2.5");
		Cursor c = db.sales.queryRecent(10);
		c.moveToFirst();
		// Five items at 2.5 total 12.5, shown with the "R$ " prefix and a comma as the decimal
		// separator.
		assertEquals("R$ 12,5", c.getString(c.getColumnIndex("t")));
		c.close();
	}
}
