/*
 * Drives the MIDlet inside an emulator started once per JVM, with in-memory record stores. The
 * tests go through the statics MainCanvas.screenState and canvas.menuState and the current
 * FormPanel or MenuPanel. Every step runs through ui(), which runs work on the event thread,
 * paints afterwards and rethrows any failure on the test thread, and waitUntil() polls with a
 * paint before each check. A test calls serve() for a server, then store() for the settings, then
 * launch(), and only then the key, command and form helpers.
 */
package bdme.e;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import bdme.e.com.projectgoth.Roshan.Main;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs the real MIDlet headless in this JVM (surefire gives each test class a JVM of its own).
 * The emulator starts with its launcher; launch() then starts Main the way the emulator starts a
 * MIDlet, so record stores written with store() before it are what the client finds at start.
 * Every action runs on the emulator's event thread and is followed by a paint, as on a phone.
 */
public abstract class MidletTestCase {
    /** The stand-in server that serve() started. */
    protected static server.StandInServer server;
    /** Set before launch() to point the client at a server on 127.0.0.1:port; 0 keeps ServerConfig. */
    protected static int port;
    /**
     * midlet and canvas are replaced on each launch(); canvas stays null until the new MainCanvas
     * is shown.
     */
    protected static Main midlet;
    protected static MainCanvas canvas;
    private static Display display;
    /**
     * On these screens the form shown is requestForm; on any other screen form() reads
     * currentForm.
     */
    private static final List<Integer> REQUEST_FORM_SCREENS = Arrays.asList(1, 8, 12, 18, 26, 28, 35, 36, 37, 39);

    private static void emulator() {
        // The emulator is started only once; later calls find it running and return.
        if (MIDletBridge.getMicroEmulator() == null) {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system"});
        }
    }

    /** Starts a stand-in on a free loopback port, where the client will connect. */
    static void serve(String announcement) throws Exception {
        server = new server.StandInServer(0, announcement);
        server.start(0);
        port = server.port();
    }

