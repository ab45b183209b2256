/*
 * Runs the whole user interface of a MIDP chat client from a single Canvas. paint draws one of
 * three things: the contact list, an open chat (screenId 10 or 6), or one of many FormPanel forms.
 * It then lays a MenuPanel popup chosen by menuState on top and rebuilds the soft-key Commands for
 * that state. keyPressed and commandAction read screenId, menuState and actionState to move
 * between screens, open TextBoxes for field entry and pass network work to a ConnectionManager,
 * usually after showAlert raises a progress popup that Back can cancel. Settings persist as
 * decimal text in small RMS record stores, and a thread started by the constructor blinks the
 * header while work is in progress.
 */
package bdme.ui;

import bdme.ui.com.projectgoth.Roshan.Main;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class MainCanvas extends Canvas implements CommandListener, Runnable {
    public static int screenWidth;
    public static int screenHeight;
    /**
     * contentTop is the header height, the font height plus 4, fixed in the constructor;
     * contentHeight is everything below it. The list, chat and popups are laid out inside that
     * lower area, and the header strip alone is what run repaints while blinking.
     */
    public static int contentTop;
    public static int contentHeight;
    /**
     * Incoming requests waiting for an answer. paint turns element 0 into the request form
     * (screenId 8) only while the list or a chat is shown, and the Allow, Reject and Finish
     * handlers send firstElement's string, so the item being answered must stay at index 0 until
     * it is handled.
     */
    public Vector pendingRequests = new Vector();
    private Main midlet;
    /**
     * contactListView.screenWidth is read as a chat selector throughout: -1 means the contact list
     * is shown, and any other value is passed to getChat to find the open chat that paint draws
     * and the room menu acts on.
     */
    public ChatStarter contactListView = null;
    private ContactList contactList = null;
    /**
     * currentScreen holds the form for most screenIds, while requestScreen holds the request form
     * (8) and the text-only screens (1, 12, 18, 26, 28, 35 to 37, 39), so showing one of those
     * keeps the form beneath with its typed values; Close on 18 returns to currentScreen's own
     * type.
     */
    public FormPanel currentScreen = null;
    public FormPanel requestScreen = null;
    /**
     * selectedContact is the group acted on by Rename and Delete Group; chatContact is the contact
     * acted on by Chat, Details, Delete, Move and SMS. Each is set from the list selection when
     * its menu item is chosen, and the later Continue or Finish reads it from here.
     */
    public Contact selectedContact;
    public Contact chatContact;
    /**
     * Room records, each an AccountRecord whose string field 1 is shown as the name and int fields
     * 4 and 3 as the count pair; Open Chat Rooms empties it before requesting a fresh list.
     */
    public Vector rooms = new Vector();
    /**
     * busyCount counts operations between addBusy and endBusy; busy mirrors whether it is above
     * zero and is what run polls to choose between blinking and waiting.
     */
    public int busyCount = 0;
    public boolean busy = false;
    /**
     * Current IM network: 85, 86 or 87 select one of three networks for setup, sign-in and
     * removal. networkName, buildSignInMenu and startConnect all branch on it, and the starting
     * value 1 matches none of them.
     */
    public int network = 1;
    public static String originNumber;
    public static boolean phoneEnabled;
    public static boolean msnChatEnabled = false;
    public static boolean yahooChatEnabled = false;
    public static boolean aimChatEnabled = false;
    public static boolean msnEnabled = false;
    public static boolean yahooEnabled = false;
    public static boolean aimEnabled = false;
    public static boolean showOffline = false;
    public static String announcement = null;
    public static String infoText = null;
    public static String noticeText = null;
    public static String noticeTitle = null;
    /**
     * Page number for room listings, reset to 1 by buildRoomsMenu and moved by the page items 4
     * and 5 before each request.
     */
    public int roomPage = 1;
    private String roomSearchTerm;
    /**
     * Stage of the IM sign-in flow: 0 while checkLoginState offers setup forms, 1 while
     * startConnect chains through networks after login, 2 while editing from the IM menus, 3 while
     * removing an account and 4 once done. Back on an error popup and on the setup form (22) both
     * branch on it.
     */
    public int loginStep = 0;
    private Thread blinkThread;
    /**
     * Icons keyed by Integer index; getIcon fills it lazily for 0 to 39, and entry 40 is put by
     * the constructor.
     */
    public static Hashtable iconCache = new Hashtable();
    public boolean blinkOn = false;
    /**
     * 0 means no popup; any positive value names the popup getActiveMenu returns and picks the
     * soft keys in paint. Back also tests -1 to mean a return to the login form.
     */
    public int menuState = 0;
    /**
     * Selects what the next Continue, Send or Back does in the current popup or TextBox flow. It
     * is set whenever a confirmation, message or box is opened, and being static it is shared
     * across the class.
     */
    public static int actionState = 0;
    private TextBox textBox;
    public Display display;
    /**
     * Width in pixels of the blue frame around the white content box; the clip and the border
     * lines in paint are both inset by it.
     */
    public static int padding = 2;
    /**
     * Reused scratch values: pendingMessage carries the SMS text into the number box, a mobile
     * number into the display-name box, or a username into the group picker; pendingDestination is
     * passed with it to makeCall on a call confirmation.
     */
    public static String pendingMessage = "";
    public static String pendingDestination = "";
    /**
     * Shared flag whose meaning depends on the flow. On the request form it is the Add to Contact
     * List choice, and on add-by-username the Share Mobile choice. After a phone-only action it
     * makes Continue or Remind me later return to the list instead of resuming checkLoginState.
     */
    private static boolean addAsContact = false;
    private static boolean shareMobile = false;
    /**
     * Screen number that paint draws and the handlers switch on; the same numbers are the
     * FormPanel screenType values, which is how paint tells whether currentScreen must be rebuilt.
     */
    public static int screenId;
    public static String emptyText = "";
    /**
     * Cached IM account details. Add/Edit IM fetches it with command 905 when null, and setup or
     * removal add fields 15 to 23 to it (creating a record of type 906 if none exists) before
     * saveImAccount sends it.
     */
    public AccountRecord accountRecord = null;
    /**
     * Set when the form item labelled '..' is chosen; the connection-choice form (42) is then
     * built with the title '..' instead of its default one and shows Back rather than Exit.
     */
    public static boolean connectingFlag = false;
    private Command closeCommand;
    private Command menuCommand;
    private Command writeCommand;
    private Command backCommand;
    private Command selectCommand;
    private Command continueCommand;
    private Command sendCommand;
    private Command editCommand;
    private Command finishCommand;
    private Command exitCommand;
    /**
     * The command the FIRE key triggers through keyPressed; paint and showTextBox set it to
     * whichever command is the main action in the current state.
     */
    private Command activeCommand;
    private Command unblockCommand;
    private Command blankCommand;
    private MenuPanel chatMenu, groupMenu, settingsMenu, groupPickerMenu, roomsMenu;
    public MenuPanel confirmScreen, noticeScreen, listMenu, errorScreen, infoScreen;
    /**
     * Field label that form validation matches to read the transfer amount; it must equal the
     * label the form shows.
     */
    public static String amountLabel = "Amount (AUD$)";
    private ConnectionManager connection;
    /**
     * A 1x1 off-screen Graphics used to measure text before any paint call supplies a real one;
     * the constructor sets its font.
     */
    public static Graphics measureGraphics = Image.createImage(1, 1).getGraphics();
    public int fontHeight = 0;

    public MainCanvas(Main app) {
        midlet = app;
        screenWidth = getWidth();
        screenHeight = getHeight();
        // Font.getFont(64, 0, 8) is FACE_PROPORTIONAL, STYLE_PLAIN, SIZE_SMALL in MIDP.
        measureGraphics.setFont(Font.getFont(64, 0, 8));
        fontHeight = getFontHeight(measureGraphics);
        // Example: a font whose baseline is 12 gives contentTop 16, and on a 320-pixel-high screen
        // contentHeight 304.
        contentTop = fontHeight + 4;
        contentHeight = screenHeight - contentTop;
        contactList = new ContactList(this);
        contactListView = new ChatStarter(this, contactList);
        // Command type 4 is Command.OK and type 2 is Command.BACK; all share priority 1. Each is
        // created once so paint can remove and re-add the same objects and commandAction can
        // compare them by identity.
        sendCommand = new Command("Send", 4, 1);
        menuCommand = new Command("Menu", 4, 1);
        selectCommand = new Command("Select", 4, 1);
        editCommand = new Command("Edit", 4, 1);
        continueCommand = new Command("Continue", 4, 1);
        finishCommand = new Command("Finish", 4, 1);
        unblockCommand = new Command("Unblock", 4, 1);
        // A command whose label is one space; commandAction returns at once for it, and paint adds
        // it beside Back or Close on screens that have no other key.
        blankCommand = new Command(" ", 4, 1);
        writeCommand = new Command("Write", 2, 1);
        closeCommand = new Command("Close", 2, 1);
        backCommand = new Command("Back", 2, 1);
        exitCommand = new Command("Exit", 2, 1);
        setCommandListener(this);
        display = Display.getDisplay(midlet);
        try {
            // Icon 40 is a whole image of its own, not a sheet cell; if loading fails the entry is
            // absent and getIcon(40) returns null.
            iconCache.put(new Integer(40), Image.createImage("/k.png"));
        } catch (Exception ex) {
        }
        // Menu items are matched later by their text in commandAction's default branch, so a label
        // changed here needs the matching compareTo there. Item 0 of the chat and group menus is
        // replaced by setItem each time the menu opens.
        chatMenu = new MenuPanel(this, 1, "Menu", 0);
        chatMenu.addItem(-1, "Chat", (byte) 1, null, -1);
        chatMenu.addItem(-1, null, (byte) 1, null, -1);
        chatMenu.addItem(-1, "Make Call", (byte) 1, null, -1);
        chatMenu.addItem(-1, "Send SMS", (byte) 1, null, -1);
        chatMenu.addItem(-1, "Add Contact", (byte) 1, null, -1);
        chatMenu.addItem(-1, "Invite", (byte) 1, null, -1);
        chatMenu.addItem(-1, null, (byte) 1, null, -1);
        chatMenu.addItem(-1, "My Account", (byte) 1, null, -1);
        chatMenu.addItem(-1, "Other IM", (byte) 1, null, -1);
        chatMenu.addItem(-1, "View Details", (byte) 1, null, -1);
        chatMenu.addItem(-1, "Delete Contact", (byte) 1, null, -1);
        chatMenu.addItem(-1, "Move to Group", (byte) 1, null, -1);
        chatMenu.addItem(-1, null, (byte) 1, null, -1);
        chatMenu.addItem(-1, "Add Group", (byte) 1, null, -1);
        chatMenu.addItem(-1, "Set Presence", (byte) 1, null, -1);
        chatMenu.addItem(-1, "Settings", (byte) 1, null, -1);
        chatMenu.addItem(-1, "Exit", (byte) 1, null, -1);
        groupMenu = new MenuPanel(this, 2, "Menu", 0);
        groupMenu.addItem(-1, "Collapse", (byte) 1, null, -1);
        groupMenu.addItem(-1, null, (byte) 1, null, -1);
        groupMenu.addItem(-1, "Make Call", (byte) 1, null, -1);
        groupMenu.addItem(-1, "Send SMS", (byte) 1, null, -1);
        groupMenu.addItem(-1, "Add Contact", (byte) 1, null, -1);
        groupMenu.addItem(-1, "Invite", (byte) 1, null, -1);
        groupMenu.addItem(-1, null, (byte) 1, null, -1);
        groupMenu.addItem(-1, "My Account", (byte) 1, null, -1);
        groupMenu.addItem(-1, "Other IM", (byte) 1, null, -1);
        groupMenu.addItem(-1, "Rename Group", (byte) 1, null, -1);
        groupMenu.addItem(-1, "Delete Group", (byte) 1, null, -1);
        groupMenu.addItem(-1, null, (byte) 1, null, -1);
        groupMenu.addItem(-1, "Add Group", (byte) 1, null, -1);
        groupMenu.addItem(-1, "Set Presence", (byte) 1, null, -1);
        groupMenu.addItem(-1, "Settings", (byte) 1, null, -1);
        groupMenu.addItem(-1, "Exit", (byte) 1, null, -1);
        roomsMenu = new MenuPanel(this, 10, "Menu", 0);
        roomsMenu.addItem(-1, "Open Chat Rooms", (byte) 1, null, -1);
        roomsMenu.addItem(-1, null, (byte) 1, null, -1);
        roomsMenu.addItem(-1, "Make Call", (byte) 1, null, -1);
        roomsMenu.addItem(-1, "Send SMS", (byte) 1, null, -1);
        roomsMenu.addItem(-1, "Add Contact", (byte) 1, null, -1);
        roomsMenu.addItem(-1, "Invite", (byte) 1, null, -1);
        roomsMenu.addItem(-1, null, (byte) 1, null, -1);
        roomsMenu.addItem(-1, "My Account", (byte) 1, null, -1);
        roomsMenu.addItem(-1, "Other IM", (byte) 1, null, -1);
        roomsMenu.addItem(-1, null, (byte) 1, null, -1);
        roomsMenu.addItem(-1, "Add Group", (byte) 1, null, -1);
        roomsMenu.addItem(-1, "Set Presence", (byte) 1, null, -1);
        roomsMenu.addItem(-1, "Settings", (byte) 1, null, -1);
        roomsMenu.addItem(-1, "Exit", (byte) 1, null, -1);
        // commandAction rewrites these rows by index (0 Save, 1 Sound, 3 connection type), so
        // their order here must stay as it is. A stored value of 1 reads ON and any other value
        // OFF.
        settingsMenu = new MenuPanel(this, 3, "Settings", 0);
        settingsMenu.addItem(-1, "Save", (byte) 1, readSetting(1) != 1 ? "OFF" : "ON", -1);
        settingsMenu.addItem(-1, "Sound", (byte) 1, readSetting(2) != 1 ? "OFF" : "ON", -1);
        settingsMenu.addItem(-1, "Blocked", (byte) 1, null, -1);
        settingsMenu.addItem(-1, "Current Conn.", (byte) 2, "HTTP", -1);
        settingsMenu.addItem(-1, "About", (byte) 1, null, -1);
        // The manager receives the canvas, the midlet, the list and its view, and is started
        // before the first screen is chosen.
        connection = new ConnectionManager(this, midlet, contactList, contactListView);
        connection.start();
        int startScreen;
        if (ConnectionManager.loadCredentials()) {
            // startScreen keeps the chosen form type so screenId can match it. paint rebuilds
            // currentScreen whenever its screenType differs from screenId, and a rebuild would
            // drop the login fields filled in here.
            currentScreen = new FormPanel(this, "mig33", startScreen = 15, null);
            // A stored Save setting of 0 leaves the password field empty; any other value fills in
            // the stored password along with the stored username.
            currentScreen.setLoginFields(ConnectionManager.credentials[0],
                    readSetting(1) == 0 ? null : ConnectionManager.credentials[1]);
        } else
            currentScreen = new FormPanel(this, "mig33", startScreen = 42, null);
        screenId = startScreen;
        // The blink thread runs run() for the app's lifetime and repaints the header by the bounds
        // computed above.
        blinkThread = new Thread(this);
        blinkThread.start();
    }

    /**
     * The baseline position serves as line height unless it is 4 or less, when the full font
     * height is used instead. Example: a baseline of 11 returns 11, while a font reporting
     * baseline 3 returns its getHeight.
     */
    public static int getFontHeight(Graphics g) {
        if (g.getFont().getBaselinePosition() <= 4)
            return g.getFont().getHeight();
         else
            return g.getFont().getBaselinePosition();
    }

    /**
     * Valid indices are 0 to 40; anything else returns null. Icons 0 to 39 are cut lazily from a
     * sheet of 12x12 cells laid out five per column. Example: index=7 gives x=(7/5)*12=12 and
     * y=(7%5)*12=24. Icon 40 is never cut and exists only if the constructor's load succeeded.
     */
    public static Image getIcon(int index) {
        if (index >= 0 && index <= 40) {
            // Index 40 is skipped here because it is never cut from the sheet; an index already
            // cut is read straight from the cache.
            if (index != 40 && iconCache.get(new Integer(index)) == null)
                cacheIcon((index / 5) * 12, (index % 5) * 12, new Integer(index));
            return (Image) iconCache.get(new Integer(index));
        } else {
            return null;
        }
    }

    /**
     * Cuts one 12x12 cell from the icon sheet: the sheet is drawn into a fresh mutable 12x12 image
     * shifted by (-x, -y), so only that cell falls inside the image bounds. The sheet is loaded
     * again on each call, once per icon index.
     */
    private static void cacheIcon(int x, int y, Integer index) {
        Image sheet = null;
        try {
            sheet = Image.createImage("/j.png");
        } catch (Exception ex) {
        }
        Image icon = null;
        Graphics g = null;
        icon = Image.createImage(12, 12);
        g = icon.getGraphics();
        // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the sheet's top-left corner lands at (-x,
        // -y).
        g.drawImage(sheet, -x, -y, 20);
        iconCache.put(index, icon);
    }

    /**
     * Marks one more operation as running and wakes run from its wait so blinking starts at once;
     * notify must hold this object's monitor, which is why it sits in the synchronized block.
     */
    public final void addBusy() {
        synchronized (this) {
            busyCount++;
            busy = true;
            try {
                notify();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * busy drops only when the count reaches zero or below, so overlapping operations keep the
     * header blinking until the last one ends. Example: two addBusy calls and one endBusy leave
     * busyCount 1 and busy true. run sees the change on its next pass.
     */
    public final void endBusy() {
        synchronized (this) {
            busyCount--;
            if (busyCount <= 0)
                busy = false;
        }
    }

    /**
     * Display name for the current network, used in prompts and progress text; any value other
     * than 85, 86 or 87 gives null.
     */
    private String networkName() {
        if (network == 85)
            return "MSN";
        if (network == 86)
            return "Yahoo!";
        if (network == 87)
            return "AIM";
        else
            return null;
    }

    /**
     * Draws the frame in three layers: first the list or chat, or else the form for screenId; then
     * the popup for menuState; then the soft keys. Forms and request screens are created here on
     * demand, so handlers switch screens by changing screenId and calling repaint.
     */
    public final void paint(Graphics g) {
        MenuPanel menuPanel = null;
        // A queued request takes over only when the list or chat is up, never a form; the request
        // form reads element 0 under the vector's lock, and menuState 0 closes any popup.
        if (!pendingRequests.isEmpty() && (screenId == 10 || screenId == 6)) {
            synchronized (pendingRequests) {
                requestScreen = new FormPanel(this, "Request", 8, pendingRequests
                        .elementAt(0).toString());
                screenId = 8;
                menuState = 0;
            }
        } else if (infoText != null && display.getCurrent() != textBox) {
            showMessage(infoText, 43, "Info", 0, screenId, 20);
            infoText = null;
        }
        // Draws the header first, then a blue backdrop and a white inner box inset by padding on
        // each side. It then clips to that box so list or chat drawing cannot spill onto the
        // frame.
        if (screenId == 10 || screenId == 6) {
            contactListView.paintHeader(g);
            g.setColor(142, 179, 231);
            g.fillRect(0, contentTop, screenWidth, screenHeight - contentTop);
            g.setColor(255, 255, 255);
            g.fillRect(padding, contentTop + padding, screenWidth - 2
                    * padding, contentHeight - 2 * padding);
            g.setClip(padding, contentTop + padding, screenWidth - 2
                    * padding, contentHeight - 2 * padding);
            // -1 selects the contact list; any other value picks the chat to draw.
            if (contactListView.screenWidth == -1)
                contactList.paint(g);
             else
                contactListView.getChat(contactListView.screenWidth).paint(g);
            // Darker left and top lines and lighter right and bottom lines edge the inner box;
            // they are drawn after the content so they sit on top of it.
            g.setColor(51, 85, 153);
            g.drawLine(padding, (contentTop + contentHeight) - padding, padding,
                    contentTop + padding);
            g.drawLine(padding, contentTop + padding, screenWidth - padding,
                    contentTop + padding);
            g.setColor(136, 170, 221);
            g.drawLine(screenWidth - padding, contentTop + padding, screenWidth
                    - padding, (contentTop + contentHeight) - padding);
            g.drawLine(screenWidth - padding, (contentTop + contentHeight)
                    - padding, padding, (contentTop + contentHeight) - padding);
        } else {
            // Forms are built lazily: a new FormPanel is made only when currentScreen is null or
            // its screenType differs from screenId. Values typed into a form therefore survive
            // repaints, and setting currentScreen to null forces a rebuild. A screenId absent from
            // this switch keeps the old form.
            if (currentScreen == null || currentScreen.screenType != screenId)
                switch (screenId) {
                    case 15:
                        currentScreen = new FormPanel(this, "Login", screenId, null);
                        // The login form reloads the stored credentials each time it is rebuilt;
                        // the password is filled only when Save reads exactly 1.
                        ConnectionManager.loadCredentials();
                        currentScreen.setLoginFields(ConnectionManager.credentials[0],
                                readSetting(1) != 1 ? null : ConnectionManager.credentials[1]);
                        break;

                    case 42:
                        // The title chosen here is tested again when soft keys are added below,
                        // which decides between Exit and Back on this form.
                        currentScreen = new FormPanel(this, !connectingFlag ? "mig33" : "..", screenId,
                                null);
                        break;

                    case 41:
                        currentScreen = new FormPanel(this, "Authenticate Account", screenId, null);
                        break;

                    case 40:
                        currentScreen = new FormPanel(this, "Resend", screenId, null);
                        break;

                    case 30:
                        currentScreen = new FormPanel(this, "Registration", screenId, null);
                        break;

                    case 38:
                        currentScreen = new FormPanel(this, "Transfer credit", screenId, null);
                        break;

                    case 34:
                        currentScreen = new FormPanel(this, "Search", screenId, null);
                        break;

                    case 20:
                        currentScreen = new FormPanel(this, "My Account", screenId, null);
                        break;

                    case 14:
                        currentScreen = new FormPanel(this, "Forgot Details", screenId, null);
                        break;

                    case 13:
                        currentScreen = new FormPanel(this, "..", screenId, null);
                        break;

                    case 11:
                        currentScreen = new FormPanel(this, "Create", screenId, null);
                        break;

                    case 9:
                        currentScreen = new FormPanel(this, "Details", screenId, null);
                        break;

                    case 5:
                        currentScreen = new FormPanel(this, "Change Password", screenId, null);
                        break;

                    case 4:
                        currentScreen = new FormPanel(this, "Add mig33 contact", screenId, null);
                        break;

                    case 22:
                        String title;
                        if (network == 85)
                            title = "Setup";
                         else if (network == 86)
                            title = "Yahoo! Setup";
                         else
                            title = "Setup";
                        // The network name is passed as the form's fourth argument; it is null
                        // unless network is 85, 86 or 87.
                        currentScreen = new FormPanel(this, title, screenId, networkName());
                        break;

                    case 17:
                        currentScreen = new FormPanel(this, "Make Call", screenId, null);
                        break;

                    case 25:
                        currentScreen = new FormPanel(this, "Recharge", screenId, null);
                        break;

                    case 27:
                        currentScreen = new FormPanel(this, ".", screenId, null);
                        break;

                    case 23:
                        currentScreen = new FormPanel(this, "Invite", screenId, null);
                        break;

                    case 29:
                        currentScreen = new FormPanel(this, "Credit Card", screenId, null);
                        break;

                    case 3:
                        currentScreen = new FormPanel(this, "Add Contact", screenId, null);
                        break;

                    case 43:
                        currentScreen = new FormPanel(this, "Welcome to mig33", screenId, null);
                        break;
                }
            // Only 8 and 1 are built here; for the other text screens (12, 18, 26 and the rest)
            // requestScreen is painted as it stands.
            if (requestScreen == null || requestScreen.screenType != screenId)
                if (screenId == 8)
                    requestScreen = new FormPanel(this, "Request", screenId, " ");
                 else if (screenId == 1)
                    requestScreen = new FormPanel(this, "About", screenId, null);
            // The listed screenIds draw requestScreen; every other form screen draws
            // currentScreen.
            FormPanel formPanel = null;
            switch (screenId) {
                case 1:
                case 8:
                case 12:
                case 18:
                case 26:
                case 28:
                case 35:
                case 36:
                case 37:
                case 39:
                    formPanel = requestScreen;
                    break;

                default:
                    formPanel = currentScreen;
                    break;
            }
            formPanel.paint(g);
        }
        // A gray rectangle offset 3 pixels right and down serves as the popup's shadow; the popup
        // is then centred in the content area, clipped to its own box and painted over it.
        // Example: a 100-wide popup on a 176-wide screen starts at x 38, with its shadow at x 41.
        g.setColor(160, 160, 160);
        if ((menuPanel = getActiveMenu()) != null) {
            g.fillRect(((screenWidth - menuPanel.width) / 2) + 3,
                    (contentTop + ((contentHeight - menuPanel.height) / 2)) + 3,
                    menuPanel.width, menuPanel.height);
            g.setClip((screenWidth - menuPanel.width) / 2,
                    contentTop + ((contentHeight - menuPanel.height) / 2),
                    menuPanel.width, menuPanel.height);
            menuPanel.paint(g);
        }
        // All soft keys are removed on each paint, and only those the current state needs are
        // added back; in MIDP, removing a command that is not present does nothing.
        removeCommand(selectCommand);
        removeCommand(menuCommand);
        removeCommand(writeCommand);
        removeCommand(closeCommand);
        removeCommand(finishCommand);
        removeCommand(editCommand);
        removeCommand(continueCommand);
        removeCommand(exitCommand);
        removeCommand(backCommand);
        removeCommand(unblockCommand);
        removeCommand(blankCommand);
        // An open popup decides the keys before the screen does. A confirmation (22) gets Continue
        // and Back, the group picker (8) Finish and Back, an info popup (20) only Continue, and
        // the blocked list (34) Unblock and Back. States 21, 23 and 33 get a blank key, with Back
        // as the FIRE action.
        if (menuState > 0)
            switch (menuState) {
                case 22:
                    addCommand(continueCommand);
                    activeCommand = continueCommand;
                    addCommand(backCommand);
                    break;

                case 8:
                    addCommand(finishCommand);
                    activeCommand = finishCommand;
                    addCommand(backCommand);
                    break;

                case 20:
                    addCommand(continueCommand);
                    activeCommand = continueCommand;
                    break;

                case 34:
                    addCommand(unblockCommand);
                    activeCommand = unblockCommand;
                    addCommand(backCommand);
                    break;

                case 21:
                case 23:
                case 33:
                    addCommand(blankCommand);
                    addCommand(backCommand);
                    activeCommand = backCommand;
                    break;

                default:
                    activeCommand = selectCommand;
                    addCommand(selectCommand);
                    addCommand(backCommand);
                    break;
            }
         else
            switch (screenId) {
                case 3:
                case 4:
                case 5:
                case 9:
                case 11:
                case 13:
                case 14:
                case 15:
                case 17:
                case 20:
                case 22:
                case 23:
                case 25:
                case 27:
                case 29:
                case 30:
                case 34:
                case 38:
                case 40:
                case 41:
                case 42:
                case 43:
                    // Edit opens a TextBox for the focused field, while an item of type 5 gets
                    // Continue, which runs the form's submit branch in commandAction.
                    Command formCommand = currentScreen.getItemType(currentScreen.focusIndex) != 5 ? editCommand
                            : continueCommand;
                    addCommand(formCommand);
                    activeCommand = formCommand;
                    // Login (15), connection choice (42) and the account screen 41 get no Back
                    // here.
                    if (screenId != 41 && screenId != 15 && screenId != 42)
                        addCommand(backCommand);
                    // && binds tighter than ||, so this reads as 15, or 42 with its default title;
                    // 42 titled '..' gets Back instead, which returns to the login form.
                    if (screenId == 15 || screenId == 42 && currentScreen.title.equals("mig33"))
                        addCommand(exitCommand);
                     else if (screenId == 42 && currentScreen.title.equals("..")) {
                        addCommand(backCommand);
                    }
                    break;

                // In a chat, FIRE writes a message and Menu opens the room menu.
                case 6:
                    activeCommand = writeCommand;
                    addCommand(menuCommand);
                    addCommand(writeCommand);
                    break;

                case 10:
                    activeCommand = menuCommand;
                    addCommand(menuCommand);
                    break;

                case 8:
                    // The request form follows the other forms: Continue on a type-5 item, Edit
                    // otherwise, always with Back.
                    Command requestCommand = requestScreen.getItemType(requestScreen.focusIndex) == 5 ? continueCommand
                            : editCommand;
                    addCommand(requestCommand);
                    activeCommand = requestCommand;
                    addCommand(backCommand);
                    break;

                // Text-only screens offer just Close, with the blank key filling the other slot.
                case 1:
                case 12:
                case 18:
                case 26:
                case 28:
                case 35:
                case 36:
                case 37:
                case 39:
                    activeCommand = closeCommand;
                    addCommand(blankCommand);
                    addCommand(closeCommand);
                    break;

                default:
                    break;
            }
    }

    /**
     * Reads an integer setting kept as decimal text in record 1 of a store named per key: 1 Save,
     * 2 Sound, 4, 5 and 7 one per IM network, 6 Show offline, 10 the connection mode. Keys 8, 9
     * and unknown keys return 1 without opening a store. An exception leaves the last assigned
     * value, so a record that is not a number reads as 1.
     */
    public static int readSetting(int key) {
        RecordStore recordstore = null;
        int value = 1;
        try {
            switch (key) {
                case 1:
                    recordstore = RecordStore.openRecordStore("Save", true);
                    break;

                case 2:
                    recordstore = RecordStore.openRecordStore("Sound", true);
                    break;

                case 4:
                    recordstore = RecordStore.openRecordStore("MSN", true);
                    break;

                case 5:
                    recordstore = RecordStore.openRecordStore("Yahoo!", true);
                    break;

                case 6:
                    recordstore = RecordStore.openRecordStore("Show offline", true);
                    break;

                case 7:
                    recordstore = RecordStore.openRecordStore("AIM", true);
                    break;

                case 10:
                    recordstore = RecordStore.openRecordStore("TCP", true);
                    break;

                case 8:
                case 9:
                default:
                    return value;
            }
            byte bytes[] = null;
            // On first use the store is created and seeded: keys 4, 5 and 7 with the network's
            // current enabled flag, 6 with 0, and the rest with 1. Key 10 instead returns -1 and
            // leaves the store empty, which writeSetting's add branch fills later.
            if (recordstore.getNumRecords() == 0) {
                if (key == 4)
                    value = msnEnabled ? 1 : 0;
                 else if (key == 5)
                    value = yahooEnabled ? 1 : 0;
                 else if (key == 6)
                    value = 0;
                 else if (key == 7)
                    value = aimEnabled ? 1 : 0;
                 else if (key == 10)
                    return -1;
                // Example: a first read of key 4 while the enabled flag is false stores "0" and
                // returns 0.
                bytes = (new StringBuffer()).append(value).toString().getBytes();
                recordstore.addRecord(bytes, 0, bytes.length);
                return value;
            }
            // Later reads parse record 1 only; the finally block closes the store on every path,
            // including the early returns.
            value = Integer.parseInt(new String(recordstore.getRecord(1)));
        } catch (Exception ex) {
        } finally {
            closeStore(recordstore);
        }
        return value;
    }

    /**
     * Stores value as decimal text in record 1 of the key's store. Only key 10 adds the record
     * when the store is empty; the other keys use setRecord(1), so record 1 must already exist,
     * which a first readSetting of that key ensures. Failures are swallowed and nothing is saved.
     */
    public static void writeSetting(int key, int value) {
        RecordStore recordstore = null;
        try {
            switch (key) {
                case 1:
                    recordstore = RecordStore.openRecordStore("Save", true);
                    break;

                case 2:
                    recordstore = RecordStore.openRecordStore("Sound", true);
                    break;

                case 4:
                    recordstore = RecordStore.openRecordStore("MSN", true);
                    break;

                case 5:
                    recordstore = RecordStore.openRecordStore("Yahoo!", true);
                    break;

                case 6:
                    recordstore = RecordStore.openRecordStore("Show offline", true);
                    break;

                case 7:
                    recordstore = RecordStore.openRecordStore("AIM", true);
                    break;

                case 8:
                case 9:
                default:
                    break;

                case 10:
                    recordstore = RecordStore.openRecordStore("TCP", true);
                    break;
            }
            // Example: value 12 is stored as the two bytes of "12".
            byte bytes[] = (new StringBuffer()).append(value).toString().getBytes();
            if (key == 10 && recordstore.getNumRecords() == 0)
                recordstore.addRecord(bytes, 0, bytes.length);
             else
                recordstore.setRecord(1, bytes, 0, bytes.length);
        } catch (Exception ex) {
        } finally {
            closeStore(recordstore);
        }
    }

    /**
     * Reads one of two string settings, key 1 the server and key 2 the port, from record 1 of its
     * store; an unknown key, an empty store or any failure returns null.
     */
    public static String readStringSetting(int key) {
        RecordStore recordstore = null;
        try {
            switch (key) {
                case 1:
                    recordstore = RecordStore.openRecordStore("Server", true);
                    break;

                case 2:
                    recordstore = RecordStore.openRecordStore("Port", true);
                    break;

                default:
                    return null;
            }
            if (recordstore.getNumRecords() == 0)
                return null;
             else
                return new String(recordstore.getRecord(1));
        } catch (Exception ex) {
        } finally {
            closeStore(recordstore);
        }
        return null;
    }

    /**
     * Creates record 1 on the first write and overwrites it later. An unknown key or a null value
     * stores nothing.
     */
    public static void writeStringSetting(int key, String value) {
        RecordStore recordstore = null;
        try {
            switch (key) {
                case 1:
                    recordstore = RecordStore.openRecordStore("Server", true);
                    break;

                case 2:
                    recordstore = RecordStore.openRecordStore("Port", true);
                    break;
            }
            // Bytes use the platform's default encoding, the same one readStringSetting decodes
            // with.
            byte bytes[] = value.getBytes();
            if (recordstore.getNumRecords() == 0)
                recordstore.addRecord(bytes, 0, bytes.length);
             else
                recordstore.setRecord(1, bytes, 0, bytes.length);
        } catch (Exception ex) {
        } finally {
            closeStore(recordstore);
        }
    }

    /**
     * Null-tolerant close called from every finally block here; errors while closing are ignored
     * so they cannot replace the method's own result.
     */
    public static void closeStore(RecordStore recordstore) {
        try {
            if (recordstore != null)
                recordstore.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    /**
     * Remembers a joined room name in the store frms, which loadRecentEntries reads back for the
     * room request. A name already stored, compared exactly with compareTo, leaves the store
     * unchanged.
     */
    public static void addRecentEntry(String roomName) {
        RecordStore recordstore = null;
        RecordEnumeration recordenumeration = null;
        try {
            recordstore = RecordStore.openRecordStore("frms", true);
            recordenumeration = recordstore.enumerateRecords(null, null, false);
            // The loop runs once per stored record, reading each through an enumeration with no
            // filter or comparator.
            for (int i = 1; i <= recordstore.getNumRecords(); i++)
                if (roomName.compareTo(new String(recordenumeration.nextRecord())) == 0)
                    return;

            // The duplicate scan used up the enumeration; reset rewinds it so nextRecordId returns
            // the first record again.
            recordenumeration.reset();
            // keeps at most five entries by dropping the first one
            if (recordstore.getNumRecords() >= 5)
                recordstore.deleteRecord(recordenumeration.nextRecordId());
            recordstore.addRecord(roomName.getBytes(), 0, roomName.getBytes().length);
        } catch (Exception ex) {
        } finally {
            closeStore(recordstore);
            // destroy releases the enumeration; because it sits in finally, it also runs on the
            // early return for a duplicate.
            if (recordenumeration != null)
                recordenumeration.destroy();
        }
    }

    /**
     * Joins every stored room name into one string, each preceded by ';'. Example: names A and B
     * give ";A;B". The store is opened without create, so when none exists the exception path
     * returns "".
     */
    private static String loadRecentEntries() {
        String entries = "";
        RecordStore recordstore = null;
        RecordEnumeration recordenumeration = null;
        try {
            recordstore = RecordStore.openRecordStore("frms", false);
            recordenumeration = recordstore.enumerateRecords(null, null, false);
            // The whole body sits in the for update, so each pass appends one record.
            for (; recordenumeration.hasNextElement(); entries = (new StringBuffer(entries))
                    .append(";").append(new String(recordenumeration.nextRecord()))
                    .toString())
                ;
        } catch (Exception ex) {
            return entries;
        } finally {
            closeStore(recordstore);
            if (recordenumeration != null)
                recordenumeration.destroy();
        }
        return entries;
    }

    /**
     * Shows message in a popup over the given screen. action becomes actionState and returnState
     * is the menu state the panel returns to. popupState must be 20 (info) or 21 (error), because
     * getActiveMenu maps only those two values to infoScreen and errorScreen; any other value
     * would show listMenu.
     */
    public final void showMessage(String message, int action, String title, int returnState, int screen, int popupState) {
        actionState = action;
        // screenId is replaced too, so callers pass the current screenId to keep the screen behind
        // the popup.
        screenId = screen;
        MenuPanel menuPanel = null;
        if (popupState == 20) {
            menuPanel = infoScreen = new MenuPanel(this, popupState, title, returnState);
        } else {
            menuPanel = errorScreen = new MenuPanel(this, popupState, title, returnState);
        }
        menuPanel.setText(message);
        menuState = popupState;
    }

    /**
     * Modal progress notice (menuState 23). returnState is the state restored when Back cancels.
     * setCurrent brings the canvas back if a text box is showing.
     */
    private synchronized void showAlert(String title, int returnState, String text) {
        menuState = 23;
        noticeScreen = new MenuPanel(this, menuState, title, returnState);
        noticeScreen.setText(text);
        display.setCurrent(this);
        // Back on this popup (menuState 23) stops the progress display and cancels the request.
        noticeScreen.startProgress();
    }

    /**
     * Opens the per-network menu (menuState 24), titled for network 85, 86 or 87; its return state
     * is the menuState at call time. A network value outside those gives a null title.
     */
    public final synchronized void buildSignInMenu() {
        String title = null;
        int enabled = 0;
        if (network == 85) {
            title = "MSN";
            if (msnEnabled)
                enabled = 1;
        } else if (network == 86) {
            title = "Yahoo!";
            if (yahooEnabled)
                enabled = 1;
        } else if (network == 87) {
            title = "AIM";
            if (aimEnabled)
                enabled = 1;
        }
        listMenu = new MenuPanel(this, 24, title, menuState);
        listMenu.addItem(-1, "Sign In", (byte) 1, null, -1);
        listMenu.addItem(-1, "Sign Out", (byte) 1, null, -1);
        listMenu.addItem(-1, null, (byte) 1, null, -1);
        listMenu.addItem(-1, "Add/Edit IM", (byte) 1, null, -1);
        // Remove IM gets item type 2 instead of 1 when the network's enabled flag is false, as
        // Chat does for an unavailable contact.
        listMenu.addItem(-1, "Remove IM", enabled == 0 ? (byte) 2 : (byte) 1, null, -1);
        menuState = 24;
    }

    /**
     * Walks the post-login steps from step onward: 0 checks the connection mode, 1 phone
     * activation (screen 41), 2 the announcement, and 3 IM setup and sign-in. A step that needs
     * the user shows something and returns, and that screen's handler calls back with the next
     * step. Continue on action 20 resumes at 1, Remind me later at 2, and Continue on action 14 at
     * 3.
     */
    public final synchronized void checkLoginState(int step) {
        // Step 0 warns when the stored mode (setting 10) equals Main.tcpMode while the app
        // currently runs in Main.httpMode.
        if (step == 0 && readSetting(10) == Main.tcpMode
                && Main.connectionMode == Main.httpMode) {
            showMessage(".", 20, "Info", 0, screenId, 20);
            return;
        }
        // Clearing addAsContact makes Remind me later on screen 41 continue with step 2 rather
        // than return to the list.
        if (step <= 1 && !phoneEnabled) {
            screenId = 41;
            addAsContact = false;
            menuState = 0;
            return;
        }
        if (step <= 2 && announcement != null) {
            showMessage(announcement, 14, "Announcement", 0, screenId, 20);
            return;
        }
        // Step 3 offers a setup form for the first network whose setting is 1 but whose enabled
        // flag is false, in the order 85, 86, 87. currentScreen is cleared so paint builds a form
        // titled for that network. Example: setting 4 off, 5 on and 7 on, with nothing enabled,
        // opens setup for 86.
        if (step <= 3) {
            network = 85;
            loginStep = 0;
            menuState = 0;
            if (readSetting(4) == 1 && !msnEnabled) {
                screenId = 22;
                currentScreen = null;
                network = 85;
                return;
            }
            if (readSetting(5) == 1 && !yahooEnabled) {
                screenId = 22;
                currentScreen = null;
                network = 86;
                return;
            }
            if (readSetting(7) == 1 && !aimEnabled) {
                screenId = 22;
                currentScreen = null;
                network = 87;
                return;
            }
            // When no setup is needed, loginStep 1 lets an error popup's Back move the chain to
            // the next network, and startConnect begins at 85.
            loginStep = 1;
            screenId = 10;
            network = 85;
            startConnect();
        }
    }

    /**
     * Tries networks in the order 85, 86, 87, starting at the current network, and connects the
     * first one whose saved setting is 1, moving network to it. Example: network 86 skips the first
     * branch, which needs exactly 85, then tries 86 and then 87. With none left, login ends on the
     * contact list with loginStep 4.
     */
    public final synchronized void startConnect() {
        if (readSetting(4) == 1 && network == 85) {
            showAlert("...", 0, "..");
            // The progress popup returns to state 0; command 206 carries the network code (2, 4 or
            // 3), 1, and the showOffline flag.
            connection.sendImCommand((short) 206, 2, 1, showOffline);
        } else if (readSetting(5) == 1 && network <= 86) {
            network = 86;
            showAlert("...", 0, "..");
            connection.sendImCommand((short) 206, 4, 1, showOffline);
        } else if (readSetting(7) == 1 && network <= 87) {
            network = 87;
            showAlert("...", 0, "..");
            connection.sendImCommand((short) 206, 3, 1, showOffline);
        } else {
            loginStep = 4;
            screenId = 10;
            menuState = 0;
        }
    }

    /**
     * Returns text unchanged if it fits in width pixels. Otherwise keeps a prefix chosen against
     * width minus the width of "..." and appends "...". end starts at 1, so at least one character
     * is always kept.
     */
    public static String truncateText(String text, int width, Graphics g) {
        if (g.getFont().stringWidth(text) <= width)
            return text;
        int end;
        // The loop grows end while the prefix is narrower than width minus the ellipsis width.
        // Example: width 50 with "..." 9 pixels wide stops at the first prefix at least 41 pixels
        // wide, or at the full text length.
        for (end = 1; end < text.length() && g.getFont().stringWidth(text.substring(0, end)) < width
                - g.getFont().stringWidth("..."); end++)
            ;
        return text.substring(0, end).concat("...");
    }


    /**
     * Passes both values on to contactListView unchanged.
     */
    public final void updateChat(int i, int j) {
        contactListView.updateChat(i, j);
    }

    // Removes a trailing '\0' from phone-number input.
    private void trimTextBoxTerminator() {
        // Constraint 3 is TextField.PHONENUMBER; only boxes with exactly that constraint are
        // checked, and only one trailing character is removed.
        if (textBox.getConstraints() == 3 && textBox.getString().length() > 0 &&
                textBox.getString().charAt(textBox.getString().length() - 1) == 0)
            textBox.setString(textBox.getString().substring(0, textBox.getString().length() - 1));
    }

    /**
     * Lists every AccountRecord in rooms with "(field 4/field 3)" beside its name, e.g. 3 and 20
     * give "(3/20)", then adds the fixed action items. roomPage goes back to 1 and the list opens
     * over the contact list.
     */
    private void buildRoomsMenu() {
        roomPage = 1;
        listMenu = new MenuPanel(this, 7, "Rooms", 0);
        for (int i = 0; i < rooms.size(); i++) {
            AccountRecord room = (AccountRecord) rooms.elementAt(i);
            // Room rows carry -1 as their last argument, which Select reads as a request to join
            // that room; the action rows below carry 1 to 3.
            String counts = (new StringBuffer("(")).append(room.getInt(4)).append("/").append(room.getInt(3)).append(")").toString();
            listMenu.addItem(0, room.getString(1), (byte) 1, counts, -1);
        }

        listMenu.addItem(-1, null, (byte) 1, null, -1);
        // The values are 1 More Rooms, 2 Search and 3 Create. Back from this list sees 3 as the
        // last value and returns to the rooms menu, while a list ending in a higher value or -1 is
        // rebuilt as this first page.
        listMenu.addItem(-1, "More Rooms", (byte) 1, null, 1);
        listMenu.addItem(-1, "Search", (byte) 1, null, 2);
        listMenu.addItem(-1, "Create", (byte) 1, null, 3);
        screenId = 10;
        menuState = 7;
    }

    /**
     * Opens the account menu (26) with return state 0; its three items run through Select's text
     * matching.
     */
    private void buildMyAccountMenu() {
        menuState = 26;
        listMenu = new MenuPanel(this, 26, "My Account", 0);
        listMenu.addItem(-1, "My Balance", (byte) 1, null, -1);
        listMenu.addItem(-1, "Recharge", (byte) 1, null, -1);
        listMenu.addItem(-1, "Change Password", (byte) 1, null, -1);
    }

    /**
     * Fills groupPickerMenu with each group's name, using its groupId as item value, and returns
     * the item count. Callers open the picker (menuState 8) only when the count exceeds 1;
     * otherwise they use item 0's value at once. Example: a single group with id 7 returns 1 and
     * the caller sends 7.
     */
    private int showGroupPicker(String title, int returnState) {
        groupPickerMenu = new MenuPanel(this, 8, title, returnState);
        Vector groups = contactList.getGroups();
        for (int j = 0; j < groups.size(); j++)
            groupPickerMenu.addItem(-1, ((Contact) groups.elementAt(j)).groupName, (byte) 1, null,
                    ((Contact) groups.elementAt(j)).groupId);

        return groupPickerMenu.getItemCount();
    }

    /**
     * Builds menu 29 for the open chat. chatType 3 gets list, private, kick and leave; chatType 2
     * gets add, invite and close. Any other chat gets Add only when getContactId is -1, Invite and
     * Block only when there is a username, and always Close. setCurrent brings the canvas back
     * from a TextBox, since Back from a username box (action 38) lands here.
     */
    private void buildRoomMenu() {
        ProtocolTarget chatWindow = contactListView.getChat(contactListView.screenWidth);
        menuState = 29;
        listMenu = new MenuPanel(this, 29, "Menu", 0);
        if (chatWindow.chatType == 3) {
            listMenu.addItem(-1, "List Users", (byte) 1, null, -1);
            listMenu.addItem(-1, "Private", (byte) 1, null, -1);
            listMenu.addItem(-1, "Kick User", (byte) 1, null, -1);
            listMenu.addItem(-1, "Leave Room", (byte) 1, null, -1);
        } else if (chatWindow.chatType == 2) {
            listMenu.addItem(-1, "Add to Contact List", (byte) 1, null, -1);
            listMenu.addItem(-1, "Invite", (byte) 1, null, -1);
            listMenu.addItem(-1, "Close", (byte) 1, null, -1);
        } else {
            if (chatWindow.getContactId() == -1)
                listMenu.addItem(-1, "Add to Contact List", (byte) 1, null, -1);
            if (chatWindow.getUsername() != null) {
                listMenu.addItem(-1, "Invite", (byte) 1, null, -1);
                listMenu.addItem(-1, "Block User", (byte) 1, null, -1);
            }
            listMenu.addItem(-1, "Close", (byte) 1, null, -1);
        }
        display.setCurrent(this);
    }

    /**
     * Reopens the context menu for the selected list entry: type 1 gives 1, type 0 gives 2 and
     * type 3 gives 10; any other type leaves menuState unchanged.
     */
    private void restoreMenuState() {
        Contact contact = ContactList.getEntry(ContactList.getSelectedIndex());
        if (contact.type == 1)
            menuState = 1;
         else if (contact.type == 0)
            menuState = 2;
         else if (contact.type == 3)
            menuState = 10;
    }

    /**
     * One handler for every soft key on the canvas and on each TextBox. It dispatches first on
     * which Command fired, then on whether a popup is open, whether a TextBox is current, and
     * finally on screenId. actionState, set when a popup or box opened, tells Continue and Back
     * which flow they belong to. Handlers that start network work call showAlert first and return.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command == blankCommand)
            return;

        // Close on a text screen returns to the form it came from; 1 (About) reopens Settings over
        // the list, and 18 goes back to whatever form currentScreen holds.
        if (command == closeCommand) {
            switch (screenId) {
                case 1:
                    screenId = 10;
                    menuState = 3;
                    break;

                case 12:
                    screenId = 11;
                    break;

                case 18:
                    screenId = currentScreen.screenType;
                    break;

                case 28:
                    screenId = 27;
                    break;

                case 36:
                    screenId = 30;
                    break;

                case 39:
                    screenId = 38;
                    break;

                case 26:
                    screenId = 29;
                    break;

                case 37:
                    screenId = 25;
                    break;

                case 35:
                    screenId = 34;
                    break;
            }
            repaint();
            return;
        }
        // Menu in a chat opens the room menu; on the list it opens the menu for the selected
        // entry's type, with its selection reset to the first item.
        if (command == menuCommand) {
            if (screenId == 6) {
                buildRoomMenu();
            } else if (screenId == 10) {
                Contact contact = ContactList.getEntry(ContactList.getSelectedIndex());
                if (contact.type == 3) {
                    menuState = 10;
                    roomsMenu.resetSelection();
                } else if (contact.type == 0) {
                    // An empty group shows Expand as type 2; otherwise item 0 reads Expand or
                    // Collapse according to the collapsed flag.
                    if (contact.memberCount == 0)
                        groupMenu.setItem(0, -1, "Expand", (byte) 2, null, -1);
                     else
                        groupMenu.setItem(0, -1, contact.collapsed ? "Expand" : "Collapse", (byte) 1, null, -1);
                    menuState = 2;
                    groupMenu.resetSelection();
                } else if (contact.type == 1) {
                    // Chat becomes type 2 when the contact is not available or its status is 99.
                    chatMenu.setItem(0, -1, "Chat", !contact.isAvailable() || contact.status == 99 ? (byte) 2 : (byte) 1, null,
                            -1);
                    menuState = 1;
                    chatMenu.resetSelection();
                }
            }
            repaint();
            return;
        }
        // Unblocks the name selected in the blocked list; the progress popup returns to that
        // list's state.
        if (command == unblockCommand) {
            showAlert("Blocked", menuState, (new StringBuffer("Unblocking "))
                    .append(listMenu.getItemText(listMenu.selectedIndex)).toString());
            connection.setUserBlocked(listMenu.getItemText(listMenu.selectedIndex), false);
            return;
        }
        if (command == backCommand) {
            if (menuState > 0) {
                // Back on any box drops a credit-card or transfer confirmation, so the next
                // submit of that form asks again.
                if (actionState == 45 || actionState == 46) {
                    actionState = 0;
                }
                switch (menuState) {
                    case 1:
                    case 2:
                    case 10:
                    case 29:
                        menuState = 0;
                        break;

                    case 8:
                        // The picker's stored returnState is used unless it is -1, which closes
                        // every popup.
                        menuState = groupPickerMenu.returnState != -1 ? groupPickerMenu.returnState : 0;
                        break;

                    case 7:
                        // A rooms list whose last item value is above 3, or is -1, is a result
                        // page, so Back rebuilds the first list. The first list ends with value 3,
                        // so Back from it returns to the rooms menu.
                        if (listMenu.getItemValue(listMenu.getItemCount() - 1) > 3
                                || listMenu.getItemValue(listMenu.getItemCount() - 1) == -1) {
                            buildRoomsMenu();
                        } else {
                            menuState = 10;
                        }
                        break;

                    // Back from a network's menu reopens the network list (27); loginStep 2 makes
                    // a later Back from the setup form return to the network menu.
                    case 24:
                        loginStep = 2;
                        listMenu = new MenuPanel(this, 27, "IMs", 0);
                        listMenu.addItem(-1, "MSN", (byte) 1, null, -1);
                        listMenu.addItem(-1, "Yahoo!", (byte) 1, null, -1);
                        listMenu.addItem(-1, "AIM", (byte) 1, null, -1);
                        menuState = 27;
                        break;

                    // Second-level account and IM menus go back to the list entry's own context
                    // menu.
                    case 25:
                    case 26:
                    case 27:
                        restoreMenuState();
                        break;

                    case 21:
                        // An error popup whose return state is -1 ends the session view: back to
                        // login with the contact list reset.
                        if (errorScreen.returnState == -1) {
                            screenId = 15;
                            ContactList.reset();
                            menuState = 0;
                            break;
                        }
                        // Lists built from fresh data, rooms (7) and the room menu (29), are
                        // rebuilt instead of only restoring the state.
                        menuState = errorScreen.returnState;
                        if (menuState == 7) {
                            buildRoomsMenu();
                        } else if (menuState == 29) {
                            buildRoomMenu();
                        }
                        // During the login chain an error on one network turns its setting off and
                        // startConnect tries the next. Example: network 86 fails, setting 5
                        // becomes 0, and network moves to 87, which startConnect connects if
                        // setting 7 is 1. After 87 the list is shown.
                        if (loginStep == 1) {
                            if (network == 85) {
                                network = 86;
                                writeSetting(4, 0);
                                startConnect();
                            } else if (network == 86) {
                                network = 87;
                                writeSetting(5, 0);
                                startConnect();
                            } else {
                                writeSetting(7, 0);
                                screenId = 10;
                                menuState = 0;
                            }
                        }
                        break;

                    case 22:
                        // A confirmation raised from a network menu rebuilds that menu; others
                        // restore their stored state.
                        if (confirmScreen.returnState == 24)
                            buildSignInMenu();
                         else
                            menuState = confirmScreen.returnState;
                        break;

                    // Cancelling a progress popup also cancels the pending request and stops the
                    // progress display.
                    case 23:
                        menuState = noticeScreen.returnState;
                        connection.cancelRequest();
                        noticeScreen.stopProgress();
                        break;

                    case 3:
                        restoreMenuState();
                        break;

                    // Popups raised from a room menu return by rebuilding it, which also brings
                    // the canvas back to the display.
                    case 33:
                        buildRoomMenu();
                        break;

                    case 31:
                        buildRoomMenu();
                        break;

                    case 32:
                        buildRoomMenu();
                        break;

                    // The blocked list goes back to Settings.
                    case 34:
                        menuState = 3;
                        break;

                    case 30:
                        buildRoomMenu();
                        break;

                    case 35:
                        buildRoomMenu();
                        break;

                    case 9:
                        restoreMenuState();
                        break;
                }
            } else if (display.getCurrent() == textBox) {
                // Back on a TextBox steps back through multi-box flows and otherwise returns to
                // the form or menu that opened the box.
                switch (actionState) {
                    case 10:
                        menuState = 2;
                        break;

                    case 0:
                    case 1:
                        restoreMenuState();
                        break;

                    case 6:
                        screenId = 17;
                        break;

                    case 5:
                        // In add-by-number, Back on the display-name box (5) reopens an empty
                        // number box with actionState 4.
                        actionState = 4;
                        showTextBox("Mobile Number", "", 320, 3);
                        return;

                    case 4:
                        screenId = 3;
                        break;

                    // In SMS, Back on the number box (2) reopens the message box prefilled with
                    // the saved text.
                    case 2:
                        actionState = 1;
                        showTextBox("SMS", pendingMessage != null ? pendingMessage : "", 160, 0);
                        return;

                    case 13:
                        screenId = 41;
                        break;

                    case 15:
                        screenId = 40;
                        break;

                    case 38:
                        buildRoomMenu();
                        break;
                }
                // Every case that did not return shows the canvas again.
                display.setCurrent(this);
            } else if (menuState == -1 || screenId == 14 || screenId == 42 || screenId == 30) {
                screenId = 15;
                menuState = 0;
            } else {
                switch (screenId) {
                    case 3:
                    case 17:
                    case 23:
                        restoreMenuState();
                        screenId = 10;
                        break;

                    case 4:
                        // Add-by-username returns to the chat when one is open, else to the
                        // add-contact form.
                        screenId = contactListView.screenWidth != -1 ? 6 : 3;
                        break;

                    case 27:
                    case 29:
                        screenId = 25;
                        break;

                    case 38:
                        screenId = 20;
                        break;

                    case 40:
                        screenId = 41;
                        break;

                    // Account forms return to the list with the account menu open.
                    case 25:
                    case 5:
                    case 20:
                        screenId = 10;
                        buildMyAccountMenu();
                        break;

                    case 9:
                        if (contactListView.screenWidth == -1) {
                            restoreMenuState();
                            screenId = 10;
                        } else {
                            buildRoomMenu();
                        }
                        break;

                    case 11:
                        buildRoomsMenu();
                        break;

                    case 34:
                        buildRoomsMenu();
                        break;

                    // On first-run setup (loginStep 0), Back declines that network: its setting
                    // becomes 0 and step 3 looks for the next network still needing setup. From
                    // the IM menus (loginStep 2), Back returns to the network's menu instead.
                    case 22:
                        if (loginStep == 0) {
                            if (network == 85)
                                writeSetting(4, 0);
                             else if (network == 86)
                                writeSetting(5, 0);
                             else if (network == 87)
                                writeSetting(7, 0);
                            checkLoginState(3);
                        } else if (loginStep == 2) {
                            loginStep = 4;
                            screenId = 10;
                            buildSignInMenu();
                        }
                        break;

                    case 13:
                        screenId = 42;
                        break;
                }
            }
            repaint();
            return;
        }
        if (command == selectCommand) {
            MenuPanel menuPanel = getActiveMenu();
            // Items the menu reports as disabled ignore Select.
            if (menuPanel.isDisabled(menuPanel.selectedIndex))
                return;

            String itemText = menuPanel.getItemText(menuPanel.selectedIndex);
            switch (menuState) {
                case 29:
                    // Room-menu items are matched by their text; each one that needs the network
                    // shows a progress popup before sending.
                    if (listMenu.getItemText(listMenu.selectedIndex).equals("List Users")) {
                        actionState = 40;
                        showAlert("List Users", menuState, "Listing");
                        // Request 707 with the room name serves three items; actionState 40, 41
                        // and 39 record which one asked.
                        connection.sendRequest((short) 707, contactListView.getChat(contactListView.screenWidth).roomName);
                    } else if (listMenu.getItemText(listMenu.selectedIndex).equals("Invite")) {
                        // Invite lists type-1 contacts that have a username, a userStatus other
                        // than 99 and are not the logged-in user, built under the list's lock.
                        // When there are none, a warning popup returns to the room menu.
                        listMenu = new MenuPanel(this, 32, "Invite", 0);
                        synchronized (contactList) {
                            for (int i = 0; i < contactList.entryCount; i++)
                                if (ContactList.getEntry(i).type == 1 && ContactList.getEntry(i).username != null
                                        && ContactList.getEntry(i).userStatus != 99
                                        && !ContactList.getEntry(i).username.equals(ConnectionManager.credentials[0]))
                                    listMenu.addItem(-1, ContactList.getEntry(i).username, (byte) 1, null, -1);

                        }
                        if (listMenu.getItemCount() == 0) {
                            showMessage("None of your contacts are online.", actionState, "Warning", 29,
                                    screenId, 21);
                        } else {
                            menuState = 32;
                        }
                    } else if (listMenu.getItemText(listMenu.selectedIndex).equals("Private")) {
                        actionState = 41;
                        showAlert("Private", 29, "Retrieving...");
                        connection.sendRequest((short) 707, contactListView.getChat(contactListView.screenWidth).roomName);
                    } else if (listMenu.getItemText(listMenu.selectedIndex).equals("Kick User")) {
                        actionState = 39;
                        showAlert("Kick User", 29, "Retrieving...");
                        connection.sendRequest((short) 707, contactListView.getChat(contactListView.screenWidth).roomName);
                    } else if (listMenu.getItemText(listMenu.selectedIndex).equals("Leave Room")) {
                        showAlert("Leave Room", 0, "Processing...");
                        connection.sendRequest((short) 704, contactListView.getChat(contactListView.screenWidth).roomName);
                    } else if (listMenu.getItemText(listMenu.selectedIndex).equals("Add to Contact List")) {
                        // A chat without a username first fetches its members with request 754
                        // (actionState 42, acted on by case 35 below); otherwise the add form
                        // opens prefilled with that username.
                        if (contactListView.getChat(contactListView.screenWidth).getUsername() == null) {
                            actionState = 42;
                            showAlert("Group Chat", 0, "Retrieving...");
                            connection.sendRequest((short) 754, contactListView.getChat(contactListView.screenWidth).roomName);
                        } else {
                            currentScreen = new FormPanel(this, "Add mig33 contact", 4,
                                    contactListView.getChat(contactListView.screenWidth).getUsername());
                            screenId = 4;
                            menuState = 0;
                        }
                    } else if (listMenu.getItemText(listMenu.selectedIndex).equals("Block User")) {
                        // Asks for confirmation first; Continue with actionState 35 then sends the
                        // block.
                        actionState = 35;
                        confirmScreen = new MenuPanel(this, 22, "Block User", menuState);
                        confirmScreen.setText((new StringBuffer("Are you sure you would like to block "))
                                .append(contactListView.getChat(contactListView.screenWidth).getUsername()).append(" ?")
                                .toString());
                        menuState = 22;
                    } else if (listMenu.getItemText(listMenu.selectedIndex).equals("Close")) {
                        // A chatType 2 chat sends 753 to leave; any other chat closes locally at
                        // once.
                        if (contactListView.getChat(contactListView.screenWidth).chatType == 2) {
                            showAlert("Leave Room", 0, "Leaving");
                            connection.sendRequest((short) 753, contactListView.getChat(contactListView.screenWidth).roomName);
                        } else {
                            contactListView.closeChat();
                            menuState = 0;
                        }
                    }
                    repaint();
                    return;

                case 9:
                    int presence = 1;
                    // Item ids from Set Presence map to codes: 10 to 1, 11 to 4, 12 to 3 and 14 to
                    // 99; any other id keeps 1.
                    switch (listMenu.getItemId(listMenu.selectedIndex)) {
                        case 10:
                            presence = 1;
                            break;

                        case 11:
                            presence = 4;
                            break;

                        case 12:
                            presence = 3;
                            break;

                        case 14:
                            presence = 99;
                            break;

                        default:
                            break;
                    }
                    showAlert("Presence", 0, "Presence...");
                    connection.setPresence(presence);
                    return;

                case 25:
                    // Opens chatContact with the protocol for the picked text, matching the items
                    // the Chat branch added.
                    if (listMenu.getItemText(listMenu.selectedIndex).equals("chat"))
                        contactListView.openChat(chatContact, 1, 1);
                     else if (listMenu.getItemText(listMenu.selectedIndex).equals("chat"))
                        contactListView.openChat(chatContact, 4, 1);
                     else if (listMenu.getItemText(listMenu.selectedIndex).equals("Yahoo! chat"))
                        contactListView.openChat(chatContact, 6, 1);
                     else if (listMenu.getItemText(listMenu.selectedIndex).equals("chat"))
                        contactListView.openChat(chatContact, 5, 1);
                    repaint();
                    return;

                // The chosen network becomes current and its menu opens.
                case 27:
                    if (listMenu.getItemText(listMenu.selectedIndex).equals("MSN"))
                        network = 85;
                     else if (listMenu.getItemText(listMenu.selectedIndex).equals("Yahoo!"))
                        network = 86;
                     else if (listMenu.getItemText(listMenu.selectedIndex).equals("AIM"))
                        network = 87;
                    buildSignInMenu();
                    repaint();
                    return;

                // The first argument is the chat's username only for a chat without a room name;
                // the picked contact is the one invited.
                case 32:
                    showAlert("Invite", menuState, "Inviting user...");
                    connection.inviteToChat(contactListView.getChat(contactListView.screenWidth).roomName == null ? contactListView
                            .getChat(contactListView.screenWidth).getUsername() : null, listMenu.getItemText(listMenu.selectedIndex),
                            contactListView.getChat(contactListView.screenWidth).roomName);
                    return;

                case 31:
                    // Item 0 asks for a username in a box (action 38); any other item opens a
                    // private chat with that name, with attribute 57 set to it.
                    if (listMenu.selectedIndex == 0) {
                        actionState = 38;
                        showTextBox("Enter Username", "", 320, 0);
                        return;
                    }
                    Contact contact = new Contact(listMenu.getItemText(listMenu.selectedIndex), 1, 1, 0);
                    contact.setAttribute(57, listMenu.getItemText(listMenu.selectedIndex));
                    contactListView.openChat(contact, 1, 1);
                    menuState = 0;
                    repaint();
                    return;

                // Kicks the picked user from the open chat's room.
                case 30:
                    showAlert("Kick User", 0, "Request...");
                    connection.kickUser(listMenu.getItemText(listMenu.selectedIndex), contactListView.getChat(contactListView
                            .screenWidth).roomName);
                    return;

                case 35:
                    // Only the member list fetched for Add to Contact List (actionState 42) acts
                    // here; otherwise Select just repaints.
                    if (actionState == 42) {
                        currentScreen = new FormPanel(this, "Add mig33 contact", 4,
                                listMenu.getItemText(listMenu.selectedIndex));
                        screenId = 4;
                        menuState = 0;
                    }
                    repaint();
                    return;

                case 7:
                    // Value -1 is a room row and anything else an action: 1 reloads the list, 2
                    // opens search (34), 3 the create form (11), and 4 and 5 page forward and
                    // back.
                    if (listMenu.getItemValue(listMenu.selectedIndex) != -1) {
                        if (listMenu.getItemValue(listMenu.selectedIndex) == 1) {
                            roomSearchTerm = null;
                            showAlert("Rooms", 0, "Retrieving...");
                            connection.requestRooms(null, -1, null);
                        } else if (listMenu.getItemValue(listMenu.selectedIndex) == 2) {
                            screenId = 34;
                            menuState = 0;
                        } else if (listMenu.getItemValue(listMenu.selectedIndex) == 3) {
                            roomSearchTerm = null;
                            screenId = 11;
                            menuState = 0;
                        } else if (listMenu.getItemValue(listMenu.selectedIndex) == 4) {
                            showAlert("Rooms", 0, "Retrieving...");
                            // roomPage changes before the request: from page 1, value 4 asks for
                            // page 2, and value 5 on page 2 asks for page 1. The saved search term
                            // keeps paging inside a search.
                            connection.requestRooms(roomSearchTerm, ++roomPage, null);
                        } else if (listMenu.getItemValue(listMenu.selectedIndex) == 5) {
                            showAlert("Rooms", 0, "Retrieving...");
                            connection.requestRooms(roomSearchTerm, --roomPage, null);
                        }
                        repaint();
                    } else {
                        // The room is recorded in the recent list before join request 703; the
                        // progress popup returns to the room list (7).
                        addRecentEntry(listMenu.getItemText(listMenu.selectedIndex));
                        showAlert("Rooms", 7, "Join");
                        connection.sendRequest((short) 703, listMenu.getItemText(listMenu.selectedIndex));
                    }
                    return;

                default:
                    // Adds one item for each protocol the contact can be reached on. protocol
                    // tracks the last item added, so when only one item exists the chat opens
                    // directly with it. Example: with only the protocol-6 id online, protocol is 6
                    // and no picker appears.
                    if (itemText.compareTo("Chat") == 0) {
                        int protocol = 1;
                        chatContact = ContactList.getEntry(ContactList.getSelectedIndex());
                        listMenu = new MenuPanel(this, 25, "Chat", menuState);
                        if (chatContact.username != null && chatContact.userStatus != 99)
                            listMenu.addItem(-1, "chat", (byte) 1, null, -1);
                        if (msnChatEnabled && chatContact.msnName != null && chatContact.msnStatus != 99) {
                            listMenu.addItem(-1, "chat", (byte) 1, null, -1);
                            protocol = 4;
                        }
                        if (yahooChatEnabled && chatContact.yahooId != null && chatContact.yahooStatus != 99) {
                            listMenu.addItem(-1, "Yahoo! chat", (byte) 1, null, -1);
                            protocol = 6;
                        }
                        if (aimChatEnabled && chatContact.aimName != null && chatContact.aimStatus != 99) {
                            listMenu.addItem(-1, "chat", (byte) 1, null, -1);
                            protocol = 5;
                        }
                        // More than one choice opens the picker (25), which returns to this menu.
                        if (listMenu.getItemCount() > 1)
                            menuState = 25;
                         else
                            contactListView.openChat(chatContact, protocol, 1);
                        repaint();
                        return;
                    }
                    if (itemText.compareTo("View Details") == 0) {
                        chatContact = ContactList.getEntry(ContactList.getSelectedIndex());
                        currentScreen = new FormPanel(this, "Details", 9, null);
                        // Only text items (type 0) are filled, each by its label; a Username item
                        // is filled only when the contact has a username.
                        for (int item = 0; item < currentScreen.getItemCount(); item++) {
                            if (currentScreen.getItemType(item) != 0)
                                continue;
                            if (currentScreen.getLabel(item).compareTo("Display Name") == 0)
                                currentScreen.setValue(item, chatContact.displayName);
                             else if (currentScreen.getLabel(item).compareTo("Username") == 0
                                    && chatContact.username != null)
                                currentScreen.setValue(item, chatContact.username);
                             else if (currentScreen.getLabel(item).compareTo("Mobile Number") == 0)
                                currentScreen.setValue(item, chatContact.mobileNumber);
                             else if (currentScreen.getLabel(item).compareTo("Username") == 0)
                                currentScreen.setValue(item, chatContact.msnName);
                             else if (currentScreen.getLabel(item).compareTo("Yahoo! ID") == 0)
                                currentScreen.setValue(item, chatContact.yahooId);
                             else if (currentScreen.getLabel(item).compareTo("Username") == 0)
                                currentScreen.setValue(item, chatContact.aimName);
                        }

                        screenId = 9;
                        menuState = 0;
                        repaint();
                        return;
                    }
                    // Sign In maps networks 85, 86 and 87 to codes 2, 4 and 3 and sends 206 with
                    // the showOffline flag.
                    if (itemText.compareTo("Sign In") == 0) {
                        showAlert("...", menuState, (new StringBuffer("Connecting to ")).append(networkName()).toString());
                        connection.sendImCommand((short) 206, network == 85 ? 2 : network == 86 ? 4 : 3, 1, showOffline);
                        return;
                    }
                    if (itemText.compareTo("Sign Out") == 0) {
                        showAlert("Disconnect", menuState, (new StringBuffer("Disconnecting from ")).append(networkName())
                                .toString());
                        // Sign Out sends 302 with -1 and false in place of those values.
                        connection.sendImCommand((short) 302, network == 85 ? 2 : network == 86 ? 4 : 3, -1, false);
                        return;
                    }
                    // The room list is emptied, and the request carries the recent names from
                    // loadRecentEntries.
                    if (itemText.compareTo("Open Chat Rooms") == 0) {
                        roomSearchTerm = null;
                        rooms.removeAllElements();
                        showAlert("Rooms", 0, "Retrieving...");
                        connection.requestRooms(null, -1, loadRecentEntries());
                        return;
                    }
                    if (itemText.compareTo("Expand") == 0) {
                        synchronized (contactList) {
                            contactList.setCollapsed(false, ContactList.getSelectedIndex());
                        }
                        menuState = 0;
                        repaint();
                        return;
                    }
                    // Both Expand and Collapse change the list under its lock; Collapse also marks
                    // it dirty.
                    if (itemText.compareTo("Collapse") == 0) {
                        synchronized (contactList) {
                            contactList.setCollapsed(true, ContactList.getSelectedIndex());
                            ContactList.markDirty(true);
                        }
                        menuState = 0;
                        repaint();
                        return;
                    }
                    if (itemText.compareTo("Delete Contact") == 0) {
                        actionState = 21;
                        chatContact = ContactList.getEntry(ContactList.getSelectedIndex());
                        confirmScreen = new MenuPanel(this, 22, "Delete?", menuState);
                        // The confirmation adds a note on the wider effect when msnName or yahooId
                        // is set.
                        confirmScreen.setText((new StringBuffer("delete \"")).append(chatContact.displayName)
                                .append("\" from your contact list.").append(
                                        chatContact.msnName == null && chatContact.yahooId == null ? ""
                                                : "This will also delete this contact from your desktop IM.")
                                .toString());
                        menuState = 22;
                        repaint();
                        return;
                    }
                    if (itemText.compareTo("Delete Group") == 0) {
                        selectedContact = ContactList.getEntry(ContactList.getSelectedIndex());
                        // Only an empty group may be deleted, and never the last one; either
                        // refusal shows a warning that returns to the group menu (2).
                        if (selectedContact.memberCount == 0) {
                            if (contactList.getGroups().size() > 1) {
                                actionState = 22;
                                confirmScreen = new MenuPanel(this, 22, "Delete?", menuState);
                                confirmScreen
                                        .setText((new StringBuffer("delete \""))
                                                .append(selectedContact.groupName).append("\" from your contact list.")
                                                .toString());
                                menuState = 22;
                            } else {
                                showMessage(".", actionState, "Warning", 2, screenId, 21);
                            }
                        } else {
                            showMessage("Group must be empty.", actionState, "Warning", 2, screenId, 21);
                        }
                        repaint();
                        return;
                    }
                    // Exit logs out with command 300 behind a progress popup.
                    if (itemText.compareTo("Exit") == 0) {
                        showAlert("Logout", 0, "out...");
                        connection.sendCommand((short) 300);
                        return;
                    }
                    if (itemText.compareTo("About") == 0) {
                        screenId = 1;
                        menuState = 0;
                        repaint();
                        return;
                    }
                    if (itemText.compareTo("Make Call") == 0) {
                        // With phone enabled, opens a fresh call form: Destination Number comes
                        // from a type-1 contact's mobile number and Origin Number from
                        // originNumber. Without phone, a confirmation (actionState 23) leads to
                        // screen 41, with addAsContact set so that leaving it returns to the list.
                        if (phoneEnabled) {
                            boolean numberFilled = false;
                            screenId = 17;
                            menuState = 0;
                            currentScreen = new FormPanel(this, "Make Call", 17, null);
                            Contact selected = ContactList.getEntry(ContactList.getSelectedIndex());
                            for (int index = 0; index < currentScreen.getItemCount(); index++) {
                                if (currentScreen.getItemType(index) != 0)
                                    continue;
                                if (currentScreen.getLabel(index) != null
                                        && currentScreen.getLabel(index).equals("Destination Number")) {
                                    // Groups, rooms or contacts without a number leave Destination
                                    // blank and numberFilled false.
                                    if (selected.type != 1 || selected.mobileNumber == null)
                                        continue;
                                    currentScreen.setValue(index, selected.mobileNumber);
                                    numberFilled = true;
                                } else if (currentScreen.getLabel(index) != null
                                        && currentScreen.getLabel(index).equals("Origin Number")) {
                                    currentScreen.setValue(index, originNumber);
                                    if (numberFilled) {
                                        // When both numbers are filled, focus jumps to the next
                                        // type-5 item after Origin so Continue submits at once.
                                        // That item must exist, since the scan stops only there.
                                        // numberFilled is set only if Destination comes before
                                        // Origin.
                                        for (; currentScreen.getItemType(index) != 5; index++)
                                            ;
                                        currentScreen.setFocus(index);
                                    }
                                }
                            }

                        } else {
                            addAsContact = true;
                            confirmScreen = new MenuPanel(this, 22, "Info", menuState);
                            confirmScreen.setText(".");
                            menuState = 22;
                            actionState = 23;
                        }
                        repaint();
                        return;
                    }
                    if (itemText.compareTo("Add Contact") == 0) {
                        screenId = 3;
                        menuState = 0;
                        repaint();
                        return;
                    }
                    if (itemText.compareTo("Invite") == 0) {
                        screenId = 23;
                        menuState = 0;
                        repaint();
                        return;
                    }
                    // Add uses actionState 0, and Rename uses 10 with the selected group; both
                    // open a text box whose Continue sends the request.
                    if (itemText.compareTo("Add Group") == 0 || itemText.compareTo("Rename Group") == 0) {
                        if (itemText.compareTo("Add Group") == 0) {
                            actionState = 0;
                        } else if (itemText.compareTo("Rename Group") == 0) {
                            actionState = 10;
                            selectedContact = ContactList.getEntry(ContactList.getSelectedIndex());
                        }
                        menuState = 0;
                        showTextBox(itemText.equals("Add Group") ? "Group Name" : "New Group", "", 320, 0);
                        return;
                    }
                    if (itemText.compareTo("Send SMS") == 0) {
                        if (phoneEnabled) {
                            actionState = 1;
                            // The SMS text is asked for first; only a type-1 entry becomes
                            // chatContact, so its number can prefill the next box.
                            chatContact = selectedContact = null;
                            if (ContactList.getEntry(ContactList.getSelectedIndex()).type == 1)
                                chatContact = ContactList.getEntry(ContactList.getSelectedIndex());
                            menuState = 0;
                            showTextBox("SMS", "", 160, 0);
                        } else {
                            addAsContact = true;
                            actionState = 23;
                            confirmScreen = new MenuPanel(this, 22, "Info", menuState);
                            confirmScreen.setText(".");
                            menuState = 22;
                            repaint();
                        }
                        return;
                    }
                    // Row 3 shows the mode in use now and is refreshed each time Settings opens.
                    if (itemText.compareTo("Settings") == 0) {
                        menuState = 3;
                        settingsMenu.resetSelection();
                        settingsMenu.setItem(3, -1, "Current Conn.", (byte) 2, Main.connectionMode == Main.httpMode ?
                                "HTTP" : "TCP", -1);
                        repaint();
                        return;
                    }
                    // The picker returns to the contact menu; Finish then moves chatContact to the
                    // picked group.
                    if (itemText.compareTo("Move to Group") == 0) {
                        chatContact = ContactList.getEntry(ContactList.getSelectedIndex());
                        showGroupPicker("Add to Group", menuState);
                        menuState = 8;
                        repaint();
                        return;
                    }
                    // Item ids 10, 11, 12 and 14 are read back through getItemId by case 9.
                    if (itemText.compareTo("Set Presence") == 0) {
                        listMenu = new MenuPanel(this, 9, "Presence", 0);
                        listMenu.addItem(10, "Online", (byte) 1, null, -1);
                        listMenu.addItem(11, "Away", (byte) 1, null, -1);
                        listMenu.addItem(12, "Busy", (byte) 1, null, -1);
                        listMenu.addItem(14, "Appear Offline", (byte) 1, null, -1);
                        menuState = 9;
                        repaint();
                        return;
                    }
                    if (itemText.compareTo("Other IM") == 0) {
                        listMenu = new MenuPanel(this, 27, "IMs", 0);
                        listMenu.addItem(-1, "MSN", (byte) 1, null, -1);
                        listMenu.addItem(-1, "Yahoo!", (byte) 1, null, -1);
                        listMenu.addItem(-1, "AIM", (byte) 1, null, -1);
                        menuState = 27;
                        repaint();
                        return;
                    }
                    // Toggles Save: 1 becomes 0 and any other value becomes 1, then the store is
                    // read again for the row text.
                    if (itemText.compareTo("Save") == 0) {
                        writeSetting(1, readSetting(1) != 1 ? 1 : 0);
                        settingsMenu.setItem(0, -1, "Save", (byte) 1, readSetting(1) != 1 ? "OFF" : "ON", -1);
                        menuState = 3;
                        repaint();
                        return;
                    }
                    if (itemText.compareTo("Sound") == 0) {
                        // Sound toggles between 1 and 2, not 0, and only 1 reads ON. Example: a
                        // stored 2 becomes 1 and shows ON.
                        writeSetting(2, readSetting(2) == 1 ? 2 : 1);
                        settingsMenu.setItem(1, -1, "Sound", (byte) 1, readSetting(2) != 1 ? "OFF" : "ON", -1);
                        menuState = 3;
                        repaint();
                        return;
                    }
                    if (itemText.compareTo("My Account") == 0) {
                        buildMyAccountMenu();
                        repaint();
                        return;
                    }
                    if (itemText.compareTo("My Balance") == 0) {
                        showAlert("Balance", menuState, "Retrieving...");
                        connection.sendCommand((short) 901);
                        return;
                    }
                    if (itemText.compareTo("Change Password") == 0) {
                        screenId = 5;
                        menuState = 0;
                        repaint();
                        return;
                    }
                    if (itemText.compareTo("Recharge") == 0) {
                        screenId = 25;
                        menuState = 0;
                        repaint();
                        return;
                    }
                    // The confirmation returns to the network menu (24); Continue with actionState
                    // 30 clears that network's fields.
                    if (itemText.compareTo("Remove IM") == 0) {
                        actionState = 30;
                        confirmScreen = new MenuPanel(this, 22, "Remove IM", 24);
                        confirmScreen.setText((new StringBuffer("Removing ")).append(networkName()).append(
                                " IM will remove all ").append(networkName()).append(
                                " contacts as well as your login details for that messenger.").toString());
                        menuState = 22;
                        repaint();
                        return;
                    }
                    if (itemText.compareTo("Blocked") == 0) {
                        showAlert("Blocked", menuState, "Retrieving...");
                        connection.requestBlockedList();
                        return;
                    }
                    if (itemText.compareTo("Add/Edit IM") == 0) {
                        loginStep = 2;
                        // Without cached account details, they are fetched first with 905;
                        // otherwise the setup form opens with the stored login and password for
                        // the network, using empty strings for nulls.
                        if (accountRecord == null) {
                            showAlert("IM Details", menuState, "Retrieving...");
                            connection.sendCommand((short) 905);
                            return;
                        }
                        // Fields 15/16, 18/19 and 21/22 hold login and password for networks 85,
                        // 86 and 87.
                        if (network == 85) {
                            currentScreen = new FormPanel(this, "Setup", 22, "MSN");
                            currentScreen.setLoginFields(accountRecord.getString(15) != null ? accountRecord.getString(15) : "",
                                    accountRecord.getString(16) != null ? accountRecord.getString(16) : "");
                        } else if (network == 86) {
                            currentScreen = new FormPanel(this, "Yahoo! Setup", 22, "Yahoo!");
                            currentScreen.setLoginFields(accountRecord.getString(18) != null ? accountRecord.getString(18) : "",
                                    accountRecord.getString(19) != null ? accountRecord.getString(19) : "");
                        } else if (network == 87) {
                            currentScreen = new FormPanel(this, "Setup", 22, "AIM");
                            currentScreen.setLoginFields(accountRecord.getString(21) != null ? accountRecord.getString(21) : "",
                                    accountRecord.getString(22) != null ? accountRecord.getString(22) : "");
                        }
                        screenId = 22;
                        menuState = 0;
                        repaint();
                        return;
                    }
                    break;
            }
        } else {
            // Opens a fresh message box for the open chat, with Send as the main action and
            // actionState 7.
            if (command == writeCommand) {
                actionState = 7;
                menuState = 0;
                textBox = new TextBox("", "", 320, 0);
                textBox.addCommand(sendCommand);
                textBox.addCommand(backCommand);
                textBox.setCommandListener(this);
                textBox.setTitle("Write Message:");
                display.setCurrent(textBox);
                activeCommand = sendCommand;
                return;
            }
            if (command == continueCommand || command == sendCommand) {
                if (menuState > 0) {
                    // With a popup open, Continue finishes the popup's flow as chosen by
                    // actionState.
                    switch (actionState) {
                        case 14:
                            announcement = null;
                            menuState = 0;
                            actionState = 0;
                            checkLoginState(3);
                            break;

                        // Action 18 resumes login at step 1, or returns to the list when a
                        // phone-only action led here.
                        case 18:
                            if (!addAsContact) {
                                checkLoginState(1);
                            } else {
                                addAsContact = false;
                                screenId = 10;
                                menuState = 0;
                            }
                            break;

                        case 20:
                            checkLoginState(1);
                            break;

                        // Places the call with the numbers held in pendingMessage and
                        // pendingDestination.
                        case 29:
                            showAlert("Make Call", 0, "Request...");
                            connection.makeCall(pendingMessage, pendingDestination, 0);
                            break;

                        // Deletions send the stored id; the progress popup replaces the
                        // confirmation.
                        case 21:
                            showAlert("Delete Contact", 0, "Processing...");
                            connection.sendIdRequest((short) 406, chatContact.contactId);
                            return;

                        case 22:
                            showAlert("Delete Group", 0, "Processing...");
                            connection.sendIdRequest((short) 409, selectedContact.groupId);
                            return;

                        case 30:
                            // Removal sends empty login and password fields for the current
                            // network through saveImAccount, with loginStep 3.
                            loginStep = 3;
                            if (accountRecord == null)
                                accountRecord = new AccountRecord((short) 906);
                            if (network == 85) {
                                showAlert("Remove IM", menuState, "Removing");
                                accountRecord.addField(new RecordField(15, ""));
                                accountRecord.addField(new RecordField(16, ""));
                            } else if (network == 86) {
                                showAlert("Remove IM", menuState, "Removing");
                                accountRecord.addField(new RecordField(18, ""));
                                accountRecord.addField(new RecordField(19, ""));
                            } else if (network == 87) {
                                showAlert("Remove IM", menuState, "Removing");
                                accountRecord.addField(new RecordField(21, ""));
                                accountRecord.addField(new RecordField(22, ""));
                            }
                            connection.saveImAccount();
                            break;

                        // These popups simply close; 12 also returns to login.
                        case 12:
                        case 16:
                        case 26:
                        case 44:
                            menuState = 0;
                            if (actionState == 12)
                                screenId = 15;
                            break;

                        // Resends with the number in the box after a trailing '\0' is trimmed; an
                        // empty box does nothing.
                        case 15:
                            if (textBox.getString() != null && textBox.getString().length() > 0) {
                                trimTextBoxTerminator();
                                showAlert("Resend", 0, "Request...");
                                connection.sendRequest((short) 205, textBox.getString());
                            }
                            return;

                        case 19:
                            menuState = 3;
                            break;

                        case 35:
                            showAlert("Block User", 29, "Processing...");
                            connection.setUserBlocked(contactListView.getChat(contactListView.screenWidth).getUsername(), true);
                            break;

                        case 23:
                            screenId = 41;
                            menuState = 0;
                            break;

                        case 34:
                            buildMyAccountMenu();
                            break;

                        // Opens a private chat with the typed username in lowercase; an empty box
                        // does nothing.
                        case 38:
                            if (textBox.getString() == null || textBox.getString().length() <= 0)
                                break;
                            Contact contact = new Contact(textBox.getString().toLowerCase(), 1, 1, 0);
                            contact.setAttribute(57, textBox.getString().toLowerCase());
                            contactListView.openChat(contact, 1, 1);
                            display.setCurrent(this);
                            break;

                        // Info popups raised by showMessage with action 43 return to the state
                        // they were shown over.
                        case 43:
                            menuState = infoScreen.returnState;
                            break;

                        // Continue again with menuState 0 reaches the form submit. It sees
                        // actionState still 45 or 46 and now sends the real recharge or transfer
                        // instead of asking again.
                        case 45:
                        case 46:
                            menuState = 0;
                            commandAction(continueCommand, this);
                            break;
                    }
                    repaint();
                    return;
                }
                // Continue or Send on a TextBox; actionState tells which field or step the text
                // belongs to.
                if (display.getCurrent() == textBox) {
                    switch (actionState) {
                        default:
                            break;

                        // An empty name returns without leaving the box.
                        case 0:
                        case 10:
                            if (textBox.getString() != null && textBox.getString().length() > 0) {
                                if (actionState == 0) {
                                    showAlert("Add Group", 0, "Processing...");
                                    connection.addGroup(textBox.getString());
                                    return;
                                }
                                if (actionState == 10) {
                                    showAlert("Update", 0, "Processing...");
                                    connection.renameGroup(textBox.getString(), selectedContact.groupId);
                                }
                            }
                            return;

                        // Adds the text to the open chat, then routes it. Rooms go by roomName and
                        // chatType, contacts by the id for the chat's protocol plus the contact
                        // id, and others by username with -1. Empty text keeps the box open.
                        case 7:
                            String message = textBox.getString().trim();
                            if (message.length() > 0) {
                                synchronized (contactListView) {
                                    ProtocolTarget target = contactListView
                                            .getChat(contactListView.screenWidth);
                                    target.addMessage(0, ConnectionManager.credentials[0], message);
                                    // Protocol codes 1, 6, 5 and 4 each select a different id
                                    // getter on the chat target.
                                    if (target.roomName != null) {
                                        connection.sendRoomMessage((short) target.protocol, target.roomName, message, target.chatType);
                                    } else if (target.getContactId() != -1) {
                                        String recipient = null;
                                        switch (target.protocol) {
                                            case 1:
                                                recipient = target.getUsername();
                                                break;

                                            case 6:
                                                recipient = target.getYahooId();
                                                break;

                                            case 5:
                                                recipient = target.getAimName();
                                                break;

                                            case 4:
                                                recipient = target.getMsnName();
                                                break;
                                        }
                                        connection.sendMessage((short) target.protocol, recipient, target.getContactId(), message);
                                    } else if (target.getUsername() != null)
                                        connection.sendMessage((short) target.protocol, target.getUsername(), -1, message);
                                }
                                screenId = 6;
                                break;
                            }
                            return;

                        // The SMS text is kept in pendingMessage and a number box follows,
                        // prefilled from chatContact; constraint 3 is PHONENUMBER.
                        case 1:
                            pendingMessage = textBox.getString();
                            actionState = 2;
                            showTextBox("Mobile Number", chatContact == null || chatContact.mobileNumber == null ?
                                    "" : chatContact.mobileNumber, 320, 3);
                            return;

                        // Once the display name is entered and there is more than one group, the
                        // picker opens. Finish on screen 3 later reads this same box and
                        // pendingMessage, so both must stay unchanged until then. With one group
                        // the contact is added to it at once.
                        case 5:
                            if (showGroupPicker("Add to Group", menuState) > 1) {
                                menuState = 8;
                                break;
                            }
                            showAlert("Add Contact", 0, "Processing...");
                            connection
                                    .addContact(textBox.getString(), pendingMessage, null, null, null, null,
                                            groupPickerMenu.getItemValue(0), false);
                            return;

                        // Sends the saved SMS text (code 2) to the number in the box.
                        case 2:
                            if (textBox.getString() != null && textBox.getString().length() > 0) {
                                trimTextBoxTerminator();
                                showAlert("SMS", 0, "Sending..");
                                connection.sendMessage((short) 2, textBox.getString(), -1, pendingMessage);
                            }
                            return;

                        // Once the number is entered, it moves to pendingMessage and the
                        // display-name box follows.
                        case 4:
                            if (textBox.getString().length() > 0) {
                                trimTextBoxTerminator();
                                pendingMessage = textBox.getString();
                                actionState = 5;
                                showTextBox("Display Name", "", 320, 0);
                            }
                            return;

                        // Sends the activation code with request 204.
                        case 13:
                            if (textBox.getString() != null && textBox.getString().length() > 0) {
                                showAlert("Activate Account", 0, "Processing...");
                                connection.sendRequest((short) 204, textBox.getString());
                            }
                            break;

                        // Edits a form field in place; Username and Recipient username values are
                        // lowercased.
                        case 50:
                            if (!currentScreen.getLabel(currentScreen.focusIndex).equals("Username") &&
                                    !currentScreen.getLabel(currentScreen.focusIndex).equals("Recipient username"))
                                currentScreen.setValue(currentScreen.focusIndex, textBox.getString());
                             else
                                currentScreen.setValue(currentScreen.focusIndex, textBox.getString().toLowerCase());

                            break;

                        // Adds a contact by an IM id chosen by the focused label; the id is
                        // trimmed and no group is given (-1).
                        case 31:
                            if (textBox.getString() == null || textBox.getString().length() <= 0)
                                return;
                            if (currentScreen.getLabel(currentScreen.focusIndex).equals("MSN")) {
                                showAlert("Add Contact", 0, "Processing...");
                                connection
                                        .addContact(null, null, null, null, textBox.getString().trim(), null,
                                                -1, false);
                                return;
                            }
                            if (currentScreen.getLabel(currentScreen.focusIndex).equals("Yahoo!")) {
                                showAlert("Add Contact", 0, "Processing...");
                                connection
                                        .addContact(null, null, null, null, null, textBox.getString().trim(),
                                                -1, false);
                                return;
                            }
                            if (currentScreen.getLabel(currentScreen.focusIndex).equals("AIM")) {
                                showAlert("Add Contact", 0, "Processing...");
                                connection
                                        .addContact(null, null, null, textBox.getString().trim(), null, null,
                                                -1, false);
                                return;
                            }
                            return;

                        case 6:
                        case 8:
                        case 9:
                        case 11:
                        case 15:
                        case 24:
                        case 25:
                        case 27:
                            // Boxes titled Username store lowercase text; others first drop a
                            // trailing '\0'.
                            if (textBox.getTitle().equals("Username")) {
                                currentScreen.setValue(currentScreen.focusIndex, textBox.getString()
                                        .toLowerCase());
                            } else {
                                trimTextBoxTerminator();
                                currentScreen.setValue(currentScreen.focusIndex, textBox.getString());
                            }
                            break;
                    }
                    // Returns to the canvas after a field edit and redraws the form.
                    display.setCurrent(this);
                    repaint();
                    return;
                }
                // Continue on a form: label-driven items navigate, and anything else validates the
                // fields and submits by screenId.
                switch (screenId) {
                    case 3:
                    case 4:
                    case 5:
                    case 9:
                    case 11:
                    case 13:
                    case 14:
                    case 15:
                    case 17:
                    case 22:
                    case 23:
                    case 25:
                    case 27:
                    case 29:
                    case 30:
                    case 34:
                    case 38:
                    case 40:
                    case 41:
                        // A fresh error popup receives the first validation message; menuState 21
                        // shows it further down.
                        errorScreen = new MenuPanel(this, 21, "Error", 0);
                        // Help? asks for the help topic of the current screen: 17 uses 4, 30 uses
                        // 5, 11 uses 2, 34 uses 1, 27 uses 6, 38 uses 17 and 29 uses 3.
                        if (currentScreen.getLabel(currentScreen.focusIndex).compareTo("Help?") == 0) {
                            if (screenId == 17) {
                                showAlert("Make Call", 0, "Retrieving...");
                                connection.requestHelp(4);
                            } else if (screenId == 30) {
                                showAlert("Registration", 0, "Retrieving...");
                                connection.requestHelp(5);
                            } else if (screenId == 11) {
                                showAlert("Create", 0, "Retrieving...");
                                connection.requestHelp(2);
                            } else if (screenId == 34) {
                                showAlert("Search", 0, "Retrieving...");
                                connection.requestHelp(1);
                            } else if (screenId == 27) {
                                showAlert(".", 0, "Retrieving...");
                                connection.requestHelp(6);
                            } else if (screenId == 38) {
                                showAlert("Transfer credit", 0, "Retrieving...");
                                connection.requestHelp(17);
                            } else if (screenId == 29) {
                                showAlert("Credit Card", 0, "Retrieving...");
                                connection.requestHelp(3);
                            }
                        } else if (currentScreen.getLabel(currentScreen.focusIndex).equals("mig33")) {
                            screenId = 4;
                        } else if (currentScreen.getLabel(currentScreen.focusIndex).equals("Mobile Number")
                                && currentScreen.getItemType(currentScreen.focusIndex) == 5) {
                            actionState = 4;
                            showTextBox("Mobile Number", "", 320, 3);
                            return;
                        } else if (currentScreen.getLabel(currentScreen.focusIndex).equals("MSN")) {
                            actionState = 31;
                            showTextBox("Username", "", 320, 0);
                            return;
                        } else if (currentScreen.getLabel(currentScreen.focusIndex).equals("AIM")) {
                            actionState = 31;
                            showTextBox("Username", "", 320, 0);
                            return;
                        } else if (currentScreen.getLabel(currentScreen.focusIndex).equals("Yahoo!")
                                && screenId == 3) {
                            actionState = 31;
                            showTextBox("Yahoo! ID", "", 320, 0);
                            return;
                        } else if (currentScreen.getLabel(currentScreen.focusIndex).equals("..")) {
                            connectingFlag = true;
                            screenId = 42;
                            repaint();
                            return;
                        } else if (currentScreen.getLabel(currentScreen.focusIndex).equals("Enter Code")) {
                            actionState = 13;
                            showTextBox("Enter Code", "", 320, 2);
                            return;
                        } else if (currentScreen.getLabel(currentScreen.focusIndex).equals("Resend"))
                            screenId = 40;
                        else if (currentScreen.getLabel(currentScreen.focusIndex).equals("Remind me later")) {
                            if (!addAsContact)
                                checkLoginState(2);
                             else {
                                addAsContact = false;
                                screenId = 10;
                            }
                        } else if (currentScreen.getLabel(currentScreen.focusIndex)
                                .equals("Forgot Details"))
                            screenId = 14;
                         else if (currentScreen.getLabel(currentScreen.focusIndex)
                                .equals("Credit Card"))
                            screenId = 29;
                         else if (currentScreen.getLabel(currentScreen.focusIndex).equals("."))
                            screenId = 27;
                         else if (currentScreen.getLabel(currentScreen.focusIndex).equals("Register"))
                            screenId = 30;
                         else if (!currentScreen.getLabel(currentScreen.focusIndex)
                                .equals("Send Money")) {
                            // Collects values by label from text (type 0) and password (type 1)
                            // items; a required field left empty sets the error message and stops
                            // the loop. Checkbox items (type 6) are matched by value: TC must be
                            // checked and Share Mobile is read. Save and the others write their
                            // settings immediately, even if a later field fails.
                            boolean valid = true;
                            boolean shareNumber = false;
                            String username = null;
                            String password = null;
                            String mobileNumber = null;
                            String destinationNumber = null;
                            String fromNumber = null;
                            String cardNumber = null;
                            String expiryDate = null;
                            String cardDetail = null;
                            String newPassword = null;
                            String roomName = null;
                            String loginName = null;
                            String displayName = null;
                            String msnName = null;
                            String receiptNumber = null;
                            String amount = null;
                            String yahooId = null;
                            String serverHost = null;
                            String serverPort = null;
                            String aimName = null;
                            for (int item = 0; item < currentScreen.getItemCount(); item++) {
                                String label = currentScreen.getLabel(item);
                                String value = currentScreen.getValue(item);
                                // Empty text counts as no value.
                                boolean hasValue = value != null && value.length() > 0;
                                if (currentScreen.getItemType(item) == 0) {
                                    if (label.equals("Username") || label.equals("Recipient username")) {
                                        if (!hasValue) {
                                            valid = false;
                                            errorScreen
                                                    .setMessage((new StringBuffer(label)).append(" is required.")
                                                            .toString());
                                            break;
                                        }
                                        username = value;
                                        // On the login form the username is also the login name.
                                        if (screenId == 15)
                                            loginName = value;
                                    } else if (label.equals("Display Name") || label.equals(".")
                                            || label.equals("Your name")) {
                                        if (!hasValue) {
                                            valid = false;
                                            errorScreen
                                                    .setMessage((new StringBuffer(label)).append(" is required.")
                                                            .toString());
                                            break;
                                        }
                                        displayName = value;
                                    } else if (label.equals("Username")) {
                                        if (hasValue)
                                            loginName = value;
                                         else if (screenId != 9) {
                                            valid = false;
                                            errorScreen
                                                    .setMessage((new StringBuffer(label)).append(" is required.")
                                                            .toString());
                                            break;
                                        }
                                    } else if (label.equals(amountLabel)) {
                                        // Like the fields below it, this one may be empty only on
                                        // the details form (9).
                                        if (hasValue)
                                            amount = value;
                                         else if (screenId != 9) {
                                            valid = false;
                                            errorScreen
                                                    .setMessage((new StringBuffer(label)).append(" is required.")
                                                            .toString());
                                            break;
                                        }
                                    } else if (label.equals("Receipt number")) {
                                        if (hasValue)
                                            receiptNumber = value;
                                         else if (screenId != 9) {
                                            valid = false;
                                            errorScreen
                                                    .setMessage((new StringBuffer(label)).append(" is required.")
                                                            .toString());
                                            break;
                                        }
                                    } else if (label.equals("Username")) {
                                        if (hasValue)
                                            msnName = value;
                                    } else if (label.equals("Username")) {
                                        if (hasValue)
                                            aimName = value;
                                    } else if (label.equals("Yahoo! ID")) {
                                        if (hasValue)
                                            yahooId = value;
                                    } else if (label.equals("Password")) {
                                        if (!hasValue) {
                                            valid = false;
                                            errorScreen
                                                    .setMessage((new StringBuffer(label)).append(" is required.")
                                                            .toString());
                                            break;
                                        }
                                        password = value;
                                    } else if (label.equals("Mobile Number")) {
                                        if (hasValue)
                                            mobileNumber = value;
                                         else if (screenId != 9) {
                                            valid = false;
                                            errorScreen
                                                    .setMessage((new StringBuffer(label)).append(" is required.")
                                                            .toString());
                                            break;
                                        }
                                    } else if (label.equals("Destination Number")) {
                                        if (!hasValue) {
                                            valid = false;
                                            errorScreen
                                                    .setMessage((new StringBuffer(label)).append(" is required.")
                                                            .toString());
                                            break;
                                        }
                                        destinationNumber = value;
                                    } else if (label.equals("Origin Number")) {
                                        if (!hasValue) {
                                            valid = false;
                                            errorScreen
                                                    .setMessage((new StringBuffer(label)).append(" is required.")
                                                            .toString());
                                            break;
                                        }
                                        fromNumber = value;
                                    } else if (label.equals("Credit Card Number")) {
                                        if (!hasValue) {
                                            valid = false;
                                            errorScreen
                                                    .setMessage((new StringBuffer(label)).append(" is required.")
                                                            .toString());
                                            break;
                                        }
                                        cardNumber = value;
                                    } else if (label.equals("Expiry Date (MMYY)")) {
                                        if (!hasValue) {
                                            valid = false;
                                            errorScreen
                                                    .setMessage((new StringBuffer(label)).append(" is required.")
                                                            .toString());
                                            break;
                                        }
                                        expiryDate = value;
                                    } else if (label.equals(".")) {
                                        if (!hasValue) {
                                            valid = false;
                                            errorScreen
                                                    .setMessage((new StringBuffer(label)).append(" is required.")
                                                            .toString());
                                            break;
                                        }
                                        cardDetail = value;
                                    } else if (label.equals("New")) {
                                        if (!hasValue) {
                                            valid = false;
                                            errorScreen
                                                    .setMessage((new StringBuffer(label)).append(" is required.")
                                                            .toString());
                                            break;
                                        }
                                        newPassword = value;
                                    } else if (label.equals("Room") || label.equals("New")) {
                                        if (!hasValue) {
                                            valid = false;
                                            errorScreen
                                                    .setMessage((new StringBuffer(label)).append(" is required.")
                                                            .toString());
                                            break;
                                        }
                                        roomName = value;
                                    } else if (label.equals("Number")) {
                                        if (!hasValue) {
                                            valid = false;
                                            errorScreen
                                                    .setMessage((new StringBuffer(label)).append(" is required.")
                                                            .toString());
                                            break;
                                        }
                                        receiptNumber = value;
                                    } else if (label.equals("Server")) {
                                        if (!hasValue) {
                                            valid = false;
                                            errorScreen
                                                    .setMessage((new StringBuffer(label)).append(" is required.")
                                                            .toString());
                                            break;
                                        }
                                        serverHost = value;
                                    } else if (label.equals("Port")) {
                                        if (!hasValue) {
                                            valid = false;
                                            errorScreen
                                                    .setMessage((new StringBuffer(label)).append(" is required.")
                                                            .toString());
                                            break;
                                        }
                                        serverPort = value;
                                    }
                                    continue;
                                }
                                // Password items require a value on every form.
                                if (currentScreen.getItemType(item) == 1) {
                                    if (label.equals("Password")) {
                                        if (!hasValue) {
                                            valid = false;
                                            errorScreen
                                                    .setMessage((new StringBuffer(label)).append(" is required.")
                                                            .toString());
                                            break;
                                        }
                                        password = value;
                                        if (screenId == 15)
                                            password = value.toString();
                                    }
                                    continue;
                                }
                                // Only checkboxes (type 6) remain, identified by getValue.
                                if (currentScreen.getItemType(item) != 6)
                                    continue;
                                if (value.equals("TC")) {
                                    if (!currentScreen.isChecked(item)) {
                                        valid = false;
                                        errorScreen
                                                .setMessage(".");
                                        break;
                                    }
                                    continue;
                                }
                                if (value.equals("Share Mobile")) {
                                    shareNumber = currentScreen.isChecked(item);
                                    continue;
                                }
                                // Save writes setting 1 and refreshes the Settings row at once.
                                if (value.equals("Save")) {
                                    writeSetting(1, currentScreen.isChecked(item) ? 1 : 0);
                                    settingsMenu.setItem(0, -1, "Save", (byte) 1, readSetting(1) != 1 ? "OFF"
                                            : "ON", -1);
                                    continue;
                                }
                                // Checkbox labels map to setting keys 4, 5 and 7 for the three
                                // networks; any other label writes key 6, and Show offline also
                                // updates the flag. Example: a checked box labelled Show offline
                                // writes 1 to key 6.
                                int settingKey = label.equals("MSN") ? 4 : label.equals("Yahoo!") ? 5 : label
                                        .equals("AIM") ? 7 : 6;
                                writeSetting(settingKey, currentScreen.isChecked(item) ? 1 : 0);
                                if (label.equals("Show offline"))
                                    showOffline = currentScreen.isChecked(item);
                            }

                            // All fields passed; each screen sends its request behind a progress
                            // popup.
                            if (valid) {
                                switch (screenId) {
                                    case 15:
                                        showAlert("Login", 0, "..");
                                        connection.login(loginName, password);
                                        break;

                                    case 22:
                                        // The setup form stores login, password and a zero byte in
                                        // the network's three fields before saving.
                                        if (accountRecord == null)
                                            accountRecord = new AccountRecord((short) 906);
                                        if (network == 85) {
                                            showAlert("Setup", menuState, "Processing...");
                                            accountRecord.addField(new RecordField(15, username));
                                            accountRecord.addField(new RecordField(16, password));
                                            accountRecord.addField(new RecordField(17, (byte) 0));
                                        } else if (network == 86) {
                                            showAlert("Yahoo! Setup", menuState, "Processing...");
                                            accountRecord.addField(new RecordField(18, username));
                                            accountRecord.addField(new RecordField(19, password));
                                            accountRecord.addField(new RecordField(20, (byte) 0));
                                        } else if (network == 87) {
                                            showAlert("Setup", menuState, "Processing...");
                                            accountRecord.addField(new RecordField(21, username));
                                            accountRecord.addField(new RecordField(22, password));
                                            accountRecord.addField(new RecordField(23, (byte) 0));
                                        }
                                        connection.saveImAccount();
                                        break;

                                    case 23:
                                        showAlert("Invite", 0, "Processing...");
                                        connection.inviteFriend(mobileNumber, displayName);
                                        break;

                                    case 4:
                                        // The username and the Share Mobile choice are kept for
                                        // the Finish handler in case the group picker opens.
                                        pendingMessage = loginName;
                                        addAsContact = shareNumber;
                                        if (showGroupPicker("Add to Group", menuState) > 1) {
                                            menuState = 8;
                                            repaint();
                                            break;
                                        }
                                        showAlert("Add Contact", 0, "Processing...");
                                        connection
                                                .addContact(null, null, loginName, null, null, null,
                                                        groupPickerMenu.getItemValue(0), shareNumber);
                                        break;

                                    case 17:
                                        showAlert("Make Call", 0, "Retrieving...");
                                        connection.makeCall(fromNumber, destinationNumber, 1);
                                        break;

                                    case 27:
                                        showAlert(".", 0, "Processing...");
                                        connection.recharge(5, null, null, null, null, null, null,
                                                receiptNumber);
                                        break;

                                    case 9:
                                        showAlert("Update Details", 0, "Processing...");
                                        connection.updateContact(displayName, mobileNumber, loginName, msnName,
                                                yahooId, aimName, chatContact.contactId,
                                                chatContact.groupId);
                                        break;

                                    case 11:
                                        showAlert("Create", 0, "Processing...");
                                        connection.sendRequest((short) 705, roomName);
                                        break;

                                    case 38:
                                        // Transfer runs in two phases: the first press asks for
                                        // confirmation with last argument 1 and sets 46, and
                                        // Continue on that popup comes back here and sends 2. The
                                        // amount is multiplied by 100, so 5 sends 500.
                                        if (actionState == 46) {
                                            showAlert("Transfer credit", 0, "Transfer..");
                                            connection.transferCredit(username, Integer.parseInt(amount) * 100, 2);
                                            break;
                                        }
                                        actionState = 46;
                                        showAlert("Transfer credit", 0, "Acquiring confirmation...");
                                        connection.transferCredit(username, Integer.parseInt(amount) * 100, 1);
                                        break;

                                    case 29: {
                                        // amountCode depends on the focused label and stays ""
                                        // when none matches.
                                        String amountCode = "";
                                        if (currentScreen.getLabel(currentScreen.focusIndex).equals("."))
                                            amountCode = "1000";
                                         else if (currentScreen.getLabel(currentScreen.focusIndex).equals(
                                                "."))
                                            amountCode = "2000";
                                         else if (currentScreen.getLabel(currentScreen.focusIndex).equals(
                                                ".")) amountCode = "5000";
                                        // As with transfer, the first press sets 45 and shows a
                                        // confirmation quoting amountCode / 100, so 2000 reads 20;
                                        // Continue on it comes back and sends recharge type 3.
                                        if (actionState == 45) {
                                            showAlert("Recharge", 0, "Processing...");
                                            connection.recharge(3, cardNumber, expiryDate, amountCode, cardDetail,
                                                    displayName, null, null);
                                        } else {
                                            actionState = 45;
                                            confirmScreen = new MenuPanel(this, 22, "Confirm", 0);
                                            confirmScreen
                                                    .setText((new StringBuffer(".")).append(Integer.parseInt(amountCode) / 100)
                                                            .append(" through credit card.").toString());
                                            menuState = 22;
                                        }
                                        break;
                                    }

                                    case 34:
                                        listMenu = null;
                                        // The term is kept so that paging stays inside this
                                        // search.
                                        roomSearchTerm = roomName;
                                        showAlert("Search", 0, "Retrieving...");
                                        connection.requestRooms(roomName, -1, null);
                                        break;

                                    case 14:
                                        showAlert("Forgot Details", 0, "Request...");
                                        connection.forgotDetails(mobileNumber);
                                        break;

                                    case 13:
                                        // Manual server: switches to TCP mode with the typed host
                                        // and port, then tests with command 2.
                                        Main.connectionMode = Main.tcpMode;
                                        ServerConfig.host = serverHost;
                                        ServerConfig.port = serverPort;
                                        showAlert("Ping", 0, "Testing..");
                                        connection.sendCommand((short) 2);
                                        break;

                                    case 30:
                                        showAlert("Registration", 0, "Registering User...");
                                        connection.register(username, password, mobileNumber);
                                        break;

                                    case 40:
                                        showAlert("Resend", 0, "Processing...");
                                        connection.sendRequest((short) 205, mobileNumber);
                                        break;

                                    case 5:
                                        showAlert("Change Password", 0, "password...");
                                        connection.changePassword(password, newPassword);
                                        break;
                                }
                            } else {
                                // The error popup built above shows the first missing field.
                                menuState = 21;
                            }
                        } else {
                            showAlert("Recharge", 0, "Retrieving...");
                            connection.requestHelp(16);
                        }
                        repaint();
                        return;

                    case 20:
                        // The account form leads to Recharge (25), or for any other item to
                        // Transfer credit (38).
                        screenId = currentScreen.getLabel(currentScreen.focusIndex).equals("Recharge") ?
                                25 : 38;
                        repaint();
                        return;

                    default:
                        return;

                    case 8:
                        // Allow reads both checkboxes, each starting true and cleared when
                        // unchecked. With more than one group the picker opens, and Finish accepts
                        // into the picked group.
                        if (requestScreen.getLabel(requestScreen.focusIndex).equals("Allow")) {
                            addAsContact = true;
                            shareMobile = true;
                            for (int item = 0; item < requestScreen.getItemCount(); item++)
                                if (requestScreen.getItemType(item) == 6)
                                    if (requestScreen.getValue(item).equals("Add to Contact List")) {
                                        if (!requestScreen.isChecked(item))
                                            addAsContact = false;
                                    } else if (requestScreen.getValue(item).equals("Share Mobile")
                                            && !requestScreen.isChecked(item))
                                        shareMobile = false;

                            if (showGroupPicker("Add to Group", menuState) > 1) {
                                menuState = 8;
                                display.setCurrent(this);
                                repaint();
                                return;
                            }
                            showAlert("Accept Contact", 0, "Processing...");
                            connection.acceptContact(pendingRequests.firstElement().toString(), addAsContact,
                                    shareMobile, groupPickerMenu.getItemValue(0));
                            return;
                        }
                        // Reject sends 414 for the request at index 0.
                        if (requestScreen.getLabel(requestScreen.focusIndex).equals("Reject")) {
                            showAlert("Request", 0, "Processing...");
                            connection.sendRequest((short) 414, pendingRequests.firstElement().toString());
                            return;
                        }
                        break;

                    case 42:
                        // Manual opens the server form (13). HTTP is stored as setting 10, while
                        // any other choice sets TCP without storing it; all of them then test with
                        // command 2.
                        if (currentScreen.getLabel(currentScreen.focusIndex).equals("Manual")) {
                            screenId = 13;
                            repaint();
                            return;
                        }
                        if (currentScreen.getLabel(currentScreen.focusIndex).equals("HTTP")) {
                            Main.connectionMode = Main.httpMode;
                            writeSetting(10, Main.connectionMode);
                        } else {
                            Main.connectionMode = Main.tcpMode;
                        }
                        showAlert("..", 0, "..");
                        connection.sendCommand((short) 2);
                        return;

                    case 43:
                        // Login opens 15 and Registration 30; any other item only repaints.
                        String choice = currentScreen.getLabel(currentScreen.focusIndex);
                        if (choice.equals("Login")) {
                            screenId = 15;
                        } else if (currentScreen.getLabel(currentScreen.focusIndex).equals("Registration")) {
                            screenId = 30;
                        }
                        repaint();
                        return;
                }
            } else if (command == finishCommand) {
                // Finish on the group picker completes the flow that opened it, chosen by screenId
                // and using the picked group's value. On 3 it adds by number from the last box, on
                // 10 it moves chatContact, on 4 it adds by username and on 8 it accepts the
                // request.
                if (screenId == 3) {
                    if (currentScreen.getLabel(currentScreen.focusIndex).equals("Mobile Number")) {
                        showAlert("Add Contact", 8, "Processing...");
                        connection.addContact(textBox.getString(), pendingMessage, null, null, null, null,
                                groupPickerMenu.getItemValue(groupPickerMenu.selectedIndex), false);
                        return;
                    }
                } else {
                    if (screenId == 10) {
                        showAlert("Move to Group", 8, "Processing...");
                        connection.moveContact(chatContact.contactId, groupPickerMenu.getItemValue(groupPickerMenu.selectedIndex));
                        return;
                    }
                    if (screenId == 4) {
                        showAlert("Add Contact", 0, "Processing...");
                        connection.addContact(null, null, pendingMessage, null, null, null,
                                groupPickerMenu.getItemValue(groupPickerMenu.selectedIndex), addAsContact);
                        return;
                    }
                    if (screenId == 8) {
                        showAlert("Accept Contact", 0, "Processing...");
                        connection.acceptContact(pendingRequests.firstElement().toString(), addAsContact, shareMobile,
                                groupPickerMenu.getItemValue(groupPickerMenu.selectedIndex));
                        return;
                    }
                }
            } else if (command == editCommand) {
                // actionState 50 marks a plain field edit unless a case below replaces it.
                actionState = 50;
                switch (screenId) {
                    case 4:
                    case 9:
                    case 15:
                    case 22:
                    case 30:
                        // Text (0) and password (1) items open a box, checkboxes toggle in place,
                        // and other item types do nothing.
                        if (currentScreen.getItemType(currentScreen.focusIndex) != 0
                                && currentScreen.getItemType(currentScreen.focusIndex) != 1) {
                            if (currentScreen.getItemType(currentScreen.focusIndex) == 6) {
                                currentScreen.setChecked(currentScreen.focusIndex,
                                        !currentScreen.isChecked(currentScreen.focusIndex));
                                repaint();
                                return;
                            }
                            break;
                        }
                        // Details, login and setup use actions 11, 9 and 25, whose Continue
                        // lowercases only a box titled Username; forms 4 and 30 keep 50.
                        if (screenId == 9)
                            actionState = 11;
                         else if (screenId == 15)
                            actionState = 9;
                         else if (screenId == 22)
                            actionState = 25;
                        // Mobile Number gets PHONENUMBER (3); Password gets PASSWORD (65536),
                        // except on registration (30) where it stays unmasked; other fields get
                        // ANY (0).
                        showTextBox(currentScreen.getLabel(currentScreen.focusIndex), currentScreen
                                .getValue(currentScreen.focusIndex) != null ? currentScreen
                                .getValue(currentScreen.focusIndex) : "", 320,
                                currentScreen.getLabel(currentScreen.focusIndex).equals("Mobile Number") ? 3
                                        : currentScreen.getLabel(currentScreen.focusIndex).equals("Password")
                                                && screenId != 30 ? 65536 : 0);
                        return;

                    // On the request form, Edit toggles the focused checkbox.
                    case 8:
                        requestScreen.setChecked(requestScreen.focusIndex, !requestScreen.isChecked(requestScreen.focusIndex));
                        repaint();
                        return;

                    default:
                        // Other forms edit with actionState 27. The constraint is 3
                        // PHONENUMBER, 2 NUMERIC, 0 ANY. On 29, every field except "." and Credit
                        // Card Number is numeric; on 38, every field except Recipient username; on
                        // 13, only Port.
                        actionState = 27;
                        int constraint = 0;
                        // Invite marks only its Mobile Number field as a phone number.
                        if (screenId == 23) {
                            if (currentScreen.getLabel(currentScreen.focusIndex).equals("Mobile Number"))
                                constraint = 3;
                        } else if (screenId == 17) {
                            // Call-form fields are phone numbers edited with action 6, so Back
                            // from the box returns to the call form.
                            actionState = 6;
                            constraint = 3;
                        } else if (screenId == 29) {
                            if (!currentScreen.getLabel(currentScreen.focusIndex).equals(".")
                                    && !currentScreen.getLabel(currentScreen.focusIndex).equals(
                                    "Credit Card Number"))
                                constraint = 2;
                        } else if (screenId == 40) {
                            actionState = 15;
                            constraint = 3;
                        } else if (screenId == 14) {
                            actionState = 24;
                            constraint = 3;
                        } else if (screenId == 38 ? !currentScreen.getLabel(currentScreen.focusIndex).equals(
                                "Recipient username")
                                : screenId == 13
                                        && currentScreen.getLabel(currentScreen.focusIndex).equals("Port"))
                            constraint = 2;
                        showTextBox(currentScreen.getLabel(currentScreen.focusIndex), currentScreen
                                .getValue(currentScreen.focusIndex) != null ? currentScreen
                                .getValue(currentScreen.focusIndex) : "", 320, constraint);
                        return;
                }
            } else if (command == exitCommand) {
                // Exit quits only from login (15) or connection choice (42); elsewhere it logs out
                // with command 300 first.
                if (screenId == 15 || screenId == 42) {
                    midlet.quit();
                } else {
                    showAlert("Logout", 0, "out...");
                    connection.sendCommand((short) 300);
                }
            }
        }
    }

    /**
     * Creates a new box each time, so the removeCommand calls find nothing to remove. MIDP's
     * TextBox constructor throws IllegalArgumentException if the initial text is longer than maxSize
     * or not allowed by constraints, for example a prefilled number under PHONENUMBER.
     */
    private void showTextBox(String title, String text, int maxSize, int constraints) {
        textBox = new TextBox(title, text, maxSize, constraints);
        textBox.setCommandListener(this);
        textBox.removeCommand(editCommand);
        textBox.removeCommand(finishCommand);
        textBox.removeCommand(sendCommand);
        // The box's main action is Continue, and its listener is this canvas, so every box reaches
        // commandAction.
        textBox.addCommand(continueCommand);
        textBox.addCommand(backCommand);
        display.setCurrent(textBox);
        activeCommand = continueCommand;
    }

    /**
     * Game actions from MIDP Canvas: 6 DOWN, 1 UP, 8 FIRE, 5 RIGHT, 2 LEFT. Cases that break reach
     * the repaint at the end; those that return either repaint themselves or need no repaint.
     */
    public final void keyPressed(int keyCode) {
        switch (getGameAction(keyCode)) {
            case 6:
                // With a popup open, up and down move its selection.
                if (menuState > 0) {
                    getActiveMenu().selectNext();
                    break;
                }
                switch (screenId) {
                    case 1:
                    case 12:
                    case 18:
                    case 26:
                    case 28:
                    case 35:
                    case 36:
                    case 37:
                    case 39:
                        requestScreen.scrollDown();
                        repaint();
                        return;

                    case 6:
                        // Only the content area is repainted, and only when the chat actually
                        // scrolled.
                        if (contactListView.getChat(contactListView.screenWidth).scrollDown())
                            repaint(0, contentTop, screenWidth, screenHeight - contentTop);
                        return;

                    case 10:
                        contactList.scrollDown();
                        repaint(0, contentTop, screenWidth, screenHeight - contentTop);
                        return;

                    default:
                        // Forms move focus; screen 8 uses the request form.
                        FormPanel formPanel = screenId != 8 ? currentScreen : requestScreen;
                        formPanel.focusNext();
                        repaint();
                        return;
                }

            case 1:
                if (menuState > 0) {
                    getActiveMenu().selectPrevious();
                    break;
                }
                switch (screenId) {
                    case 1:
                    case 12:
                    case 18:
                    case 26:
                    case 28:
                    case 35:
                    case 36:
                    case 37:
                    case 39:
                        requestScreen.scrollUp();
                        repaint();
                        return;

                    case 6:
                        if (contactListView.getChat(contactListView.screenWidth).scrollUp())
                            repaint(0, contentTop, screenWidth, screenHeight - contentTop);
                        return;

                    case 10:
                        contactList.scrollUp();
                        repaint(0, contentTop, screenWidth, screenHeight - contentTop);
                        return;

                    default:
                        FormPanel formPanel = screenId != 8 ? currentScreen : requestScreen;
                        formPanel.focusPrevious();
                        repaint();
                        return;
                }

            case 8:
                // FIRE on the list opens the entry's menu and at once selects its first item, so
                // it chats, expands or collapses, or opens rooms; a disabled first item leaves the
                // menu open.
                if (screenId == 10 && menuState == 0) {
                    if (ContactList.getEntry(ContactList.getSelectedIndex()).type == 3) {
                        menuState = 10;
                        roomsMenu.resetSelection();
                    } else if (ContactList.getEntry(ContactList.getSelectedIndex()).type == 1) {
                        menuState = 1;
                        chatMenu.resetSelection();
                    } else if (ContactList.getEntry(ContactList.getSelectedIndex()).type == 0) {
                        menuState = 2;
                        groupMenu.resetSelection();
                    }
                    commandAction(menuCommand, this);
                    commandAction(selectCommand, this);
                    return;
                }
                // Elsewhere, FIRE runs whatever paint or showTextBox made the main action.
                if (activeCommand != null)
                    commandAction(activeCommand, this);
                return;

            case 5:
                // Right and left switch chats with 2 and 1, only on the list or a chat with no
                // popup open.
                if (menuState == 0 && (screenId == 10 || screenId == 6))
                    contactListView.switchChat(2);
                 else
                    return;
                break;

            case 2:
                if (menuState == 0 && (screenId == 10 || screenId == 6))
                    contactListView.switchChat(1);
                 else
                    return;
                break;

            default:
                // On the list, number keys 3 and 9 page up and down, and 1 and 7 jump to the first
                // and last entry (key codes 51, 57, 49, 55).
                if (menuState == 0 && screenId == 10) {
                    if (keyCode == 51)
                        contactList.pageUp();
                     else if (keyCode == 57)
                        contactList.pageDown();
                     else if (keyCode == 49)
                        contactList.jumpToFirst();
                     else if (keyCode == 55)
                        contactList.jumpToLast();
                    break;
                }
                return;
        }
        repaint();
    }

    /**
     * Maps menuState to its panel; every state not listed here, such as 7, 9 and 24 to 35, uses
     * listMenu, which each builder replaces.
     */
    private MenuPanel getActiveMenu() {
        if (menuState == 0)
            return null;
        if (menuState == 3)
            return settingsMenu;
        if (menuState == 1)
            return chatMenu;
        if (menuState == 2)
            return groupMenu;
        if (menuState == 8)
            return groupPickerMenu;
        if (menuState == 10)
            return roomsMenu;
        if (menuState == 21)
            return errorScreen;
        if (menuState == 20)
            return infoScreen;
        if (menuState == 22)
            return confirmScreen;
        if (menuState == 23)
            return noticeScreen;
        else
            return listMenu;
    }

    /**
     * Draws a 4-row black triangle with its apex at (x, y), rows 2, 4, 6 and 8 pixels wide.
     * Example: x=10, y=5 draws x 10 to 11 on row 5 and x 7 to 14 on row 8.
     */
    public static void drawUpArrow(Graphics g, int x, int y) {
        g.setColor(0, 0, 0);
        for (int k = 0; k < 4; k++) {
            g.drawLine(x, y, (x + 1) + (k << 1), y);
            x--;
            y++;
        }

    }

    /**
     * Mirror of the up arrow: the 8-pixel row starts at (x, y) and the rows narrow to 2 pixels, 3
     * rows lower.
     */
    public static void drawDownArrow(Graphics g, int x, int y) {
        g.setColor(0, 0, 0);
        for (int k = 3; k >= 0; k--) {
            g.drawLine(x, y, (x + 1) + (k << 1), y);
            x++;
            y++;
        }

    }

    // Blinks the header while busy, otherwise waits to be notified.
    public final void run() {
        // While busy, toggles blinkOn and repaints only the header strip every 750 ms. Otherwise
        // it waits up to 30 s or until addBusy notifies; busy is checked again under the lock, so
        // an addBusy between the check and the wait is not missed. The loop never ends, so the
        // thread lives as long as the app.
        do {
            if (busy) {
                blinkOn = !blinkOn;
                // Only the header strip is repainted, so the list and chat are not redrawn on each
                // blink.
                repaint(0, 0, screenWidth, contentTop);
                try {
                    Thread.sleep(750L);
                } catch (Exception ex) {
                }
            } else {
                synchronized (this) {
                    try {
                        if (!busy)
                            wait(30000L);
                    } catch (Exception ex) {
                    }
                }
            }
        } while (true);
    }
}
