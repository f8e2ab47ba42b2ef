import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Главное текстовое, окно ввода
 * 
 * 
 */
public final class MainTextScreen extends TextBox implements CommandListener {
	private JVoice app;
	private Command exitCommand = new Command("Выход", Command.BACK,
			GENERIC_COMMAND_PRIORITY);
	private Command speakCommand = new Command("Сказать", Command.OK,
			GENERIC_COMMAND_PRIORITY);
	private Command aboutCommand = new Command("О программе", Command.OK,
			GENERIC_COMMAND_PRIORITY);
	private static final int GENERIC_COMMAND_PRIORITY = 0;

	public MainTextScreen(JVoice app) {
		// Input is limited to 255 characters of any kind.
		super("Текст", "", 255, TextField.ANY);
		this.app = app;

		addCommand(exitCommand);
		addCommand(speakCommand);
		addCommand(aboutCommand);
		setCommandListener(this);
	}

	public final void commandAction(Command command,
			javax.microedition.lcdui.Displayable displayable) {
		if (command == exitCommand) {
			// Если это команда выход, то вызываем метод завершения программы
			app.exit();
			return;
		}

		if (command == speakCommand) {
			// Each press builds a new canvas, which starts a fresh conversion and playback.
			app.getDisplay().setCurrent(new SpeechCanvas(this, getString()));
			return;
		}

		if (command == aboutCommand) {
			Alert alert = new Alert("О программе");
			alert.setString("jTalk\r\n" + "Версия " + app.getVersion()
					+ "\r\n" + "Иванов И.И.\r\n"
					+ "г. Энск, 2008");
			alert.setTimeout(Alert.FOREVER);
			// The alert returns to the current screen, the text box, once the user dismisses it,
			// since FOREVER waits for the user.
			app.getDisplay().setCurrent(alert);
		}
	}
	/**
	 * Выдает модель на экран
	 */
	public final void restore() {
		app.getDisplay().setCurrent(this);
	}
	/**
	 * Выдает дисплей приложения
	 * @return дисплей
	 */
	public final Display getDisplay() {
		return app.getDisplay();
	}

}
