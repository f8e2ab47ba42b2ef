/*
 * Drives the JVoice MIDlet end to end inside headless MicroEmulator, from the same JVM as the
 * tests. The one-time setup starts the speech service as a child JVM on a free port and routes
 * HTTP through it as a proxy. It then launches the emulator and records the MIDlet and its first
 * screen, which every test returns to in showTextScreen. The helpers press and open fire commands
 * through the emulator's display access, as the soft and fire keys would, and waitFor polls for
 * the screen that results. The http.proxyPort property is shared state: serve and the
 * unreachable-service test repoint it, and showTextScreen resets it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.impl.ui.CommandManager;

import com.sun.net.httpserver.HttpServer;

/**
 * JVoice in MicroEmulator's headless mode, with the speech service stand-in from stubs/, the null
 * sound device (XDG_CONFIG_HOME, set in pom.xml) and a temporary memory card. Methods run by name:
 * zExit ends the MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JVoiceTest {
	private static Process service;
	/**
	 * Port chosen by freePort, used both as the service's listening port and as the proxy port.
	 */
	private static int servicePort;
	@ClassRule
	public static TemporaryFolder card = new TemporaryFolder();
	private static JVoice app;
	private static Displayable firstScreen;

	@BeforeClass
	public static void start() throws Exception {
		servicePort = freePort();
		// Runs the service with this JDK's own java launcher in source-file mode, with output
		// inherited so its log appears with the test output.
		service = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/SpeechService.java",
				"" + servicePort).inheritIO().start();
		// The save tests browse into SDCard and then Music, and expect the written file under
		// these folders.
		card.newFolder(".microemulator", "filesystem", "SDCard", "Music");
		// Must be set before Headless.main, so that the emulator looks for its files under the
		// temporary root.
		System.setProperty("user.home", card.getRoot().getPath());
		System.setProperty("java.awt.headless", "true");
		// Requests from the MIDlet then go to the service whatever host they name; the service
		// only looks at the path and query.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + servicePort);
		// The child JVM needs time to compile and start, so this polls until it accepts a
		// connection.
		waitFor(() -> {
			try (Socket socket = new Socket("127.0.0.1", servicePort)) {
				return true;
			} catch (IOException e) {
				return false;
			}
		});
		// The system class loader loads JVoice from the test classpath, which the casts to JVoice,
		// MainTextScreen and SpeechCanvas below rely on.
		Headless.main(new String[] { "--impl", "org.microemu.cldc.file.FileSystem", "--appclassloader", "system",
				"--propertiesjad", "JVoice.jad", "JVoice" });
		// Both the MIDlet and its first screen must be in place before firstScreen is recorded.
		waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof JVoice && current() != null);
		app = (JVoice) MIDletBridge.getCurrentMIDlet();
		firstScreen = current();
	}

	@AfterClass
	public static void stop() {
		service.destroy();
	}

	@Before
	public void showTextScreen() throws Exception {
		// Undoes serve and the unreachable-service test, so every test starts against the real
		// service.
		System.setProperty("http.proxyPort", "" + servicePort);
		((MainTextScreen) firstScreen).restore();
		waitFor(() -> current() == firstScreen);
	}

	@Test
	public void startShowsTextThenResumeShowsScreenBeforePause() throws Exception {
		assertEquals("Текст", firstScreen.getTitle());
		press("О программе");
		waitFor(() -> current() instanceof Alert);
		// Resuming must bring back this alert, the screen from before the pause, not the text
		// screen made current while paused.
		Displayable paused = current();
		MIDletBridge.getMIDletAccess().pauseApp();
		((MainTextScreen) firstScreen).restore();
		waitFor(() -> current() == firstScreen);
		MIDletBridge.getMIDletAccess().startApp();
		waitFor(() -> current() == paused);
	}

	@Test
	public void aboutFromMenuShowsVersionFromDescriptor() throws Exception {
		// The (?s) flag lets .* span lines, so only the value after "MIDlet-Version:" up to the
		// line end remains, e.g. "1.2" from "MIDlet-Version: 1.2". Without that key the whole text
		// would be kept.
		String version = new String(Files.readAllBytes(Paths.get("JVoice.jad")), StandardCharsets.UTF_8)
				.replaceAll("(?s).*MIDlet-Version: *([^\r\n]*).*", "$1");
		// through the emulator's command menu, as the user reaches it
		CommandManager.getInstance().commandAction(CommandManager.CMD_MENU);
		waitFor(() -> current() instanceof List);
		open("О программе");
		// Waits for a runnable queued with callSerially, so the alert's text is read only after
		// the display has processed the events queued before it.
		CountDownLatch queued = new CountDownLatch(1);
		app.getDisplay().callSerially(queued::countDown);
		queued.await();
		assertTrue(((Alert) current()).getString().contains("Версия " + version));
	}

	@Test
	public void speakFetchesAndPlays() throws Exception {
		SpeechCanvas canvas = speak("Привет, мир");
		assertNull(field(canvas, "errorMessage"));
		// A non-null player right after speak means playback has started. It is cleared again when
		// playback ends.
		assertNotNull(field(canvas, "player"));
		waitFor(() -> field(canvas, "player") == null);
	}

	@Test
	public void repeatPlaysAgainAndCloseReturnsToText() throws Exception {
		SpeechCanvas canvas = speak("Hello world");
		waitFor(() -> field(canvas, "player") == null);
		press("Повтор");
		assertNotNull(field(canvas, "player"));
		waitFor(() -> field(canvas, "player") == null);
		// The second repeat is still playing when Закрыть runs, so the player must already be null
		// right after the close.
		press("Повтор");
		press("Закрыть");
		assertNull(field(canvas, "player"));
		waitFor(() -> current() == firstScreen);
	}

	@Test
	public void saveBrowsesFoldersWritesMp3AndReportsVanishedFolder() throws Exception {
		SpeechCanvas canvas = speak("Привет, мир");
		press("Сохранить");
		waitFor(() -> current() instanceof List);
		assertEquals("Сохранение", current().getTitle());
		open("SDCard/");
		open("Music/");
		// "../" goes up one level, and the list's title shows the folder it lists.
		open("../");
		assertEquals("SDCard/", current().getTitle());
		open("Music/");
		press("Выбрать");
		waitFor(() -> current() instanceof Alert);
		assertEquals("Сохранено", current().getTitle());
		File saved = new File(card.getRoot(), ".microemulator/filesystem/SDCard/Music/Привет,.mp3");
		// The saved file must hold exactly the bytes the canvas fetched.
		assertArrayEquals((byte[]) field(canvas, "audioData"), Files.readAllBytes(saved.toPath()));

		canvas.show();
		waitFor(() -> current() == canvas);
		press("Сохранить");
		waitFor(() -> current() instanceof List);
		// Выход on the folder list returns to the canvas without saving.
		press("Выход");
		waitFor(() -> current() == canvas);

		press("Сохранить");
		waitFor(() -> current() instanceof List);
		open("SDCard/");
		open("Music/");
		File music = saved.getParentFile();
		File moved = new File(music.getParentFile(), "Moved");
		// Moving Music away while its list is open makes choosing it fail. The finally block puts
		// it back, because later saves expect that folder.
		assertTrue(music.renameTo(moved));
		try {
			press("Выбрать");
			waitFor(() -> current() instanceof Alert);
			assertEquals("IOException", current().getTitle());
		} finally {
			moved.renameTo(music);
		}
	}

	@Test
	public void fetchEncodesTextAndPollsUntilReady() throws Exception {
		ArrayList<String> requests = new ArrayList<>();
		// With notReady 1, the first status request gets "0" and the second gets "1", so four
		// requests are expected.
		HttpServer server = serve(200, 200, 200, 1, requests);
		try {
			// Cyrillic letters, Ё and ё, a space, a tab and an em dash check the Windows-1251
			// percent-encoding.
			assertArrayEquals(new byte[] { 1, 2, 3 }, new SpeechFetcher("АяЁё Z\t—").fetch());
		} finally {
			server.stop(0);
		}
		// Every byte of the text is percent-encoded, ASCII ones too: А→%c0, я→%ff, Ё→%a8, ё→%b8,
		// space→%20, Z→%5a, tab→%09, —→%97.
		assertEquals("action=add&message=%25PAUSE%3D250%25%25SYNTH%3DIrina%25%c0%ff%a8%b8%20%5a%09%97&format=json",
				requests.get(0).replaceAll(".*\\?", ""));
		assertTrue(requests.get(1).contains("action=status&id=42&"));
		assertTrue(requests.get(2).contains("action=status&id=42&"));
		assertTrue(requests.get(3).endsWith("compose.php?id=42"));
		assertEquals(4, requests.size());
	}

	@Test(timeout = 120000)
	public void serviceErrorsLeaveNoAudio() throws Exception {
		// the last is a service that never gets ready
		int[][] codes = { { 500, 200, 200, 1 }, { 200, 404, 200, 1 }, { 200, 200, 404, 1 }, { 200, 200, 200, Integer.MAX_VALUE } };
		for (int[] code : codes) {
			HttpServer server = serve(code[0], code[1], code[2], code[3], new ArrayList<>());
			try {
				assertNull(new SpeechFetcher("Тест").fetch());
			} finally {
				server.stop(0);
			}
		}
	}

	@Test
	public void unreachableServiceShowsErrorAndSavesNothing() throws Exception {
		// After freePort closes its socket, nothing listens on that port, so every connection is
		// refused.
		System.setProperty("http.proxyPort", "" + freePort());
		SpeechCanvas canvas = speak("Тест");
		assertEquals("Ошибка!!!", field(canvas, "errorMessage"));
		press("Повтор");
		assertEquals("Ошибка!!!", field(canvas, "errorMessage"));
		press("Сохранить");
		waitFor(() -> current() instanceof List);
		open("SDCard/");
		open("Music/");
		press("Выбрать");
		waitFor(() -> current() instanceof Alert);
		assertEquals("IOException", current().getTitle());
		// A failed fetch leaves no audio, so the save must not create the file.
		assertFalse(new File(card.getRoot(), ".microemulator/filesystem/SDCard/Music/Тест.mp3").exists());
	}

	@Test
	public void zExitDestroysMidlet() throws Exception {
		// Выход ends the MIDlet that all other tests use.
		press("Выход");
		waitFor(() -> MIDletBridge.getCurrentMIDlet() != app);
	}

	private static Displayable current() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
	}

	/** Types the text on the text screen, says it and waits until the canvas is done converting. */
	private static SpeechCanvas speak(String text) throws Exception {
		((MainTextScreen) firstScreen).setString(text);
		press("Сказать");
		waitFor(() -> current() instanceof SpeechCanvas);
		SpeechCanvas canvas = (SpeechCanvas) current();
		// The worker thread ends when conversion has finished, with either audio or an error
		// message.
		waitFor(() -> !((Thread) field(canvas, "worker")).isAlive());
		return canvas;
	}

	/** Runs the current screen's own command of that label, as the emulator's soft key does. */
	private static void press(String label) throws Exception {
		Displayable screen = current();
		// getCommands is not public, so reflection is the way to read the commands added to the
		// screen.
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		for (Object command : (Vector<?>) commands.invoke(screen)) {
			if (((Command) command).getLabel().equals(label)) {
				// Dispatches to the screen's command listener in the same way as a soft key press.
				MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction((Command) command, screen);
				return;
			}
		}
		fail(label + " is not on " + screen.getTitle());
	}

	/** Opens the browser's entry of that name and waits for the list that follows. */
	private static void open(String entry) throws Exception {
		List list = (List) current();
		for (int i = 0; i < list.size(); i++) {
			if (list.getString(i).equals(entry)) {
				list.setSelectedIndex(i, true);
				// the browser's own "Открыть", as the list's select command that the fire key runs
				MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction((Command) field(list, "selCommand"), list);
				// Every entry leads to another screen, so this waits until the list is replaced.
				waitFor(() -> current() != list);
				return;
			}
		}
		fail(entry + " is not in " + list.getTitle());
	}

	/** A server of the test's own that answers add, status (not ready notReady times, then ready) and compose. */
	private static HttpServer serve(int add, int status, int compose, int notReady, ArrayList<String> requests)
			throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String request = exchange.getRequestURI().toString();
			requests.add(request);
			// The count includes the current request, so with notReady 2 the status requests
			// answer 0, 0, 1, 1, and so on. With Integer.MAX_VALUE they never answer 1.
			boolean ready = requests.stream().filter(r -> r.contains("action=status")).count() > notReady;
			// Any request that is neither add nor status is answered as compose.
			int code = request.contains("action=add") ? add : request.contains("action=status") ? status : compose;
			byte[] body = request.contains("action=add") ? "{\"status\":\"ok\",\"id\":\"42\"}".getBytes()
					: request.contains("action=status") ? ("{\"status\":\"" + (ready ? 1 : 0) + "\"}").getBytes()
							: new byte[] { 1, 2, 3 };
			exchange.sendResponseHeaders(code, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		// The fetcher's requests now reach this server until showTextScreen restores the port.
		System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
		return server;
	}

	private static Object field(Object object, String name) throws Exception {
		// getDeclaredField only finds fields declared by the object's own runtime class, not
		// inherited ones.
		Field field = object.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(object);
	}

	private static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// The deadline is 30 seconds, checked every 5 ms. The assertion fails the test once it has
		// passed.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(5);
		}
	}
}
