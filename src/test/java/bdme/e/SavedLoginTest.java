/*
 * Launches with a stored username and password and checks the login screen. With Save "1" the
 * password is prefilled; with Save "0" it stays null, while the username is filled either way.
 */
package bdme.e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Start job with a saved login (store "Login": username, password): the client opens on login. */
public class SavedLoginTest extends MidletTestCase {

    @Test
    public void opensOnLoginWithUsernameAndSavedPassword() throws Exception {
        store("Login", "alice", "secret");
        store("Save", "1");
        launch();
        assertScreen(15);
        assertEquals("alice", value("Username"));
        assertEquals("secret", value("Password"));
    }

    @Test
    public void leavesPasswordEmptyWhenSaveIsOff() throws Exception {
        store("Login", "alice", "secret");
        store("Save", "0");
        launch();
        assertScreen(15);
        assertEquals("alice", value("Username"));
        // Null, not an empty string, when the password is not restored.
        assertNull(value("Password"));
    }
}
