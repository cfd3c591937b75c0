/*
 * Builds and saves a sale: a client is chosen in a spinner over the clients cursor, stock items
 * are added through a dialog showing each product's remaining balance, and the finish dialog picks
 * sale type and date before saveSale stores it through db.sales. LoadTask loads clients, stock and
 * config off the UI thread and, when the intent has a "cod" extra, refills client and items from
 * that stored sale for editing. The items list and running total are shared by the add, remove and
 * save paths and survive a rotation through SavedState. Dialog 2 creates saleDate, which dialog 4
 * and saveSale use.
 */
package br.com.selvotor.ss.sig;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Uses managed dialogs by integer id: 1 removes an item, 2 finishes the sale, 3 confirms leaving,
 * 4 picks the date, 6 reports missing data and 7 shows a message. Android calls onCreateDialog
 * once per id and onPrepareDialog on every show, so text that changes between shows is set in
 * onPrepareDialog.
 */
public class Vendas extends Activity {
	AppDatabase db;
	/**
	 * Cursors handed over by LoadTask; they stay open while the spinner and the add dialog read
	 * them, and are closed in onDestroy or when replaced.
	 */
	Cursor clientsCursor, stockCursor;
	Spinner spinner;
	ListView listView;
	TextView totalView;
	Button dateButton;
	TextView clientView, totalLabel;
	Menu menu;
	/**
	 * Rows of the current sale, each with _id, cd, nome, saldo (the quantity), saldo_unid and pu.
	 * The same list object backs the main list's SimpleAdapter, so a removal shows after
	 * notifyDataSetChanged.
	 */
	ArrayList<HashMap<String, String>> items;
	/**
	 * Display name of the chosen client, read from column 2 of the clients cursor when a client is
	 * picked and shown in the finish dialog.
	 */
	String clientName;
	SavedState savedState;
	/**
	 * Text for the next showing of dialog 7, written by showMessage and applied in
	 * onPrepareDialog.
	 */
	String message;
	volatile String unit, representative, repAccount, warehouse, serverHost;
	volatile int serverPort;

	/**
	 * Carries the sale under construction across a configuration change; items holds the same list
	 * object as the activity's field, not a copy.
	 */
	private class SavedState {
		ArrayList<HashMap<String, String>> items;
		int checkedIndex, removeIndex, spinnerPos;
		float total;
		String clientName;
	}

	/**
	 * Created lazily by showAddItemDialog and reused afterwards; it is not a managed dialog, so
	 * onDestroy dismisses it by hand.
	 */
	Dialog itemDialog = null;
	/**
	 * checkedIndex is the row picked in the add dialog at the last add attempt, -1 for none;
	 * removeIndex is the main-list row that dialog 1 removes.
	 */
	int checkedIndex = -1, removeIndex = -1;
	/**
	 * Running sum of quantity times unit price over items: increased on add, decreased on removal,
	 * and rebuilt when an edited sale is loaded.
	 */
	float total = 0;

