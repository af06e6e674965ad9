package game;

import static org.junit.Assert.*;

import galdevia.KFSMIDlet;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Sets up MicroEmulator's default device headless, as org.microemu.app.Headless does, with the
 * record store in memory, then builds a fresh game for each test and drives it step by step:
 * keys through keyPressed/keyReleased, the loop through handleKeyAction, tick and drawScreen.
 * The game thread is never started.
 */
public abstract class GameTestBase
{
    // Key codes of the default device: soft keys, joystick, keypad.
    static final int LSOFT = -6, RSOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = Canvas.KEY_NUM5;
    // The keypad key that walks in each facing: 0 up-right '3', 1 down-right '9', 2 down-left '7', 3 up-left '1'.
    static final int[] WALK = { Canvas.KEY_NUM3, Canvas.KEY_NUM9, Canvas.KEY_NUM7, Canvas.KEY_NUM1 };

    static KFSMIDlet midlet;
    static Display display;
    GameScreen gs;
    Image screen;

    static synchronized void startEmulator() {
        if (midlet != null) return;
        EmulatorContext context = new EmulatorContext() {
            DisplayComponent dc = new NoUiDisplayComponent();
            InputMethod im = new J2SEInputMethod();
            DeviceDisplay dd = new J2SEDeviceDisplay(this);
            FontManager fm = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return dc; }
            public InputMethod getDeviceInputMethod() { return im; }
            public DeviceDisplay getDeviceDisplay() { return dd; }
            public FontManager getDeviceFontManager() { return fm; }
            public java.io.InputStream getResourceAsStream(String name) { return GameTestBase.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        final Common common = new Common(context);
        common.initParams(new java.util.ArrayList(Arrays.asList("--rms", "memory")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        // As Common, except that the exit jobs' notifyDestroyed (on KFSMIDlet's timer thread) does
        // not start the launcher or drop the MIDlet context that later tests still use.
        MIDletBridge.setMicroEmulator(new MicroEmulator() {
            public RecordStoreManager getRecordStoreManager() { return common.getRecordStoreManager(); }
            public Launcher getLauncher() { return common.getLauncher(); }
            public String getAppProperty(String key) { return common.getAppProperty(key); }
            public java.io.InputStream getResourceAsStream(String name) { return common.getResourceAsStream(name); }
            public void notifyDestroyed(MIDletContext c) { }
            public void destroyMIDletContext(MIDletContext c) { }
            public int checkPermission(String permission) { return common.checkPermission(permission); }
            public boolean platformRequest(String url) { return false; }
        });
        try {
            setStatic(MIDletBridge.class, "midletContexts", new java.util.HashMap() {
                public Object remove(Object key) { return null; }
            });
        } catch (Exception e) { throw new AssertionError(e); }
        midlet = new KFSMIDlet();
        display = Display.getDisplay(midlet);
        // The loader thread finds /res through the current MIDlet, as in the emulator.
        MIDletBridge.setCurrentMIDlet(midlet);
    }

    /** A new game screen, as KFSMIDlet.startApp joins it, without the thread, and no save. */
    @Before
    public void freshGame() throws Exception {
        boot(false);
    }

    /** Starts the game anew; keepSave keeps the record store, as a phone does between runs. */
    void boot(boolean keepSave) throws Exception {
        startEmulator();
        screen = Image.createImage(176, 220);
        setStatic(GameScreen.class, "instance", null);
        setStatic(GameWorld.class, "instance", null);
        setStatic(ActionCodes.class, "currentState", 0);
        setStatic(ActionCodes.class, "previousState", 0);
        set(MusicPlayer.getInstance(), "enabled", true);
        GameScreen.enabled = true;
        GameScreen.frameCount2 = 0;
        Player2.sharedFlag = 0;
        Player2.partnerHelmet = Player2.partnerArmor = Player2.partnerRing = Player2.partnerBoots = Player2.partnerWeapon = null;
        if (!keepSave) {
            try { RecordStore.deleteRecordStore("role"); } catch (Exception e) { }
        }
        gs = GameScreen.initInstance(display, midlet);
        set(midlet, "gameScreen", gs);
        gs.enterState(1);
    }

    // ---- the loop, one step at a time ----

    int state() { return ActionCodes.getState(); }

    void draw() { gs.drawScreen(screen.getGraphics()); }

    int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    /** One frame as run() does it, then a paint. */
    void step(int frames) {
        for (int i = 0; i < frames; i++) { gs.handleKeyAction(); gs.tick(); draw(); }
    }

    /** A key pressed, handled and released, then one frame. */
    void press(int key) {
        gs.keyPressed(key);
        gs.handleKeyAction();
        gs.keyReleased(key);
        gs.tick();
        draw();
    }

    void press(int... keys) { for (int k : keys) press(k); }

    /** Steps until the state is reached, at most the given frames. */
    void stepTo(int wanted, int maxFrames) {
        for (int i = 0; i < maxFrames && state() != wanted; i++) step(1);
        assertEquals("state", wanted, state());
    }

    /** Title to main menu. */
    void toMenu() {
        press(FIRE);
        press(FIRE);
        assertEquals(7, state());
    }

    /** Main menu, new game: the hero and the partner as the game makes them, before any map. */
    Player2 newPlayer() {
        toMenu();
        set(gs, "frameIndex", 0);
        press(FIRE);
        assertEquals(9, state());
        return gs.player;
    }

    /** New game, default name, no password: map 1 loaded behind the loading screen, hero at rest. */
    void toMap() {
        toMenu();
        set(gs, "frameIndex", 0);
        press(FIRE);
        assertEquals(9, state());
        press(FIRE);
        assertEquals(30, state());
        press(RSOFT);
        awaitMap(1);
        settle();
    }

    /** Waits (bounded) for the loader thread that loadStageAsync started, then steps to the map. */
    void awaitMap(int index) {
        assertEquals("loading screen", 18, state());
        draw();
        for (int i = 0; i < 1000 && !gs.stageLoaded; i++) sleep(5);
        assertTrue("map " + index + " loaded", gs.stageLoaded);
        assertEquals(index, ((Number) get(gs, "stageIndex")).intValue());
        // The first paint of the map puts up its name.
        stepTo(8, 10);
        closeMessage();
        assertEquals(4, state());
    }

    /** Stops any walking and leaves the opening behind, so the hero only moves on keys. */
    void settle() {
        set(gs, "forceAdvance", false);
        gs.player.repeatCount = -1;
        codes()[0] = 5;
    }

    short[] codes() { return (short[]) get(gs, "actionCodes"); }

    /** Puts the hero so that its next step in this facing probes walk-grid cell (col, row). */
    void faceCell(int col, int row, int facing) {
        int x = col * 10 + (facing < 2 ? -10 : 10);
        int y = row * 20 + (facing == 0 || facing == 3 ? -10 : -30);
        gs.player.setPosition(x, y);
        gs.player.setDirection((byte) facing);
        gs.player.repeatCount = -1;
    }

    /** Puts the hero so that its next step in this facing probes the event spot (x, y). */
    void faceSpot(int x, int y, int facing) {
        gs.player.setPosition(x - (facing < 2 ? 10 : -10), y - 20 - (facing == 0 || facing == 3 ? -10 : 10));
        gs.player.setDirection((byte) facing);
        gs.player.repeatCount = -1;
    }

    /** A free walk-grid cell (column, row) away from the border and from event spots. */
    int[] freeCell() {
        byte[][] grid = GameWorld.getInstance().walkGrid;
        for (int r = 9; r < 17; r++)
            for (int c = 20; c < 36; c++) {
                boolean spot = false;
                for (int i = 0; i < GameScreen.activeEvents.length; i++)
                    spot |= Math.abs(GameScreen.activeEvents[i][0] - c * 10) < 30 && Math.abs(GameScreen.activeEvents[i][1] - r * 20) < 40;
                if (!spot && grid[c][r] == 0 && grid[c + 1][r + 1] == 0) return new int[] { c, r };
            }
        throw new AssertionError("no free cell");
    }

    /** One step on the map: the key, then the three frames that move 10 px on both axes. */
    void walk(int facing) {
        press(WALK[facing]);
        step(2);
    }

    /** First cell of the walk grid holding this code (column, row), or null. */
    int[] findCell(int code) {
        byte[][] grid = GameWorld.getInstance().walkGrid;
        for (int c = 2; c < grid.length - 2; c++)
            for (int r = 2; r < grid[0].length - 2; r++)
                if (grid[c][r] == code) return new int[] { c, r };
        return null;
    }

    /** Walks into an encounter zone of this map until an enemy shows up (bounded), then into battle. */
    void encounter() {
        int[] zone = null;
        for (int code = -2; code >= -11 && zone == null; code--) zone = findCell(code);
        assertNotNull("an encounter zone on the map", zone);
        for (int i = 0; i < 150 && state() == 4; i++) {
            faceCell(zone[0], zone[1], 1);
            press(WALK[1]);
            settle();
        }
        message();
        step(12);
        assertEquals("battle", 6, state());
    }

    /** In battle: the hero attacks the first enemy, then steps until the enemies' turn is over. */
    void attackRound() {
        press(FIRE, FIRE, FIRE);
        for (int i = 0; i < 300 && state() == 6 && !(GameScreen.enabled && gs.gamePhase == 2); i++) step(1);
    }

    Fighter enemy(int i) { return (Fighter) ((Vector) get(gs, "enemyList")).elementAt(i); }

    int enemies() { return ((Vector) get(gs, "enemyList")).size(); }

    /** Runs the script state machine: dialogue, messages and chapter text are closed with 5. */
    void runScript(int maxFrames) {
        for (int i = 0; i < maxFrames; i++) {
            int s = state();
            if (s == 11) step(1);
            else if (s == 5 || s == 8 || s == 12) press(FIRE);
            else return;
        }
    }

    /** Starts a script, as checkTileAhead does, with these lines in place of the file's. */
    void script(String... lines) {
        set(gs, "pendingAction", 1);
        gs.enterState(11);
        Vector v = new Vector();
        for (String l : lines) v.addElement(new StringBuffer(l));
        set(gs, "mana", v);
    }

    /** The message that showMessage put up. */
    String message() {
        assertEquals("message shown", 8, state());
        return (String) get(gs, "dialogText");
    }

    /** Closes a message that waits for a key. */
    void closeMessage() {
        message();
        press(FIRE);
    }

    /** A password as buildSaveCode lays it out: level, checksum, gold, in hex. */
    static String passcode(int level, int gold, int random) {
        return Integer.toHexString(0x100 | level).substring(1)
                + Integer.toHexString(0x100 | ((level - random) & (gold - random) & 0xFF)).substring(1) + Integer.toHexString(gold);
    }

    /** The save record, or null when there is none. */
    static byte[] record() {
        try {
            RecordStore rs = RecordStore.openRecordStore("role", false);
            byte[] data = rs.getRecord(1);
            rs.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    /** A table of byte keys and values, as items.itemx holds them. */
    static KeyValueTable kv(int... pairs) {
        KeyValueTable t = new KeyValueTable();
        for (int i = 0; i < pairs.length; i += 2) t.putByte(pairs[i], (byte) pairs[i + 1]);
        return t;
    }

    KeyValueTable item(int id) { return ResourceLoader.getInstance().getItem(id); }

    ItemSlot give(int id, int count) {
        gs.player.addItemSlot(new ItemSlot(item(id), (short) count));
        return gs.player.findItemSlot(id);
    }

    int count(int id) {
        ItemSlot s = gs.player.findItemSlot(id);
        return s == null ? 0 : s.count;
    }

    // ---- forms: the emulator shows them on its event thread ----

    /** The displayable on screen once the emulator's event queue has run. */
    Displayable current() {
        final CountDownLatch done = new CountDownLatch(1);
        display.callSerially(new Runnable() { public void run() { done.countDown(); } });
        try { assertTrue(done.await(5, TimeUnit.SECONDS)); } catch (InterruptedException e) { fail(); }
        return display.getCurrent();
    }

    /** Types text into the form on screen and presses its OK command. */
    void submitForm(String text) {
        Form form = (Form) current();
        ((TextField) form.get(0)).setString(text);
        Vector commands = (Vector) call(form, "getCommands");
        for (int i = 0; i < commands.size(); i++) {
            Command c = (Command) commands.elementAt(i);
            if (c.getCommandType() == Command.OK)
                ((CommandListener) call(form, "getCommandListener")).commandAction(c, form);
        }
    }

    // ---- reflection on the game's private members ----

    static Field field(Class c, String name) {
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) { }
        }
        throw new AssertionError("no field " + name);
    }

    static Object get(Object o, String name) {
        try { return field(o.getClass(), name).get(o); } catch (IllegalAccessException e) { throw new AssertionError(e); }
    }

    static void set(Object o, String name, Object v) {
        try {
            Field f = field(o.getClass(), name);
            if (f.getType() == byte.class) v = ((Number) v).byteValue();
            if (f.getType() == short.class) v = ((Number) v).shortValue();
            f.set(o, v);
        } catch (IllegalAccessException e) { throw new AssertionError(e); }
    }

    static void setStatic(Class c, String name, Object v) throws Exception {
        Field f = field(c, name);
        f.set(null, v);
    }

    static Object call(Object o, String name, Object... args) {
        for (Class c = o.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    try {
                        return m.invoke(o, args);
                    } catch (java.lang.reflect.InvocationTargetException e) {
                        throw new RuntimeException(e.getCause());
                    } catch (IllegalAccessException e) {
                        throw new AssertionError(e);
                    }
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    static void sleep(int ms) {
        try { Thread.sleep(ms); } catch (InterruptedException e) { }
    }
}
