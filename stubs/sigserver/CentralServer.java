package sigserver;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's central server, which can't be had here. It answers the ten functions the
 * app speaks (one writeUTF JSON request and one readUTF reply per connection), on loopback only.
 * Clients and stock come from a JSON data file, read again on every request: "clientes" maps
 * "U/R" to {client code: {n, cm}} and "estoque" maps "U/A" to {product code: {n, u, c, q, fu, fo,
 * fc}}. Orders, their invoices and the stock locks are kept in memory.
 *
 * Usage: java sigserver.CentralServer DATA_FILE [PORT]   (port 7373 when none)
 */
public class CentralServer implements Runnable {
	private final File dataFile;
	private final ServerSocket serverSocket;
	private final List<JSONObject> orders = new ArrayList<JSONObject>();
	private final List<JSONObject> invoices = new ArrayList<JSONObject>();
	private final Map<String, String> locks = new HashMap<String, String>();

	public CentralServer(File dataFile, int port) throws IOException {
		this.dataFile = dataFile;
		this.serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	public void start() {
		Thread thread = new Thread(this, "CentralServer");
		thread.setDaemon(true);
		thread.start();
	}

	public void close() throws IOException {
		serverSocket.close();
	}

	@Override
	public void run() {
		while (!serverSocket.isClosed()) {
			try (Socket socket = serverSocket.accept()) {
				DataInputStream in = new DataInputStream(socket.getInputStream());
				DataOutputStream out = new DataOutputStream(socket.getOutputStream());
				out.writeUTF(answer(in.readUTF()));
				out.flush();
			} catch (IOException e) {
				if (!serverSocket.isClosed())
					e.printStackTrace();
			}
		}
	}

	synchronized String answer(String request) {
		try {
			JSONObject req = new JSONObject(request);
			String f = req.optString("F");
			String u = req.optString("U");
			switch (f) {
			case "pegaClientes":
				return section("clientes", u, req.optString("R")).toString();
			case "mvAbreEstoque":
				return openStock(u, req.optString("R"), req.optString("A")).toString();
			case "mvTravaDestravaEstoque":
				return lock(u, req.optString("R"), req.optString("s"));
			case "pegaEstoque":
				return refill(u, req.optString("A")).toString();
			case "inserePedido":
				return insertOrder(req.getJSONObject("dados"));
			case "mvPegaPedidos":
				return latest(orders, u, req.optString("R"), req.optInt("T")).toString();
			case "mvPegaPedidoItens":
				JSONObject order = find(orders, req.optString("c"));
				return order == null ? "[]" : order.getJSONArray("i").toString();
			case "mvCancelaPedido":
				return cancel(req.optString("c"));
			case "mvPegaNotas":
				return latest(invoices, u, req.optString("R"), req.optInt("T")).toString();
			case "mvSetaNota":
				return markInvoice(u, req.optString("c"));
			default:
				return "ERRO: funcao desconhecida " + f;
			}
		} catch (JSONException | IOException e) {
			return "ERRO: " + e.getMessage();
		}
	}

	private JSONObject section(String name, String first, String second) throws IOException, JSONException {
		String text = new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8);
		JSONObject found = new JSONObject(text).getJSONObject(name).optJSONObject(first + "/" + second);
		return found != null ? found : new JSONObject();
	}

	private JSONObject openStock(String u, String r, String a) throws IOException, JSONException {
		JSONObject stock = section("estoque", u, a);
		String state = locks.containsKey(u + "/" + r) ? locks.get(u + "/" + r) : "L";
		for (Iterator<String> it = stock.keys(); it.hasNext();)
			stock.getJSONObject(it.next()).put("s", state);
		return stock;
	}

	private String lock(String u, String r, String state) {
		if (!"B".equals(state) && !"L".equals(state))
			return "ERRO: situacao invalida " + state;
		locks.put(u + "/" + r, state);
		return "B".equals(state) ? "OK - estoque bloqueado" : "OK - estoque liberado";
	}

	private JSONObject refill(String u, String a) throws IOException, JSONException {
		JSONObject stock = section("estoque", u, a);
		JSONObject reply = new JSONObject();
		for (Iterator<String> it = stock.keys(); it.hasNext();) {
			String code = it.next();
			JSONObject p = stock.getJSONObject(code);
			reply.put(code, new JSONObject().put("q", p.getString("q")).put("n", p.getString("n"))
					.put("u", p.getString("u")).put("c", p.getString("c")));
		}
		return reply;
	}

	private String insertOrder(JSONObject dados) throws IOException, JSONException {
		String u = dados.getString("u");
		String r = dados.getString("r");
		JSONObject client = section("clientes", u, r).optJSONObject(dados.getString("c"));
		if (client == null)
			return "ERRO: cliente desconhecido " + dados.getString("c");
		JSONObject stock = section("estoque", u, dados.getString("a"));
		JSONArray given = dados.optJSONArray("i");
		JSONArray items = new JSONArray();
		double total = 0;
		for (int i = 0; given != null && i < given.length(); i++) {
			JSONObject item = given.getJSONObject(i);
			JSONObject product = stock.optJSONObject(item.getString("c"));
			if (product == null)
				return "ERRO: produto desconhecido " + item.getString("c");
			total += item.getDouble("q") * item.getDouble("p");
			items.put(new JSONObject().put("c", item.getString("c")).put("n", product.getString("n"))
					.put("u", product.getString("u")).put("q", item.getString("q")).put("p", item.getString("p")));
		}
		String code = String.valueOf(orders.size() + 1);
		String t = "R$ " + String.format(Locale.ROOT, "%.2f", total).replace('.', ',');
		orders.add(new JSONObject().put("c", code).put("u", u).put("r", r).put("d", dados.getString("d"))
				.put("n", client.getString("n")).put("t", t).put("s", "0").put("i", items));
		invoices.add(new JSONObject().put("c", code).put("u", u).put("r", r).put("d", dados.getString("d"))
				.put("n", client.getString("n")).put("t", t).put("s", "0")
				.put("ns", String.format(Locale.ROOT, "%06d", invoices.size() + 1)));
		return "OK";
	}

	private static JSONObject find(List<JSONObject> list, String code) {
		for (JSONObject o : list)
			if (o.optString("c").equals(code))
				return o;
		return null;
	}

	private static JSONArray latest(List<JSONObject> list, String u, String r, int max) throws JSONException {
		JSONArray reply = new JSONArray();
		for (int i = list.size() - 1; i >= 0 && reply.length() < max; i--) {
			JSONObject o = list.get(i);
			if (o.getString("u").equals(u) && o.getString("r").equals(r))
				reply.put(o);
		}
		return reply;
	}

	private String cancel(String code) throws JSONException {
		JSONObject order = find(orders, code);
		if (order == null)
			return "ERRO: pedido desconhecido " + code;
		if ("1".equals(order.getString("s")))
			return "ERRO: pedido ja cancelado " + code;
		order.put("s", "1");
		return "OK";
	}

	private String markInvoice(String u, String code) throws JSONException {
		JSONObject invoice = find(invoices, code);
		if (invoice == null || !invoice.getString("u").equals(u))
			return "ERRO: nota desconhecida " + code;
		invoice.put("s", "0".equals(invoice.getString("s")) ? "1" : "0");
		return "OK";
	}

	public static void main(String[] args) throws IOException {
		CentralServer server = new CentralServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 7373);
		System.out.println("Servidor central (stand-in) em localhost:" + server.getPort());
		server.run();
	}
}
