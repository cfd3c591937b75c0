/*
 * Runs CentralServer on a copy of stubs/dados.json kept in a temporary folder, so tests can edit
 * or delete the data. The local config points at the server's port, and the tests drive SigPDV,
 * Config, Clientes, GerenciarPedidos, GerenciarNotas and TransmissorService against it. Server
 * state is read back by sending JSON commands through TestUtil.call, with F naming the function.
 * Background tasks are deferred and run by runTasks, so each job finishes before its assertions.
 */
package br.com.selvotor.ss.sig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.widget.ExpandableListAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import sigserver.CentralServer;

/** The jobs that talk to the central server, against the stand-in from stubs/. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File data;
	private CentralServer server;
	private AppDatabase db;

	@Before
	public void startServer() throws Exception {
		// newFile creates an empty file, so the copy needs REPLACE_EXISTING.
		data = folder.newFile("dados.json");
		Files.copy(new File("stubs/dados.json").toPath(), data.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		// Port 0 is passed and the real port is read back with getPort for the config and for
		// call.
		server = new CentralServer(data, 0);
		server.start();
		db = TestUtil.database();
		db.config.saveConfig("01", "R1", "P1", "A1", "", "localhost:" + server.getPort());
		TestUtil.deferTasks();
		// Off by default so starting SigPDV does not load stock; tests that need the first load
		// set it to true.
		SigPDV.firstLoad = false;
	}

	@After
	public void stopServer() throws Exception {
		server.close();
		db.close();
	}

	private String call(String json) throws Exception {
		return TestUtil.call(server.getPort(), new JSONObject(json));
	}

	private long localSale(String client, String product, String quantity) {
		return db.sales.insertSale("01", "R1", "P1", "A1", "2026-12-16 10:00:00", client, "VAREJO", "200", "01", "1",
				new AppDatabase.SaleItem[] { new AppDatabase.SaleItem(product, quantity, "2.5") });
	}

	/**
	 * The command mixes quoted and bare values, which org.json's lenient parser accepts; the
	 * server must answer "OK".
	 */
	private void serverOrder(String client, String product, String quantity) throws Exception {
		assertEquals("OK", call("{F:inserePedido,dados:{u:'01',r:R1,rc:P1,a:A1,d:'2026-12-16 10:00:00',c:" + client
				+ ",cm:X,fp:'200',tp:'01',tv:'1',i:[{c:" + product + ",q:'" + quantity + "',p:'2.5',cc:X}]}}"));
	}

	@Test
	public void firstLoadStoresAndLocksStockThenSecondLoadIsRefused() throws Exception {
		// With firstLoad on, start loads stock from the server: 3 products, P1 showing "40 FD" and
		// no pending records in the title.
		SigPDV.firstLoad = true;
		SigPDV activity = TestUtil.start(SigPDV.class, null);

		ExpandableListAdapter adapter = activity.getExpandableListAdapter();
		assertEquals(3, adapter.getGroupCount());
		TextView balance = (TextView) adapter.getGroupView(0, false, null, activity.getExpandableListView())
				.findViewById(R.id.text2);
		assertEquals("40 FD", balance.getText().toString());
		assertEquals("SigPDV - 3 itens, 0 registro(s) pendente", activity.getTitle().toString());
		JSONObject served = new JSONObject(call("{F:mvAbreEstoque,U:'01',R:R1,A:A1,P:P1}"));
		// Status "B" on the server shows the first load locked the stock.
		assertEquals("B", served.getJSONObject("P1").getString("s"));

		// A second load is refused with the locked-stock message in dialog 1, and the local stock
		// stays as loaded.
		shadowOf(activity).clickMenuItem(R.id.menu_carrega_estoque);
		TestUtil.runTasks();
		assertEquals("ERRO: Estoque Bloqueado, informe a central para liberar o estoque.",
				shadowOf((AlertDialog) shadowOf(activity).getDialogById(1)).getMessage());
		assertEquals(3, TestUtil.count(db.stock.queryWithBalance()));

		// without its data the server answers an error text instead of stock
		data.delete();
		shadowOf(activity).clickMenuItem(R.id.menu_carrega_estoque);
		TestUtil.runTasks();
		// The error reaches dialogMessage while the local stock is still untouched.
		assertEquals("ERRO: Processando dados", activity.dialogMessage);
		assertEquals(3, TestUtil.count(db.stock.queryWithBalance()));
	}

	@Test
	public void refillBringsNewEntryQuantity() throws Exception {
		db.stock.insert("P1", "Arroz 5kg", "FD", "1001", "40", "5", "", "", "");
		SigPDV activity = TestUtil.start(SigPDV.class, null);
		String text = new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8);
		// Raises P1's entry from 40 to 55 in the data file; the match relies on the file's exact
		// spacing.
		Files.write(data.toPath(), text.replace("\"q\": \"40\"", "\"q\": \"55\"").getBytes(StandardCharsets.UTF_8));

		shadowOf(activity).clickMenuItem(R.id.menu_realimenta_estoque);
		TestUtil.runTasks();

		// Refill takes the server's new entry quantity but keeps the local exits of 5.
		assertEquals(55, TestUtil.stockField(db, "P1", "qtde_ent"), 0);
		assertEquals(5, TestUtil.stockField(db, "P1", "qtde_sai"), 0);
		assertEquals(3, activity.getExpandableListAdapter().getGroupCount());
	}

	@Test
	public void sendPendingDeletesAcceptedSalesAndKeepsTheServersError() throws Exception {
		db.stock.insert("P1", "Arroz 5kg", "FD", "1001", "40", "0", "", "", "");
		// P9 is unknown to the server, so its sale is refused.
		db.stock.insert("P9", "Sem cadastro", "UN", "9999", "10", "0", "", "", "");
		localSale("K1", "P1", "2");
		localSale("K2", "P1", "3");
		long refused = localSale("K1", "P9", "1");
		SigPDV activity = TestUtil.start(SigPDV.class, null);

		// Sends pending sales and also starts TransmissorService, checked at the end.
		shadowOf(activity).clickMenuItem(R.id.menu_servico_ativo);
		TestUtil.runTasks();

		JSONArray orders = new JSONArray(call("{F:mvPegaPedidos,U:'01',R:R1,A:A1,P:P1,T:10}"));
		assertEquals(2, orders.length());
		// The server numbers orders in the order they arrive: K2's order, sent second, is listed
		// first, while code '1' holds K1's 2 of P1.
		assertEquals("Padaria Boa Vista", orders.getJSONObject(0).getString("n"));
		JSONArray items = new JSONArray(call("{F:mvPegaPedidoItens,c:'1'}"));
		assertEquals("P1", items.getJSONObject(0).getString("c"));
		assertEquals("2", items.getJSONObject(0).getString("q"));

		Cursor left = db.sales.queryRecent(10);
		assertEquals(1, left.getCount());
		left.moveToFirst();
		assertEquals(refused, left.getLong(0));
		// The refused sale stays local and carries the server's error text in column "e".
		assertEquals("ERRO: produto desconhecido P9", left.getString(left.getColumnIndex("e")));
		left.close();
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(TransmissorService.class.getName(), service.getComponent().getClassName());
	}

	@Test
	public void transmitterSendsPendingSaleAndReportsRemainingCount() throws Exception {
		db.stock.insert("P1", "Arroz 5kg", "FD", "1001", "40", "0", "", "", "");
		localSale("K1", "P1", "2");
		// Collects the remaining-record count "reg" from each message the service sends.
		final List<Integer> reported = new ArrayList<Integer>();
		Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				reported.add(msg.getData().getInt("reg"));
			}
		});
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TransmissorService.class).putExtra("handler", messenger);
		ServiceController<TransmissorService> controller = Robolectric.buildService(TransmissorService.class, intent);

		// the server answers only after the service has been handed the Messenger
		synchronized (server) {
			controller.create().startCommand(0, 1);
		}
		// Polls for up to 200×50 ms, idling the main looper each time so the Handler receives the
		// service's message.
		for (int i = 0; i < 200 && reported.isEmpty(); i++) {
			Thread.sleep(50);
			TestUtil.idle();
		}

		assertEquals(0, TestUtil.count(db.sales.queryAll()));
		assertEquals(1, new JSONArray(call("{F:mvPegaPedidos,U:'01',R:R1,A:A1,P:P1,T:10}")).length());
		assertEquals(1, reported.size());
		// One report, with 0 left after the only sale was sent.
		assertEquals(0, (int) reported.get(0));
		NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is posted under id R.string.servico_iniciado, uses one of two icons,
		// has text and opens SigPDV.
		Notification shown = shadowOf(notifications).getNotification(R.string.servico_iniciado);
		assertTrue(shown.icon == R.drawable.ic_stat_tx || shown.icon == R.drawable.ic_stat_tx2);
		assertTrue(shown.extras.getCharSequence(Notification.EXTRA_TEXT).length() > 0);
		assertEquals(SigPDV.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
		controller.destroy();

		// the system restarts a service with no intent extras
		ServiceController<TransmissorService> restarted = Robolectric.buildService(TransmissorService.class);
		// Passes as long as start and destroy with no extras do not throw.
		restarted.create().startCommand(0, 2);
		restarted.destroy();
	}

	@Test
	public void clientsAreReplacedByTheServers() {
		// The local client K9 is replaced, not kept, when the list is updated from the server.
		db.clients.insert("K9", "Antigo", "X");
		Clientes activity = TestUtil.start(Clientes.class, null);
		assertEquals(1, activity.getExpandableListAdapter().getGroupCount());

		shadowOf(activity).clickMenuItem(R.id.cliente_menu_item_atualizar_serv);
		TestUtil.runTasks();

		assertEquals(3, activity.getExpandableListAdapter().getGroupCount());
		assertEquals("Clientes (3)", activity.getTitle().toString());
	}

	@Test
	public void serverOrdersAreListedDetailedAndCancelledWithRestock() throws Exception {
		// P1 starts with 5 out; the two server orders take 2 and 3.
		db.stock.insert("P1", "Arroz 5kg", "FD", "1001", "40", "5", "", "", "");
		serverOrder("K1", "P1", "2");
		serverOrder("K2", "P1", "3");
		GerenciarPedidos activity = TestUtil.start(GerenciarPedidos.class, null);
		// Selection 1 switches the list to the server's orders, which menu_busca_mais then
		// fetches.
		activity.bancoSpinner.setSelection(1);
		shadowOf(activity).clickMenuItem(R.id.menu_busca_mais);
		TestUtil.runTasks();

		ListAdapter list = activity.getListAdapter();
		assertEquals(2, list.getCount());
		Cursor first = (Cursor) list.getItem(0);
		assertEquals("2", first.getString(first.getColumnIndex("c")));

		// Position 1 is order "1", K1's 2 of P1, since the list starts with order "2".
		TestUtil.contextItem(activity, 1, 1);
		assertEquals(1, activity.listViewDetalhe.getAdapter().getCount());

		TestUtil.contextItem(activity, 2, 1);
		((AlertDialog) activity.cancelarDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestUtil.runTasks();

		JSONArray orders = new JSONArray(call("{F:mvPegaPedidos,U:'01',R:R1,A:A1,P:P1,T:10}"));
		// The cancelled order is marked "1" on the server and the other stays "0"; restock drops
		// qtde_sai from 5 to 3.
		assertEquals("1", orders.getJSONObject(1).getString("s"));
		assertEquals("0", orders.getJSONObject(0).getString("s"));
		assertEquals(3, TestUtil.stockField(db, "P1", "qtde_sai"), 0);
	}

	@Test
	public void invoicesAreListedAndMarked() throws Exception {
		serverOrder("K1", "P1", "2");
		GerenciarNotas activity = TestUtil.start(GerenciarNotas.class, null);
		shadowOf(activity).clickMenuItem(R.id.menu_busca_mais);
		TestUtil.runTasks();
		Cursor invoice = (Cursor) activity.getListAdapter().getItem(0);
		// The invoice number comes zero-padded and starts unmarked with status "0".
		assertEquals("000001", invoice.getString(invoice.getColumnIndex("ns")));
		assertEquals("0", invoice.getString(invoice.getColumnIndex("s")));

		// Clicking the invoice opens orderDialog; confirming sets its status to "1".
		activity.getListView().performItemClick(null, 0, 0);
		((AlertDialog) activity.orderDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestUtil.runTasks();

		invoice = (Cursor) activity.getListAdapter().getItem(0);
		assertEquals("1", invoice.getString(invoice.getColumnIndex("s")));
	}

	@Test
	public void configUnlocksStockSoTheNextLoadIsAccepted() throws Exception {
		// Locks the stock on the server first, so the later load is only accepted if Config's
		// menu_destrava_estoque set it back to "L".
		call("{F:mvTravaDestravaEstoque,U:'01',R:R1,s:B}");
		Config config = TestUtil.start(Config.class, null);
		shadowOf(config).clickMenuItem(R.id.menu_destrava_estoque);
		TestUtil.runTasks();
		assertEquals("L", new JSONObject(call("{F:mvAbreEstoque,U:'01',R:R1,A:A1,P:P1}")).getJSONObject("P1").getString("s"));

		SigPDV.firstLoad = true;
		SigPDV activity = TestUtil.start(SigPDV.class, null);
		assertEquals(3, activity.getExpandableListAdapter().getGroupCount());
		// No error dialog appears on the accepted load.
		assertEquals(null, shadowOf(activity).getDialogById(1));
	}

	@Test
	public void missingServerAddressShowsConfigErrorAndConnectsNowhere() throws Exception {
		// An empty server address makes both menu actions show config_param_erro.
		db.config.saveConfig("01", "R1", "P1", "A1", "", "");
		SigPDV activity = TestUtil.start(SigPDV.class, null);

		shadowOf(activity).clickMenuItem(R.id.menu_realimenta_estoque);
		TestUtil.runTasks();
		shadowOf(activity).clickMenuItem(R.id.menu_carrega_estoque);
		TestUtil.runTasks();

		assertEquals(activity.getText(R.string.config_param_erro).toString(),
				shadowOf((AlertDialog) shadowOf(activity).getDialogById(1)).getMessage().toString());
		assertEquals(0, TestUtil.count(db.stock.queryWithBalance()));
		// The server is untouched: no orders arrived and the stock was not locked by a load.
		assertEquals("[]", call("{F:mvPegaPedidos,U:'01',R:R1,A:A1,P:P1,T:10}"));
		assertEquals("L", new JSONObject(call("{F:mvAbreEstoque,U:'01',R:R1,A:A1,P:P1}")).getJSONObject("P1").getString("s"));
	}
}
