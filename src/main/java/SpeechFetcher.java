import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Конвертирование текста в речь через веб-сервис
 * 
 * 
 */
public final class SpeechFetcher implements Runnable {
	/** Текст который нужно сказать */
	private String text;
	/** Результат преобразования */
	private byte[] result = null;
	/** Сколько раз (раз в секунду) опрашивать статус, прежде чем сдаться */
	private static final int MAX_STATUS_POLLS = 30;
	/** Знаки с кодами 128..191 в кодировке Windows-1251 (код 152 не занят) */
	private static final String CP1251_HIGH = "\u0402\u0403\u201A\u0453\u201E\u2026\u2020\u2021"
			+ "\u20AC\u2030\u0409\u2039\u040A\u040C\u040B\u040F\u0452\u2018\u2019\u201C\u201D\u2022"
			+ "\u2013\u2014\u0098\u2122\u0459\u203A\u045A\u045C\u045B\u045F\u00A0\u040E\u045E\u0408"
			+ "\u00A4\u0490\u00A6\u00A7\u0401\u00A9\u0404\u00AB\u00AC\u00AD\u00AE\u0407\u00B0\u00B1"
			+ "\u0406\u0456\u0491\u00B5\u00B6\u00B7\u0451\u2116\u0454\u00BB\u0458\u0405\u0455\u0457";

	/**
	 * Возвращает код ANSI для указанной буквы
	 * 
	 * @param ch
	 *            буква
	 * @return Код символа в кодировке Windows-1251
	 */
	private static int encodeChar(char ch) {
		char ret = ch;
		// Cyrillic А..я are contiguous in Unicode (1040..1103) and map to 192..255 by subtracting
		// 848; Ё and ё lie outside that range and are handled apart. Other characters above 255
		// take their Windows-1251 code from CP1251_HIGH, or '?' where it has none; the rest keep
		// their code.
		if (ch == 'Ё') {
			ret = (char) 168;
		} else if (ret == 'ё') {
			ret = (char) 184;
		} else if ((ret >= 'А') && (ret <= 'я')) {
			ret = (char) (ret - 848);
		} else if (ret > 255) {
			int pos = CP1251_HIGH.indexOf(ret);
			ret = (pos == -1) ? '?' : (char) (128 + pos);
		}
		return ret;
	}

