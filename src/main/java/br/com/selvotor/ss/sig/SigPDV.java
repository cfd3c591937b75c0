/*
 * Point-of-sale screen that lists local stock in an expandable list and exchanges JSON with a
 * sales server over a plain socket, one request per connection, each sent with writeUTF and
 * answered with readUTF. StockLoadTask optionally downloads and replaces the stock table, then
 * always re-queries stock, config and pending sales and rebuilds the list. That rebuild also sets
 * the unit, representative, host and port fields that the network tasks read. PendingSyncTask
 * uploads queued sales one by one, StockRefillTask merges a stock reply and then reloads, and
 * TransmissorService reports its pending count back through a Messenger that updates the title.
 */
package br.com.selvotor.ss.sig;

import parser.ExpressionParser;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ExpandableListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SimpleCursorTreeAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SigPDV extends ExpandableListActivity {
	/**
	 * Static, so it lasts as long as the process and survives recreation of the activity; it lets
	 * only the first StockLoadTask in a process chain into a server load with locking.
	 */
	public static boolean firstLoad = true;

	/**
	 * Uploads every queued sale on a background thread and updates the progress dialog as sales
	 * are accepted; it always restarts the transmitter service when it finishes.
	 */
	private class PendingSyncTask extends AsyncTask<Void, Void, String> {
		ProgressDialog progressDialog;

		/**
		 * Errors are swallowed so a late update after the dialog is gone cannot stop the upload.
		 */
		private void showPendingCount(final int pending) {
			try {
				this.progressDialog.setMessage(String.format(
						"%d registro(s) pendente(s)...", pending));
			} catch (Exception e) {
			}
		}

		@Override
		protected String doInBackground(Void... arg0) {
			// The database may not exist yet when this is the first task to run, so it is opened
			// here on the worker thread.
			if (database == null)
				database = new AppDatabase(SigPDV.this);

			int pending = 0;
			String host = null;
			// Default port, kept when the config has no ":port" part or the port text is not a
			// number.
			int port = 7373;

			// obtendo ip do servidor e porta do web service
			if (database != null) {
				Cursor c = database.config.getConfig();
				if (c != null && c.moveToNext()) {
					// Column 6 of the config row holds "host" or "host:port"; for example
					// "srv:8080" gives host "srv" and port 8080.
					host = c.getString(6);
					if (host != null && host.indexOf(':') != -1) {
						String parts[] = host.split(":");
						host = parts[0];
						try {
							port = Integer.parseInt(parts[1]);
						} catch (Exception ex) {
						}
					}
				}
				if (c != null)
					c.close();

				// With no host configured nothing is sent and pending stays 0, so the success text
				// is returned.
				if (host != null && host.length() > 0) {
					Cursor cursorVenda = database.sales.queryAll();
					if (cursorVenda != null && cursorVenda.moveToFirst()) {
						pending = cursorVenda.getCount();

						final int initialPending = pending;
						// Dialog updates must run on the UI thread, and the lambda needs an
						// effectively final copy of the counter.
						runOnUiThread(() -> {
							PendingSyncTask.this.showPendingCount(initialPending);
						});

						do {
							long vendaId = cursorVenda.getLong(0);

							DataInputStream dataInput = null;
							DataOutputStream dataOut = null;
							Socket webService = null;

							try {
								// Sale columns 1 to 10 are copied as strings under the short keys
								// the server expects.
								JSONObject dados = new JSONObject();

								dados.put("u", cursorVenda.getString(1));
								dados.put("r", cursorVenda.getString(2));
								dados.put("rc", cursorVenda.getString(3));
								dados.put("a", cursorVenda.getString(4));
								dados.put("d", cursorVenda.getString(5));
								dados.put("c", cursorVenda.getString(6));
								dados.put("cm", cursorVenda.getString(7));
								dados.put("fp", cursorVenda.getString(8));
								dados.put("tp", cursorVenda.getString(9));
								dados.put("tv", cursorVenda.getString(10));

								// obtendo itens
								Cursor cursorItemVenda = database.sales
										.queryItems(vendaId);

								// Only items whose code is found in stock are sent, each with
								// column 4 of the product row as "cc"; "i" is added only when the
								// sale has at least one item row.
								if (cursorItemVenda != null
										&& cursorItemVenda.moveToFirst()) {
									JSONArray itens = new JSONArray();

									do {
										String cod = cursorItemVenda
												.getString(1);
										Cursor produto = database.stock
												.findByCode(cod);

										if (produto != null) {
											if (produto.moveToFirst()) {
												JSONObject item = new JSONObject();
												item.put("c", cod);
												item.put("q",
														cursorItemVenda
																.getString(2));
												item.put("p",
														cursorItemVenda
																.getString(3));
												item.put("cc",
														produto.getString(4));
												itens.put(item);
											}

											produto.close();
										}

									} while (cursorItemVenda.moveToNext());

									dados.put("i", itens);
								}
								if (cursorItemVenda != null)
									cursorItemVenda.close();

								// prepara comunicacao socket
								webService = new Socket(host, port);
								// A new connection is opened for each sale and closed in the
								// finally block, so one reply always belongs to exactly one sale.
								dataOut = new DataOutputStream(
										webService.getOutputStream());
								dataInput = new DataInputStream(
										webService.getInputStream());

								// enviar dados json
								JSONObject jsonSend = new JSONObject();
								// The envelope names the server function in "F" and carries the
								// sale under "dados".
								jsonSend.put("F", "inserePedido");
								jsonSend.put("dados", dados);
								dataOut.writeUTF(jsonSend.toString());

								String result = dataInput.readUTF();
								// Only the exact reply "OK" removes the sale locally; any other
								// reply is stored against the sale and the sale stays queued.
								if ("OK".equals(result)) {
									database.sales
											.deleteSale(vendaId);
									pending--;

									final int remaining = pending;
									runOnUiThread(() -> {
										PendingSyncTask.this
												.showPendingCount(remaining);
									});
								} else {
									database.sales
											.setError(
													vendaId,
													result);
								}

							} catch (JSONException e) {

							} catch (UnknownHostException e) {
								// Host and I/O failures stop the whole run, and every sale not yet
								// accepted stays queued for the next attempt.
								cursorVenda.close();
								return "ERRO: Host desconhecido";
							} catch (IOException e) {
								cursorVenda.close();
								return "ERRO: falha de I/O";
							} finally {
								if (dataOut != null) {
									try {
										dataOut.close();
									} catch (IOException ex) {
									}
								}

								if (dataInput != null) {
									try {
										dataInput.close();
									} catch (IOException ex) {
									}
								}

								if (webService != null) {
									try {
										webService.close();
									} catch (IOException ex) {
									}
								}

							}

						} while (cursorVenda.moveToNext());
					}
					if (cursorVenda != null)
						cursorVenda.close();

				}
			}

			// pending counts the sales still queued; for example, 5 sales with 3 accepted give
			// "pendente(s) 2 registro(s)".
			if (pending == 0)
				return "Dados enviandos com sucesso";

			return String.format(
					"Transmissão concluída, pendente(s) %d registro(s)",
					pending);
		}

		@Override
		protected void onPostExecute(String result) {
			this.progressDialog.dismiss();

			if (result != null)
				showMessage(result);

			// Restarted after every sync, whatever the result.
			startTransmitter();
		}

		@Override
		protected void onPreExecute() {
			// Indeterminate and not cancellable, so the user waits for the task to finish.
			this.progressDialog = ProgressDialog.show(SigPDV.this, "",
					"Enviando pendentes...", true, false);
		}

	}

	/**
	 * Task de carregamento do estoque em modo assíncrono
	 */
	private class StockLoadTask extends AsyncTask<Boolean, Void, String> {
		/**
		 * Dialog, cursors and count are filled on the worker thread and read in onPostExecute.
		 */
		ProgressDialog progressDialog;
		/**
		 * Both cursors are opened in doInBackground and handed over to the activity fields in
		 * onPostExecute, which then own and close them.
		 */
		Cursor cursor, configCursor;
		/**
		 * volatile because it is written on the worker thread and read on the UI thread.
		 */
		volatile int pendingCount;

		@Override
		protected String doInBackground(Boolean... arg0) {
			if (database == null)
				database = new AppDatabase(SigPDV.this);

			String result = null;
			// arg0[0] asks for a server download and arg0[1] for stock locking; with no arguments
			// only the local tables are read. The download also needs settings already loaded by
			// an earlier run.
			if (arg0 != null && arg0.length > 0 && arg0[0] == Boolean.TRUE && hasConnectionSettings()) {
				DataInputStream dataInput = null;
				DataOutputStream dataOut = null;
				Socket webService = null;

				JSONObject estoque = null;
				try {
					Log.d("SigPDV", "Abrindo socket...");
					webService = new Socket(host, port);
					Log.d("SigPDV", "socket aberto...");

					dataOut = new DataOutputStream(webService.getOutputStream());
					dataInput = new DataInputStream(webService.getInputStream());

					JSONObject jsonSend = new JSONObject();
					// Requests the stock for this unit, representative, warehouse and account; the
					// reply is one JSON object keyed by product code.
					jsonSend.put("F", "mvAbreEstoque");
					jsonSend.put("U", unit);
					jsonSend.put("R", representative);
					jsonSend.put("A", warehouse);
					jsonSend.put("P", repAccount);

					dataOut.writeUTF(jsonSend.toString());
					estoque = new JSONObject(dataInput.readUTF());
					Log.d("SigPDV", estoque.toString());

				} catch (JSONException e) {
					result = "ERRO: Processando dados";
					e.printStackTrace();
				} catch (UnknownHostException e) {
					result = "ERRO: Host desconhecido " + host;
					e.printStackTrace();
					Log.d("SigPDV", result);
				} catch (IOException e) {
					result = "ERRO: falha de I/O";
					Log.d("SigPDV", "ERRO: falha de I/O");
					e.printStackTrace();
				} finally {
					if (dataOut != null) {
						try {
							dataOut.close();
						} catch (IOException ex) {
						}
					}

					if (dataInput != null) {
						try {
							dataInput.close();
						} catch (IOException ex) {
						}
					}

					if (webService != null) {
						try {
							webService.close();
						} catch (IOException ex) {
						}
					}

				}

				if (estoque != null) {
					// When locking, every product must have status "L"; the first product that
					// does not aborts the store with an error.
					boolean travaEstoque = arg0.length > 1 && arg0[1] == Boolean.TRUE;
					boolean limpou = false;
					// gravando itens de estoque recebidos
					Iterator<String> keys = estoque.keys();
					while (keys.hasNext()) {
						String k = keys.next();
						JSONObject produto;
						try {
							produto = estoque.getJSONObject(k);

							if (travaEstoque && !"L".equals(produto.getString("s"))) {
								result = "ERRO: Estoque Bloqueado, informe a central para liberar o estoque.";
								// limpou is set so that the table is not cleared after the loop;
								// if the block hits the first product, the old stock is kept.
								limpou = true;
								break;
							}

							// The table is cleared just before the first product is stored, so a
							// reply with products replaces the whole stock.
							if (!limpou) {
								// limpando tabela
								database.stock.clear();
								limpou = true;
							}

							// The sixth value is always "0"; a product that lacks any of the read
							// keys is skipped by the catch below.
							database.stock.insert(k,
									produto.getString("n"),
									produto.getString("u"),
									produto.getString("c"),
									produto.getString("q"),
									"0",
									produto.getString("fu"),
									produto.getString("fo"),
									produto.getString("fc"));
						} catch (JSONException ex) {
						}
					}

					// bloqueando estoque
					if (travaEstoque && result == null) {
						// Reached only when every product passed the lock check; a second
						// connection asks the server to mark the stock as blocked ("B").
						webService = null;
						dataOut = null;
						dataInput = null;
						try {
							Log.d("SigPDV", "Abrindo socket...");
							webService = new Socket(host, port);
							Log.d("SigPDV", "socket aberto...");
							dataOut = new DataOutputStream(webService.getOutputStream());
							dataInput = new DataInputStream(webService.getInputStream());

							JSONObject jsonSend = new JSONObject();
							jsonSend.put("F", "mvTravaDestravaEstoque");
							jsonSend.put("U", unit);
							jsonSend.put("R", representative);
							jsonSend.put("s", "B");

							dataOut.writeUTF(jsonSend.toString());

							// The lock reply is only logged, but a connection failure here
							// replaces the result with an error.
							Log.d("SigPDV", dataInput.readUTF());

						} catch (JSONException e) {
							e.printStackTrace();
						} catch (UnknownHostException e) {
							result = "ERRO: Host desconhecido " + host;
							e.printStackTrace();
							Log.d("SigPDV", result);
						} catch (IOException e) {
							result = "ERRO: falha de I/O";
							Log.d("SigPDV", "ERRO: falha de I/O");
							e.printStackTrace();
						} finally {
							if (dataOut != null) {
								try {
									dataOut.close();
								} catch (IOException ex) {
								}
							}

							if (dataInput != null) {
								try {
									dataInput.close();
								} catch (IOException ex) {
								}
							}

							if (webService != null) {
								try {
									webService.close();
								} catch (IOException ex) {
								}
							}

						}

					}

					// An empty reply still empties the stock table.
					if (!limpou)
						database.stock.clear(); // limpando tabela

					if (result == null)
						result = "OK";
				}

			}

			// Runs for every call, with or without a download, so the list and title always
			// reflect the local tables.
			cursor = database.stock.queryWithBalance();
			configCursor = database.config.getConfig();

			Cursor vendas = database.sales.queryAll();
			if (vendas != null) {
				pendingCount = vendas.getCount();
				vendas.close();
			}

			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			// The dialog may already be gone if the activity was torn down, so dismiss errors are
			// ignored.
			try {
				this.progressDialog.dismiss();
			} catch (Exception ex) {
			}

			if (result != null) {
				if ("OK".equals(result))
					Toast.makeText(SigPDV.this, "Estoque carregado com sucesso",
							Toast.LENGTH_SHORT).show();
				else
					showMessage(result);
			}

			// Each group row is a stock item showing name and unit balance; its two child rows are
			// made in memory below.
			adapter = new SimpleCursorTreeAdapter(
					SigPDV.this, // context
					this.cursor, // group cursor
					R.layout.simple_expandable_list_item_2_col, // group layout
					new String[] { "nome", "saldo_unid" }, // group data
															// mapping fields
					new int[] { R.id.text1, R.id.text2 },
					R.layout.simple_expandable_list_item_2_col, // child item layout
					new String[] { "nome", "saldo_unid" }, // child data mapping
															// fields
					new int[] { R.id.text1, R.id.text2 }) {

				// Index of the open group, -1 when none is open.
				int lastExpandedGroup = -1;

				@Override
				protected Cursor getChildrenCursor(
						Cursor itemEstoque) {
					// Two rows, "ENTRADA" and "SAÍDA", with incoming and outgoing unit quantities
					// taken from the group row; both reuse the group id as _id.
					MatrixCursor dados = new MatrixCursor(new String[] { "_id", "nome", "saldo_unid" });
					dados.addRow(new Object[] { itemEstoque.getLong(0),
							"ENTRADA",
							itemEstoque.getString(itemEstoque.getColumnIndex("qtde_ent_unid")) });
					dados.addRow(new Object[] { itemEstoque.getLong(0),
							"SAÍDA",
							itemEstoque.getString(itemEstoque.getColumnIndex("qtde_sai_unid")) });
					return dados;
				}

				@Override
				public View getGroupView(int groupPosition, boolean isExpanded,
						View convertView, ViewGroup parent) {
					View v = super.getGroupView(groupPosition, isExpanded,
							convertView, parent);

					if (v != null) {
						// The two TextViews are cached in the view tag so recycled rows skip the
						// lookups.
						TextView[] textos = (TextView[]) v.getTag();
						if (textos == null) {
							textos = new TextView[2];
							textos[0] = v
									.findViewById(R.id.text1);
							textos[1] = v
									.findViewById(R.id.text2);
							v.setTag(textos);
						}

						float entUnid, saiUnid;
						Cursor c = (Cursor) getGroup(groupPosition);
						entUnid = c.getFloat(c
								.getColumnIndex("qtde_ent"));
						saiUnid = c.getFloat(c
								.getColumnIndex("qtde_sai"));

						// semafóro
						int cor;
						// Colour follows the raw quantities: in 10, out 10 gives red; in 10, out 6
						// gives 1-0.6=0.4 and yellow; in 10, out 3 gives 0.7 and black.
						if (entUnid - saiUnid <= 0)
							cor = Color.RED;
						else if (1 - (saiUnid / entUnid) <= 0.5)
							cor = Color.YELLOW;
						else
							cor = Color.BLACK;

						textos[0].setTextColor(cor);
						textos[1].setTextColor(cor);
					}

					return v;
				}

				// Collapses the previous group first, so at most one group is expanded at a time.
				@Override
				public void onGroupExpanded(int groupPosition) {
					// collapse previously expanded group
					if (groupPosition != lastExpandedGroup)
						SigPDV.this
								.getExpandableListView()
								.collapseGroup(lastExpandedGroup);

					super.onGroupExpanded(groupPosition);
					lastExpandedGroup = groupPosition;
				}
			};

			// seta lista
			SigPDV.this.setListAdapter(adapter); // ExpandableListAdapter

			// mata cursors anteriores
			if (itemsCursor != null) {
				// Cursors from the previous load are closed before the new ones replace them.
				if (!itemsCursor.isClosed())
					itemsCursor.close();
			}

			if (SigPDV.this.configCursor != null) {
				if (!SigPDV.this.configCursor.isClosed())
					SigPDV.this.configCursor.close();
			}

			// salva novo cursor de items
			itemsCursor = this.cursor;
			SigPDV.this.configCursor = this.configCursor;

			// This name resolves to the task's own cursor, which is read once for the settings and
			// then closed.
			if (configCursor != null && configCursor.moveToNext()) {

				unit = configCursor.getString(1);
				representative = configCursor.getString(2);
				repAccount = configCursor.getString(3);
				warehouse = configCursor.getString(4);
				division = configCursor.getString(5);
				host = configCursor.getString(6);

				// The same "host:port" split as in PendingSyncTask, except that a bad or missing
				// port resets the field to 7373.
				if (host.indexOf(':') != -1) {
					String parts[] = SigPDV.this.host.split(":");
					host = parts[0];
					try {
						port = Integer.parseInt(parts[1]);
					} catch (Exception ex) {
						port = 7373;
					}
				}
				else
					port = 7373;

				unitLabel.setText("U: " + unit);
				representativeLabel.setText("R: " + representative);
				repAccountLabel.setText("P: " + repAccount);
				warehouseLabel.setText("A: " + warehouse);
				
				configCursor.close();
			}

			// Called only after the new item cursor is stored, so the item count in the title
			// matches the list.
			updateTitle( pendingCount );

			// The first load in a process runs without arguments, only to read the settings; this
			// chained run then downloads and locks the stock using them.
			if (SigPDV.firstLoad) {
				SigPDV.firstLoad = false;
				new StockLoadTask().execute(true, true);
			}
		}

		@Override
		protected void onPreExecute() {
			SigPDV.this.setTitle(R.string.sigpdv_carregando_estoque);
			this.progressDialog = ProgressDialog.show(SigPDV.this, "",
					"Carregando estoque...", true, false);
		}

	}

	/**
	 * Asks the server for the current stock, merges it into the local table and then reloads the
	 * list locally.
	 */
	private class StockRefillTask extends AsyncTask<Void, Void, String> {
		ProgressDialog progressDialog;

		@Override
		protected String doInBackground(Void... arg0) {
			String result = null;
			DataInputStream dataInput = null;
			DataOutputStream dataOut = null;
			Socket webService = null;

			try {
				// Uses the host, port and ids read by the last StockLoadTask, so the caller checks
				// hasConnectionSettings first.
				webService = new Socket(host, port);
				dataOut = new DataOutputStream(webService.getOutputStream());
				dataInput = new DataInputStream(webService.getInputStream());

				JSONObject jsonSend = new JSONObject();
				jsonSend.put("F", "pegaEstoque");
				jsonSend.put("U", unit);
				jsonSend.put("A", warehouse);
				jsonSend.put("P", repAccount);

				dataOut.writeUTF(jsonSend.toString());

				JSONObject estoque = new JSONObject(dataInput.readUTF());
				// The reply is merged, not used to replace the table.
				database.stock.mergeFromJson(estoque);

			} catch (JSONException e) {
				// A JSON error still runs the finally block and is returned as the message.
				result = "ERRO: Processando dados";
			} catch (UnknownHostException e) {
				result = "ERRO: Host desconhecido " + host;
				return result;
			} catch (IOException e) {
				return "ERRO: falha de I/O";
			} finally {
				if (dataOut != null) {
					try {
						dataOut.close();
					} catch (IOException ex) {
					}
				}

				if (dataInput != null) {
					try {
						dataInput.close();
					} catch (IOException ex) {
					}
				}

				if (webService != null) {
					try {
						webService.close();
					} catch (IOException ex) {
					}
				}

			}

			// null here means the request and the merge both completed.
			if (result == null)
				result = "OK";

			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			this.progressDialog.dismiss();

			if (result != null) {
				if ("OK".equals(result)) {
					Toast.makeText(SigPDV.this, "Estoque realimentado com sucesso", Toast.LENGTH_SHORT).show();
					
					// No arguments, so the reload only re-reads local tables and does not contact
					// the server again.
					new StockLoadTask().execute();
				}
				else
					showMessage(result);
			}
		}

		@Override
		protected void onPreExecute() {
			this.progressDialog = ProgressDialog.show(SigPDV.this, "", "Realimentando estoque...", true, false);
		}

	}

	/**
	 * Administra cursor para lista
	 */
	Cursor itemsCursor;
	/**
	 * Config cursor handed over by the last StockLoadTask, kept so it can be closed on the next
	 * load or in onDestroy.
	 */
	Cursor configCursor;
	SimpleCursorTreeAdapter adapter;

	/**
	 * Valores da tabela de configuracoes
	 */
	String unit, representative, repAccount, warehouse, division, host;
	/**
	 * Stays 0 until the first StockLoadTask has read the config.
	 */
	int port;

	/**
	 * Mostra inicial dos valores de configuracao
	 */
	TextView unitLabel, representativeLabel, repAccountLabel, warehouseLabel;

	/**
	 * Administra acesso ao banco
	 */
	AppDatabase database;

	/**
	 * Mensagem exibida no diálogo
	 */
	String dialogMessage;

	/**
	 * Created in onCreate; lets hasConnectionSettings show its message from a worker thread.
	 */
	Handler uiHandler;

	Messenger messenger; // repassado ao TransmissorService
	/**
	 * Receives the service's messages and shows the pending count from the int under "reg" in the
	 * title.
	 */
	Handler messageHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			SigPDV.this.updateTitle(msg.getData().getInt("reg"));
			super.handleMessage(msg);
		}
	};

	/**
	 * Mostra calculadora
	 */
	public static void showCalculator(final Context con) {
		// Builds a new calculator dialog each time; the result updates on every edit.
		final Dialog dlg = new Dialog(con);
		dlg.setContentView(R.layout.calculadora);
		dlg.setTitle("Calculadora");

		final EditText edt = dlg.findViewById(R.id.editText1);
		final TextView txt = dlg.findViewById(R.id.textView1);
		edt.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable arg0) {
				try {
					// Blank input shows "=0" rather than a parse error.
					if (arg0.toString().trim().length() == 0) {
						txt.setText("=0");
						return;
					}

					// substitui virgula por ponto
					String input = arg0.toString().replaceAll(",", ".");

					// Commas are accepted as decimal marks; when the formatted text uses a dot,
					// "1,5+2" gives "=3.500000", then "=3,500000", and trailing zeros are removed
					// to "=3,5", while "=3,000000" becomes "=3".
					ExpressionParser calc = new ExpressionParser(input);
					// Any error, such as a half-typed expression, is ignored and keeps the last
					// result on screen.
					String s = String.format("=%f", calc.parse().getValue());

					// substitui ponto por virgula
					s = s.replace(".", ",");

					// remove zeros a direita
					if (s.indexOf(',') != -1)
						s = s.replaceAll(",?0*$", "");

					txt.setText(s);

				} catch (Exception exc) {

				}
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {
			}

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
			}
		});

		Button button = dlg.findViewById(R.id.button1);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg.dismiss();
			}
		});
		dlg.show();
	}
	
	/**
	 * Verifica se há transmissão em andamento
	 */
	private boolean isTransmitterRunning() {
		// Looks through the running services for the transmitter by its class name.
		ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if ("br.com.selvotor.ss.sig.TransmissorService".equals(service.service.getClassName()))
				return true;
		}
		return false;
	}

	/**
	 * Shows a login dialog and runs nextAction only when both fields match the given values,
	 * ignoring case.
	 */
	public static void showLoginDialog(final Context context,
			final String title,
			final String username,
			final String password,
			final Runnable nextAction,
			final Runnable backAction) {
		final Dialog dialog = new Dialog(context);
		dialog.setContentView(R.layout.login);
		dialog.setTitle(title);

		Button buttonOK = dialog.findViewById(R.id.button1);
		buttonOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText userField = dialog.findViewById(R.id.editText1);
				EditText passwordField = dialog.findViewById(R.id.editText2);

				if (username.equalsIgnoreCase(userField.getText().toString())
						&& password.equalsIgnoreCase(passwordField.getText().toString())) {
					dialog.dismiss();

					if (nextAction != null)
						nextAction.run();
				} else {
					// A wrong login shows an alert and leaves the login dialog open for another
					// try.
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setMessage(context.getText(R.string.login_usuario_senha_invalido))
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setTitle(title)
							.setCancelable(true)
							.setNeutralButton("OK",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int id) {
											dialog.cancel();
										}
									});
					AlertDialog alert = builder.create();
					alert.show();
				}
			}
		});

		Button buttonCANCEL = dialog.findViewById(R.id.button2);
		buttonCANCEL.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel closes the dialog and runs backAction if one was given.
				dialog.dismiss();
				if (backAction != null)
					backAction.run();
			}
		});
		dialog.show();
	}

	// exibe mensagem personalizada
	public void showMessage(String msg) {
		// The text is stored in a field because the activity builds dialog 1 only once and
		// onPrepareDialog puts the latest text in it each time it is shown.
		dialogMessage = msg;
		showDialog(1);
	}

	/**
	 * Atualiza o título do aplicativo
	 */
	public void updateTitle(int recordCount) {

		// Counts the rows of the current stock cursor; for example, 120 rows and 3 pending give
		// "... - 120 itens, 3 registro(s) pendente".
		int qtdeLinhas = 0;
		if (itemsCursor != null && !itemsCursor.isClosed())
			qtdeLinhas = itemsCursor.getCount();

		SigPDV.this.setTitle(
				getText(R.string.sigpdv_titulo).toString() +
						" - " + qtdeLinhas + " itens, " +
						recordCount + " registro(s) pendente");
	}

	// verifica se existe configuração válida
	boolean hasConnectionSettings() {
		// Unit, representative and host must all be non-empty; warehouse and account are not
		// checked.
		if (unit != null && unit.length() > 0
				&& representative != null && representative.length() > 0
				&& host != null && host.length() > 0)
			return true;

		// Posted to the UI thread because StockLoadTask calls this from its worker thread.
		uiHandler.post( new Runnable() {
			@Override
			public void run() {
				showMessage(getText(R.string.config_param_erro).toString());
			}
		});
		return false;
	}

	public void startTransmitter() {
		// One Messenger is created and reused, so every start hands the service the same reply
		// channel.
		if (messenger == null)
			messenger = new Messenger(messageHandler);

		Intent msgintent = new Intent(SigPDV.this, TransmissorService.class);
		msgintent.putExtra("handler", messenger);

		// Repeated starts deliver the new intent to a service that is already running.
		startService(msgintent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.sigpdv_expandable_list);

		unitLabel = this.findViewById(R.id.textView1);
		representativeLabel = this.findViewById(R.id.textView2);
		warehouseLabel = this.findViewById(R.id.textView3);
		repAccountLabel = this.findViewById(R.id.textView4);

		// Must exist before any task runs, since hasConnectionSettings posts through it.
		uiHandler = new Handler();

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 1:
			// Dialog 1 is the shared message alert; its text is replaced in onPrepareDialog on
			// each showing.
			return new AlertDialog.Builder(this)
					.setMessage(dialogMessage)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.sigpdv_titulo)
					.setCancelable(true)
					.setNeutralButton("OK",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.dismiss();
								}
							}).create();

		}
		return null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Check states of the service items are set in onPrepareOptionsMenu, each time the menu
		// opens.
		this.getMenuInflater().inflate(R.menu.sigpdv, menu);

		Log.d("SigPDV", "onCreateOptionsMenu...");
		return true;
	}

	@Override
	protected void onDestroy() {
		Log.d("SigPDV", "onDestroy...");

		// mata cursors anteriores
		if (itemsCursor != null) {
			// Closes whatever cursors the last stock load handed over, then the database.
			if (!itemsCursor.isClosed())
				itemsCursor.close();
		}

		if (configCursor != null) {
			if (!configCursor.isClosed())
				configCursor.close();
		}

		if (database != null)
			database.close();

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;

		switch (item.getItemId()) {
		case R.id.menu_conf:
			// Opening the settings screen requires the login dialog; cancel does nothing more.
			showLoginDialog(this,
					"Configurações - Login",
					"sigpdv",
					"635131",
					new Runnable() {
						@Override
						public void run() {
							Intent intent = new Intent(SigPDV.this, ConfigPreference.class);
							startActivity(intent);
						}
					}, null);

			return true;

		case R.id.menu_carrega_estoque:
			// Downloads and locks the stock, replacing the local table when the server allows it.
			new StockLoadTask().execute(true, true);

			return true;

		case R.id.menu_realimenta_estoque:
			// Settings are checked here, since StockRefillTask does not check them itself.
			if (hasConnectionSettings())
				new StockRefillTask().execute();
			return true;

		case R.id.menu_calc:
			showCalculator(this);
			return true;

		case R.id.menu_servico_ativo:
			// "Activate" uploads pending sales first; the task starts the service when it is done.
			new PendingSyncTask().execute();
			return true;

		case R.id.menu_servico_desativo:
			stopService(new Intent(SigPDV.this, TransmissorService.class));
			return true;

		case R.id.menu_vendas:
			intent = new Intent(SigPDV.this, Vendas.class);
			// SINGLE_TOP reuses the screen when it is already on top instead of stacking a copy.
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			return true;

		case R.id.menu_clientes:
			intent = new Intent(SigPDV.this, Clientes.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			return true;

		case R.id.menu_canc_pedido:
			intent = new Intent(SigPDV.this, GerenciarPedidos.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			return true;

		case R.id.menu_notas:
			intent = new Intent(SigPDV.this, GerenciarNotas.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			return true;

		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Refreshes the text of the cached alert each time it is shown.
		if (id == 1)
			((AlertDialog) dialog).setMessage(dialogMessage);

		super.onPrepareDialog(id, dialog);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// define status item servico de transmissão
		boolean run = isTransmitterRunning();
		// The two check marks are kept opposite and follow the live service state.
		menu.findItem(R.id.menu_servico_ativo).setChecked(run);
		menu.findItem(R.id.menu_servico_desativo).setChecked(!run);

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Reloads the list from local tables on every resume, for example after returning from
		// sales or settings.
		new StockLoadTask().execute();

		// A running service is started again so that it reports to this activity's messenger.
		if (isTransmitterRunning())
			startTransmitter();
	}

	
}
