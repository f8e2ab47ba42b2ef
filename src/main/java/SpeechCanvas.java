/*
 * Shows a busy animation while a background thread turns the text into MP3 bytes, then plays them
 * and offers close, repeat and save commands. The constructor starts the worker thread and a timer
 * whose task calls refresh every 100 ms. run fetches the audio, adds the commands, starts playback
 * and cancels the timer, so paint moves from the spinner to the play image once the worker ends.
 * audioData is written by the worker and read by playback and saving, and a null value becomes an
 * error message or alert. Saving goes through FileBrowser, which calls back into saveToFile or
 * show.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Timer;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Окно воспроизведения речи
 * 
 * 
 */
public final class SpeechCanvas extends Canvas implements Runnable,
		CommandListener, PlayerListener {
	/** картинка - колесико */
	private static Sprite busySprite;
	/** картинка - play */
	private static Image playImage;
	/** главное текстовое окно */
	private MainTextScreen owner;
	/** исходный текст */
	private String text;
	/** конвертор текста в звук */
	private Thread worker = new Thread(this);
	/** Таймер перерясовки колесика */
	private Timer timer = new Timer();
	/** mp3 звук */
	private byte[] audioData = null;
	/** плеер */
	private Player player;

	/**
	 * These commands are added only at the end of the fetch in run, so none is offered while the
	 * spinner is shown.
	 */
	private Command closeCommand = new Command("Закрыть", Command.BACK,
			GENERIC_COMMAND_PRIORITY);
	private Command repeatCommand = new Command("Повтор", Command.OK,
			GENERIC_COMMAND_PRIORITY);
	private Command saveCommand = new Command("Сохранить", Command.OK,
			GENERIC_COMMAND_PRIORITY);
	/** произошла ошибка */
	private String errorMessage = null;

	private static final int GENERIC_COMMAND_PRIORITY = 0;

	/**
	 * Создание канвы
	 * 
	 * @param owner
	 * @param text
	 */
	public SpeechCanvas(MainTextScreen owner, String text) {
		super();
		this.owner = owner;
		this.text = text;
		setCommandListener(this);
		setFullScreenMode(false);
		// запускаем конвертирование
		worker.start();
		// запускаем таймер перерисовки
		timer.scheduleAtFixedRate(new RepaintTask(this), 100, 100);
	}

	public final void paint(Graphics g) {
		// закрошить фон
		g.setColor(240, 240, 240);
		g.fillRect(0, 0, getWidth(), getHeight());

		// The worker's liveness is the only progress flag: the spinner lasts until run returns,
		// including its start of playback.
		if (worker.isAlive()) {
			drawSpinner(g);
		} else {
			g.drawImage(playImage, (getWidth() - playImage.getWidth()) / 2,
					(getHeight() - playImage.getHeight()) / 2, 0);
			if (errorMessage != null) {
				g.setColor(240, 0, 0);
				// Centred across the top: with width 176 and a 60-pixel message, x = (176 - 60) /
				// 2 = 58.
				g.drawString(errorMessage,
						(getWidth() - g.getFont().stringWidth(errorMessage)) / 2,
						0, 0);
			}
		}
	}

	public final void commandAction(Command command,
			javax.microedition.lcdui.Displayable displayable) {
		if (command == closeCommand) {
			// при выходе закрыть плеер
			stopPlayer();
			owner.restore();
			return;
		}
		if (command == repeatCommand) {
			startPlayback();
			return;
		}
		if (command == saveCommand) {			
			// The browser gets this canvas so its select command can call saveToFile and its back
			// command can call show.
			owner.getDisplay().setCurrent(new FileBrowser(owner.getDisplay(), this).getScreen());			
			return;
		}
	}

	/**
	 * Рисует колёсико
	 * 
	 * @param g
	 */
	private void drawSpinner(Graphics g) {
		// Each repaint, triggered every 100 ms by the timer, advances one 21x21 frame; with width
		// 176 the frame's left edge lands at (176 - 21) / 2 = 77.
		busySprite.nextFrame();
		busySprite.defineReferencePixel(0, 0);
		busySprite.setRefPixelPosition((getWidth() - 21) / 2,
				(getHeight() - 21) / 2);
		busySprite.paint(g);
	}

	/**
	 * Runs on the worker thread; fetch blocks until the service answers or fails, and the commands
	 * are added in either case.
	 */
	public final void run() {
		// Конвертировать текст
		audioData = new SpeechFetcher(text).fetch();

		addCommand(closeCommand);
		addCommand(repeatCommand);
		addCommand(saveCommand);

		// запустть проигрывание
		startPlayback();
		// остановить таймер
		timer.cancel();
		// перерисовать экран
		repaint();
	}

	/**
	 * Вызывается таймером
	 */
	public final void refresh() {
		repaint();
	}

	/**
	 * Остановка плеера
	 */
	private void stopPlayer() {
		if (player != null) { 
			player.close(); 
			player = null; 
		}
	}

	private void startPlayback() {
		
		// Closing any earlier player first lets repeat start from the beginning with a fresh
		// player.
		stopPlayer();
		try {
			if (audioData == null) {
				// A failed fetch leaves audioData null; throwing here routes it into errorMessage
				// like any playback error.
				throw new IOException("Ошибка!!!");
			}
			player = Manager.createPlayer(new ByteArrayInputStream(audioData), "audio/mpeg");
			player.addPlayerListener(this);
			player.realize();
			player.start();
		} catch (IOException e) {
			errorMessage = "" + e.getMessage();
		} catch (MediaException e) {
			errorMessage = "" + e.getMessage();
		}
		// перерисовать экран
		repaint();
	}

	public final void playerUpdate(Player p, String event, Object rate) {
		// The finished player is closed and dropped, so repeat builds a new one from audioData.
		if (event.equals(PlayerListener.END_OF_MEDIA)) {
			stopPlayer();
		}
		// перерисовать экран
		repaint();
	}

	/**
	 * показывает данную канву
	 */
	public final void show() {
		owner.getDisplay().setCurrent(this);
	}

	/**
	 * Сохраняет музыку в файл
	 */
	public final void saveToFile(String path) {
		// Making the canvas current first means the alert shown below returns to it when
		// dismissed.
		show();
		System.out.println(path);
		// взять первые 8 букв текста
		int minSize = Math.min(text.length(), 8);
		String shortFile = text.substring(0, minSize).trim();
		String url = "file:///" + path + shortFile + ".mp3";
		System.out.println(url);
		FileConnection fc; 
		OutputStream fos;
		try {			
			if (audioData == null) {
				// A failed fetch leaves audioData null: nothing is written, the error is shown.
				throw new IOException("Ошибка!!!");
			}
			fc = (FileConnection)Connector.open(url, Connector.READ_WRITE); 
			// An existing file is deleted and recreated, so its old content is replaced.
			if (fc.exists()) {
			fc.delete(); 
			} 
			fc.create(); 
			fos = fc.openOutputStream(); 
			fos.write(audioData); 
			fos.flush(); 
			fos.close();
			fc.close();
			Alert alert = new Alert("Сохранено");
			alert.setString(url);
			alert.setTimeout(Alert.FOREVER);
			owner.getDisplay().setCurrent(alert);
		} catch (IOException ioe) {
			Alert alert = new Alert("IOException");
			alert.setString(ioe.getMessage());
			alert.setTimeout(Alert.FOREVER);
			owner.getDisplay().setCurrent(alert);
		}
	}

	static {
		// Loaded once for all canvases; if a resource fails to load, the fields stay null.
		try {
			// Загрузить изображение, на котором изображен индикатор занятости
			Image im = Image.createImage("/wait.png");
			// Создать спрайт с несколькими кадрами анимации
			busySprite = new Sprite(im, 21, 21);
			playImage = Image.createImage("/play.png");
		} catch (IOException e) {
		}
	}
}
