import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The main screen. Its command opens MenuCanvas.
 */
public class DeviceInfo extends Canvas implements CommandListener {
    public static int screenWidth;
    public static int screenHeight;

    public Font font = Font.getDefaultFont();

    private Display display;

    public DeviceInfo(Display display) {
        this.display = display;
        screenWidth = getWidth();
        screenHeight = getHeight();
        addCommand(new Command(WebClient.captions[1], Command.SCREEN, 1));
        setCommandListener(this);
    }

    /**
     * Whether the phone has the JSR-75 FileConnection API.
     */
    public static boolean hasFileSystem() {
        return System.getProperty("microedition.io.file.FileConnection.version") != null;
    }

    /**
     * Shows the text in an alert, then the next screen.
     */
    public void showScreen(String text, Displayable next) {
        Alert alert = new Alert(null, text, null, AlertType.CONFIRMATION);
        alert.setTimeout(1500);
        display.setCurrent(alert, next);
    }

    public void commandAction(Command c, Displayable d) {
        display.setCurrent(new MenuCanvas(display, this));
    }

    protected void paint(Graphics g) {
        g.setColor(0xeef4f8);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0x2a303f);
        g.setFont(font);
        g.drawString(WebClient.messages[12], 2, 2, Graphics.LEFT | Graphics.TOP);
    }
}
