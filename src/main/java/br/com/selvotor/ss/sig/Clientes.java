/*
 * Shows the clients stored in the local database as an expandable list, one group per client, and
 * can reload them from a server. LoadClientesTask does the work: in the background it optionally
 * asks the server for the client list and replaces the local client table, then always queries the
 * clients and the config row. On the UI thread it builds the adapter, swaps the activity's cursors
 * and copies the connection settings from the config row into the volatile fields. The server is
 * only contacted when those fields were already filled by an earlier run, so onCreate runs a
 * local-only load first and the menu item later runs a server load.
 */
package br.com.selvotor.ss.sig;

import android.app.AlertDialog;
import android.app.ExpandableListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.SimpleCursorTreeAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class Clientes extends ExpandableListActivity {
	private class LoadClientesTask extends AsyncTask<Boolean, Void, String> {
		ProgressDialog	progressDialog;
		Cursor		cursor, configCursor;
		boolean		forceUpdate		= false;

		@Override
		protected String doInBackground(Boolean... params) {
			Log.d("Clientes", "doInBackground...");

			// The database is created lazily on the background thread and then reused by later
			// tasks until onDestroy closes it.
			if (database == null)
				database = new AppDatabase(Clientes.this);

			Socket s = null;
			DataOutputStream dos = null;
			DataInputStream dis = null;
			JSONObject resp = null, json = null;
			String result = null;

			// Only execute(true) reaches the network, because autoboxing true yields Boolean.TRUE;
			// the no-argument run from onCreate leaves params empty and skips straight to the
			// local query.
			if (params != null && params.length > 0 && params[0] == Boolean.TRUE && checkConfig()) {
				try {
					Log.d("Clientes", "Abrindo socket...");
					s = new Socket(serverHost, serverPort);
					Log.d("Clientes", "socket aberto...");
					dos = new DataOutputStream(s.getOutputStream());
					dis = new DataInputStream(s.getInputStream());

					json = new JSONObject();
					try {
						// The request is a single UTF string naming the function "pegaClientes"
						// plus the unit, representative and account read from the config.
						json.put("F", "pegaClientes").put("U", unit).put("R", representative).put("P", repAccount);

						dos.writeUTF(json.toString());
						resp = new JSONObject(dis.readUTF());
					} catch (JSONException e1) {
						result = "ERRO: Processando dados";
						e1.printStackTrace();
					}

				} catch (UnknownHostException e) {
					result = "ERRO: Host desconhecido";
					e.printStackTrace();
					Log.d("Clientes", result);
				} catch (IOException e) {
					result = "ERRO: falha de I/O";
					Log.d("Clientes", result);
					e.printStackTrace();
				} finally {
					if (dos != null)
						try {
							dos.close();
						} catch (IOException e) {
						}
					if (dis != null)
						try {
							dis.close();
						} catch (IOException e) {
						}
					if (s != null)
						try {
							s.close();
						} catch (IOException e) {
						}
				}

				// On any error resp stays null, so the local client table is left untouched and
				// result carries the error text for the dialog.
				if (resp != null) {
					database.clients.clear();

					@SuppressWarnings("unchecked")
					Iterator<String> it = resp.keys();

					// Each key is a client code whose value must hold "n" and "cm"; entries
					// missing either are skipped without stopping the import.
					while (it.hasNext()) {
						String cd = it.next();
						try {
							JSONObject cli = resp.getJSONObject(cd);

							database.clients.insert(cd, cli.getString("n"), cli.getString("cm"));
						} catch (JSONException e) {
						}
					}
					result = "OK";
				}
			}

			// Runs whether or not the server load succeeded, so the list always reflects the local
			// table.
			cursor = database.clients.queryAll();
			configCursor = database.config.getConfig();

			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			progressDialog.dismiss();

			// A null result means no server load was attempted, so no message is shown.
			if (result != null)
				if ("OK".equals(result))
					Toast.makeText(Clientes.this, "Clientes Carregado com sucesso", Toast.LENGTH_SHORT).show();
				else {
					AlertDialog.Builder builder = new AlertDialog.Builder(Clientes.this);
					builder.setMessage(result).setIcon(android.R.drawable.ic_dialog_alert)
							.setTitle(getText(R.string.menu_carregar_clientes)).setCancelable(true)
							.setNeutralButton("OK", new DialogInterface.OnClickListener() {
								public void onClick(final DialogInterface dialog, final int id) {
									dialog.cancel();
								}
							});
					builder.create().show();
				}

			adapter = new SimpleCursorTreeAdapter(Clientes.this, cursor, android.R.layout.simple_expandable_list_item_1, new String[] { "nome" },
					new int[] { android.R.id.text1 }, android.R.layout.simple_expandable_list_item_2, new String[] { "cd", "cd_merc" }, new int[] {
							android.R.id.text1, android.R.id.text2 }) {

				@Override
				protected Cursor getChildrenCursor(Cursor groupCursor) {
					// Each group gets exactly one child row, built from columns 0, 1 and 3 of the
					// group's row.
					MatrixCursor child = new MatrixCursor(new String[] { "_id", "cd", "cd_merc" });
					child.addRow(new Object[] { groupCursor.getLong(0), groupCursor.getString(1), groupCursor.getString(3) });
					return child;
				}

			};

			// atualiza a lista da view
			setListAdapter(adapter);
			// The new adapter is set before the old cursors are closed, so the list never points
			// at a closed cursor.
			if (Clientes.this.cursor != null && !Clientes.this.cursor.isClosed())
				Clientes.this.cursor.close();
			if (Clientes.this.configCursor != null && !Clientes.this.configCursor.isClosed())
				Clientes.this.configCursor.close();

			Clientes.this.cursor = cursor;
			Clientes.this.configCursor = configCursor;

			// Only the first config row is read, and its cursor is closed afterwards since the
			// settings are copied into fields.
			if (configCursor != null && configCursor.moveToNext()) {
				unit = configCursor.getString(1);
				representative = configCursor.getString(2);
				repAccount = configCursor.getString(3);
				warehouse = configCursor.getString(4);
				division = configCursor.getString(5);
				serverHost = configCursor.getString(6);

				// "host:port"; falls back to the default port when no valid port is given
				if (serverHost.indexOf(':') != -1) {
					String server[] = serverHost.split(":");
					serverHost = server[0];
					try {
						serverPort = Integer.parseInt(server[1]);
					} catch (Exception e) {
						serverPort = 7373;
					}
				} else
					serverPort = 7373;

				configCursor.close();
			}

			Clientes.this.setTitle(getText(R.string.clientes_titulo) + " (" + Clientes.this.cursor.getCount() + ")");
		}

		@Override
		protected void onPreExecute() {
			Clientes.this.setTitle(R.string.clientes_carregando);
			progressDialog = ProgressDialog.show(Clientes.this, "", "Carregando Clientes...", true, false);
		}

	}

	private AppDatabase			database;
	SimpleCursorTreeAdapter		adapter;
	Cursor						cursor, configCursor;

	/**
	 * Written on the UI thread in onPostExecute and read by doInBackground on a worker thread.
	 */
	volatile String				unit, representative, repAccount, warehouse, division, serverHost;
	volatile int				serverPort;

	Handler						handler;

	/**
	 * Called from doInBackground, so the error dialog is posted through the handler to run on the
	 * UI thread.
	 */
	boolean checkConfig() {
		if (unit == null || unit.length() <= 0 || representative == null || representative.length() <= 0 || serverHost == null || serverHost.length() <= 0) {
			handler.post(new Runnable() {
				public void run() {
					AlertDialog.Builder builder = new AlertDialog.Builder(Clientes.this);
					builder.setMessage(getText(R.string.config_param_erro)).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.clientes_titulo).setCancelable(true)
							.setNeutralButton("OK", new DialogInterface.OnClickListener() {
								public void onClick(final DialogInterface dialog, final int id) {
									dialog.cancel();
								}
							});
					builder.create().show();
				}
			});

			return false;
		}
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.expandable_list);

		((TextView) findViewById(android.R.id.empty)).setText(R.string.sem_clientes);

		// Created here on the main thread so that runnables posted from the background task run on
		// it.
		handler = new Handler();

		new LoadClientesTask().execute();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.clientes, menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		if (cursor != null && !cursor.isClosed())
			cursor.close();

		if (database != null)
			database.close();

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			case R.id.cliente_menu_item_atualizar_serv:
				// Passing true makes the task fetch from the server before re-querying the local
				// table.
				new LoadClientesTask().execute(true);
				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}

}