    /** Replaces a record store with one record per value (UTF-8). */
    protected static void store(String name, String... records) throws Exception {
        emulator();
        // Deleting a store that is absent throws, and that is ignored, so a store is always
        // rebuilt from scratch; with no records, an empty store is left.
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception absent) {
        }
        RecordStore rs = RecordStore.openRecordStore(name, true);
        for (String r : records) {
            byte[] b = r.getBytes("UTF-8");
            rs.addRecord(b, 0, b.length);
        }
        rs.closeRecordStore();
    }

    /** Starts the MIDlet (ending the one before) and waits until its MainCanvas is shown. */
    protected static void launch() throws Exception {
        emulator();
        // Clearing canvas keeps waitUntil from painting the previous MIDlet's canvas while the new
        // one starts.
        canvas = null;
        if (port != 0) {
            ServerConfig.host = "127.0.0.1";
            ServerConfig.port = String.valueOf(port);
        }
        // startMidlet is not public on Common, so it is reached by reflection and given the
        // emulator's MIDletAccess.
        Method start = Common.class.getDeclaredMethod("startMidlet", Class.class, MIDletAccess.class);
        start.setAccessible(true);
        start.invoke(MIDletBridge.getMicroEmulator(), Main.class, MIDletBridge.getMIDletAccess());
        midlet = (Main) MIDletBridge.getCurrentMIDlet();
        display = Display.getDisplay(midlet);
        waitUntil("the canvas is shown", () -> current() instanceof MainCanvas);
        canvas = (MainCanvas) current();
        ui(() -> { }); // the first paint, which puts on the soft keys
    }

    protected static Displayable current() {
        return display.getCurrent();
    }

    /** Runs an action on the event thread, then paints the canvas there; rethrows what they threw. */
    protected static void ui(Runnable action) {
        // The Throwable array and the latch carry the result of the event-thread run back to the
        // waiting test thread.
        Throwable[] thrown = new Throwable[1];
        CountDownLatch done = new CountDownLatch(1);
        display.callSerially(() -> {
            try {
                action.run();
                // The canvas is painted only while the MIDlet runs and is on screen; when a text
                // box is shown, no paint is made.
                if (!exited() && current() == canvas) {
                    canvas.paint(Image.createImage(canvas.getWidth(), canvas.getHeight()).getGraphics());
                }
            } catch (Throwable t) {
                thrown[0] = t;
            }
            done.countDown();
        });
        try {
            // If the event thread does not finish within 10 seconds, the test fails with "event
            // thread busy".
            assertTrue("event thread busy", done.await(10, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        if (thrown[0] != null) {
            // Anything thrown on the event thread, including an assertion failure, is wrapped
            // again so JUnit reports it in the calling test.
            throw new AssertionError("on the event thread: " + thrown[0], thrown[0]);
        }
    }

    /** Paints the canvas once and returns where each text was first drawn: text to its top y. */
    protected static Map<String, Integer> painted() {
        Map<String, Integer> tops = new LinkedHashMap<>();
        J2SEMutableImage image = new J2SEMutableImage(canvas.getWidth(), canvas.getHeight());
        // The paint goes to an off-screen image through a graphics object that records each
        // drawString before drawing it.
        ui(() -> canvas.paint(new J2SEDisplayGraphics((java.awt.Graphics2D) image.getImage().getGraphics(), image) {
            @Override
            public void drawString(String text, int x, int y, int anchor) {
                // putIfAbsent keeps only the first y of a text, so a label drawn twice reports
                // where it was first drawn.
                tops.putIfAbsent(text, y);
                super.drawString(text, x, y, anchor);
            }
        }));
        return tops;
    }

    /** Presses a key by game action (Canvas.UP, DOWN, LEFT, RIGHT, FIRE: key codes -1, -2, -3, -4, -5). */
    protected static void press(int gameAction) {
        // The canvas converts the game action to its own key code, so the press goes through
        // keyPressed like a real key.
        key(canvas.getKeyCode(gameAction));
    }

    /** Presses a key by key code, e.g. Canvas.KEY_NUM1 (digits are '0'..'9'). */
    protected static void key(int keyCode) {
        ui(() -> canvas.keyPressed(keyCode));
    }

    /**
     * Fires the command with this label among those the current screen (canvas or text box)
     * offers. Looked up on the event thread, since each paint takes the canvas's commands off and
     * puts them back.
     */
    protected static void command(String label) throws Exception {
        // getCommands is not public on Displayable, so the list is read by reflection.
        Method list = Displayable.class.getDeclaredMethod("getCommands");
        list.setAccessible(true);
        ui(() -> {
            Displayable d = current();
            try {
                for (Object c : (Vector<?>) list.invoke(d)) {
                    if (((Command) c).getLabel().equals(label)) {
                        // The command goes to the canvas's commandAction with the current
                        // displayable, including when that is a text box.
                        canvas.commandAction((Command) c, d);
                        return;
                    }
                }
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
            // When no command has the label, fail() runs on the event thread and is rethrown by
            // ui().
            fail("no command " + label + " on " + d);
        });
    }

    /** Types into the text box that is shown and fires one of its commands. */
    protected static void type(String text, String commandLabel) throws Exception {
        waitUntil("a text box is shown", () -> current() instanceof TextBox);
        ui(() -> ((TextBox) current()).setString(text));
        command(commandLabel);
    }

    /** True once the MIDlet has ended (Exit): the emulator then runs its launcher, not System.exit. */
    protected static boolean exited() {
        // The MIDlet counts as ended once the bridge no longer has a context for it.
        return MIDletBridge.getMIDletContext(midlet) == null;
    }

    protected static int screen() {
        return MainCanvas.screenState;
    }

    protected static int menu() {
        return canvas.menuState;
    }

    /** The form on screen: requestForm on the screens that paint it, else currentForm. */
    protected static FormPanel form() {
        return REQUEST_FORM_SCREENS.contains(screen()) ? canvas.requestForm : canvas.currentForm;
    }

    /** The row of the current form that can take focus (field, button, option) with this label. */
    protected static int row(String label) {
        FormPanel f = form();
        for (int i = 0; i < f.itemCount(); i++) {
            // Item types 2 and 4 are skipped, so a label shared with such a row still finds the
            // focusable one.
            if (label.equals(f.getLabel(i)) && f.getItemType(i) != 2 && f.getItemType(i) != 4) {
                return i;
            }
        }
        throw new AssertionError("no row " + label + " on form " + f.kind);
    }

    protected static void select(String label) {
        int i = row(label);
        ui(() -> form().scrollToItem(i));
    }

    /** Types a value into a form field the way a user does: Edit, the text box, Continue. */
    static void fill(String label, String text) throws Exception {
        select(label);
        command("Edit");
        type(text, "Continue");
        // Continue must bring the canvas back before the next step reads the form.
        waitUntil("the form", () -> current() == canvas);
    }

    /** The open menu or box (the canvas's currentMenu). */
    static MenuPanel box() {
        try {
            Method m = MainCanvas.class.getDeclaredMethod("currentMenu");
            m.setAccessible(true);
            // currentMenu is not public on MainCanvas, so it is called by reflection.
            return (MenuPanel) m.invoke(canvas);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** In the open menu, moves to the item and fires it (Select, or Finish on the group picker). */
    static void choose(String item) throws Exception {
        MenuPanel menu = box();
        int i = 0;
        // The first item whose text matches is used; the assertion after the loop fails if none
        // does.
        while (i < menu.size() && !item.equals(menu.itemText(i)))
            i++;
        assertTrue("menu item " + item, i < menu.size());
        // The selection is moved one press at a time toward the item, at most 30 presses; for
        // example, from item 5 to item 2 takes three UPs.
        for (int n = 0; n < 30 && menu.selected != i; n++)
            press(menu.selected > i ? javax.microedition.lcdui.Canvas.UP : javax.microedition.lcdui.Canvas.DOWN);
        press(javax.microedition.lcdui.Canvas.FIRE);
    }

    /** Waits for a box of this kind (20 info, 21 error) and returns its text. */
    static String boxText(int kind) throws Exception {
        waitUntil("box " + kind + " (is " + menu() + ")", () -> menu() == kind);
        // The box's text is read from the private field "text" of the MenuPanel.
        java.lang.reflect.Field f = MenuPanel.class.getDeclaredField("text");
        f.setAccessible(true);
        return (String) f.get(box());
    }

    /** Presses a form button: selects it, then FIRE. */
    static void click(String label) {
        select(label);
        press(javax.microedition.lcdui.Canvas.FIRE);
    }

    protected static String selected() {
        return form().getLabel(form().selectedIndex);
    }

    protected static String value(String label) {
        return form().getValue(row(label));
    }

    /** Polls (painting each time) until the condition holds; fails after 10 seconds. */
    protected static void waitUntil(String what, BooleanSupplier condition) throws Exception {
        // The loop ends only by returning, or by fail() once more than 10 seconds have passed,
        // checking every 50 ms.
        for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(50)) {
            if (canvas != null && !exited()) {
                // The paint runs before each check, so the condition sees state that paint may
                // have built.
                ui(() -> { });
            }
            if (condition.getAsBoolean()) {
                return;
            }
            // The condition is checked before the deadline, so a condition that comes true on the
            // last pass still succeeds.
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting until " + what);
            }
        }
    }

    protected static void assertScreen(int state) throws Exception {
        // The screen number in the message is the one read when the wait begins.
        waitUntil("screen " + state + " (is " + screen() + ")", () -> screen() == state);
        // painted once more, so a screen that paint builds is there
        if (!exited())
            ui(() -> { });
    }
}