	/**
	 * Кодирует кириллический текст в ANSI
	 * 
	 * @param text
	 *            кириллический текст
	 * @return Строка в кодировке ANSI
	 */
	private static String encodeText(String text) {
		String ret = "";
		char[] chars = text.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int code = encodeChar(chars[i]);
			// однозначные коды дополняются нулём до двух цифр
			ret += "%" + (code < 16 ? "0" : "") + Integer.toHexString(code);
		}
		return ret;
	}

	public SpeechFetcher(String text) {
		super();
		this.text = text;
	}

	/**
	 * Получение аудио данных
	 */
	public final byte[] fetch() {

		// сделать запрос
		Thread worker = new Thread(this);
		// The request runs on its own thread and fetch waits for it; result stays null if any step
		// failed or the wait was interrupted.
		worker.start();
		try {
			worker.join();
		} catch (InterruptedException e) {
		}
		return result;
	}

	/**
	 * Возвращат текущее время в секундах
	 */
	private static int currentTime() {
		return (int) (System.currentTimeMillis() / 1000);
	}

	/**
	 * Конвертирует текст в звук
	 */
	public final void run() {
		/*
		 * HTTP коннектор
		 */
		HttpConnection c = null;

		/*
		 * Поток для чтения ответа
		 */
		InputStream is = null;

		try {
			String url = "http://www.amega-inform.ru/sms/composepreview/index.php?action=add&message=%25PAUSE%3D250%25%25SYNTH%3DIrina%25"
					+ encodeText(text) + "&format=json";
			System.out.println(url);
			c = (HttpConnection) Connector.open(url);
			// Получаем
			c.setRequestMethod(HttpConnection.GET);
			// заголовок
			c.setRequestProperty("Host", "www.amega-inform.ru");
			int rc = c.getResponseCode();
			if (rc != HttpConnection.HTTP_OK) {
				throw new IOException("HTTP response code: " + rc);
			}
			// Поток для чтения контента
			is = c.openInputStream();
			// Буфур для чтения контента
			byte data[] = new byte[255];
			// The answer may come in parts: reads until the stream ends or 255 bytes are in.
			int len = 0, n;
			while ((len < data.length) && ((n = is.read(data, len, data.length - len)) > 0)) {
				len += n;
			}
			if (len < 1) {
				throw new IOException("HTTP response length: " + len);
			}
			String answer = new String(data, 0, len);
			// Получаем уникальный ID сообщения
			int lastPos = answer.lastIndexOf('"');
			if (lastPos == -1) {
				throw new IOException("parser error 0x01");
			}
			// The ID is the text between the last two double quotes: an answer ending "id":"42"}
			// gives 42.
			String tmp = answer.substring(0, lastPos);
			String id = tmp.substring(tmp.lastIndexOf('"') + 1);
			System.out.println("ID=" + id);
			waitForStatus(id);
			System.out.println("Ok");
			result = downloadAudio(id);
			System.out.println("Ok");
		} catch (IOException e) {
			System.out.println("IOException: " + e.getMessage());
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception ex) {
				}
			}
			if (c != null) {
				try {
					c.close();
				} catch (Exception ex) {
				}
			}
		}
	}

	/**
	 * Опрашивает сервис раз в секунду, пока кодирование не будет готово
	 * 
	 * @param id
	 *            ID сообщения
	 * @throws IOException
	 */
	private void waitForStatus(String id) throws IOException {
		String answer;
		int polls = 0;
		// The loop ends when an answer starts with {"status":"1", when an exception propagates, or
		// with an IOException after MAX_STATUS_POLLS answers that were not ready.
		do {
			if (++polls > MAX_STATUS_POLLS) {
				throw new IOException("status timeout");
			}
			/**
			 * HTTP коннектор
			 */
			HttpConnection c = null;

			/**
			 * Поток для чтения ответа
			 */
			InputStream is = null;
			try {
				// ждем секунду
				try {
					// Waits one second before each status request, the first included.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}

				// The seconds stamp makes each poll's URL differ from the previous one.
				String url = "http://www.amega-inform.ru/sms/composepreview/index.php?action=status&id="
						+ id
						+ "&format=json&stamp="
						+ SpeechFetcher.currentTime();
				System.out.println(url);
				c = (HttpConnection) Connector.open(url);
				// Получаем
				c.setRequestMethod(HttpConnection.GET);
				// заголовок
				c.setRequestProperty("Host", "www.amega-inform.ru");
				int rc = c.getResponseCode();
				if (rc != HttpConnection.HTTP_OK) {
					throw new IOException("HTTP response code: " + rc);
				}
				// Поток для чтения контента
				is = c.openDataInputStream();
				// Буфур для чтения контента
				byte data[] = new byte[255];
				int len = 0, n;
				while ((len < data.length) && ((n = is.read(data, len, data.length - len)) > 0)) {
					len += n;
				}
				if (len < 1) {
					throw new IOException("HTTP response length");
				}
				answer = new String(data, 0, len);
				System.out.println(answer);
			} finally {
				if (is != null) {
					is.close();
				}
				if (c != null) {
					c.close();
				}
			}
		} while (!answer.startsWith("{\"status\":\"1\""));
	}

	/**
	 * Exceptions reach run, which logs them and leaves result null.
	 */
	private static byte[] downloadAudio(String id) throws IOException {
		/**
		 * Байтовый массив для сборки
		 */
		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		/**
		 * HTTP коннектор
		 */
		HttpConnection c = null;

		/**
		 * Поток для чтения ответа
		 */
		InputStream is = null;
		try {
			String url = "http://service.amega-inform.ru/sendsms/composepreview/compose.php?id="
					+ id;
			System.out.println(url);
			c = (HttpConnection) Connector.open(url);
			// Получаем
			c.setRequestMethod(HttpConnection.GET);
			// заголовок
			c.setRequestProperty("Host", "service.amega-inform.ru");
			int rc = c.getResponseCode();
			if (rc != HttpConnection.HTTP_OK) {
				throw new IOException("HTTP response code: " + rc);
			}
			System.out.println("Content-Type="
					+ c.getHeaderField("Content-Type"));

			// Поток для чтения контента
			is = c.openInputStream();
			// Буфур для чтения контента
			byte data[] = new byte[255];
			// читаем данные
			int len;
			// Reads to end of stream, so audio of any length is collected.
			while ((len = is.read(data)) != (-1)) {
				bos.write(data, 0, len);
			}
		} finally {
			if (is != null) {
				is.close();
			}
			if (c != null) {
				c.close();
			}
		}
		bos.flush();
		return bos.toByteArray();
	}

}
