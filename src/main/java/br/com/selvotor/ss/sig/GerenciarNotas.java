/*
 * Shows a list of notes fetched from a remote server and lets the user mark a note or, through
 * context menu actions, view or cancel the matching order. Every server exchange opens a fresh
 * socket, writes one JSON request with writeUTF and reads one reply with readUTF, inside an
 * AsyncTask whose onPreExecute shows a progress dialog that onPostExecute dismisses. LoadNotesTask
 * is the only code here that copies connection settings from the local database into the shared
 * fields host, port, unit, representative, repAccount and warehouse, so the other tasks reach the
 * server only after a server load has read them. After a mark or a cancel, offset is stepped back
 * and the list is reloaded.
 */
package br.com.selvotor.ss.sig;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GerenciarNotas extends ListActivity {

	/**
	 * Opened lazily by LoadNotesTask on its worker thread and closed in onDestroy;
	 * LoadOrderItemsTask returns no items while it is still null.
	 */
	AppDatabase database;
	
	
	/**
	 * Cursor behind the adapter currently shown; LoadNotesTask swaps in a new one and closes the
	 * previous one, and onDestroy closes the last.
	 */
	Cursor cursor;
	Spinner bancoSpinner;
	/**
	 * Copied from config columns 1 to 4 by LoadNotesTask; every server task refuses to connect
	 * while unit, representative or warehouse is null or empty, while repAccount is sent but never
	 * checked.
	 */
	String unit, representative, repAccount, warehouse;
	/**
	 * Server address from config column 6, with any ':port' suffix already moved into port.
	 */
	String host; 
	int port;
	/**
	 * Text for the managed dialog with id 1, kept in a field because onPrepareDialog must apply it
	 * again each time the cached dialog is reused.
	 */
	String message;
	/**
	 * Each server load sends offset + 10 as T and, on success, adds 10, so repeated loads send 10,
	 * 20, 30; choosing a spinner entry resets it to 0.
	 */
	int offset;
	
	/**
	 * At most one of each is open: orderDialog is dismissed before a new confirmation replaces it,
	 * and itemsDialog is built once and then reused with a new adapter.
	 */
	Dialog itemsDialog, orderDialog;
	ListView itemsListView;
	
	/**
	 * Stores the text before showDialog(1) so both the first creation and later reuses of that
	 * dialog show it.
	 */
	public void showMessage(String msg) {
		message = msg;
		showDialog(1);
    }
	
	/**
	 * Column 1 of the list cursor is the code 'c'. A row whose 's' is '1' is refused with a
	 * message; any other row gets a confirmation whose OK runs CancelOrderTask with the code and
	 * 'RX' when the spinner is on its second entry, otherwise null.
	 */
	public void confirmCancelOrder(int position) {
		SimpleCursorAdapter adapter = (SimpleCursorAdapter) getListAdapter();
    	if (adapter != null) {
    		// Final so the OK listener below can read the code when it is clicked.
    		final Cursor item = (Cursor) adapter.getItem(position);
    		if ("1".equals(item.getString(item.getColumnIndex("s")))) {
    			showMessage("Esse item já esta cancelado");
    			return;
    		}
    		
    		// Dismissing first keeps a single confirmation on screen and lets the field always
    		// point at the visible one.
    		if (orderDialog != null) orderDialog.dismiss();
    		
    		orderDialog = new AlertDialog.Builder(this)
	    	.setIcon(android.R.drawable.ic_dialog_alert)
	        .setTitle("Pedido " + item.getString(1))
	        .setMessage("Cancelar esse pedido ?")
	        .setCancelable(true)
	        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	            	new CancelOrderTask().execute(item.getString(1), 
	            			bancoSpinner.getSelectedItemPosition() == 1 ? "RX" : null);
	            }
	        })
	        .setNegativeButton(android.R.string.cancel, null)
	        .create();
	
	    	orderDialog.show();
    	}
	}
	
	/**
	 * With 'RX' the items come from the server, otherwise from the local sales table, which needs
	 * the code to parse as an int.
	 */
	public void loadOrderItems(int position) {
		SimpleCursorAdapter adapter = (SimpleCursorAdapter) getListAdapter();
    	if (adapter != null) {
			final Cursor item = (Cursor) adapter.getItem(position);
			new LoadOrderItemsTask().execute(item.getString(1), 
					bancoSpinner.getSelectedItemPosition() == 1 ? "RX" : null);    		
    	}
	}
	
	/**
	 * Request code 100 makes onActivityResult reload the list on return, whatever result Vendas
	 * reports.
	 */
	public void openSales(int position) {
		SimpleCursorAdapter adapter = (SimpleCursorAdapter) getListAdapter();
    	if (adapter != null) {
			final Cursor item = (Cursor) adapter.getItem(position);
			
			Intent intent = new Intent(this, Vendas.class);
			intent.putExtra("cod", item.getString(1));
			startActivityForResult(intent, 100);
    	}
	}
	
	
	/**
	 * Builds the prompt from the row's 's' value: '0' offers 'OK', anything else 'NOK'. The label
	 * only appears in the message; MarkNoteTask sends just the code, not the label.
	 */
	public void confirmMarkNote(int position) {
		SimpleCursorAdapter adapter = (SimpleCursorAdapter) getListAdapter();
    	if (adapter != null) {
			final Cursor item = (Cursor) adapter.getItem(position);
			
			final String nota = "0".equals(item.getString(item.getColumnIndex("s"))) ? "OK" : "NOK";
			
			if (orderDialog != null) orderDialog.dismiss();
    		
    		orderDialog = new AlertDialog.Builder(this)
	    	.setIcon(android.R.drawable.ic_dialog_alert)
	        .setTitle("Nota Fiscal de Código " + item.getString(1))
	        .setMessage("Deseja marcar essa nota como " + nota + " ?")
	        .setCancelable(true)
	        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int button) {
	            	// The second argument is null; MarkNoteTask reads only params[0].
	            	new MarkNoteTask().execute(item.getString(1), null);
	            }
	        })
	        .setNegativeButton(android.R.string.cancel, null)
	        .create();
	
	    	orderDialog.show();
    	}
	}
	
	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data) {
		// The spinner's second entry passes true for a server load; any other entry passes false,
		// which makes LoadNotesTask install an empty list.
		if (requestCode == 100) {
			new LoadNotesTask().execute(bancoSpinner.getSelectedItemPosition() == 1);
			return;
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public boolean onContextItemSelected (MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

		// Ids 1, 2 and 3 view items, cancel, or open Vendas for the pressed row; any other id is
		// still reported as handled.
		switch (item.getItemId()) {
			case 1:
				loadOrderItems(info.position);
				break;
			case 2:
				confirmCancelOrder(info.position);
				break;
			case 3:
				openSales(info.position);
				break;
		}
		return true;
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cancelar_pedidos_list);
		
		ArrayAdapter<CharSequence> spinnerAdapter = ArrayAdapter.createFromResource(
                this, R.array.banco_dados_array, android.R.layout.simple_spinner_item);
		spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		bancoSpinner = findViewById(R.id.spinner1);
		bancoSpinner.setAdapter(spinnerAdapter);
		// Selecting an entry restarts the count at 0 and loads, passing true only for the second
		// entry.
		bancoSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent, View view, int pos,
					long id) {
				offset = 0;
				new LoadNotesTask().execute(pos == 1);
			}
			
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
		bancoSpinner.setVisibility(View.GONE);
		
		// A plain tap on a row asks to mark that note.
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				confirmMarkNote(position);
			}
        });
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		   	// Always loads from the server regardless of the spinner, and since offset is not
		   	// reset it sends a T 10 higher than the last load.
		   	case R.id.menu_busca_mais:
		   		new LoadNotesTask().execute(true);
		   		return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		
	}
	
	@Override
    protected void onDestroy() {
		// Dialogs are dismissed before the window goes away, then the shown cursor and the
		// database are closed.
		if (itemsDialog != null) itemsDialog.dismiss();
		if (orderDialog != null) orderDialog.dismiss();
		
		if (cursor != null && !cursor.isClosed()) cursor.close();
		if (database != null) database.close();
    	super.onDestroy();
    }
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onPrepareDialog(int, android.app.Dialog)
	 */
	@Override
    protected void onPrepareDialog(int id, Dialog dialog) {
    	switch (id) {
    		// Only id 1 exists; the cached dialog needs the current text because onCreateDialog
    		// runs once per id.
    		case 1: ((AlertDialog) dialog).setMessage(message);
    	}
    	super.onPrepareDialog(id, dialog);
    }
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreateDialog(int)
	 */
	@Override
    protected Dialog onCreateDialog(int id) {
        // Unknown ids return null.
        Dialog dialog = null;
        switch(id) {
	        case 1: dialog = new AlertDialog.Builder(this)
	        	.setMessage(message)
	        	.setIcon(android.R.drawable.ic_dialog_alert)
	            .setTitle(R.string.sigpdv_titulo)
	            .setCancelable(true)
	            .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                	public void onClick(DialogInterface dialog, int whichButton) {
                		dialog.dismiss();
                	}
	            })
	            .create();
	            break;
	    };
	    return dialog;    
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.gerenciar_pedidos, menu);
    	return true;
    }
	
	/**
	 * Loads notes from the server only when its argument is true; any other argument skips
	 * everything and gives a null result and a null cursor, which onPostExecute shows as an empty
	 * list.
	 */
	private class LoadNotesTask extends AsyncTask<Boolean, Void, String> {
		ProgressDialog progress;
		/**
		 * Shadows the activity's cursor: it holds only this run's rows until onPostExecute swaps
		 * them in.
		 */
		Cursor cursor;

		@Override
		protected String doInBackground(Boolean... params) {
			// Created on the worker thread before any other task needs it.
			if (database == null) database = new AppDatabase(GerenciarNotas.this);
			
			// The == test works because execute(true) autoboxes to Boolean.TRUE; a Boolean built
			// with new Boolean(true) would fail it.
			if (params != null && params.length > 0 && params[0] == Boolean.TRUE) {
				// Recupera os parâmetros de conexão
				Cursor cursorConfig = database.config.getConfig();
		    	if (cursorConfig != null) {
		    		if (cursorConfig.moveToNext()) {
		    			// Only the first config row is read; columns 1 to 4 and 6 hold the
		    			// settings, column 5 is skipped.
		    			unit = cursorConfig.getString(1);
		    			representative = cursorConfig.getString(2);
		    			repAccount = cursorConfig.getString(3);
		    			warehouse = cursorConfig.getString(4);
		    			
		    			host = cursorConfig.getString(6);
		    	        // 'srv:8080' gives host 'srv' and port 8080, while 'srv:x' or a host with
		    	        // no colon falls back to 7373.
		    	        if (host.indexOf(':') != -1) {
		    	        	String[] data = host.split(":");
		    	        	host = data[0];
		    	        	try {
		    	        		port = Integer.parseInt(data[1]);
		    	        	}
		    	        	catch (Exception e) {
		    	        		port = 7373;
		    	        	}
		    	        }
		    	        else {
		    	        	port = 7373;
		    	        }
		    		}
		    		cursorConfig.close();
		    	}
		    	
		    	// Also checked when no config row existed, in which case values left by an earlier
		    	// run are used.
		    	if (host == null || host.length() <= 0 || unit == null || unit.length() <= 0 ||
		    			representative == null || representative.length() <= 0 || warehouse == null || warehouse.length() <= 0)
		    		return "Parametros de configuração não definido";
		    	
				String error = null;
		    	DataInputStream is = null;
				DataOutputStream os = null;
		    	Socket socket = null;
		    	
		    	try {
		    		socket = new Socket(host, port);
		    		os = new DataOutputStream(socket.getOutputStream());
		    		is = new DataInputStream(socket.getInputStream());
		        	
		    		JSONObject jObj = new JSONObject();
		    		try {
		    			// recepção de novos registros
		    			jObj.put("F", "mvPegaNotas").
		    				put("U", unit).
		    				put("R", representative).
		    				put("A", warehouse).
		    				put("P", repAccount).
		    				put("T", offset + 10);
		    			// writeUTF and readUTF frame each message with a two-byte length in
		    			// modified UTF-8, so a message over 65535 encoded bytes fails as an
		    			// IOException and is reported as an I/O failure.
		    			os.writeUTF(jObj.toString());
		    			
		    			// Trata mensagem de resposta
			    		JSONArray jNotas = new JSONArray(is.readUTF());
	
		    			// Cursor adapters need an _id column, so each row gets its array index;
		    			// the other columns keep the server's keys, and any missing key throws
		    			// JSONException, abandoning the whole load.
		    			MatrixCursor m = new MatrixCursor(new String[] {"_id", 
		    					"c", "d", "n", "t", "s", "ns"});
			    		
			    		for (int i = 0; i < jNotas.length(); i++) {
			    			JSONObject jNota = jNotas.getJSONObject(i);
			    			
			    			m.addRow(new Object[] { new Long(i), 
			    					jNota.getString("c"),
			    					jNota.getString("d"),
			    					jNota.getString("n"), 
			    					jNota.getString("t"), 
			    					jNota.getString("s"),
			    					jNota.getString("ns"),
			        		});
		    			}
			    		// The new cursor holds the complete reply and replaces the list rather
			    		// than appending to it.
			    		cursor = m;
						// Advanced only after every row parsed, so a failed load leaves offset
						// unchanged for the retry.
						offset += 10;
		    		} catch (JSONException e) {
		    			e.printStackTrace();
		    			return "Falha na recepção";
		    		}
		    	} catch (UnknownHostException e) {
		    		error = "ERRO: Host desconhecido " + host;
		    	} catch (IOException e) {
		    		error = "ERRO: falha de I/O";
		    	} finally {
		    		// Each close is guarded on its own so one failing close cannot keep the socket
		    		// open.
		    		if (os != null) { try { os.close(); } catch (IOException e) { } }
		    		if (is != null) { try { is.close(); } catch (IOException e) { } }
		    		// Finaliza conexão
		    		if (socket != null) { try { socket.close(); } catch (IOException e) { } }
		    	}
		    	
		    	// Without an error the rows were parsed and cursor is set.
		    	return error == null ? "OK" : error;
			}
			// Reached when the argument was not true.
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			progress.dismiss();
			
			if (result != null) {
				if ("OK".equals(result)) Toast.makeText(GerenciarNotas.this, "Registros carregados", 
						Toast.LENGTH_SHORT).show();
				else showMessage(result);
			}
			// a failed reload keeps the notes already shown
			if (result != null && cursor == null && GerenciarNotas.this.cursor != null) return;
			
			// Also built when cursor is null (no load requested, or a failed first load), giving
			// an empty list.
			SimpleCursorAdapter adapter = new SimpleCursorAdapter(GerenciarNotas.this, R.layout.cancelar_pedidos_list_item, 
					cursor, new String[] { "ns", "t", "d", "n" 
					}, new int[] { R.id.text1, R.id.text2, R.id.text3, R.id.text4 }) {

				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					View v = super.getView(position, convertView, parent);
	    			
					if (v != null) {
						// Row views are recycled, so the four TextViews are looked up once and
						// cached in the tag.
						TextView[] textViews = (TextView[]) v.getTag();
						if (textViews == null) {
							textViews = new TextView[] { 
		    					v.findViewById(R.id.text1),
		    					v.findViewById(R.id.text2),
		    					v.findViewById(R.id.text3),
		    					v.findViewById(R.id.text4) };
		    				
							v.setTag(textViews);
						}

						Cursor item = (Cursor) getItem(position);
						// Rows whose 's' is '0' are drawn red, all others white; both branches set
						// the color because a recycled view keeps the color of the row it showed
						// before.
						if ("0".equals(item.getString(item.getColumnIndex("s")))) {
							textViews[0].setTextColor(Color.RED);
							textViews[1].setTextColor(Color.RED);
							textViews[2].setTextColor(Color.RED);
							textViews[3].setTextColor(Color.RED);
							
						} else {
							textViews[0].setTextColor(Color.WHITE);
							textViews[1].setTextColor(Color.WHITE);
							textViews[2].setTextColor(Color.WHITE);
							textViews[3].setTextColor(Color.WHITE);
						}
					}
					return v;
				}
			};
			
	    	// The old cursor is closed only after the new adapter is set, so the list never reads
	    	// a closed cursor.
	    	setListAdapter(adapter);
	    	
	    	if (GerenciarNotas.this.cursor != null && !GerenciarNotas.this.cursor.isClosed()) 
	    		GerenciarNotas.this.cursor.close();
	    	GerenciarNotas.this.cursor = cursor;
		}

		@Override
		protected void onPreExecute() {
			// Non-cancelable, so onPostExecute must dismiss it on every path, which it does first.
			progress = ProgressDialog.show(GerenciarNotas.this, "", 
                    "Carregando registros...", true, false);
		}
		
	}
	
    /**
     * Fetches an order's lines and renders each as its name plus 'quantity unit x price ........
     * total' in a reused dialog.
     */
    private class LoadOrderItemsTask extends AsyncTask<String, Void, String> {

    	ProgressDialog progress;
    	/**
    	 * Filled on the worker thread and read in onPostExecute; each task instance starts empty.
    	 */
    	ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();
    	String orderCode;
    	
    	@Override
		protected String doInBackground (String... params) {
    		// Returning null here opens an empty items dialog with no message.
    		if (database == null) return null;
			Cursor cursor = null;
			
			orderCode = params[0];
			
			// 'RX' uses the server and needs settings from an earlier server load; any other
			// second value, including null, reads the local sales table.
			if (params.length > 1 && "RX".equals(params[1])) {
				if (host == null || host.length() <= 0 || unit == null || unit.length() <= 0 ||
		    			representative == null || representative.length() <= 0 || warehouse == null || warehouse.length() <= 0)
		    		return "Parametros de configuração não definido";
		    	
				String error = null;
		    	DataInputStream is = null;
				DataOutputStream os = null;
		    	Socket socket = null;
		    	
		    	try {
		    		socket = new Socket(host, port);
		    		os = new DataOutputStream(socket.getOutputStream());
		    		is = new DataInputStream(socket.getInputStream());
		        	
		    		JSONObject jObj = new JSONObject();
		    		try {
		    			// recepção de novos registros
		    			jObj.put("F", "mvPegaPedidoItens").
		    				put("c", orderCode);
		    			// Reply keys c, n, u, q and p are renamed to the local column names so
		    			// both sources go through the same formatting loop below.
		    			os.writeUTF(jObj.toString());
		    			
		    			// Trata mensagem de resposta
			    		JSONArray jProdutos = new JSONArray(is.readUTF());
	
		    			MatrixCursor m = new MatrixCursor(new String[] {"_id", 
		    					"cd_produto", "nome", "unidade", "qtde", "pu"});
			    		
			    		for (int i = 0; i < jProdutos.length(); i++) {
			    			JSONObject jProduto = jProdutos.getJSONObject(i);
			    			m.addRow(new Object[] { new Long(i), 
			    					jProduto.getString("c"),
			    					jProduto.getString("n"),
			    					jProduto.getString("u"),
			    					jProduto.getString("q"),
			    					jProduto.getString("p"),
			        		});
		    			}
			    		cursor = m;
		    		} catch (JSONException e) {
		    			return "Falha na recepção";
		    		}
		    	} catch (UnknownHostException e) {
		    		error = "ERRO: Host desconhecido " + host;
		    	} catch (IOException e) {
		    		error = "ERRO: falha de I/O";
		    	} finally {
		    		if (os != null) { try { os.close(); } catch (IOException e) { } }
		    		if (is != null) { try { is.close(); } catch (IOException e) { } }
		    		// Finaliza conexão
		    		if (socket != null) { try { socket.close(); } catch (IOException e) { } }
		    	}
		    	// On success error is null and the parsed cursor carries on; parse failures
		    	// already returned above.
		    	if (error != null) return error;
    		}
			else {
	    		// A non-numeric code throws NumberFormatException here.
	    		cursor = database.sales.queryItems(Integer.parseInt(orderCode));
			}
    		if (cursor == null) return null;
    		
    		// An empty cursor adds nothing, giving an empty dialog.
    		if (cursor.moveToFirst()) {
    			do {
    				HashMap<String, String> map = new HashMap<String, String>();
    				
    				map.put("nome", cursor.getString(cursor.getColumnIndex("nome")));
    				// calcula o total da linha
    				float qtde = Float.parseFloat(cursor.getString(cursor.getColumnIndex("qtde")));
    				String strQtde = String.valueOf(qtde);

    				// remove decimais zerados
    		    	String[] parts = strQtde.split("\\.");
    		    	// Drops a trailing '.0': qtde 3.0 prints as '3.0', splits into '3' and '0',
    		    	// and becomes '3'; 2.5 stays '2.5'.
    		    	if (parts.length == 2 && "0".equals(parts[1])) strQtde = String.valueOf((long)qtde);
    		    	
    				float pu = Float.parseFloat(cursor.getString(cursor.getColumnIndex("pu")));
    		    	// Two decimals in the default locale: pu 1.5 with qtde 4 gives '1.50' and
    		    	// total '6.00', the total computed in float and its separator following the
    		    	// device locale.
    		    	String strPu = String.format("%02.02f", pu);
    		    	String strTotal = String.format("%02.02f", pu * qtde);
    		    	CharSequence rs = getText(R.string.real);
    				map.put("saldo_unid", strQtde + " " +
    						cursor.getString(cursor.getColumnIndex("unidade")) + " x " + 
    		    			rs + strPu + " ........ " + rs + strTotal);
    				items.add(map);
    			}
    			while (cursor.moveToNext());
    		}
    		cursor.close();
    		return null;
    	}
    	
    	@Override
    	protected void onPostExecute(String result) {
    		progress.dismiss();

    		// A message appears only for a non-OK result, yet the dialog below opens anyway, empty
    		// if the load failed.
    		if (result != null && !"OK".equals(result)) showMessage(result);

    		SimpleAdapter adapter = new SimpleAdapter(GerenciarNotas.this, items, R.layout.vendas_list_item, 
    				new String[] { "nome", "saldo_unid"}, new int[] { R.id.text1, R.id.text2 });
    		
    		// Created once; later runs only change the title and swap the adapter on the same
    		// ListView.
    		if (itemsDialog == null) {
    			itemsListView = new ListView(GerenciarNotas.this);
				itemsListView.setAdapter(adapter);
    			
    	    	itemsDialog = new AlertDialog.Builder(GerenciarNotas.this)
    	            .setIcon(android.R.drawable.ic_dialog_info)
    	            .setTitle("Pedido " + orderCode)
    	            .setCancelable(true)
                    .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                    	public void onClick(DialogInterface dialog, int whichButton) {
                    		dialog.dismiss();
                    	}
                    })
    	            .setView(itemsListView).create();
    		}
    		else {
    			itemsDialog.setTitle("Pedido " + orderCode);
    			itemsListView.setAdapter(adapter);
    		}
      
    		itemsDialog.show();
    	}

    	@Override
    	protected void onPreExecute() {
    		progress = ProgressDialog.show(GerenciarNotas.this, "", 
                    "Detalhando pedido...", true, false);
    	}
    }
    
    /**
     * Sends mvSetaNota with the unit and code; a reply starting with 'OK' is the only success.
     */
    private class MarkNoteTask extends AsyncTask<String, Void, String> {

    	ProgressDialog progress;

    	@Override
		protected String doInBackground (String... params) {
    		String orderCode = params[0];
			
			if (host == null || host.length() <= 0 || unit == null || unit.length() <= 0 ||
	    			representative == null || representative.length() <= 0 || warehouse == null || warehouse.length() <= 0)
	    		return "Parametros de configuração não definido";
	    	
			String error = null;
	    	DataInputStream is = null;
			DataOutputStream os = null;
	    	Socket socket = null;
	    	
	    	try {
	    		socket = new Socket(host, port);
	    		os = new DataOutputStream(socket.getOutputStream());
	    		is = new DataInputStream(socket.getInputStream());
	        	
	    		JSONObject jObj = new JSONObject();
	    		try {
	    			jObj.put("F", "mvSetaNota").
	    				put("U", unit).
	    				put("c", orderCode);
	    			os.writeUTF(jObj.toString());
	    			
	    			// Trata mensagem de resposta
		    		String success = is.readUTF();
    				// Both outcomes return inside the try, so the finally still closes the socket.
    				if (success != null && success.length() > 0 && success.startsWith("OK")) return "OK";
    				else return "Falha marcando nota";
	    		} catch (JSONException e) {
	    			return "Falha na recepção";
	    		}
	    	} catch (UnknownHostException e) {
	    		error = "ERRO: Host desconhecido " + host;
	    	} catch (IOException e) {
	    		error = "ERRO: falha de I/O";
	    	} finally {
	    		if (os != null) { try { os.close(); } catch (IOException e) { } }
	    		if (is != null) { try { is.close(); } catch (IOException e) { } }
	    		// Finaliza conexão
	    		if (socket != null) { try { socket.close(); } catch (IOException e) { } }
	    	}
	    	// Reached only after a connection exception set error.
	    	return error;
    	}
    	
    	@Override
    	protected void onPostExecute(String result) {
    		// Both 'OK' and null skip the message; any other text is shown.
    		if (result != null && !result.startsWith("OK")) showMessage(result);

    		progress.dismiss();
    		
    		// Steps back so the reload, which adds 10 again, sends the same T: offset 20 becomes
    		// 10, the request carries 20, and offset returns to 20.
    		if (offset >= 10) offset -= 10;
    		
			// Always reloads from the server, even when marking failed and regardless of the
			// spinner.
			new LoadNotesTask().execute(true);
    	}

    	@Override
    	protected void onPreExecute() {
    		progress = ProgressDialog.show(GerenciarNotas.this, "", 
                    "Marcando nota...", true, false);
    	}
    }
    
    /**
     * For 'RX' fetches the order's items from the server and then sends mvCancelaPedido; otherwise
     * reads the items locally. Either way the items go to subtractStock, and only the local path
     * also deletes the sale.
     */
    private class CancelOrderTask extends AsyncTask<String, Void, String> {

    	ProgressDialog progress;

    	@Override
		protected String doInBackground (String... params) {
    		String orderCode = params[0];
			Cursor cursor = null;
			
			// This first exchange sends the same item request as LoadOrderItemsTask, only to get
			// the lines for subtractStock.
			if (params.length > 1 && "RX".equals(params[1])) {
				if (host == null || host.length() <= 0 || unit == null || unit.length() <= 0 ||
		    			representative == null || representative.length() <= 0 || warehouse == null || warehouse.length() <= 0)
		    		return "Parametros de configuraçãoo não definido";
		    	
				String error = null;
		    	DataInputStream is = null;
				DataOutputStream os = null;
		    	Socket socket = null;
		    	
		    	try {
		    		socket = new Socket(host, port);
		    		os = new DataOutputStream(socket.getOutputStream());
		    		is = new DataInputStream(socket.getInputStream());
		        	
		    		JSONObject jObj = new JSONObject();
		    		try {
		    			// recepção de novos registros
		    			jObj.put("F", "mvPegaPedidoItens").
		    				put("c", orderCode);
		    			os.writeUTF(jObj.toString());
		    			
		    			// Trata mensagem de resposta
			    		JSONArray jProdutos = new JSONArray(is.readUTF());
	
		    			MatrixCursor m = new MatrixCursor(new String[] {"_id", 
		    					"cd_produto", "nome", "unidade", "qtde", "pu"});
			    		
			    		for (int i = 0; i < jProdutos.length(); i++) {
			    			JSONObject jProduto = jProdutos.getJSONObject(i);
			    			m.addRow(new Object[] { new Long(i), 
			    					jProduto.getString("c"),
			    					jProduto.getString("n"),
			    					jProduto.getString("u"),
			    					jProduto.getString("q"),
			    					jProduto.getString("p"),
			        		});
		    			}
			    		cursor = m;
		    		} catch (JSONException e) {
		    			return "Falha na recepção";
		    		}
		    	} catch (UnknownHostException e) {
		    		error = "ERRO: Host desconhecido " + host;
		    	} catch (IOException e) {
		    		error = "ERRO: falha de I/O";
		    	} finally {
		    		if (os != null) { try { os.close(); } catch (IOException e) { } }
		    		if (is != null) { try { is.close(); } catch (IOException e) { } }
		    		// Finaliza conexão
		    		if (socket != null) { try { socket.close(); } catch (IOException e) { } }
		    	}
		    	if (error != null) return error;
			}
			else {
				cursor = database.sales.queryItems(Integer.parseInt(orderCode));
			}
    		// A null local query stops here before anything is changed.
    		if (cursor == null) return "Falha pegando itens desse pedido";
    		
    		// A second connection is opened for the cancel itself, after the items were fetched;
    		// any failure returns before the local changes below.
    		if (params.length > 1 && "RX".equals(params[1])) {
				if (host == null || host.length() <= 0 || unit == null || unit.length() <= 0 ||
		    			representative == null || representative.length() <= 0 || warehouse == null || warehouse.length() <= 0)
		    		return "Parametros de configuração não definido";
		    	
				String error = null;
		    	DataInputStream is = null;
				DataOutputStream os = null;
		    	Socket socket = null;
		    	
		    	try {
		    		socket = new Socket(host, port);
		    		os = new DataOutputStream(socket.getOutputStream());
		    		is = new DataInputStream(socket.getInputStream());
		        	
		    		JSONObject jObj = new JSONObject();
		    		try {
		    			jObj.put("F", "mvCancelaPedido").
		    				put("c", orderCode);
		    			os.writeUTF(jObj.toString());
		    			
		    			// Trata mensagem de resposta
			    		String success = is.readUTF();
	    				// Only a reply starting with 'OK' lets the flow continue to the local
	    				// changes.
	    				if (success != null && success.length() > 0 && success.startsWith("OK")) success = "OK";
	    				else return "Falha cancelando pedido";
		    		} catch (JSONException e) {
		    			return "Falha na recepção";
		    		}
		    	} catch (UnknownHostException e) {
		    		error = "ERRO: Host desconhecido " + host;
		    	} catch (IOException e) {
		    		error = "ERRO: falha de I/O";
		    	} finally {
		    		if (os != null) { try { os.close(); } catch (IOException e) { } }
		    		if (is != null) { try { is.close(); } catch (IOException e) { } }
		    		// Finaliza conexão
		    		if (socket != null) { try { socket.close(); } catch (IOException e) { } }
		    	}
		    	if (error != null) return error;
			}
			// Cancelar os itens do pedido
			database.sales.subtractStock(cursor);
    		// The items cursor is closed after subtractStock has read it; the sale row is then
    		// deleted only when params[1] is not 'RX', and params[1] exists because
    		// confirmCancelOrder always passes a second argument.
    		cursor.close();
    		
    		// Cancelar o pedido
    		if (!"RX".equals(params[1])) database.sales.deleteSale(Long.parseLong(orderCode));
    		
    		return "OK";
    	}
    	
    	@Override
    	protected void onPostExecute(String result) {
    		// On failure the list is left as it is; on success offset is stepped back by 10 and
    		// the list reloaded with the spinner's current choice.
    		if (result != null && !"OK".equals(result)) {
    			progress.dismiss();
    			showMessage(result);
    			return;
    		}
    		progress.dismiss();
    		
    		if (offset >= 10) offset -= 10;
    		
    		new LoadNotesTask().execute(bancoSpinner.getSelectedItemPosition() == 1);
    	}

    	@Override
    	protected void onPreExecute() {
    		progress = ProgressDialog.show(GerenciarNotas.this, "", 
                    "Cancelando pedido...", true, false);
    	}
    }
}
