/*
 * The MIDlet is launched with no saved data and port 4321 (no server listens there). These tests
 * check the first screen, the connection choice (screen 42): its items, its default selection, its
 * navigation, and the Manual form, which shows the default host and that port.
 */
package bdme.e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.microedition.lcdui.Canvas;
import org.junit.Before;
import org.junit.Test;

/** Start job, first run: no saved login, so the client opens on the connection choice. */
public class FirstRunTest extends MidletTestCase {

    @Before
    public void start() throws Exception {
        // This port appears in the Manual form's Port field.
        port = 4321;
        launch();
    }

    @Test
    public void opensOnConnectionChoiceWithTcpSelected() throws Exception {
        assertScreen(42);
        // HTTP and Manual are both items of type 5, with TCP selected by default.
        assertEquals(5, form().getItemType(row("HTTP")));
        assertEquals(5, form().getItemType(row("Manual")));
        assertEquals("TCP", selected());
        // Icon 40 must already be loaded when the first screen shows.
        assertNotNull(MainCanvas.getIcon(40));
    }

    @Test
    public void downAndUpMoveTheSelection() {
        press(Canvas.DOWN);
        assertEquals("HTTP", selected());
        press(Canvas.DOWN);
        assertEquals("Manual", selected());
        press(Canvas.UP);
        assertEquals("HTTP", selected());
    }

    @Test
    public void manualShowsServerAndPortAndBackReturns() throws Exception {
        select("Manual");
        press(Canvas.FIRE);
        assertScreen(13);
        assertEquals("127.0.0.1", value("Server"));
        assertEquals("4321", value("Port"));
        command("Back");
        assertScreen(42);
    }
}
