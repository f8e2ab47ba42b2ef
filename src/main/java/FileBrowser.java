import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * Диалог выбора папки
 * 
 * 
 */
public final class FileBrowser implements CommandListener {
	/** Ссылка на экран дисплея */
	private Display display;
	/** Экран, с которого был вызван выбор папки */
	private SpeechCanvas canvas;
	/** Появившийся список */
	private List list;
	/** Иконка каталога */
	private Image folderIcon;
	/** Текущий путь */
	private String currentPath = "";
	/** команда выход */
	private Command backCommand = new Command("Выход", Command.BACK,
			GENERIC_COMMAND_PRIORITY);
	/** команда открыть */
	private Command openCommand = new Command("Открыть", Command.OK,
			GENERIC_COMMAND_PRIORITY);
	/** команда выбрать */
	private Command selectCommand = new Command("Выбрать", Command.OK,
			GENERIC_COMMAND_PRIORITY);
	/** Приоритет для обыкновенных команд */
	private static final int GENERIC_COMMAND_PRIORITY = 0;
	/**
	 * создание диалог
	 * @param display - экран
	 * @param canvas - канва, с котрой был вызван
	 */
	public FileBrowser(Display display, SpeechCanvas canvas) {
		super();
		this.display = display;
		this.canvas = canvas;
		try {
			folderIcon = Image.createImage("/folder.png");
		} catch (IOException e) {

		}
		populateList();
	}
	/**
	 *  Выдает модель диалога
	 * @return модель
	 */
	public final Displayable getScreen() {
		return list;
	}
	/**
	 * Заполняет элементы списка
	 */
	private void populateList() {
		// The list is rebuilt on every navigation, so callers must pass the new list to
		// display.setCurrent afterwards.
		this.list = null; // пересоздаем список
		if (!currentPath.equals("")) {
			list = new List(currentPath, List.IMPLICIT); // Список с подписью
		} else {
			list = new List("Сохранение", List.IMPLICIT); // Список с подписью

		}
		list.addCommand(backCommand); // Добавить команды
		list.addCommand(selectCommand);
		list.setSelectCommand(openCommand);
		list.setCommandListener(this);

		Enumeration enumFiles; // Перечислитель для получения списка файлов
		// An empty path stands for the top level, which lists file system roots instead of a
		// folder.
		if (currentPath.equals("")) { // Если текущая папка - корень
			try {
				enumFiles = FileSystemRegistry.listRoots(); // то список файловых
															// систем
			} catch (Exception e) {
				enumFiles = null;
			}
		} else { // Если текущей папкой является файловая система
			try {
				FileConnection fc = (FileConnection) Connector
						.open("file:///" + currentPath,
								Connector.READ); // то список папок и
													// файлов в папке
				enumFiles = fc.list("*", true); // Перечисляем все элементы папки
				fc.close();
				// "../" is offered only below the top level, so going up never starts from an
				// empty path.
				list.append("../", folderIcon); // Добавляем возврат на уровень
												// выше
			} catch (Exception e) {
				enumFiles = null;
			}
		}
		// Если получен набор файлов
		if (enumFiles != null) {
			while (enumFiles.hasMoreElements()) {
				String str = "" + enumFiles.nextElement();
				// Only folders are listed; entries without a trailing slash are files and are
				// skipped.
				if (str.endsWith("/")) {
					// Если получаемый файл является папкой
					str = str.substring(0, str.length() - 1);
					// Keeps only the last name segment, e.g. "a/b/" becomes "b/".
					str = str.substring(str.lastIndexOf('/') + 1) + "/";
					list.append(str, folderIcon);
				}
			}
		}
	}
	public final void commandAction(Command command,
			javax.microedition.lcdui.Displayable displayable) {

		// Получить индекс выбранного файла
		int selectedIndex = list.getSelectedIndex();
		if (command == backCommand) {
			canvas.show();
		} else if (command == openCommand) {
			// An empty list has no selection and gives -1.
			if (selectedIndex != -1) {
				String file = list.getString(selectedIndex).toUpperCase();
				if (file.equals("../")) {
					// Если выбран переход на уровень выше
					String tmp = currentPath.substring(0, currentPath.length() - 1); // Убираем / в конце пути
					// Вычисляем индекс последнего слэша
					int lastSlash = tmp.lastIndexOf('/') + 1; 
					// Going up drops the last segment: "SDCard/Music/" gives "SDCard/", and
					// "SDCard/" gives "" because lastIndexOf returns -1.
					currentPath = tmp.substring(0, lastSlash); // Сокращаем текущий путь
					populateList(); // Формируем список файлов и папок
					display.setCurrent(list); // и отображаем его
				} else if (file.endsWith("/")) { // Если выбрана папка
					// The shown name keeps its trailing slash, so below the top level the path
					// always ends in "/".
					currentPath = currentPath + list.getString(selectedIndex); // то добавляем к текущему пути
					populateList(); // Формируем список файлов и папок
					display.setCurrent(list);
				}
			}
		} else if (command == selectCommand) {
			// The path may be "" if chosen at the top level; the file name is appended to it
			// directly.
			canvas.saveToFile(currentPath);
		}

	}

}
