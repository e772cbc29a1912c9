/*
 * Lets the user choose which key, or # followed by a key, triggers each action, and answers
 * lookups of those bindings for the rest of the program. A shared static table, items, holds one
 * row per action as {label, {default code, current code}}. buildItems fills it with defaults and
 * loadState then overlays codes read from Storage, so the constructor and reset call them in that
 * order. The canvas draws each row with a chip showing its key, moves the selection by arrows,
 * paging or taps, and swaps bindings when a key is pressed. OK stores the table through saveState,
 * and findCode, labelFor and keyCharsFor read the same table, so edits affect lookups at once.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MenuCanvas extends Canvas implements CommandListener {
    private Display display;
    /**
     * Supplies the font used for every row and is the screen that OK and CANCEL return to.
     */
    private DeviceInfo previousScreen;

    private int selectedIndex = 0;
    /**
     * Pixel offset of the view within the full list. Paging and taps divide it by rowHeight, which
     * works because clampScroll only ever sets it to selectedIndex*rowHeight.
     */
    private int scrollOffset = 0;

    private Font font = null;
    private int rowHeight = 0;

    /**
     * Set by a lone # press so the next key is read as a # combination; hashTime records that
     * press, and a gap over 50000 ms drops the prefix.
     */
    private boolean hashPending = false;
    private long hashTime;

    static {
        WebClient.messages[12].charAt(0);
    }

    /**
     * Static and shared by all instances. A row's index is its identity for codeAt, setCodeAt and
     * defaultCodeAt, and saveState and loadState use the same order.
     */
    public static Object[] items = null;

    /**
     * dragged is set by pointerDragged and cleared on release; pointerY is the press position,
     * compared on release to tell a swipe from a tap.
     */
    private boolean dragged = false;
    private int pointerY = 0;

    public MenuCanvas(Display display, DeviceInfo previousScreen) {
        this.display = display;
        this.previousScreen = previousScreen;
        
        buildItems();
        loadState();

        font = this.previousScreen.font;
        // The extra pixel leaves a gap between rows; paint uses rowHeight+1 as the highlight
        // height.
        rowHeight = font.getHeight() + 1;

        setFullScreenMode(false);

        // commandAction branches on these command types (OK, HELP, CANCEL), not on the labels.
        addCommand(new Command(WebClient.labels[2], Command.OK, 1));
        addCommand(new Command(WebClient.captions[0], Command.HELP, 1));
        addCommand(new Command(WebClient.labels[7], Command.CANCEL, 2));

        setCommandListener(this);
    }

    public static void reset() {
        buildItems();
        loadState();
    }

    private static void loadState() {
        byte[] data;
        // A null result means nothing is stored yet, so the defaults from buildItems stay in
        // place.
        if ((data = Storage.loadKeys()) == null) {
            return;
        }
        int start = 0;
        // Reads two bytes per row in row order, mirroring saveState, so the data must come from a
        // table with the same row list.
        for (int i = 0; i < items.length; i++) {
            ((short[])((Object[])items[i])[1])[1] = (short)ByteCodec.readShort(data, start);
            start += 2;
        }
    }
    
    private static void buildItems() {
        Vector tmpItems = new Vector();

        // The first ten rows default to the digit key codes 48..57 and the next to * (42); their
        // default and current codes start equal.
        tmpItems.addElement(new Object[]{"\u0414\u043e\u043c\u0430\u0448\u043d\u044f\u044f \u0441\u0442\u0440\u0430\u043d\u0438\u0446\u0430", new short[]{48, 48}});
        tmpItems.addElement(new Object[]{"\u041a\u043e\u043d\u0442\u0435\u043a\u0441\u0442\u043d\u043e\u0435 \u043c\u0435\u043d\u044e", new short[]{49, 49}});
        tmpItems.addElement(new Object[]{"\u041f\u0435\u0440\u0435\u043c\u0435\u0441\u0442\u0438\u0442\u044c \u0432\u0432\u0435\u0440\u0445", new short[]{50, 50}});
        tmpItems.addElement(new Object[]{"\u041f\u0435\u0440\u0435\u043a\u043b. \u043e\u043a\u043d\u043e", new short[]{51, 51}});
        tmpItems.addElement(new Object[]{"\u0421\u0442\u0440\u0430\u043d\u0438\u0446\u0430 \u0432\u0432\u0435\u0440\u0445", new short[]{52, 52}});
        tmpItems.addElement(new Object[]{"OK/\u041e\u0442\u043a\u0440\u044b\u0442\u044c", new short[]{53, 53}});
        tmpItems.addElement(new Object[]{"\u0421\u0442\u0440\u0430\u043d\u0438\u0446\u0430 \u0432\u043d\u0438\u0437", new short[]{54, 54}});
        tmpItems.addElement(new Object[]{"\u041d\u0430\u0437\u0430\u0434", new short[]{55, 55}});
        tmpItems.addElement(new Object[]{"\u041f\u0435\u0440\u0435\u043c\u0435\u0441\u0442\u0438\u0442\u044c \u0432\u043d\u0438\u0437", new short[]{56, 56}});
        tmpItems.addElement(new Object[]{"\u0412\u043f\u0435\u0440\u0435\u0434", new short[]{57, 57}});
        tmpItems.addElement(new Object[]{"\u041e\u0431\u043d\u043e\u0432\u0438\u0442\u044c", new short[]{42, 42}});
        // From here each default code is a fixed row id such as -1001, and the current code is a #
        // combination, e.g. -1048 for # then 0.
        tmpItems.addElement(new Object[]{"\u0412\u0432\u0435\u0441\u0442\u0438 \u0430\u0434\u0440\u0435\u0441", new short[]{-1001, -1048}});
        tmpItems.addElement(new Object[]{"\u041e\u0442\u043a\u0440\u044b\u0442\u044c \u0432 \u043e\u043a\u043d\u0435", new short[]{-1002, -1049}});
        tmpItems.addElement(new Object[]{"\u0417\u0430\u043a\u043b\u0430\u0434\u043a\u0438", new short[]{-1003, -1050}});
        tmpItems.addElement(new Object[]{"\u041f\u0440\u0435\u0434\u044b\u0434\u0443\u0449\u0435\u0435 \u043e\u043a\u043d\u043e", new short[]{-1004, -1051}});
        tmpItems.addElement(new Object[]{"\u0414\u043e\u0431\u0430\u0432\u0438\u0442\u044c \u0437\u0430\u043a\u043b\u0430\u0434\u043a\u0443", new short[]{-1005, -1052}});
        tmpItems.addElement(new Object[]{"\u041f\u043e\u0438\u0441\u043a", new short[]{-1006, -1053}});
        tmpItems.addElement(new Object[]{"\u0417\u0430\u043a\u0440\u044b\u0442\u044c \u0442\u0435\u043a\u0443\u0449\u0435\u0435 \u043e\u043a\u043d\u043e", new short[]{-1007, -1054}});
        // Row count and order depend on this check: 32 rows with a file system, 29 without. That
        // also sets the byte layout shared by loadState and saveState.
        if (DeviceInfo.hasFileSystem()) {
            tmpItems.addElement(new Object[]{"\u0424\u0430\u0439\u043b-\u043c\u0435\u043d\u0435\u0434\u0436\u0435\u0440", new short[]{-1008, -1055}});
        } else {
        	// Without a file system, id -1021 sits here and takes the combination -1055; with one,
        	// it is added at the end unbound.
        	tmpItems.addElement(new Object[]{"\u041e\u0442\u043a\u0440\u044b\u0442\u044c \u0441\u0441\u044b\u043b\u043a\u0443", new short[]{-1021, -1055}});
        }
        tmpItems.addElement(new Object[]{"\u041a\u043e\u043f\u0438\u0440\u043e\u0432\u0430\u0442\u044c", new short[]{-1009, -1056}});
        tmpItems.addElement(new Object[]{"\u0421\u0442\u0440\u0430\u043d\u0438\u0446\u0430 \u043d\u0430\u0447./\u043a\u043e\u043d\u0435\u0446", new short[]{-1010, -1057}});
        tmpItems.addElement(new Object[]{"\u0411\u0435\u0437 \u043a\u0430\u0440\u0442\u0438\u043d\u043e\u043a/\u043d\u043e\u0440\u043c\u0430\u043b\u044c\u043d\u043e", new short[]{-1011, -1042}});
        tmpItems.addElement(new Object[]{"\u041d\u0430 \u0432\u0435\u0441\u044c \u044d\u043a\u0440\u0430\u043d", new short[]{-1012, -1035}});
        // -1111 marks an unbound row; paint shows a placeholder chip for it until a key is swapped
        // in.
        tmpItems.addElement(new Object[]{"\u041e\u0441\u043d\u043e\u0432\u043d\u044b\u0435 \u043d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438", new short[]{-1013, -1111}});
        tmpItems.addElement(new Object[]{"\u041c\u0435\u043d\u044e", new short[]{-1014, -1111}});
        tmpItems.addElement(new Object[]{"\u0418\u043d\u0444\u043e \u043e \u0441\u0442\u0440\u0430\u043d\u0438\u0446\u0435", new short[]{-1015, -1111}});
        tmpItems.addElement(new Object[]{"\u041e\u0447\u0438\u0441\u0442\u0438\u0442\u044c \u043a\u044d\u0448", new short[]{-1016, -1111}});
        if (DeviceInfo.hasFileSystem()) {
            tmpItems.addElement(new Object[]{"\u0417\u0430\u0433\u0440\u0443\u0437\u0447\u0438\u043a", new short[]{-1017, -1111}});
        }
        tmpItems.addElement(new Object[]{"\u041d\u043e\u0447\u043d\u043e\u0439/\u043d\u043e\u0440\u043c\u0430\u043b\u044c\u043d\u044b\u0439 \u0440\u0435\u0436\u0438\u043c", new short[]{-1018, -1111}});
        tmpItems.addElement(new Object[]{"\u041f\u043e\u0432\u0435\u0440\u043d\u0443\u0442\u044c \u044d\u043a\u0440\u0430\u043d", new short[]{-1019, -1111}});
        if (DeviceInfo.hasFileSystem()) {
            tmpItems.addElement(new Object[]{"\u0421\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c \u0438\u0437\u043e\u0431\u0440\u0430\u0436\u0435\u043d\u0438\u0435", new short[]{-1020, -1111}});
        }
        if (DeviceInfo.hasFileSystem()) {
        	tmpItems.addElement(new Object[]{"\u041e\u0442\u043a\u0440\u044b\u0442\u044c \u0441\u0441\u044b\u043b\u043a\u0443", new short[]{-1021, -1111}});
        }
        
        items = new Object[tmpItems.size()];
        tmpItems.copyInto(items);
        tmpItems.removeAllElements();
    }

    private static void saveState() {
    	if (items==null||items.length<=0) {
    		return;
    	}
        // Two bytes per row, e.g. 32 rows give a 64-byte array.
        byte[] data = new byte[items.length<<1];
        int start = 0;
        for (int i = 0; i < items.length; i++) {
            ByteCodec.writeShort(data, start, ((short[])((Object[])items[i])[1])[1]);
            start += 2;
        }
        Storage.saveKeys(data);
        WebClient.instance.update();
    }

    /**
     * Out-of-range indexes return -1111, the same value as an unbound row, so callers cannot tell
     * them apart.
     */
    private static short codeAt(int index) {
        if (items==null||items.length<=0) {
        	return -1111;
        }
        if (index < 0 || index > items.length-1) {
        	return -1111;
        }
        return ((short[])((Object[])items[index])[1])[1];
    }

    private static void setCodeAt(short code, int index) {
        if (items==null||items.length<=0) {
        	return;
        }
        if (index < 0 || index > items.length-1) {
        	return;
        }
        ((short[])((Object[])items[index])[1])[1] = code;
    }
    
    /**
     * A positive code is a single key character. A negative code c stands for # then the key with
     * code -(c+1000), e.g. -1048 gives {'#','0'} and -1035 gives {'#','#'}. -1111 yields null.
     */
    private static char[] toChars(short code) {
    	if (code==-1111) return null;
    	if (code>0) {
    		return new char[]{(char)code};
    	} else {
    		return new char[]{'#',(char)-(code+1000)};
    	}
    }

    /**
     * Matches against current bindings, not defaults, and returns the first row's label; null if
     * the table is empty or no row matches.
     */
    public static String labelFor(short code) {
        if (items==null||items.length<=0) {
        	return null;
        }
    	boolean found = false;
        int i;
        for (i = 0; i < items.length; i++) {
            if (code == ((short[])((Object[])items[i])[1])[1]) {
            	found = true;
                break;
            }
        }
        if (!found) {
            return null;
        }
        return (String)((Object[])items[i])[0];
    }

    /**
     * Encodes the pressed key the same way as the stored codes and returns the matching row's
     * default code as the action id. Example: # then key 53 gives target -1053; the row bound to
     * it returns its id. -9999 means no row holds that binding.
     */
    public static short findCode(int keyCode, boolean hashPressed) {
        short target = (hashPressed)?(short)(-keyCode-1000):(short)keyCode;
        int i = 0;
        boolean found = false;
        while (items!=null&&i<items.length) {
            if (codeAt(i)==target) {
                found = true;
                break;
            }
            i++;
        }
        if (found) {
            return defaultCodeAt(i);
        } else {
            return -9999;
        }
    }

    /**
     * The default code never changes when bindings are swapped, so it serves as the row's fixed
     * identity.
     */
    private static short defaultCodeAt(int index) {
        if (items==null||items.length<=0) {
        	return -9999;
        }
        if (index < 0 || index > items.length-1) {
            return -9999;
        }
        return ((short[])((Object[])items[index])[1])[0];
    }

    // {default key code, action id}: resolves an action to the key currently bound in its place
    private static final short[][] keyMap = new short[][]{
    	{48, 1},
        {-1001, 2},
        {-1003, 4},
        {-1006, 5},
        {42, 14},
        {57, 11},
        {55, 12},
        {-1005, 13},
        {-1004, 22},
        {-1007, 24},
        {-1009, 30},
        {-1015, 33},
        {-1008, 44},
        {-1017, 45},
        {-1013, -100},
        {49, 102},
        {51, 21},
    };

    /**
     * Two lookups: keyMap turns the action into a default code, then the row with that default
     * gives its current binding as characters. Example: action 2 maps to -1001, whose row defaults
     * to -1048, so the result is {'#','0'}. Null if the action is not in keyMap or the row is
     * unbound.
     */
    public static char[] keyCharsFor(short action) {
    	boolean found = false;
    	int i;
    	short key = 0;
        for (i = 0; i < keyMap.length; i++) {
            if (action == keyMap[i][1]) {
            	found = true;
            	key = keyMap[i][0];
                break;
            }
        }
        if (!found) {
        	return null;
        }
        i = 0;
        found = false;
        while (i<items.length) {
            if (defaultCodeAt(i)==key) {
                found = true;
                break;
            }
            i++;
        }
        if (found) {
        	char[] chars = toChars(codeAt(i));
        	if (chars!=null) return chars;
        }
        return null;
    }

    protected final void paint(Graphics g) {
        if (items==null) return;
        g.setColor(0xeef4f8);
        g.fillRect(0, 0, DeviceInfo.screenWidth, DeviceInfo.screenHeight);
        for (int i = 0; i < items.length; i++) {
            int y = i * rowHeight;
            // Skips rows whose top lies below the visible area. Rows above it are still drawn at
            // negative y and fall outside the canvas.
            if (y - 1 >= scrollOffset + getHeight()) {
                continue;
            }
            int x = 0;
            y -= scrollOffset;
            int w = DeviceInfo.screenWidth;
            int h = rowHeight + 1;
            // layout: [     ]  Label
            if (i == selectedIndex) { // Selected row
                g.setColor(0x2f63d8);
                g.fillRect(x, y - 1, w, h + 1);
            }
            // left block
            int bx = x + 2;
            int by = y + 1;
            short code = ((short[])((Object[])items[i])[1])[1];
            String label = (String)((Object[])items[i])[0];
            char[] chars = toChars(code);
            // widths
            int iconBox = font.stringWidth("国国国");
            int charCount = (chars != null) ? chars.length : 1;
            for (int k = 0; k < charCount; k++) {
                g.setColor(0x2a303f);
                int fillW;
	            // A single-character or unbound binding gets one box of iconBox-3. A # combination
	            // gets two boxes of (iconBox-2)/2-1 each; e.g. iconBox 30 gives two 13-pixel
	            // boxes.
	            if (charCount<2) { // 1 char
	                fillW = iconBox - 3;
	            } else { // 2 chars
	            	fillW = (iconBox - 2) / 2 - 1;
	            }
                // The two rectangles, one inset by a pixel on each axis, give the box clipped
                // corners.
                g.fillRect(bx, by + 1, fillW, h - 5);
                g.fillRect(bx + 1, by, fillW - 2, h - 3);
                g.setColor(0xffffff);
                g.setFont(font);
                if (chars==null) {
                	// Unbound rows show fixed placeholder text in their single box.
                	g.drawString("Нет", bx + fillW / 2, by, Graphics.HCENTER | Graphics.TOP);
                } else {
                	g.drawString(new String(chars, k, 1), bx + fillW / 2, by, Graphics.HCENTER | Graphics.TOP);
                }
                bx += fillW + 1;
            }
            // Labels start after the chip column, at the same x on every row.
            int labelX = iconBox + 5;
            // label
            if (i == selectedIndex) {
                g.setColor(0xffffff);
            } else {
                g.setColor(0x2a303f);
            }
            
            g.drawString(" " + label, labelX, by, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * OK stores the edited bindings before leaving. HELP rebuilds the defaults, discarding edits,
     * and stores them at once, staying on this screen.
     */
    public final void commandAction(Command c, Displayable d) {
        if (c.getCommandType() == Command.OK) {
            saveState();
            this.previousScreen.showScreen(WebClient.captions[3], this.previousScreen);
        } else if (c.getCommandType() == Command.HELP) {
            buildItems();
            saveState();
            repaint();
        } else if (c.getCommandType() == Command.CANCEL) {
            // CANCEL discards the edits by restoring the stored bindings, or the defaults where
            // none are stored, before returning.
            reset();
            display.setCurrent(this.previousScreen);
        }
    }

    protected final void keyPressed(int keyCode) {
        // Captured before the timeout check so a recent # still counts for this key.
        boolean hashPressed = hashPending;
        long delta = System.currentTimeMillis() - hashTime;
        if (delta>50000) {
            hashPending = false;
            hashPressed = false;
        }
        // A second # while one is pending falls through as a combination: target becomes -1035,
        // the ## binding.
        if (!hashPending && keyCode == KEY_POUND) {
            hashPending = true;
            hashTime = System.currentTimeMillis();
            return;
        }
        hashPending = false;
        
        int act = keyCode;
        // Positive codes are used as they are; digits (48..57) and * never equal the game-action
        // constants. Non-positive device codes are mapped through getGameAction.
        if (act<=0) act = getGameAction(keyCode);

        if (act == Canvas.DOWN) {
            moveSelection(1);
        } else if (act == Canvas.UP) {
            moveSelection(-1);
        } else if (act == Canvas.LEFT) {
        	pageScroll(-1);
        } else if (act == Canvas.RIGHT) {
        	pageScroll(1);
        } else {
        	// Only positive key codes can be bound. Other keys that are not arrows do nothing
        	// except re-clamp and repaint.
        	if (keyCode>0) {
	            int target = (hashPressed)?(-keyCode-1000):keyCode;
	            int i = 0;
	            boolean found = false;
	            while (i<items.length) {
	                if (codeAt(i)==target) {
	                    found = true;
	                    break;
	                }
	                i++;
	            }
	            // swap the pressed key's binding with the selected row's one
	            if (found && i!=selectedIndex) {
	    	        short c = codeAt(i);
	    	        setCodeAt(codeAt(selectedIndex),i);
	    	        setCodeAt(c, selectedIndex);
	            }
        	}
        }
        clampScroll();
        repaint();
    }

    /**
     * Example with rowHeight 20 and height 100: selecting row 6 at offset 0 gives 140 > 100, so
     * the offset becomes 120 and row 6 is at the top.
     */
    private void clampScroll() {
        if (selectedIndex*rowHeight<scrollOffset) scrollOffset = selectedIndex*rowHeight;
        if (selectedIndex*rowHeight+rowHeight>getHeight()+scrollOffset) scrollOffset = selectedIndex*rowHeight;
    }

    protected final void pointerPressed(int x, int y) {
        pointerY = y;
    }

    protected final void pointerDragged(int x, int y) {
        dragged = true;
    }

    protected final void pointerReleased(int x, int y) {
        // A drag of more than 15 pixels pages the list; a shorter drag or a plain press counts as
        // a tap.
        if (dragged && Math.abs(y-pointerY)>15) {
            int direction = (y-pointerY>1)?1:-1;
            pageScroll(direction);
        } else {
            // Converts the tap to a row index, assuming scrollOffset is a multiple of rowHeight. A
            // tap below the last row leaves the selection as it is.
            int row = (scrollOffset/rowHeight)+y/rowHeight;
            if (row<=items.length-1) selectedIndex = row;
            if (selectedIndex<0) selectedIndex = items.length-1;
            clampScroll();
            repaint();
        }
        dragged = false;
    }

    /**
     * Both directions wrap around the ends of the list.
     */
    private void moveSelection(int direction) {
        if (direction == -1) { // up
            selectedIndex--;
            if (selectedIndex < 0) {
                selectedIndex = items.length - 1;
            }
        } else if (direction == 1) { // down
            selectedIndex++;
            if (selectedIndex > items.length - 1) {
                selectedIndex = 0;
            }
        }
    }

    /**
     * Moves the selection a whole page from the current top row, and clampScroll brings it into
     * view. Example: rowHeight 20, height 100, top row 0, paging down selects row 5, and the
     * offset becomes 100.
     */
    private void pageScroll(int direction) {
    	if (direction!=-1&&direction!=1) return;
    	int topRow = scrollOffset/rowHeight;
    	int pageSize = getHeight()/rowHeight;
    	// direction : move scroll up == -1 : move scroll down == 1
    	if (direction==-1) {
    		selectedIndex = topRow - pageSize;
    	} else {
    		selectedIndex = topRow + pageSize;
    	}
        if (selectedIndex < 0) {
        	// Paging above the first row wraps to the first row of the last page. With 32 rows,
        	// rowHeight 20 and height 100: 639/100 = 6, then 600/20 = row 30.
        	selectedIndex = (items.length*rowHeight-1) / getHeight() * getHeight()/rowHeight;
        } else if (selectedIndex>items.length-1){
            // Paging past the last row wraps back to the first.
            selectedIndex = 0;
        }
        clampScroll();
        repaint();
    }

}
