package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for two outside servers that can't be had here: the push-notification server (JSON
 * under /mobi_push/AppJava/rest/pushserver) and the cell-position lookup server (binary, POST
 * /glm/mmap). Listens on 127.0.0.1 only; cell positions come from a small CSV file.
 */
public class StandInServer {
	private static final String PUSH = "/mobi_push/AppJava/rest/pushserver/";

	/** "cid,lac" -> {latE6, lonE6, accuracy}. */
	private final Map<String, int[]> cells = new HashMap<>();
	private final Map<String, String> registrations = new ConcurrentHashMap<>();
	private final List<String> received = new CopyOnWriteArrayList<>();
	private final List<String> processed = new CopyOnWriteArrayList<>();
	private final AtomicInteger cellRequests = new AtomicInteger();
	private final AtomicInteger registryIds = new AtomicInteger();
	private HttpServer server;

	public StandInServer(File cellsFile) {
		List<String> lines;
		try {
			lines = Files.readAllLines(cellsFile.toPath(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException("Cannot read cells file " + cellsFile, e);
		}
		for (String line : lines) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) continue;
			String[] f = line.split(",");
			int accuracy = f.length > 4 && !f[4].trim().isEmpty() ? Integer.parseInt(f[4].trim()) : 0;
			cells.put(Integer.parseInt(f[0].trim()) + "," + Integer.parseInt(f[1].trim()), new int[] {
					(int) Math.round(Double.parseDouble(f[2].trim()) * 1e6),
					(int) Math.round(Double.parseDouble(f[3].trim()) * 1e6), accuracy });
		}
	}

	public StandInServer start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
		return this;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public String getUrl() {
		return "http://127.0.0.1:" + getPort();
	}

	public void stop() {
		if (server != null) server.stop(0);
	}

	/** Token -> language, a snapshot. */
	public Map<String, String> getRegistrations() {
		return Map.copyOf(registrations);
	}

	/** Message ids in arrival order, a snapshot. */
	public List<String> getReceived() {
		return List.copyOf(received);
	}

	public List<String> getProcessed() {
		return List.copyOf(processed);
	}

	public int getCellRequests() {
		return cellRequests.get();
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			boolean post = "POST".equalsIgnoreCase(ex.getRequestMethod());
			if (post && path.equals("/glm/mmap")) {
				byte[] reply;
				try {
					reply = cell(ex);
				} catch (EOFException shortBody) {
					ex.sendResponseHeaders(400, -1);
					return;
				}
				send(ex, "application/binary", reply);
			} else if (post && (path.equals(PUSH + "registerDevice")
					|| path.equals(PUSH + "messageReceived") || path.equals(PUSH + "messageProcessed"))) {
				JsonObject in;
				try {
					JsonElement e = JsonParser.parseReader(new InputStreamReader(ex.getRequestBody(), StandardCharsets.UTF_8));
					in = e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
				} catch (RuntimeException bad) {
					in = new JsonObject();
				}
				JsonObject out = path.endsWith("registerDevice") ? register(in)
						: message(in, path.endsWith("messageReceived") ? received : processed);
				send(ex, "application/json", out.toString().getBytes(StandardCharsets.UTF_8));
			} else {
				ex.sendResponseHeaders(404, -1);
			}
		} finally {
			ex.close();
		}
	}

	private JsonObject register(JsonObject in) {
		JsonObject out = new JsonObject();
		out.addProperty("errorCode", "1");
		if (!has(in, "applicationCode", "deviceType", "version", "token")) return out;
		String token = in.get("token").getAsString();
		registrations.put(token, has(in, "language") ? in.get("language").getAsString() : "");
		out.addProperty("errorCode", "0");
		out.addProperty("registryId", String.valueOf(registryIds.incrementAndGet()));
		return out;
	}

	private JsonObject message(JsonObject in, List<String> list) {
		JsonObject out = new JsonObject();
		out.addProperty("errorCode", "1");
		if (!has(in, "applicationCode", "deviceType", "version", "messageId")) return out;
		list.add(in.get("messageId").getAsString());
		out.addProperty("errorCode", "0");
		out.addProperty("update", "0");
		return out;
	}

	/** Each key present, a plain value (string or number), and not empty. */
	private static boolean has(JsonObject in, String... keys) {
		for (String key : keys) {
			JsonElement e = in.get(key);
			if (e == null || !e.isJsonPrimitive() || e.getAsString().isEmpty()) return false;
		}
		return true;
	}

	private byte[] cell(HttpExchange ex) throws IOException {
		DataInputStream in = new DataInputStream(ex.getRequestBody());
		short first = in.readShort();
		in.readLong();
		for (int i = 0; i < 4; i++) in.readUTF();
		in.readByte();
		for (int i = 0; i < 3; i++) in.readInt();
		in.readUTF();
		int cid = in.readInt();
		int lac = in.readInt();
		cellRequests.incrementAndGet();
		int[] cell = cells.get(cid + "," + lac);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(first);
		out.writeByte(27);
		if (cell == null) {
			out.writeInt(1);
		} else {
			out.writeInt(0);
			out.writeInt(cell[0]);
			out.writeInt(cell[1]);
			out.writeInt(cell[2]);
			out.writeInt(0);
			out.writeUTF("");
		}
		out.flush();
		return bytes.toByteArray();
	}

	private static void send(HttpExchange ex, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
		File cellsFile = new File(args.length > 1 ? args[1] : "stubs/server/cells.csv");
		StandInServer s = new StandInServer(cellsFile).start(port);
		System.out.println(s.getUrl());
	}
}
