/*
 * Runs a background service that sends pending sales to a server over a plain socket. onCreate
 * starts a worker thread. Each pass of that thread reads the server's "host:port" from config
 * column 6 and sends every sale with its items as JSON. It deletes each sale the server answers
 * with "OK", records any other reply as that sale's error, and reports the remaining count to the
 * client's Messenger. The thread then waits 30 seconds on wakeCondition, and onDestroy opens that
 * condition to end the loop.
 */
package br.com.selvotor.ss.sig;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.os.Binder;
import android.os.Bundle;
import android.os.ConditionVariable;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransmissorService extends Service {
	/**
	 * Starts closed; only onDestroy opens it, which makes the worker's block call return true and
	 * stop.
	 */
	private ConditionVariable wakeCondition;
	private NotificationManager notificationManager;
	private AppDatabase database;
	/**
	 * Set by onStart on the main thread. The worker thread reads it and drops it after a failed
	 * send.
	 */
	private Messenger clientMessenger;
	/**
	 * A single id, so each showNotification replaces the same entry, and onDestroy removes that
	 * entry.
	 */
	private int notificationId = R.string.servico_iniciado;

	/**
	 * Exibe uma notificação na barra de notificações
	 * 
	 * @param icon ícone da notificação
	 * @param iconName texto exibido junto ao ícone
	 * @param text texto da notificação
	 */
	private void showNotification(int icon, CharSequence iconName, CharSequence text) {
		// Tapping the notification opens SigPDV.
		Notification notification = new Notification(icon, iconName, System.currentTimeMillis());
		notification.extras.putCharSequence(Notification.EXTRA_TEXT, text);

		Intent intent = new Intent(this, SigPDV.class);
		notification.contentIntent = PendingIntent.getActivity(this, 0, intent, 0);

		notificationManager.notify(notificationId, notification);
	}

	private Runnable workerTask = new Runnable() {
		public void run() {
			do {
				// The database is created on the first pass and reused; it is closed only when the
				// loop ends.
				if (database == null) database = new AppDatabase(TransmissorService.this);
				int registros = 0;
				if (database != null) {
					Cursor config = database.config.getConfig();
					String pedidoWebService = null;
					// This default port is kept when the address has no colon or the part after it
					// does not parse. For example, "server:8080" gives host "server" and port
					// 8080.
					int pedidoWebServicePorta = 7373;
					if (config != null && config.moveToNext()) {
						pedidoWebService = config.getString(6);

						if (pedidoWebService != null && pedidoWebService.indexOf(':') != -1) {
							String[] servicoWeb = pedidoWebService.split(":");
							pedidoWebService = servicoWeb[0];
							try {
								pedidoWebServicePorta = Integer.parseInt(servicoWeb[1]);
							} catch (Exception e) {}
						}
					}
					if (config != null) config.close();
					// With no address, no sale is sent, registros stays 0, and the notification
					// shows that it is waiting for sales.
					if (pedidoWebService != null && pedidoWebService.length() > 0) {
						Cursor c = database.sales.queryAll();
						if (c != null && c.moveToFirst()) {
							// Starts at the total row count and drops by one for each "OK", so at
							// the end of the pass it equals the number of sales still pending.
							registros = c.getCount();
							do {
								Socket conexao = null;
								DataOutputStream saida = null;
								DataInputStream entrada = null;
								showNotification(R.drawable.ic_stat_tx2, null, registros + " pedido(s) pendente");
								try {
									JSONObject dados = new JSONObject();
									long id = c.getLong(0);
									dados.put("u", c.getString(1));
									dados.put("r", c.getString(2));
									dados.put("rc", c.getString(3));
									dados.put("a", c.getString(4));
									dados.put("d", c.getString(5));
									dados.put("c", c.getString(6));
									dados.put("cm", c.getString(7));
									dados.put("fp", c.getString(8));
									dados.put("tp", c.getString(9));
									dados.put("tv", c.getString(10));
									// An item is included only if its product code is found in
									// stock, and "cc" is taken from stock column 4. If the sale
									// has no items, the "i" key is left out.
									Cursor itens = database.sales.queryItems(id);
									if (itens != null && itens.moveToFirst()) {
										JSONArray arrItens = new JSONArray();
										do {
											String cProduto = itens.getString(1);
											Cursor produto = database.stock.findByCode(cProduto);
											if (produto != null) {
												if (produto.moveToFirst()) {
													JSONObject item = new JSONObject();
													item.put("c", cProduto);
													item.put("q", itens.getString(2));
													item.put("p", itens.getString(3));
													item.put("cc", produto.getString(4));
													arrItens.put(item);
												}
												produto.close();
											}
										} while (itens.moveToNext());
										dados.put("i", arrItens);
									}
									if (itens != null) itens.close();

									// A new connection is opened for each sale. The 30-second read
									// timeout makes a silent server raise an IOException, and the
									// sale then stays in the table.
									conexao = new Socket(pedidoWebService, pedidoWebServicePorta);
									conexao.setSoTimeout(30000);
									saida = new DataOutputStream(conexao.getOutputStream());
									entrada = new DataInputStream(conexao.getInputStream());
									// writeUTF prefixes the text with its length in two bytes and
									// rejects encodings over 65535 bytes. The reply is read with
									// the same framing through readUTF.
									saida.writeUTF(new JSONObject().put("F", "inserePedido").put("dados", dados).toString());
									String resposta = entrada.readUTF();
									// Only an exact "OK" deletes the sale; any other reply is
									// stored against it and the sale is kept.
									if ("OK".equals(resposta)) {
										database.sales.deleteSale(id);
										registros--;
										if (clientMessenger != null) {
											Message msg = Message.obtain();
											Bundle b = new Bundle();
											b.putInt("reg", registros);
											msg.setData(b);
											try {
												clientMessenger.send(msg);
											} catch (RemoteException e) {
												// After a failed send, updates stop until onStart
												// supplies a messenger again.
												clientMessenger = null;
											}
										}
									} else {
										database.sales.setError(id, resposta);
									}
								} catch (JSONException e) {
								} catch (UnknownHostException e) {
								} catch (IOException e) {
								} finally {
									// The output stream, the input stream and the socket are each
									// closed separately, so one failed close does not skip the
									// others.
									if (saida != null) {
										try {
											saida.close();
										} catch (IOException e) {}
									}

									if (entrada != null) {
										try {
											entrada.close();
										} catch (IOException e) {}
									}
									if (conexao != null) {
										try {
											conexao.close();
										} catch (IOException e) {}
									}
								}
							} while (c.moveToNext());
						}
						if (c != null) c.close();
					}
				}
				showNotification(R.drawable.ic_stat_tx, null, registros > 0 ? registros + " pedido(s) pendente" : "Aguardando pedidos");
				// Aguarda 30 segundos ou até o serviço ser encerrado
				if (wakeCondition.block(30000)) {
					if (database != null) database.close();
					stopSelf();
					return;
				}
			} while (true);
		}
	};

	/**
	 * Binding exposes no methods; progress is sent only through the Messenger passed in the start
	 * intent.
	 */
	public class LocalBinder extends Binder {}

	private final IBinder	binder	= new LocalBinder();

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Thread thr = new Thread(null, workerTask, "TransmissorService");
		// Created before thr.start(), so the worker never sees it as null.
		wakeCondition = new ConditionVariable(false);
		thr.start();
	}

	@Override
	public void onDestroy() {
		notificationManager.cancel(notificationId);
		// Wakes the worker, which then closes the database and calls stopSelf itself.
		wakeCondition.open();
		Toast.makeText(this, R.string.servico_parado, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		showNotification(R.drawable.ic_stat_tx, null, getText(R.string.servico_iniciado));
		// The intent may be null or have no extras, and either case gives a null handler.
		Messenger handler = intent == null || intent.getExtras() == null ? null : (Messenger) intent.getExtras().get("handler");
		// The messenger is replaced when none is set or a different one arrives. A later start
		// without a handler keeps the current one.
		if (clientMessenger == null || handler != null && !handler.equals(clientMessenger)) {
			Toast.makeText(this, R.string.servico_iniciado, Toast.LENGTH_SHORT).show();
			clientMessenger = handler;
		}
	}
}