	/**
	 * Shows the add-item dialog, building its views and listeners only on the first call. Each
	 * call then rebuilds the product list from stockCursor, subtracting quantities already in
	 * items, so only products with a positive remaining balance are offered. Nothing is shown when
	 * stockCursor is null, closed or empty, and a message is shown instead when every product is
	 * used up.
	 */
	public void showAddItemDialog() {
		if (itemDialog == null) {
			itemDialog = new Dialog(Vendas.this);
			itemDialog.setContentView(R.layout.vendas_item_ad);
			itemDialog.setTitle(R.string.vendas_itens_disp);
			final ListView listView = itemDialog.findViewById(R.id.listView1);
			listView.setDivider(new ColorDrawable(this.getResources().getColor(R.color.lista_item_sel)));
			listView.setDividerHeight(1);
			final TextView unitLabel = itemDialog.findViewById(R.id.textView1);
			final TextView conversionLabel = itemDialog.findViewById(R.id.textView2);
			final EditText quantityField = itemDialog.findViewById(R.id.editText1);
			final DecimalFormat nf = new DecimalFormat("0.00");
			// One-element array so the anonymous watcher and click listener can share and write
			// the flag; it records whether the typed quantity converts to a whole number of the
			// product's other unit.
			final boolean[] isWhole = new boolean[1];
			final TextWatcher twatcher = new TextWatcher() {
				@Override
				public void afterTextChanged(Editable s) {
					// The watcher ignores its Editable and reads quantityField and the checked row
					// itself, which is what lets onItemClick call it with null.
					int pos = listView.getCheckedItemPosition();
					if (pos != -1) {
						HashMap<String, String> item = (HashMap<String, String>) listView.getAdapter().getItem(pos);
						final String fu = item.get("fu");
						final String fo = item.get("fo");
						final String fc = item.get("fc");
						// The conversion is only computed when fu, fo and fc are all non-empty.
						// A product without them has no conversion, so any quantity is whole.
						if (fu != null && fu.length() > 0 && fo != null && fo.length() > 0 && fc != null && fc.length() > 0) {
							String qstr = quantityField.getText().toString();
							if (qstr != null && qstr.length() > 0) {
								try {
									double converted;
									Log.d("Vendas", qstr + "/" + fc);
									double q = Double.parseDouble(qstr);
									double f = Double.parseDouble(fc);
									// converted is only for display, e.g. "12" with fc "5" gives
									// 2.40. The BigDecimal remainder decides wholeness exactly: 12
									// rem 5 is 2, so the label says QUEBRADO and the add is
									// refused, while "10" gives 2.00 and INTEIRA.
									converted = q / f;
									BigDecimal bdQ = new BigDecimal(qstr);
									BigDecimal bdF = new BigDecimal(fc);
									BigDecimal rem = bdQ.remainder(bdF);
									// signum ignores scale, so "12", "12.0" and "12.00" with fc 6 are all whole.
									isWhole[0] = rem.signum() == 0;
									conversionLabel.setText(" (" + nf.format(converted) + fu + (isWhole[0] ? " INTEIRA " : " QUEBRADO") + ") ");
								} catch (RuntimeException e) {
									// a quantity such as "." or a zero fc has no conversion
									isWhole[0] = false;
									conversionLabel.setText("");
								}
							} else {
								// An empty quantity clears the label but leaves isWhole unchanged;
								// the add button then rejects the empty text when parsing it.
								conversionLabel.setText("");
							}
						} else {
							isWhole[0] = true;
							conversionLabel.setText("");
						}
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
			};
			quantityField.addTextChangedListener(twatcher);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Only rows currently on screen are cleared, since the ListView recycles
					// views; the adapter's getView repaints recycled rows from the checked
					// position.
					for (int i = 0; i < parent.getChildCount(); i++) {
						parent.getChildAt(i).setBackgroundColor(getResources().getColor(R.color.transparente));
					}
					view.setBackgroundColor(getResources().getColor(R.color.lista_item_sel));
					HashMap<String, String> item = (HashMap<String, String>) listView.getAdapter().getItem(position);
					unitLabel.setText(item.get("unidade"));
					// Recomputes the conversion for the newly chosen product using the quantity
					// already typed.
					twatcher.afterTextChanged(null);
				}
			});
			ImageButton button = itemDialog.findViewById(R.id.imageButton1);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// The checked position is also kept in checkedIndex so the next opening
						// re-checks the same row.
						checkedIndex = listView.getCheckedItemPosition();
						if (checkedIndex == -1) {
							showMessage("Selecione um item");
							return;
						}
						HashMap<String, String> item = (HashMap<String, String>) listView.getAdapter().getItem(checkedIndex);
						// A product can be added only once per sale; duplicates are matched by cd,
						// not by _id.
						for (HashMap<String, String> i : items) {
							if (item.get("cd").equals(i.get("cd"))) {
								showMessage("Já foi adicionado esse item");
								return;
							}
						}

						float sel = 0, price = 0;
						try {
							// disp is the balance shown in the dialog, already lowered by
							// quantities in items; with a balance of 10, typing 12 is refused and
							// 0 or a negative is refused too. A parse failure of either value
							// lands in the catch below.
							float disp = Float.parseFloat(item.get("saldo"));
							sel = Float.parseFloat(quantityField.getText().toString());
							if (sel > disp) {
								showMessage("Qtde acima da permitida");
								return;
							} else if (sel <= 0) {
								showMessage("Qtde inválido");
								return;
							}
						} catch (Exception e) {
							showMessage("Qtde e/ou preço inválido");
							return;
						}
						// Checked after the range tests, so a quantity within the balance can
						// still be refused when its conversion is not whole.
						if (!isWhole[0]) {
							showMessage("A quantidade desse produto convertida não foi inteira, por favor informar quantidades no qual a conversão seja inteira.");
							return;
						}
						HashMap<String, String> itemSaleMap = new HashMap<String, String>();
						itemSaleMap.put("_id", item.get("_id"));
						itemSaleMap.put("cd", item.get("cd"));
						itemSaleMap.put("nome", item.get("nome"));
						// A whole float prints as "12.0"; the fraction "0" is dropped to store
						// "12", while 1.5 stays "1.5".
						String qdd = String.valueOf(sel);
						String[] vlPart = qdd.split("\\.");
						if (vlPart.length == 2 && "0".equals(vlPart[1])) {
							qdd = String.valueOf((long) sel);
						}
						String unidade = item.get("unidade");
						itemSaleMap.put("saldo", qdd);
						itemSaleMap.put("saldo_unid", qdd + " " + unidade);
						itemSaleMap.put("pu", String.valueOf(price));
						items.add(itemSaleMap);
						// A fresh adapter over the same items list replaces the main list's
						// adapter after each add.
						SimpleAdapter adapter = new SimpleAdapter(Vendas.this, items, R.layout.vendas_list_item, new String[] { "nome", "saldo_unid" }, new int[] {
								R.id.text1, R.id.text2 });
						Vendas.this.listView.setAdapter(adapter);
						total += sel * price;
						updateTotal();
						// hide keeps the dialog and its views for the next call, which only
						// refills the product list.
						itemDialog.hide();
						// Lets the finish menu item be enabled now that items is no longer empty.
						refreshOptionsMenu();
					} catch (Exception e) {
						showMessage("Ocorreu uma exceção, por favor tente novamente (" + e.toString() + ")");
					}
				}
			});
		}
		// moveToFirst both rewinds the shared cursor, left at its end by an earlier pass, and
		// rejects an empty one.
		if (stockCursor != null && !stockCursor.isClosed() && stockCursor.moveToFirst()) {
			final ListView listView = itemDialog.findViewById(R.id.listView1);
			((EditText) itemDialog.findViewById(R.id.editText1)).setText("");
			final ArrayList<HashMap<String, String>> filtered = new ArrayList<HashMap<String, String>>();
			do {
				String id = stockCursor.getString(0);
				// For example a stock balance of 10 with the same _id already in the sale at
				// quantity 4 leaves 6 on offer; at 0 or below the product is skipped.
				float saldo = stockCursor.getFloat(stockCursor.getColumnIndex("saldo"));
				for (HashMap<String, String> m : items) {
					if (id.equals(m.get("_id"))) {
						saldo -= Float.parseFloat(m.get("saldo"));
					}
				}
				if (saldo <= 0) {
					continue;
				}
				String qdd = String.valueOf(saldo);
				String[] vlPart = qdd.split("\\.");
				if (vlPart.length == 2 && "0".equals(vlPart[1])) {
					qdd = String.valueOf((long) saldo);
				}
				HashMap<String, String> listItemMap = new HashMap<String, String>();
				listItemMap.put("_id", id);
				listItemMap.put("cd", stockCursor.getString(stockCursor.getColumnIndex("cd")));
				listItemMap.put("nome", stockCursor.getString(stockCursor.getColumnIndex("nome")));
				listItemMap.put("unidade", stockCursor.getString(stockCursor.getColumnIndex("unidade")));
				listItemMap.put("saldo", qdd);
				listItemMap.put("saldo_unid", qdd + " " + stockCursor.getString(stockCursor.getColumnIndex("unidade")));
				// fu, fo and fc are copied as strings for the conversion watcher; a null column
				// stays null and counts as having no conversion.
				listItemMap.put("fu", stockCursor.getString(stockCursor.getColumnIndex("fu")));
				listItemMap.put("fo", stockCursor.getString(stockCursor.getColumnIndex("fo")));
				listItemMap.put("fc", stockCursor.getString(stockCursor.getColumnIndex("fc")));
				filtered.add(listItemMap);
			} while (stockCursor.moveToNext());
			if (filtered.size() > 0) {
				SimpleAdapter adapter = new SimpleAdapter(this, filtered, R.layout.simple_list_item_2_col, new String[] { "nome", "saldo_unid" }, new int[] {
						R.id.text1, R.id.text2 }) {
					@Override
					public View getView(int position, View convertView, ViewGroup parent) {
						View view = super.getView(position, convertView, parent);
						int pos = listView.getCheckedItemPosition();
						// Repaints each row from the checked position, so a recycled view does not
						// keep a highlight the click listener set for another row.
						view.setBackgroundResource(pos == position ? R.color.lista_item_sel : R.color.transparente);
						return view;
					}
				};
				listView.setAdapter(adapter);
				// Re-checks the row at checkedIndex, the position used by the last add attempt.
				listView.setItemChecked(checkedIndex, true);
				itemDialog.show();
			} else {
				showMessage("Não há mais itens disponiveis");
			}
		}
	}

	/**
	 * Dialog 7 is created once, so the text goes through the message field and is applied in
	 * onPrepareDialog on every show.
	 */
	public void showMessage(String msg) {
		message = msg;
		showDialog(7);
	}

	public void refreshOptionsMenu() {
		// From Honeycomb the menu has to be invalidated explicitly. On older versions
		// onPrepareOptionsMenu runs each time the menu opens.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && getActionBar() != null) {
			invalidateOptionsMenu();
		}
	}

	/**
	 * Takes a View so it can serve as a click handler; it only delegates to SigPDV.showCalculator.
	 */
	public void calculadora(View v) {
		SigPDV.showCalculator(this);
	}

	/**
	 * The pattern gives two decimals, e.g. a total of 12.5 shows as "Total: " plus the text of
	 * R.string.real plus " 12.50"; the decimal separator follows the default locale.
	 */
	public void updateTotal() {
		totalView.setText(String.format("Total: %s %02.02f", getText(R.string.real), total));
	}

	Calendar saleDate;

	/**
	 * Saves the sale from the finish dialog's choices. A value still at its "Selecione" prompt
	 * stops the save, and that prompt text becomes the message. The leading code of tipoVenda, up
	 * to its first space, becomes sv, with the subtype appended for code 2: "2 Y" with subtype "Z"
	 * gives "2 Z", while "1 Y" gives "1".
	 */
	public void saveSale(String formaPag, String tipoPag, String tipoVenda, String subtipoVenda) {
		if (formaPag.startsWith("Selecione")) {
			showMessage(formaPag);
			return;
		} else if (tipoPag.startsWith("Selecione")) {
			showMessage(tipoPag);
			return;
		} else if (tipoVenda.startsWith("Selecione")) {
			showMessage(tipoVenda);
			return;
		} else if (subtipoVenda.startsWith("Selecione")) {
			showMessage(subtipoVenda);
			return;

		}
		String t = tipoVenda.substring(0, tipoVenda.indexOf(' '));
		String sv;
		if (t.equals("2")) {
			sv = t + " " + subtipoVenda;
		} else {
			sv = t;
		}

		// The date comes from saleDate, which the date picker sets. The time of day is copied from
		// now. saleDate is only created with dialog 2, so this needs that dialog to have been opened.
		Calendar now = Calendar.getInstance();
		saleDate.set(Calendar.HOUR_OF_DAY, now.get(Calendar.HOUR_OF_DAY));
		saleDate.set(Calendar.MINUTE, now.get(Calendar.MINUTE));
		saleDate.set(Calendar.SECOND, now.get(Calendar.SECOND));
		String dateTime = String.format("%1$tF %1$tT", saleDate);
		// The selected spinner item is a row of the clients cursor. Column 1 is read as the client
		// code and column 3 as its segment.
		Cursor cursor = (Cursor) spinner.getSelectedItem();
		String cd_cliente = cursor.getString(1);
		String cd_merc = cursor.getString(3);
		// Each row becomes a SaleItem of product code, quantity string and unit price string.
		AppDatabase.SaleItem[] saleItems = new AppDatabase.SaleItem[items.size()];
		int i = 0;
		for (HashMap<String, String> item : items) {
			saleItems[i] = new AppDatabase.SaleItem(item.get("cd"), item.get("saldo"), item.get("pu"));
			i++;
		}
		long id;
		Intent startIntent = getIntent();
		// When editing, the "cod" extra holds the existing sale id. That sale is deleted with
		// restock only once the new insert succeeded, so a failed save keeps it.
		if (startIntent != null) {
			String venId = startIntent.getStringExtra("cod");
			if (venId != null) {
				// The result is set to RESULT_OK before the insert and replaced with
				// RESULT_CANCELED below if the insert fails.
				setResult(Activity.RESULT_OK, new Intent());
			}
		}
		id = db.sales.insertSale(unit, representative, repAccount, warehouse, dateTime, cd_cliente, cd_merc, formaPag, tipoPag, sv, saleItems);
		// -1 signals a failed insert. An edited sale then reports RESULT_CANCELED and is kept.
		if (id != -1) {
			if (startIntent != null && startIntent.getStringExtra("cod") != null) {
				db.sales.deleteSaleRestock(Long.parseLong(startIntent.getStringExtra("cod")), true);
				setResult(Activity.RESULT_OK, new Intent());
			}
			// finish returns to the caller with the result set above; the toast shows the new sale
			// id.
			Toast.makeText(this, "Venda salva com sucesso! id=" + id, Toast.LENGTH_SHORT).show();
			finish();
		} else {
			if (startIntent != null && startIntent.getStringExtra("cod") != null) {
				setResult(Activity.RESULT_CANCELED, new Intent());
			}
			showMessage("Falha salvando venda");
		}
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Wires the views, restores a retained sale if this instance follows a rotation, then
		// starts LoadTask, which fills the spinner and the stock cursor later.
		super.onCreate(savedInstanceState);

		setContentView(R.layout.vendas);
		spinner = findViewById(R.id.spinner1);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long itemId) {
				// In edit mode, including the selection LoadTask makes for the stored sale's
				// client, no same-day warning is shown.
				Intent startIntent = getIntent();
				if (startIntent != null && startIntent.getStringExtra("cod") != null) {
					return;
				}
				try {
					Cursor c = (Cursor) spinner.getSelectedItem();
					clientName = c.getString(2);
					// Column 1 of the client row is the code counted against today's sales; any
					// exception here is ignored and no warning is shown.
					int ordersCount = db.sales.countTodayByClient(c.getString(1));
					if (ordersCount > 0) {
						showMessage("ATENÇÃO!!! Já foi registrado(s) pedido(s) de " + clientName + " hoje.");
					}
				} catch (Exception exc) {
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		listView = findViewById(R.id.listView1);
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Remembers the row for dialog 1, which removes items.get(removeIndex) on OK;
				// returning true marks the long press as handled.
				removeIndex = position;
				showDialog(1);
				return true;
			}
		});
		totalView = findViewById(R.id.textView2);
		// Non-null only when this instance replaces one torn down by a configuration change,
		// holding what onRetainNonConfigurationInstance returned.
		savedState = (SavedState) getLastNonConfigurationInstance();
		if (savedState != null) {
			items = savedState.items;
			checkedIndex = savedState.checkedIndex;
			removeIndex = savedState.removeIndex;
			total = savedState.total;
			clientName = savedState.clientName;
			SimpleAdapter adapter = new SimpleAdapter(this, items, R.layout.vendas_list_item, new String[] { "nome", "saldo_unid" }, new int[] { R.id.text1,
					R.id.text2 });
			listView.setAdapter(adapter);
			updateTotal();
		} else {
			// A fresh activity starts with an empty sale.
			items = new ArrayList<HashMap<String, String>>();
		}
		(new LoadTask()).execute();
	}

	/**
	 * This opens the database and runs the queries off the UI thread. The config and server
	 * fields are volatile because they are written here and read on the UI thread.
	 */
	private class LoadTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Progress dialog shown for the whole load; it is not cancelable, so the user waits for
		 * onPostExecute.
		 */
		ProgressDialog dialog;
		/**
		 * Results of the background queries, handed to the activity's cursor fields in
		 * onPostExecute.
		 */
		Cursor clients, stock;

		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(Vendas.this, "", getText(R.string.carregando_dados), true, false);
		}

		@Override
		protected Void doInBackground(Void... params) {
			// The database is opened here, off the UI thread, and only if it is not already open.
			if (db == null) {
				db = new AppDatabase(Vendas.this);
			}
			clients = db.clients.queryAll();
			stock = db.stock.queryWithBalance();

			Cursor cur = db.config.getConfig();
			if (cur != null && cur.moveToFirst()) {
				// Config columns are read by position: 1 to 4 are passed to insertSale with every
				// sale, and 6 holds the server address.
				unit = cur.getString(1);
				representative = cur.getString(2);
				repAccount = cur.getString(3);
				warehouse = cur.getString(4);
				serverHost = cur.getString(6);
				// Without a colon the default port 7373 is used. Otherwise "host:8080" gives host
				// and 8080, and a non-numeric port falls back to 7373.
				if (serverHost.indexOf(':') == -1) {
					serverPort = 7373;
				} else {
					// An address "host:" splits into one part, so reading hostPort[1] throws and
					// is caught, giving 7373 as well.
					String[] hostPort = serverHost.split(":");
					serverHost = hostPort[0];
					try {
						serverPort = Integer.parseInt(hostPort[1]);
					} catch (Exception exc) {
						serverPort = 7373;
					}
				}
			}
			// The config cursor is closed whether or not it had a row.
			if (cur != null) {
				cur.close();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void unused) {
			dialog.dismiss();

			// Dialog 6 finishes the activity on OK, but the rest of this method still runs, even
			// with a null clients cursor.
			if (clients == null || clients.getCount() <= 0 || stock == null || stock.getCount() <= 0) {
				showDialog(6);
			}

			// Shows the nome column in the spinner; SimpleCursorAdapter requires an _id column in
			// clients.
			final SimpleCursorAdapter adapter = new SimpleCursorAdapter(Vendas.this, android.R.layout.simple_spinner_item, clients, new String[] { "nome" },
					new int[] { android.R.id.text1 });

			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			spinner.setAdapter(adapter);

			try {
				if (savedState != null) {
					// Restores the client chosen before a rotation; any exception here is ignored.
					spinner.setSelection(savedState.spinnerPos);
				}
			} catch (Exception exc) {
			}
			// Closes any cursors these fields held before taking the new ones.
			if (clientsCursor != null && !clientsCursor.isClosed()) {
				clientsCursor.close();
			}
			clientsCursor = clients;

			if (stockCursor != null && !stockCursor.isClosed()) {
				stockCursor.close();
			}
			stockCursor = stock;

			Intent startIntent = getIntent();
			if (startIntent != null) {
				String cod = startIntent.getStringExtra("cod");
				// after a rotation the sale's items are already back from savedState
				if (cod != null && savedState == null) {
					// Loads the stored sale for editing: its client is selected by matching
					// cd_cliente against column 1 of each client row, and its items are appended
					// to items while total is rebuilt from qtde times pu.
					Cursor cur = db.sales.findById(Long.parseLong(cod));
					if (cur != null) {
						if (cur.moveToFirst()) {
							String cdCliente = cur.getString(cur.getColumnIndex("cd_cliente"));
							Cursor cursor = adapter.getCursor();
							if (cursor != null && cursor.moveToFirst()) {
								int pos = 0;
								do {
									// If no client row matches, the spinner keeps its current
									// selection.
									if (cdCliente.equals(cursor.getString(1))) {
										spinner.setSelection(pos);
										break;
									}
									pos++;
								} while (cursor.moveToNext());
							}
							Cursor itemsCur = db.sales.queryItems(Long.parseLong(cod));
							if (itemsCur != null && itemsCur.moveToFirst()) {
								total = 0;
								do {
									HashMap<String, String> listItemMap = new HashMap<String, String>();
									// The rows use the same keys as the add dialog: the item
									// cursor's _id, cd_produto as cd and qtde as saldo.
									listItemMap.put("_id", itemsCur.getString(itemsCur.getColumnIndex("_id")));
									listItemMap.put("cd", itemsCur.getString(itemsCur.getColumnIndex("cd_produto")));
									listItemMap.put("nome", itemsCur.getString(itemsCur.getColumnIndex("nome")));
									String qdd = itemsCur.getString(itemsCur.getColumnIndex("qtde"));
									String pu = itemsCur.getString(itemsCur.getColumnIndex("pu"));
									String unidade = itemsCur.getString(itemsCur.getColumnIndex("unidade"));
									listItemMap.put("saldo", qdd);
									listItemMap.put("saldo_unid", qdd + " " + unidade);
									listItemMap.put("pu", pu);
									items.add(listItemMap);
									// For example qtde "3" and pu "2.5" add 7.5 to total.
									total += Float.parseFloat(qdd) * Float.parseFloat(pu);
								} while (itemsCur.moveToNext());
								// The total is the sum of the loaded items' qtde * pu.
								updateTotal();
								SimpleAdapter adapterLista = new SimpleAdapter(Vendas.this, items, R.layout.vendas_list_item, new String[] { "nome", "saldo_unid" },
										new int[] { R.id.text1, R.id.text2 });
								listView.setAdapter(adapterLista);
								// menu is null until onPrepareOptionsMenu has run; once it has,
								// the finish item is enabled here directly.
								if (menu != null) {
									menu.findItem(R.id.menu_finalizar_venda).setEnabled(items.size() <= 0 ? false : true);
								}
							}
							if (itemsCur != null)
								itemsCur.close();
						}
						cur.close();
					}
				}
			}

		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder = null;
		Dialog dialog = null;
		switch (id) {
		case 1:
			builder = new AlertDialog.Builder(this).setMessage("Remover esse item ?").setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.vendas_titulo).setCancelable(true)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Subtracts the removed row's quantity times unit price, e.g. 3 at 2.5
							// lowers total by 7.5, before the row leaves items.
							HashMap<String, String> item = items.get(removeIndex);
							String sld = item.get("saldo");
							String upr = item.get("pu");
							total -= (Float.parseFloat(sld) * Float.parseFloat(upr));
							updateTotal();
							items.remove(removeIndex);
							((SimpleAdapter) listView.getAdapter()).notifyDataSetChanged();
							dialog.dismiss();
							refreshOptionsMenu();
						}
					}).setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.cancel();
						}
					});
			dialog = builder.create();
			break;

		case 2:
			// This runs only when dialog 2 is first created, so saleDate keeps the picked date across
			// reopenings.
			saleDate = Calendar.getInstance();
			// Built once; onPrepareDialog refreshes client, total and date each time it is shown.
			dialog = new Dialog(Vendas.this);
			dialog.setContentView(R.layout.finalizar_venda);
			dialog.setTitle(R.string.vendas_finalizar_venda);
			clientView = dialog.findViewById(R.id.textView6);
			totalLabel = dialog.findViewById(R.id.textView1);
			dateButton = dialog.findViewById(R.id.button1);
			dateButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showDialog(4);
				}
			});
			final Spinner subtipoSpinner = dialog.findViewById(R.id.subtipo_spinner);
			ArrayAdapter<CharSequence> tipoVendaAdapter = ArrayAdapter
					.createFromResource(this, R.array.tipo_venda_array, android.R.layout.simple_spinner_item);
			final Spinner tipoVendaSpinner = dialog.findViewById(R.id.spinner3);
			tipoVendaSpinner.setAdapter(tipoVendaAdapter);
			tipoVendaSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					ArrayAdapter<CharSequence> adapter = null;
					// Entries start with a code before the first space, and the "Selecione" prompt
					// is ignored. Code 2 shows the subtype spinner filled from the subtype array;
					// any other code hides it.
					String st = tipoVendaSpinner.getSelectedItem().toString();
					if (st.startsWith("Selecione"))
						return;
					st = st.substring(0, st.indexOf(' '));
					if (st.equals("2")) {
						adapter = ArrayAdapter.createFromResource(Vendas.this, R.array.subtipo_devolucao_array, android.R.layout.simple_spinner_item);
						subtipoSpinner.setVisibility(View.VISIBLE);
						subtipoSpinner.setAdapter(adapter);
					} else {
						// INVISIBLE keeps the spinner's space in the layout.
						subtipoSpinner.setVisibility(View.INVISIBLE);
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});
			Button button = dialog.findViewById(R.id.imageButton1);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String st = tipoVendaSpinner.getSelectedItem().toString();
					st = st.substring(0, st.indexOf(' '));
					// The payment form "200" and the payment type "01" are fixed for every sale saved here.
					// The subtype spinner is read only for type 2. Other types pass "0".
					saveSale("200", "01", tipoVendaSpinner.getSelectedItem().toString(), st.equals("2") ? subtipoSpinner.getSelectedItem().toString() : "0");
				}
			});
			break;
		case 3:
			// Opened from onKeyDown when Back is pressed with items in the sale; OK finishes the
			// activity and drops them.
			builder = new AlertDialog.Builder(this).setMessage("Sair sem finalizar o pedido ? Todos os itens adicionados serão perdidos na saida")
					.setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.vendas_titulo).setCancelable(true)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							finish();
						}
					}).setNegativeButton("Cancelar", null);
			dialog = builder.create();
			break;

		case 4:
			// The initial date comes from saleDate, so this dialog relies on dialog 2 having
			// created it; the button that opens it is in dialog 2.
			dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					saleDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
					saleDate.set(Calendar.MONTH, monthOfYear);
					saleDate.set(Calendar.YEAR, year);
					// Calendar months start at 0, hence the +1: day 5 of month index 2 shows as
					// "Data: 05/03/" followed by the four-digit year.
					dateButton.setText(String.format("Data: %02d/%02d/%04d", saleDate.get(Calendar.DAY_OF_MONTH), (saleDate.get(Calendar.MONTH) + 1), saleDate.get(Calendar.YEAR)));
				}
			}, saleDate.get(Calendar.YEAR), saleDate.get(Calendar.MONTH), saleDate.get(Calendar.DAY_OF_MONTH));
			break;

		case 6:
			// Shown by LoadTask when there are no clients or no stock; OK finishes the activity.
			builder = new AlertDialog.Builder(this).setMessage(R.string.vendas_sem_dados).setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.vendas_titulo).setCancelable(true).setNeutralButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
			dialog = builder.create();
			break;

		case 7:
			// The message set here serves the first show only; onPrepareDialog replaces it on
			// every show.
			builder = new AlertDialog.Builder(this).setMessage(message).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.vendas_titulo)
					.setCancelable(true).setNeutralButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			dialog = builder.create();
			break;

		default:
			break;
		}

		// Unknown ids return null.
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		super.onCreateOptionsMenu(menu);

		MenuInflater inflater = getMenuInflater();
		// The inflated menu supplies the menu_adic_item and menu_finalizar_venda ids handled in
		// onOptionsItemSelected.
		inflater.inflate(R.menu.vendas, menu);

		return true;
	}

	@Override
	protected void onDestroy() {
		// Also runs on a rotation, so the next instance's LoadTask opens its own database and
		// cursors.
		if (itemDialog != null) {
			itemDialog.dismiss();
		}
		if (clientsCursor != null && !clientsCursor.isClosed()) {
			clientsCursor.close();
		}
		if (stockCursor != null && !stockCursor.isClosed()) {
			stockCursor.close();
		}
		if (db != null) {
			db.close();
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back with an empty sale leaves at once; otherwise dialog 3 asks first and the key is
		// consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK && items.size() > 0) {
			showDialog(3);
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_adic_item: {
			showAddItemDialog();
			return true;
		}
		case R.id.menu_finalizar_venda: {
			// Reachable only while items is non-empty, since onPrepareOptionsMenu disables this
			// item otherwise.
			showDialog(2);
			return true;
		}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case 2:
			// Copies the main screen's total text as it stands, so the finish dialog shows the
			// same figure.
			clientView.setText(clientName);
			totalLabel.setText(totalView.getText().toString());
			dateButton.setText(String.format("Data: %02d/%02d/%04d", saleDate.get(Calendar.DAY_OF_MONTH), (saleDate.get(Calendar.MONTH) + 1), saleDate.get(Calendar.YEAR)));
			break;
		case 7:
			AlertDialog ad = (AlertDialog) dialog;
			ad.setMessage(message);
			break;
		}
		super.onPrepareDialog(id, dialog);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Kept so LoadTask can update the finish item after loading an edited sale.
		this.menu = menu;
		menu.findItem(R.id.menu_finalizar_venda).setEnabled(items.size() <= 0 ? false : true);
		return true;
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Captures the sale state, including the spinner position, for the next instance, which
		// reads it back through getLastNonConfigurationInstance in onCreate.
		SavedState savedState = new SavedState();
		savedState.items = items;
		savedState.checkedIndex = checkedIndex;
		savedState.removeIndex = removeIndex;
		savedState.total = total;
		savedState.spinnerPos = spinner.getSelectedItemPosition();
		savedState.clientName = clientName;
		return savedState;
	}

}
