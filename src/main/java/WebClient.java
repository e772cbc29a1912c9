import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: loads the key bindings and shows the main screen.
 */
public class WebClient extends MIDlet {
    public static WebClient instance;

    // The program's texts. Slots that nothing reads are empty.
    public static String[] messages = {"", "", "", "", "", "", "", "", "", "", "", "",
        "\u041d\u0430\u0436\u043c\u0438\u0442\u0435 \u043a\u043b\u0430\u0432\u0438\u0448\u0443"};
    public static String[] labels = {"", "", "OK", "", "", "", "", "\u041e\u0442\u043c\u0435\u043d\u0430"};
    public static String[] captions = {"\u041f\u043e \u0443\u043c\u043e\u043b\u0447\u0430\u043d\u0438\u044e",
        "\u041a\u043b\u0430\u0432\u0438\u0448\u0438", "",
        "\u0421\u043e\u0445\u0440\u0430\u043d\u0435\u043d\u043e"};

    private DeviceInfo mainScreen;

    protected void startApp() {
        // Set on every start; the test waits on it to know the MIDlet is up.
        instance = this;
        // startApp runs again after a pause, so the screen and loaded bindings are built once.
        if (mainScreen == null) {
            // Must come first: the DeviceInfo constructor reads the bindings for its command
            // label.
            MenuCanvas.reset();
            mainScreen = new DeviceInfo(Display.getDisplay(this));
        }
        Display.getDisplay(this).setCurrent(mainScreen);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    /**
     * Called after the bindings are stored: the main screen takes up the new ones.
     */
    public void update() {
        // Only valid after startApp has built the main screen.
        mainScreen.update();
    }
}
