/*
 * Opens Settings from the contact list's menu and checks that each toggle changes both the stored
 * setting and the suffix shown on its item. It also checks that About shows the MIDlet-Version,
 * which is put into the emulator's manifest by reflection before login.
 */
package bdme.e;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.Vector;
import java.util.jar.Attributes;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/** Settings (job 21): Save and Sound toggle and are stored, Current Conn., About. */
public class SettingsTest extends ChatSteps {

    /** The suffix of the Settings item (ON, OFF, the transport). */
    static String shown(int item) throws Exception {
        // Reads the private items vector of the open MenuPanel and the suffix of the given entry.
        // Items are indexed as in the menu: 0 Save, 1 Sound, 3 the transport.
        return (String) get(((Vector<?>) get(box(), "items")).elementAt(item), "suffix");
    }

    @Test
    public void saveAndSoundToggleAndAreStoredAndCurrentConnShowsTcp() throws Exception {
        startServer(null);
        login();
        awaitList();
        command("Menu");
        choose("Settings");
        assertEquals(3, menu());
        assertEquals("TCP", shown(3));
        choose("Save");
        // Setting 1 holds Save and reads 0 after this choice, matching OFF on the item.
        assertEquals(0, MainCanvas.loadSetting(1));
        assertEquals("OFF", shown(0));
        choose("Sound");
        // Sound is stored as 2 when off and 1 when on, not as 0 and 1 like Save.
        assertEquals(2, MainCanvas.loadSetting(2));
        assertEquals("OFF", shown(1));
        choose("Sound");
        assertEquals(1, MainCanvas.loadSetting(2));
        assertEquals("ON", shown(1));
        // Toggling items keeps the Settings menu open.
        assertEquals(3, menu());
    }

    @Test
    public void aboutShowsTheVersionFromTheManifest() throws Exception {
        startServer(null);
        store("Save", "1");
        // Common's manifest field is private, so reflection opens it to set MIDlet-Version for
        // About to read.
        Field manifest = Common.class.getDeclaredField("manifest");
        manifest.setAccessible(true);
        ((java.util.jar.Manifest) manifest.get(MIDletBridge.getMicroEmulator())).getMainAttributes()
                .put(new Attributes.Name("MIDlet-Version"), "1.0.0");
        login();
        awaitList();
        command("Menu");
        choose("Settings");
        choose("About");
        assertScreen(1);
        // About shows the version as the first label of the request form.
        assertEquals("Ver: 1.0.0", canvas.requestForm.getLabel(0));
        command("Close");
        assertScreen(10);
        assertEquals(3, menu());
    }
}
