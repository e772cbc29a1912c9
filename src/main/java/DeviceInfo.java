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
 * The main screen. A key, or '#' then a key, is resolved through MenuCanvas's bindings and the
 * label of its row is shown; the hot-key command and the settings action open MenuCanvas.
 */
public class DeviceInfo extends Canvas implements CommandListener {
    public static int screenWidth;
    public static int screenHeight;

    public Font font = Font.getDefaultFont();

    private Display display;
    private Command keysCommand = null;
    private String shownLabel = null;

    private boolean hashPending = false;
    private long hashTime;

    public DeviceInfo(Display display) {
        this.display = display;
        // These statics are overwritten by every new main screen.
        screenWidth = getWidth();
        screenHeight = getHeight();
        // The command label reads MenuCanvas's bindings, so they must be loaded before this runs,
        // as startApp does with reset().
        update();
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

    /**
     * Rebuilds the hot-key command, which carries the key bound to the settings action (-100).
     */
    void update() {
        // Removing the old command keeps repeated calls after a save from stacking several hot-key
        // commands.
        if (keysCommand != null) {
            removeCommand(keysCommand);
        }
        char[] key = MenuCanvas.keyCharsFor((short)-100);
        String label = WebClient.captions[1];
        // With no key bound, the command shows the caption alone.
        if (key != null) {
            label += " " + new String(key);
        }
        keysCommand = new Command(label, Command.SCREEN, 1);
        addCommand(keysCommand);
    }

    public void commandAction(Command c, Displayable d) {
        // Every command opens a fresh MenuCanvas.
        display.setCurrent(new MenuCanvas(display, this));
    }

    protected void keyPressed(int keyCode) {
        // The '#' prefix as MenuCanvas reads it: it counts for 50000 ms, and a second '#' is a key.
        if (System.currentTimeMillis() - hashTime > 50000) {
            hashPending = false;
        }
        // Snapshot taken before the flag is cleared below.
        boolean hashPressed = hashPending;
        // A '#' while a prefix is pending is not a new prefix; it is looked up as a key of its
        // own.
        if (!hashPressed && keyCode == KEY_POUND) {
            hashPending = true;
            hashTime = System.currentTimeMillis();
            return;
        }
        hashPending = false;
        // A prefixed key is encoded as -keyCode - 1000: '#' then '5' (53) gives -1053.
        shownLabel = MenuCanvas.labelFor((short)(hashPressed ? -keyCode - 1000 : keyCode));
        repaint();
        // The key that resolves to code -1013 opens MenuCanvas, as the command does.
        if (MenuCanvas.findCode(keyCode, hashPressed) == -1013) {
            commandAction(keysCommand, this);
        }
    }

    protected void paint(Graphics g) {
        // The whole canvas is cleared first, so an earlier label never shows through.
        g.setColor(0xeef4f8);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0x2a303f);
        g.setFont(font);
        g.drawString(WebClient.messages[12], 2, 2, Graphics.LEFT | Graphics.TOP);
        if (shownLabel != null) {
            // The second line sits one font height plus a 2 px gap below the first.
            g.drawString(shownLabel, 2, 4 + font.getHeight(), Graphics.LEFT | Graphics.TOP);
        }
    }
}
