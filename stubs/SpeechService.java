// Stand-in for the online text-to-speech service that SpeechFetcher calls (the real one can't be
// reached from here). Listens on 127.0.0.1; the emulator's JVM reaches it through its http proxy
// settings. Synthesis is real: Debian's espeak-ng (Russian voice) and lame to MP3.
// Run: java stubs/SpeechService.java PORT
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class SpeechService {
	private static final Map<String, CompletableFuture<byte[]>> messages = new ConcurrentHashMap<>();
	private static final AtomicInteger lastId = new AtomicInteger();

	public static void main(String[] args) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", SpeechService::handle);
		server.start();
		System.out.println("speech service on 127.0.0.1:" + args[0]);
	}

	private static void handle(HttpExchange exchange) throws IOException {
		System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
		Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
		String path = exchange.getRequestURI().getPath();
		CompletableFuture<byte[]> message = messages.get(String.valueOf(query.get("id")));
		if (path.endsWith("/index.php") && "add".equals(query.get("action"))) {
			// The markup (%PAUSE=250%%SYNTH=Irina%) sets the service's voice and is not spoken.
			String text = String.valueOf(query.get("message")).replaceAll("%[A-Z]+=[^%]*%", "").trim();
			System.out.println("text: " + text);
			if (text.isEmpty()) {
				reply(exchange, 400, "text/plain", "empty message".getBytes(StandardCharsets.UTF_8));
				return;
			}
			String id = String.valueOf(lastId.incrementAndGet());
			messages.put(id, CompletableFuture.supplyAsync(() -> synthesize(text)));
			reply(exchange, 200, "application/json", ("{\"status\":\"ok\",\"id\":\"" + id + "\"}").getBytes(StandardCharsets.UTF_8));
		} else if (message == null) {
			reply(exchange, 404, "text/plain", "unknown id".getBytes(StandardCharsets.UTF_8));
		} else if (path.endsWith("/index.php") && "status".equals(query.get("action"))) {
			String status = message.isDone() ? "1" : "0";
			reply(exchange, 200, "application/json", ("{\"status\":\"" + status + "\",\"id\":\"" + query.get("id") + "\"}").getBytes(StandardCharsets.UTF_8));
		} else if (path.endsWith("/compose.php")) {
			reply(exchange, 200, "audio/mpeg", message.join());
		} else {
			reply(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		}
	}

	/** Parameters are %XX-encoded Windows-1251 bytes, as SpeechFetcher sends them. */
	private static Map<String, String> parseQuery(String rawQuery) throws IOException {
		Map<String, String> query = new HashMap<>();
		for (String pair : String.valueOf(rawQuery).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "windows-1251"));
			}
		}
		return query;
	}

	private static byte[] synthesize(String text) {
		try {
			File wav = File.createTempFile("speech", ".wav");
			File mp3 = new File(wav.getPath().replace(".wav", ".mp3"));
			run("espeak-ng", "-v", "ru", "-w", wav.getPath(), "--", text);
			run("lame", "--quiet", wav.getPath(), mp3.getPath());
			byte[] audio = Files.readAllBytes(mp3.toPath());
			wav.delete();
			mp3.delete();
			System.out.println("synthesized " + audio.length + " bytes of MP3");
			return audio;
		} catch (IOException | InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	private static void run(String... command) throws IOException, InterruptedException {
		Process process = new ProcessBuilder(command).inheritIO().start();
		if (process.waitFor() != 0) {
			throw new IOException(command[0] + " exited with " + process.exitValue());
		}
	}

	private static void reply(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
