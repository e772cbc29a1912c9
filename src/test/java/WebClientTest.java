/*
 * Runs the MIDlet end to end under MicroEmulator's headless runner. Each test starts a fresh
 * MIDlet, opens the hot-key list through the main screen's SCREEN command, then feeds key codes,
 * pointer events and soft-key commands to the current displayable. State is read back by
 * reflection: private fields of the current screen such as selectedIndex and rowHeight, and the
 * short pair held by each row of MenuCanvas.items. Keys and pointer events are handled on the
 * emulator's event thread, so checks poll through await, and settle lets queued events finish
 * before a command is pressed on the test thread.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator's headless mode, with an in-memory record store that each
 * start makes anew, and drives it as the phone's keys, pointer and soft keys do.
 */
public class WebClientTest {
    /**
     * DeviceInfo.hasFileSystem reads this property, so clearing it stops an earlier file-system
     * run from changing the number of rows.
     */
    private static final String FILE_SYSTEM = "microedition.io.file.FileConnection.version";

    @Before
    public void start() throws Exception {
        // The file-system extension sets this JVM-wide; the other tests run on a phone without one.
        System.clearProperty(FILE_SYSTEM);
        // The system class loader loads WebClient from the test's own class path, so the static
        // fields the test reads are the ones the MIDlet changes.
        start(new String[]{"--usesystemclassloader", "WebClient"});
    }

    @Test
    public void startShowsMainScreenWhoseCommandOpensHotKeys() throws Exception {
        assertTrue(current() instanceof DeviceInfo);
        open();
    }

    @Test
    public void listHasOneRowPerActionWithoutAndWithFileSystem() throws Exception {
        open();
        // The list has 29 rows without a file system; restarting with the FileSystem
        // implementation gives 32.
        assertEquals(29, MenuCanvas.items.length);
        start(new String[]{"--usesystemclassloader", "--impl", "org.microemu.cldc.file.FileSystem", "WebClient"});
        open();
        assertEquals(32, MenuCanvas.items.length);
    }

    @Test
    public void movingStepsAndWrapsPagesTapsAndDrags() throws Exception {
        open();
        // UP from row 0 wraps to the last row, and two DOWNs then step through row 0 to row 1.
        keys(arrow(Canvas.UP));
        awaitSelected(MenuCanvas.items.length - 1);
        keys(arrow(Canvas.DOWN), arrow(Canvas.DOWN));
        awaitSelected(1);
        int row = ((Integer) field(current(), "rowHeight")).intValue();
        // A page holds as many whole rows as fit on the canvas; RIGHT from row 1 lands on index
        // page, the first row of the next page, not on 1 + page.
        int page = current().getHeight() / row;
        keys(arrow(Canvas.RIGHT));
        awaitSelected(page);
        // A tap on the third visible row selects page + 2, so taps count rows from the top row of
        // the page being shown.
        display().pointerPressed(5, 2 * row + 1);
        display().pointerReleased(5, 2 * row + 1);
        awaitSelected(page + 2);
        display().pointerPressed(5, 100);
        display().pointerDragged(5, 60);
        display().pointerReleased(5, 60);
        awaitSelected(0);
        // A canvas whose height divides the list's (29 rows of 15 px on 145 px): LEFT from the
        // first page lands on the last page's first row, which a key then binds.
        assertEquals(15, row);
        // This writes the private height field on the current canvas, so the LEFT that follows
        // pages with 145 as the canvas height.
        Field height = Displayable.class.getDeclaredField("height");
        height.setAccessible(true);
        height.setInt(current(), 145);
        keys(arrow(Canvas.LEFT), 53);
        await(() -> selected() < MenuCanvas.items.length && bound(selected()) == 53);
    }

    @Test
    public void keyOrHashThenKeySwapsBindingWithRowThatHeldIt() throws Exception {
        open();
        // Row 0 takes 53, and row 5, which held 53, takes row 0's old code 48, so no two rows
        // share a key.
        keys(53);
        await(() -> bound(0) == 53 && bound(5) == 48);
        // 35 is '#', so '#' then 53 is stored as -53 - 1000 = -1053, the same form
        // DeviceInfo.keyPressed builds; row 16 held -1053 and takes row 1's old 49.
        keys(arrow(Canvas.DOWN), 35, 53);
        await(() -> bound(1) == -1053 && bound(16) == 49);
    }

    @Test
    public void okStoresBindingsShowsMessageThenMainScreen() throws Exception {
        open();
        keys(53);
        // press runs on the test thread, so without settle OK could store the bindings before the
        // 53 is applied.
        settle();
        press(Command.OK);
        await(() -> current() instanceof Alert && WebClient.captions[3].equals(((Alert) current()).getString()));
        byte[] stored = Storage.loadKeys();
        // Each row's binding is a big-endian short at byte 2 * i, in row order.
        for (int i = 0; i < MenuCanvas.items.length; i++) {
            assertEquals(bound(i), ByteCodec.readShort(stored, 2 * i));
        }
        await(() -> current() instanceof DeviceInfo);
    }

    @Test
    public void helpRestoresAndStoresDefaults() throws Exception {
        open();
        keys(53);
        settle();
        press(Command.HELP);
        assertEquals(48, bound(0));
        assertEquals(48, ByteCodec.readShort(Storage.loadKeys(), 0));
    }

    @Test
    public void cancelDropsEditsMadeAfterStoredSet() throws Exception {
        saveFirstRowOn53();
        open();
        keys(arrow(Canvas.DOWN), 53);
        await(() -> bound(1) == 53);
        // CANCEL reloads the stored set: row 0 keeps the saved 53 and row 1 returns to its default
        // 49.
        press(Command.CANCEL);
        await(() -> current() instanceof DeviceInfo);
        assertEquals(53, bound(0));
        assertEquals(49, bound(1));
    }

