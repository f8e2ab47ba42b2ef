import java.util.TimerTask;

/**
 * Задача табло ожидания
 * 
 * 
 */
public final class RepaintTask extends TimerTask {
	/** Табло на котором осуществляется отображение */
	private SpeechCanvas canvas;
	/**
	 * Создание задачи
	 */
	public RepaintTask(SpeechCanvas canvas) {
		super();
		this.canvas = canvas;
	}
	/**
	 * Выполняет задачу
	 */
	public final void run() {
		// Runs on the Timer thread, every 100 ms while the canvas is converting.
		canvas.refresh();
	}
}
