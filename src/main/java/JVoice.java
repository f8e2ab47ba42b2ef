import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class JVoice extends MIDlet { //MIDP2

  // Объект Display - управляет экраном.
  private Display display = Display.getDisplay(this);
  // Переменная для хранения экрана, отображаемого перед паузой
  private Displayable pausedScreen;
  private MainTextScreen mainScreen = new MainTextScreen(this);

  // вызывается при переходе приложения из состояния «неактивно» в активное; может быть вызван и при повторном старте приложения
  public final void startApp() {
    // Null only before the first start or after destroyApp, so a resume after pauseApp returns to
    // the screen that was showing.
    if (pausedScreen == null) { // При первом вызове обычное появление экрана

      display.setCurrent(mainScreen);
    } else { // При повторном вызове появление того экрана,
             // который был на экране перед паузой

      display.setCurrent(pausedScreen);
    }
  }

  // вызывается приложением при переходе из состояния «активно» в режим паузы,
  // чтобы минимизировать потребление ресурсов системы
  public final void pauseApp() {
    pausedScreen = display.getCurrent(); // Запоминаем текущий экран
  }

  // вызывается системой прежде, чем она выгрузит приложение из памяти; приложение в состоянии «активно» или в состоянии паузы
  public final void destroyApp(boolean unconditional) {
    pausedScreen = null; // Экран все равно выгружается из памяти
    display.setCurrent(null);
  }

  /**
   * The platform does not call destroyApp after notifyDestroyed, so cleanup runs here first.
   */
  public final void exit() { // Процедура завершения работы
    destroyApp(false);
    notifyDestroyed(); // Уведомление диспетчера приложений
  }

  // Метод возвращает дисплей, используемый данной программой
  public final Display getDisplay() {
    return display;
  }

  /**
   * Возвращает версию приложения.
   */
  public final String getVersion() {

    // Reads the MIDlet-Version attribute; the result is null if the descriptor and manifest lack
    // it.
    return getAppProperty("MIDlet-Version");
  }
}