    @Test
    public void cancelWithNothingStoredKeepsDefaults() throws Exception {
        open();
        keys(53);
        await(() -> bound(0) == 53);
        press(Command.CANCEL);
        assertEquals(48, bound(0));
        // With no stored record, CANCEL brings back the defaults and writes no record.
        assertNull(Storage.loadKeys());
    }

    @Test
    public void bindingsSurviveRestart() throws Exception {
        saveFirstRowOn53();
        // A new process starts without the table; the restart keeps the record store.
        MenuCanvas.items = null;
        WebClient.instance = null;
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        await(() -> WebClient.instance != null && current() instanceof DeviceInfo);
        assertEquals(53, bound(0));
    }

    @Test
    public void tapBelowLastRowChangesNothing() throws Exception {
        open();
        keys(arrow(Canvas.LEFT));
        settle();
        int selected = selected();
        int row = ((Integer) field(current(), "rowHeight")).intValue();
        int y = current().getHeight() - 1;
        // The bottom pixel of the last page lies below the last row, so the tap points at no row
        // and must leave the selection unchanged.
        assertTrue(selected + y / row > MenuCanvas.items.length - 1);
        display().pointerPressed(5, y);
        display().pointerReleased(5, y);
        keys(53);
        settle();
        assertEquals(selected, selected());
        assertEquals(53, bound(selected));
    }

    @Test
    public void mainScreenShowsLabelOfRowBoundToPressedKey() throws Exception {
        // With defaults, 48 is row 0's key; '#' then 5 shows the label of the row bound to -1053,
        // and an unbound arrow clears the label to null.
        keys(48);
        await(() -> "\u0414\u043e\u043c\u0430\u0448\u043d\u044f\u044f \u0441\u0442\u0440\u0430\u043d\u0438\u0446\u0430".equals(field(current(), "shownLabel")));
        keys(35, 53);
        await(() -> "\u041f\u043e\u0438\u0441\u043a".equals(field(current(), "shownLabel")));
        keys(arrow(Canvas.UP));
        await(() -> field(current(), "shownLabel") == null);
    }

    @Test
    public void keyBoundToSettingsShowsOnCommandAndOpensHotKeys() throws Exception {
        open();
        int settings = 0;
        // Element 0 of a row's pair is its action code; the loop moves down until the selection is
        // on the row of action -1013.
        while (((short[]) ((Object[]) MenuCanvas.items[settings])[1])[0] != -1013) {
            settings++;
            keys(arrow(Canvas.DOWN));
        }
        keys(49);
        // Row 1 held 49, so in the swap it takes the settings row's old binding, -1111.
        await(() -> bound(1) == -1111);
        press(Command.OK);
        await(() -> current() instanceof DeviceInfo);
        // After OK the SCREEN command's label carries the character of the newly bound key.
        assertTrue(command(Command.SCREEN).getLabel().endsWith(" 1"));
        keys(49);
        // On the main screen a key whose binding resolves to -1013 opens the hot-key list.
        await(() -> current() instanceof MenuCanvas);
    }

    private void saveFirstRowOn53() throws Exception {
        open();
        keys(53);
        settle();
        press(Command.OK);
        await(() -> current() instanceof DeviceInfo);
    }

    private static void start(String[] args) throws Exception {
        // Clearing instance first makes the await wait for the new MIDlet's startApp, not the
        // previous run's.
        WebClient.instance = null;
        Headless.main(args);
        await(() -> WebClient.instance != null && current() instanceof DeviceInfo);
    }

    private static void open() throws Exception {
        press(Command.SCREEN);
        await(() -> current() instanceof MenuCanvas);
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    private static Displayable current() {
        return display().getCurrent();
    }

    private static int arrow(int gameAction) {
        // Arrow key codes are asked of the canvas, since game actions map to key codes that differ
        // from one device to another.
        return ((Canvas) current()).getKeyCode(gameAction);
    }

    private static void keys(int... codes) {
        for (int i = 0; i < codes.length; i++) {
            display().keyPressed(codes[i]);
        }
    }

    private static short bound(int row) {
        // A row is an Object[] whose element 1 is a short pair: [0] the action code, [1] the bound
        // key code.
        return ((short[]) ((Object[]) MenuCanvas.items[row])[1])[1];
    }

    private static int selected() throws Exception {
        return ((Integer) field(current(), "selectedIndex")).intValue();
    }

    private static void awaitSelected(int index) throws Exception {
        await(() -> selected() == index);
    }

    private static Object field(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    private static Command command(int type) throws Exception {
        // getCommands is not public, so it is reached by reflection; the first command of the
        // given type is returned, or null if there is none.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object c : (Vector) commands.invoke(current())) {
            if (((Command) c).getCommandType() == type) {
                return (Command) c;
            }
        }
        return null;
    }

    /** Soft keys run on the caller's thread, as the emulator's window calls them. */
    private static void press(int type) throws Exception {
        display().commandAction(command(type), current());
    }

    /** Waits until the key and pointer events queued so far have been handled. */
    private static void settle() throws Exception {
        final boolean[] done = {false};
        // A one-element array lets the lambda set a flag that the polling thread reads.
        display().getDisplay().callSerially(() -> done[0] = true);
        await(() -> done[0]);
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        // Polls every 20 ms for up to 10 s; a RuntimeException, such as a cast failing while the
        // screen is still changing, counts as not true yet.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            try {
                if (condition.call().booleanValue()) {
                    return;
                }
            } catch (RuntimeException e) {
                // not there yet
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(20);
        }
    }
}
