/*
 * Drives the client's whole interface on one Canvas. paint() chooses what to draw from the integer
 * fields screenState and menuState, and after drawing it rebuilds the soft-key commands to match
 * them. commandAction() and keyPressed() are the input side: they change screenState, menuState
 * and the static inputMode, open TextBox editors through showTextInput(), and hand network work to
 * a ConnectionThread, usually right after showWaitDialog() has put up a wait popup as menu 23.
 * inputMode records which step of a multi-step entry the next Continue, Send or Back belongs to,
 * so each path that opens an editor or a confirmation sets it first. Simple settings and recent
 * room names are kept in RecordStores, and a second thread started by the constructor blinks the
 * busy indicator while beginBusy() calls outnumber endBusy() calls.
 */
package bdme.form;

import bdme.form.com.projectgoth.Roshan.Main;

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
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

// mig33 main screen
//
public final class MainScreen extends Canvas implements CommandListener, Runnable {

    // Keys for readSettingInt() and writeSettingInt() database records
    private final static int LOGIN_DETAILS_SAVED = 1;
    private final static int SOUND_ON = 2;
    private final static int MSN_DETAILS = 4;
    private final static int YAHOO_DETAILS = 5;
    private final static int SHOW_OFFLINE = 6;
    private final static int AIM_DETAILS = 7;
    /**
     * CONNECTION_TYPE is handled unlike the other keys: readSettingInt returns -1 while its store
     * is empty and writes nothing, and writeSettingInt adds its first record instead of
     * overwriting record 1.
     */
    private final static int CONNECTION_TYPE = 10;

    // Login states
    private final static int LOGIN_MIG33 = 1;
    /**
     * The three network login states are consecutive (85, 86, 87). handleReconnect relies on that
     * when it tests loginState <= LOGIN_YAHOO and loginState <= LOGIN_AIM, so the networks are
     * tried in that order.
     */
    private final static int LOGIN_MSN = 85;
    private final static int LOGIN_YAHOO = 86;
    private final static int LOGIN_AIM = 87;

    // Screen states
    private final static int SHOW_CHAT = 6;
    /**
     * 6 and 10 are the two chat views, drawn by chatPanel and the contact list. paint draws every
     * other screenState value through a FormScreen, either currentForm or requestForm.
     */
    private final static int SHOW_CHAT_LIST = 10;

    /**
     * Any positive menuState means an overlay is open. paint then offers only menu commands,
     * keyPressed moves the overlay's selection, and getActiveMenu maps the value to a MenuPanel.
     */
    private final static int MENU_NONE = 0;

    /**
     * These are static and set only in the constructor. headerHeight is the font baseline plus 4,
     * and contentHeight is the rest of the canvas below the header.
     */
    public static int screenWidth;
    public static int screenHeight;
    public static int headerHeight;
    public static int contentHeight;

    // Pending contact requests
    public Vector pendingRequests = new Vector();

    private Main mainMidlet;

    public ChatPanel chatPanel = null;
    private ContactList contacts = null;

    /**
     * paint() rebuilds currentForm whenever it is null or its screenId differs from screenState,
     * so values typed into a form survive repaints until the state changes. Setting it to null
     * forces a fresh, empty form on the next paint.
     */
    public FormScreen currentForm = null;
    /**
     * Holds the request and read-only screens (1, 8, 12, 18, 26, 28, 35–37, 39) that paint draws
     * instead of currentForm. currentForm stays intact while they are shown; for example, closing
     * state 18 returns to currentForm.screenId.
     */
    public FormScreen requestForm = null;
    /**
     * Captured when a menu action starts (delete, rename, move, SMS, details). The later
     * confirmation, picker or text-box step then acts on the entry chosen at that moment rather
     * than on the current list selection.
     */
    public Contact selectedGroup;
    public Contact selectedContact;

    /**
     * Only cleared in this class, before Open Chat Rooms. showRooms reads each element as a
     * ProfileRecord, using string field 1 as the row label and int fields 4 and 3 as its
     * right-hand text.
     */
    public Vector roomList = new Vector();

    /**
     * Counts nested beginBusy calls. busy stays true until endBusy has been called as many times,
     * and the blink loop in run() only reads busy.
     */
    public int busyCount = 0;
    public boolean busy = false;
    /**
     * Selects which network the IM menus, setup form and sign-in steps refer to. LOGIN_MIG33 is
     * only the starting value, and getNetworkName returns null for it.
     */
    public int loginState = LOGIN_MIG33;
    // origin number to make a call from
    public static String originNumber;
    // Whether the account is authenticated
    public static boolean loggedIn;
    // Whether chat is available on each IM network
    public static boolean msnChat = false;
    public static boolean yahooChat = false;
    public static boolean aimChat = false;
    // Determines if msn, yahoo and aim are setup
    public static boolean msnSetUp = false;
    public static boolean yahooSetUp = false;
    public static boolean aimSetUp = false;
    // Show offline contacts
    public static boolean showOffline = false;
    // A string representation of the server's announcement
    public static String announcement = null;
    /**
     * When non-null, the next paint turns it into an info box and clears it, unless the text box
     * is on screen. A queued contact request takes priority in that same paint.
     */
    public static String pendingInfo = null;
    public static String pendingStatus = null;
    public static String pendingNote = null;
    /**
     * Page number passed to loadRooms. showRooms resets it to 1, and room-menu items of type 4 and
     * 5 increment or decrement it before the request is sent.
     */
    public int roomPage = 1;
    /**
     * Search text reused when paging through rooms; null means the unfiltered list. A search
     * submit sets it, and More Rooms, Create and Open Chat Rooms clear it.
     */
    private String roomSearch;
    // Track steps for connecting to a server
    public int connectStep = 0;
    /**
     * Runs run(), the busy-icon blinker. It is started as the constructor's last step, once every
     * field it touches exists.
     */
    private Thread workerThread;
    // Cache for shared icons
    public static Hashtable imageCache = new Hashtable(); // <Integer,Image>
    // Toggled by the blinking thread while busy
    public boolean blinkOn = false;
    // Currently shown menu, 0 for none
    public int menuState = MENU_NONE;
    /**
     * Static and shared by every input path. It records which text entry, confirmation or wait
     * result the next Continue, Send or Back belongs to. For example, 1 means the SMS body is
     * being typed and 2 the SMS number, so Back in mode 2 reopens the body editor with
     * pendingText.
     */
    public static int inputMode = 0;
    // Text entry
    private TextBox textBox;
    // Used to get back to main screen from TextBox
    public Display display;
    // Path for shared images
    private static final String imagesPath = "/j.png";
    private static final String smileysPath = "/k.png";
    // Basic 3d border
    public static int borderInset = 2;

    // Text kept between input steps
    public static String pendingText = "";

    /**
     * pendingText carries the first answer of a two-step entry, such as the SMS body or a new
     * contact's number, into the next step. pendingOrigin is passed with it to makeCall when
     * confirmation mode 29 is continued.
     */
    public static String pendingOrigin = "";
    // Add the requester to the contact list
    private static boolean addToContacts = false;
    // If yes, share mobile number.
    private static boolean shareMobile = false;
    // Current screen
    public static int screenState;
    public static String lastMessage = "";
    /**
     * Created lazily with type 906 when IM details are saved or removed. Fields 15–17, 18–20 and
     * 21–23 belong to LOGIN_MSN, LOGIN_YAHOO and LOGIN_AIM. While it is null, Add/Edit IM first
     * calls sendRequest(905) instead of opening the setup form.
     */
    public ProfileRecord profileRecord = null;
    /**
     * Set when a form's ".." field is chosen. paint then titles state 42 ".." instead of its
     * default title, and that title decides whether state 42 shows Exit or Back.
     */
    public static boolean usingMig33Login = false;

    // Commands ---------------------------------------------------------------------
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
     * The command that the FIRE key triggers. paint resets it with the soft keys on every repaint,
     * and the editor-opening paths set it to Send or Continue.
     */
    private Command defaultCommand;
    private Command unblockCommand;
    private Command blankCommand;

    private MenuPanel chatMenu; // Contact menu options
    private MenuPanel groupMenu; // Group menu options
    private MenuPanel settingsMenu; // Settings menu options
    private MenuPanel groupPickerMenu;
    private MenuPanel mainMenu; // Main menu options
    /**
     * Built fresh for each confirmation as menu 22. Back uses its returnState; the value 24 means
     * the per-network sign-in menu is rebuilt rather than simply reopened.
     */
    public MenuPanel confirmMenu; // For confirmation (delete)
    public MenuPanel currentMenu; // For dynamic menus
    /**
     * The wait popup from showWaitDialog. Back on it cancels the connection request, stops the
     * popup and returns to its returnState.
     */
    public MenuPanel popupMenu = null;
    /**
     * Shown as menu 21. A returnState of -1 makes Back log out to screen 15 and clear the contact
     * list.
     */
    public MenuPanel errorMenu = null;
    public MenuPanel infoMenu = null;
    /**
     * Matched against form labels in the submit loop to pick out the transfer amount field.
     */
    public static String amountLabel = "Amount (AUD$)";

    private ConnectionThread connection;
    /**
     * Graphics of a 1x1 off-screen image, so fonts can be measured before any paint happens. The
     * font the constructor sets on it is shared by every static caller.
     */
    public static Graphics measureGraphics = Image.createImage(1, 1).getGraphics(); // Measure text using this
    public int fontBaseline = 0;

    /**
     * Builds the fixed menus, reads saved settings, starts the connection thread and the blink
     * thread, and picks the first screen. Order matters: the font must be set on measureGraphics
     * before headerHeight is derived, and contacts and chatPanel must exist before
     * ConnectionThread is handed them.
     */
    public MainScreen(Main parent) {
	mainMidlet = parent;
	screenWidth = getWidth();
	screenHeight = getHeight();

	measureGraphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
	fontBaseline = fontHeight(measureGraphics);

	// Example: with a small-font baseline of 11, headerHeight is 15, and on a 320-pixel-high
	// canvas contentHeight is 305.
	headerHeight = fontBaseline + 4;
	contentHeight = screenHeight - headerHeight;

	contacts = new ContactList(this);
	chatPanel = new ChatPanel(this, contacts);

	sendCommand = new Command("Send", Command.OK, 1);
	menuCommand = new Command("Menu", Command.OK, 1);
	selectCommand = new Command("Select", Command.OK, 1);
	editCommand = new Command("Edit", Command.OK, 1);
	continueCommand = new Command("Continue", Command.OK, 1);
	finishCommand = new Command("Finish", Command.OK, 1);
	unblockCommand = new Command("Unblock", Command.OK, 1);
	blankCommand = new Command(" ", Command.OK, 1);
	writeCommand = new Command("Write", Command.BACK, 1);
	closeCommand = new Command("Close", Command.BACK, 1);
	backCommand = new Command("Back", Command.BACK, 1);
	exitCommand = new Command("Exit", Command.BACK, 1);

	this.setCommandListener(this);

	display = Display.getDisplay(mainMidlet);
	// Don't really care if smileys image is missing
	try {
	    imageCache.put(new Integer(40), Image.createImage(smileysPath));
	} catch (Exception e) {
	}

	// Contact menu items --------------------------------------------------------
	chatMenu = new MenuPanel(this, 1, "Menu", MENU_NONE);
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

	// Group Menu items --------------------------------------------------------
	groupMenu = new MenuPanel(this, 2, "Menu", MENU_NONE);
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

	// Main Menu items
	mainMenu = new MenuPanel(this, 10, "Menu", MENU_NONE);
	mainMenu.addItem(-1, "Open Chat Rooms", (byte) 1, null, -1);
	mainMenu.addItem(-1, null, (byte) 1, null, -1);
	mainMenu.addItem(-1, "Make Call", (byte) 1, null, -1);
	mainMenu.addItem(-1, "Send SMS", (byte) 1, null, -1);
	mainMenu.addItem(-1, "Add Contact", (byte) 1, null, -1);
	mainMenu.addItem(-1, "Invite", (byte) 1, null, -1);
	mainMenu.addItem(-1, null, (byte) 1, null, -1);
	mainMenu.addItem(-1, "My Account", (byte) 1, null, -1);
	mainMenu.addItem(-1, "Other IM", (byte) 1, null, -1);
	mainMenu.addItem(-1, null, (byte) 1, null, -1);
	mainMenu.addItem(-1, "Add Group", (byte) 1, null, -1);
	mainMenu.addItem(-1, "Set Presence", (byte) 1, null, -1);
	mainMenu.addItem(-1, "Settings", (byte) 1, null, -1);
	mainMenu.addItem(-1, "Exit", (byte) 1, null, -1);

	// Settings Menu
	settingsMenu = new MenuPanel(this, 3, "Settings", MENU_NONE);

	// Row order is fixed: later code rewrites Save at index 0, Sound at 1 and Current Conn. at 3
	// by index. Sound shows ON only when its stored value is 1.
	settingsMenu.addItem(-1, "Save", (byte) 1, readSettingInt(LOGIN_DETAILS_SAVED) == 1 ? "ON" : "OFF", -1);
	settingsMenu.addItem(-1, "Sound", (byte) 1, readSettingInt(SOUND_ON) == 1 ? "ON" : "OFF", -1);
	settingsMenu.addItem(-1, "Blocked", (byte) 1, null, -1);
	settingsMenu.addItem(-1, "Current Conn.", (byte) 2, "HTTP", -1);
	settingsMenu.addItem(-1, "About", (byte) 1, null, -1);

	// The connection thread receives contacts and chatPanel, so it is created only after both
	// exist. It is started before the first form is chosen.
	connection = new ConnectionThread(this, mainMidlet, contacts, chatPanel);
	connection.start();

	// Proceed to sign in screen
	if (ConnectionThread.isStored()) // Saved login details
	{
	    currentForm = new FormScreen(this, "mig33", 15, null);
	    // The second saved value is passed only when LOGIN_DETAILS_SAVED reads non-zero; otherwise
	    // it is null.
	    currentForm.setValues(ConnectionThread.savedNames[0], readSettingInt(LOGIN_DETAILS_SAVED) == 0 ? null : ConnectionThread.savedNames[1]);
	    screenState = 15;
	} else {
	    // With nothing stored, the app starts on state 42 with the default title, which paint
	    // gives Edit or Continue plus Exit.
	    currentForm = new FormScreen(this, "mig33", 42, null);
	    screenState = 42;
	}
	workerThread = new Thread(this);
	workerThread.start();
    }

    // Returns the text height of a Graphics object to use as the baseline
    public static int fontHeight(Graphics g) {
	// The baseline position serves as text height, with a fall-back to the full font height when
	// the baseline is 4 pixels or less. A baseline of 11 returns 11; a baseline of 3 with height
	// 14 returns 14.
	if (g.getFont().getBaselinePosition() <= 4) {
	    return g.getFont().getHeight();
	} else {
	    return g.getFont().getBaselinePosition();
	}
    }

    // Returns a 12x12 icon cut from the shared icon image; id 40 is the smileys image
    // Icons are cached to avoid loading them multiple times
    public static Image getIcon(int id) {
	// Ids outside 0–40 return null, and id 40 returns whatever the constructor cached. Other ids
	// are cut once: id 7 gives row 1 and col 2, so the tile is taken from x 12, y 24, and
	// consecutive ids step down the sheet in groups of five before moving one tile right.
	if (id >= 0 && id <= 40) {
	    if (id != 40 && imageCache.get(new Integer(id)) == null) {
		int row = id / 5;
		int col = id % 5;

		cacheIcon(row * 12, col * 12, new Integer(id));
	    }
	    return (Image) imageCache.get(new Integer(id));
	}
	return null;
    }

    // Cache a single icon
    private static void cacheIcon(int x, int y, Integer id) {
	// The whole sheet is loaded for each new icon and drawn shifted by (-x, -y) into a fresh 12x12
	// image, so only that tile lands inside it. The tile is cached under id.
	Image sheet = null;
	Image tile = null;

	try {
	    sheet = Image.createImage(imagesPath);
	} catch (Exception e) {
	}

	tile = Image.createImage(12, 12);
	Graphics g = tile.getGraphics();
	g.drawImage(sheet, -x, -y, Graphics.LEFT + Graphics.TOP);

	imageCache.put(id, tile);
    }

    // Show the busy icon ---------------------------------------------------------
    public final void beginBusy() {
	// The count is incremented under the screen's lock before notify, because run() waits on this
	// same object while idle. notify wakes it at once instead of after its 30-second timeout.
	synchronized (this) {
	    busyCount++;
	    busy = true;
	    try {
		// Wake the blinking thread
		this.notify();
	    } catch (Exception e) {
	    }
	}
    }

    // Hide the busy icon ---------------------------------------------------------
    public final void endBusy() {
	// busy is cleared only when the count falls to zero or below, so two beginBusy calls need two
	// endBusy calls. No notify is needed: while busy, run() rechecks the flag every 750 ms.
	synchronized (this) {
	    busyCount--;
	    if (busyCount <= 0) {
		busy = false;
	    }
	}
    }

    /**
     * Gives the label for the current loginState, used in menu titles and messages, and null for
     * any state other than the three network ones.
     */
    private String getNetworkName() {
	if (loginState == LOGIN_MSN) {
	    return "MSN";
	} else if (loginState == LOGIN_YAHOO) {
	    return "Yahoo!";
	} else if (loginState == LOGIN_AIM) {
	    return "AIM";
	}
	return null;
    }

    /**
     * Paints the screen, then rebuilds the soft keys. Before drawing it may change state: a queued
     * contact request turns a chat view into request screen 8, or else a pendingInfo string
     * becomes an info box.
     */
    public final void paint(Graphics g) {
	// Always check to see if a message is waiting first
	if (!pendingRequests.isEmpty() && (screenState == SHOW_CHAT_LIST || screenState == SHOW_CHAT)) {
	    synchronized (pendingRequests) {
		requestForm = new FormScreen(this, "Request", 8, pendingRequests.elementAt(0).toString());
		screenState = 8;
		menuState = MENU_NONE;
	    }
	} else if (pendingInfo != null && display.getCurrent() != textBox) {
	    showScreen(pendingInfo, 43, "Info", MENU_NONE, screenState, 20);
	    pendingInfo = null;
	}

	// Chat views draw the title row, a blue frame, then a white inset area, and clip to that area
	// before the list or chat paints itself inside it.
	if (screenState == SHOW_CHAT_LIST || screenState == SHOW_CHAT) {
	    chatPanel.paintTitle(g);
	    g.setColor(142, 179, 231);
	    g.fillRect(0, headerHeight, screenWidth, screenHeight - headerHeight); // Content background
	    g.setColor(255, 255, 255);
	    g.fillRect(borderInset, headerHeight + borderInset, screenWidth - (borderInset * 2), contentHeight - (borderInset * 2)); // Content background
	    g.setClip(borderInset, headerHeight + borderInset, screenWidth - (borderInset * 2), contentHeight - (borderInset * 2));

	    // selectedIndex -1 means no chat tab is selected, so the contact list is drawn; otherwise
	    // the selected chat target paints itself.
	    if (chatPanel.selectedIndex == -1) {
		contacts.paint(g);
	    } else {
		chatPanel.getTarget(chatPanel.selectedIndex).paint(g);
	    }

	    g.setColor(51, 85, 153);
	    // Left line
	    g.drawLine(borderInset, headerHeight + contentHeight - borderInset, borderInset, headerHeight + borderInset);
	    // Top line
	    g.drawLine(borderInset, headerHeight + borderInset, screenWidth - borderInset, headerHeight + borderInset);
	    g.setColor(136, 170, 221);
	    // Right line
	    g.drawLine(screenWidth - borderInset, headerHeight + borderInset, screenWidth - borderInset, headerHeight + contentHeight - borderInset);
	    // Bottom line
	    g.drawLine(screenWidth - borderInset, headerHeight + contentHeight - borderInset, borderInset, headerHeight + contentHeight - borderInset);
	} else {
	    // States without a case here leave currentForm as it is, even when its screenId no longer
	    // matches.
	    if (currentForm == null || currentForm.screenId != screenState) {
		switch (screenState) {
		case 3:
		    currentForm = new FormScreen(this, "Add Contact", screenState, null);
		    break;
		case 4:
		    currentForm = new FormScreen(this, "Add mig33 contact", screenState, null);
		    break;
		case 5:
		    currentForm = new FormScreen(this, "Change Password", screenState, null);
		    break;
		case 9:
		    currentForm = new FormScreen(this, "Details", screenState, null);
		    break;
		case 11:
		    currentForm = new FormScreen(this, "Create", screenState, null);
		    break;
		case 13:
		    currentForm = new FormScreen(this, "..", screenState, null);
		    break;
		case 14:
		    currentForm = new FormScreen(this, "Forgot Details", screenState, null);
		    break;
		case 15:
		    currentForm = new FormScreen(this, "Login", screenState, null);
		    // isStored() is called again before savedNames is read. Here the second value is
		    // prefilled only when LOGIN_DETAILS_SAVED is exactly 1, while the constructor tests
		    // for non-zero.
		    ConnectionThread.isStored();
		    currentForm.setValues(ConnectionThread.savedNames[0], readSettingInt(LOGIN_DETAILS_SAVED) == 1 ? ConnectionThread.savedNames[1] : null);
		    break;
		case 17:
		    currentForm = new FormScreen(this, "Make Call", screenState, null);
		    break;
		case 20:
		    currentForm = new FormScreen(this, "My Account", screenState, null);
		    break;
		case 22:
		    String networkString;

		    if (loginState == LOGIN_MSN) {
			networkString = "Setup";
		    } else if (loginState == LOGIN_YAHOO) {
			networkString = "Yahoo! Setup";
		    } else {
			networkString = "Setup";
		    }

		    // The title depends on loginState, and getNetworkName() is passed as the fourth
		    // argument.
		    currentForm = new FormScreen(this, networkString, screenState, getNetworkName());
		    break;
		case 23:
		    currentForm = new FormScreen(this, "Invite", screenState, null);
		    break;
		case 25:
		    currentForm = new FormScreen(this, "Recharge", screenState, null);
		    break;
		case 27:
		    currentForm = new FormScreen(this, ".", screenState, null);
		    break;
		case 29:
		    currentForm = new FormScreen(this, "Credit Card", screenState, null);
		    break;
		case 30:
		    currentForm = new FormScreen(this, "Registration", screenState, null);
		    break;
		case 34:
		    currentForm = new FormScreen(this, "Search", screenState, null);
		    break;
		case 38:
		    currentForm = new FormScreen(this, "Transfer credit", screenState, null);
		    break;
		case 40:
		    currentForm = new FormScreen(this, "Resend", screenState, null);
		    break;
		case 41:
		    currentForm = new FormScreen(this, "Authenticate Account", screenState, null);
		    break;
		case 42:
		    // The title chosen here is what the command code below tests to give state 42 either
		    // Exit or Back.
		    currentForm = new FormScreen(this, usingMig33Login ? ".." : "mig33", screenState, null);
		    break;
		case 43:
		    currentForm = new FormScreen(this, "Welcome to mig33", screenState, null);
		    break;
		}
	    }
	    // requestForm is only rebuilt here for states 8 and 1. The other requestForm states rely
	    // on it having been set before screenState changed to them.
	    if (requestForm == null || requestForm.screenId != screenState) {
		if (screenState == 8) {
		    requestForm = new FormScreen(this, "Request", screenState, " ");
		} else if (screenState == 1) {
		    requestForm = new FormScreen(this, "About", screenState, null);
		}
	    }
	    FormScreen activeForm;

	    // These states paint requestForm rather than currentForm. The same lists appear in the
	    // close handler and keyPressed and must be kept in step.
	    switch (screenState) {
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
		activeForm = requestForm;
		break;
	    default:
		activeForm = currentForm;
	    }

	    activeForm.paint(g);
	}

	// Draw the menu on top of the background (shadow)
	g.setColor(160, 160, 160);

	// The active menu is centred in the content area over a grey shadow offset 3 pixels right and
	// down, then clipped to its box. A 100x60 menu on a 176-wide screen with contentHeight 193 and
	// headerHeight 15 sits at x 38, y 81, with its shadow at 41, 84.
	MenuPanel activeMenu = getActiveMenu();
	if (activeMenu != null) {
	    g.fillRect((screenWidth - activeMenu.width) / 2 + 3, (contentHeight - activeMenu.height) / 2 + headerHeight + 3, activeMenu.width, activeMenu.height);
	    g.setClip((screenWidth - activeMenu.width) / 2, (contentHeight - activeMenu.height) / 2 + headerHeight, activeMenu.width, activeMenu.height);
	    activeMenu.paint(g);
	}

	// Every soft key is removed and re-added on each paint, so the visible commands always follow
	// menuState and screenState. A new command must be added to this removal list as well.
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
	// While an overlay is open, only menu commands are offered, whatever screen lies beneath it.
	if (menuState > 0) // Currently displaying a menu
	{
	    switch (menuState) {
	    // Menu 8 is the group picker, where Finish submits the chosen group and Back returns to
	    // the picker's returnState.
	    case 8:
		addCommand(finishCommand);
		defaultCommand = finishCommand;
		addCommand(backCommand);
		break;
	    // Info box: Continue only, with no Back.
	    case 20:
		addCommand(continueCommand);
		defaultCommand = continueCommand;
		break;
	    // Error boxes, the wait popup and menu 33 get a blank left key and Back as both the right
	    // key and the FIRE default.
	    case 21:
	    case 23:
	    case 33:
		addCommand(blankCommand);
		addCommand(backCommand);
		defaultCommand = backCommand;
		break;
	    case 22:
		addCommand(continueCommand);
		defaultCommand = continueCommand;
		addCommand(backCommand);
		break;
	    // Blocked list: Unblock acts on the selected row of currentMenu.
	    case 34:
		addCommand(unblockCommand);
		defaultCommand = unblockCommand;
		addCommand(backCommand);
		break;
	    default:
		addCommand(selectCommand);
		defaultCommand = selectCommand;
		addCommand(backCommand);
	    }
	} else {
	    switch (screenState) {
	    // Read-only screens painted from requestForm: Close returns to the screen mapped for each
	    // in commandAction's close handler.
	    case 1:
	    case 12:
	    case 18:
	    case 26:
	    case 28:
	    case 35:
	    case 36:
	    case 37:
	    case 39:
		addCommand(blankCommand);
		addCommand(closeCommand);
		defaultCommand = closeCommand;
		break;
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
		// When the selected field has type 5, Continue is the default command; for any other field
		// type Edit is.
		if (currentForm.getType(currentForm.selectedField) == 5) {
		    addCommand(continueCommand);
		    defaultCommand = continueCommand;
		} else {
		    addCommand(editCommand);
		    defaultCommand = editCommand;
		}

		// States 41, 15 and 42 get no Back here. State 15, and 42 with its default title, get Exit
		// instead, while 42 titled ".." gets Back.
		if (screenState != 41 && screenState != 15 && screenState != 42) {
		    addCommand(backCommand);
		}

		if (screenState == 15
			|| (screenState == 42
				&& currentForm.title.equals("mig33"))) {
		    addCommand(exitCommand);
		} else if (screenState == 42
			&& currentForm.title.equals("..")) {
		    addCommand(backCommand);
		}

		break;
	    case SHOW_CHAT:
		addCommand(menuCommand);
		addCommand(writeCommand);
		defaultCommand = writeCommand;
		break;
	    // The request screen uses requestForm's selected field, in the same way forms use
	    // currentForm.
	    case 8:
		if (requestForm.getType(requestForm.selectedField) == 5) {
		    addCommand(continueCommand);
		    defaultCommand = continueCommand;
		} else {
		    addCommand(editCommand);
		    defaultCommand = editCommand;
		}

		addCommand(backCommand);
		break;
	    case SHOW_CHAT_LIST:
		addCommand(menuCommand);
		defaultCommand = menuCommand;
		break;
	    }
	}
    }

    // Persistent data settings -------------------------------------------------------------------------
    public static int readSettingInt(int setting) {
	int defaultVal = 1;
	RecordStore rs = null;

	try {
	    switch (setting) {
	    case LOGIN_DETAILS_SAVED:
		rs = RecordStore.openRecordStore("Save", true);
		break;
	    case SOUND_ON:
		rs = RecordStore.openRecordStore("Sound", true);
		break;
	    case MSN_DETAILS:
		rs = RecordStore.openRecordStore("MSN", true);
		break;
	    case YAHOO_DETAILS:
		rs = RecordStore.openRecordStore("Yahoo!", true);
		break;
	    case SHOW_OFFLINE:
		rs = RecordStore.openRecordStore("Show offline", true);
		break;
	    case AIM_DETAILS:
		rs = RecordStore.openRecordStore("AIM", true);
		break;
	    case CONNECTION_TYPE:
		rs = RecordStore.openRecordStore("TCP", true);
		break;
	    }

	    // Example: the first SHOW_OFFLINE read stores "0" and returns 0; later reads parse that
	    // record. CONNECTION_TYPE returns -1 here with its store still empty.
	    if (rs.getNumRecords() == 0) {
		if (setting == MSN_DETAILS) {
		    defaultVal = msnSetUp ? 1 : 0;
		} else if (setting == YAHOO_DETAILS) {
		    defaultVal = yahooSetUp ? 1 : 0;
		} else if (setting == SHOW_OFFLINE) {
		    defaultVal = 0;
		} else if (setting == AIM_DETAILS) {
		    defaultVal = aimSetUp ? 1 : 0;
		} else if (setting == CONNECTION_TYPE) {
		    return -1;
		}

		byte[] record = (defaultVal + "").getBytes();

		rs.addRecord(record, 0, record.length);
		return defaultVal;
	    } else {
		return Integer.parseInt(new String(rs.getRecord(1)));
	    }
	} catch (Exception e) {
	    // Returns defaultVal as it stands, which is 1 unless the seeding branch had already
	    // changed it.
	    return defaultVal;
	} finally {
	    // Runs on every path, including the early returns above; closeStore ignores a null store.
	    closeStore(rs);
	}
    }

    // Set 1 to on 0 for off
    public static void writeSettingInt(int setting, int flag) {
	RecordStore rs = null;

	try {
	    switch (setting) {
	    case LOGIN_DETAILS_SAVED:
		rs = RecordStore.openRecordStore("Save", true);
		break;
	    case SOUND_ON:
		rs = RecordStore.openRecordStore("Sound", true);
		break;
	    case MSN_DETAILS:
		rs = RecordStore.openRecordStore("MSN", true);
		break;
	    case YAHOO_DETAILS:
		rs = RecordStore.openRecordStore("Yahoo!", true);
		break;
	    case SHOW_OFFLINE:
		rs = RecordStore.openRecordStore("Show offline", true);
		break;
	    case AIM_DETAILS:
		rs = RecordStore.openRecordStore("AIM", true);
		break;
	    case CONNECTION_TYPE:
		rs = RecordStore.openRecordStore("TCP", true);
		break;
	    }
	    byte[] record = (flag + "").getBytes();

	    if (setting == CONNECTION_TYPE && rs.getNumRecords() == 0) {
		rs.addRecord(record, 0, record.length);
	    } else {
		rs.setRecord(1, record, 0, record.length);
	    }
	} catch (Exception e) {
	} finally {
	    closeStore(rs);
	}
    }

    // Retrieve persistent settings
    public static String readSettingString(int setting) {
	RecordStore rs = null;

	try {
	    String storeName = "";

	    switch (setting) {
	    case 1:
		storeName = "Server";
		rs = RecordStore.openRecordStore(storeName, true);
		break;
	    case 2:
		storeName = "Port";
		rs = RecordStore.openRecordStore(storeName, true);
		break;
	    }

	    if (rs.getNumRecords() == 0) {
		return null;
	    } else {
		return new String(rs.getRecord(1));
	    }
	} catch (Exception e) {
	    return null;
	} finally {
	    closeStore(rs);
	}
    }

    /**
     * Adds record 1 on the first write and overwrites it afterwards. A null value or an unknown
     * key throws inside the try, so nothing is written.
     */
    public static void writeSettingString(int setting, String value) {
	RecordStore rs = null;

	try {
	    String storeName = "";

	    switch (setting) {
	    case 1:
		storeName = "Server";
		rs = RecordStore.openRecordStore(storeName, true);
		break;
	    case 2:
		storeName = "Port";
		rs = RecordStore.openRecordStore(storeName, true);
		break;
	    }
	    byte[] record = value.getBytes();

	    if (rs.getNumRecords() == 0) {
		rs.addRecord(record, 0, record.length);
	    } else {
		rs.setRecord(1, record, 0, record.length);
	    }
	} catch (Exception e) {
	} finally {
	    closeStore(rs);
	}
    }

    public static void closeStore(RecordStore rs) {
	try {
	    if (rs != null) {
		rs.closeRecordStore();
	    }
	} catch (Exception e) {
	}
    }

    // Remembers a joined room name
    public static void addRecentRoom(String roomName) {
	RecordStore rs = null;
	RecordEnumeration re = null;

	try {
	    rs = RecordStore.openRecordStore("frms", true);
	    re = rs.enumerateRecords(null, null, false);
	    // Makes getNumRecords() passes over the enumeration, comparing each stored name with
	    // compareTo.
	    for (int i = 1; i <= rs.getNumRecords(); i++) {
		String str = new String(re.nextRecord());

		if (roomName.compareTo(str) == 0) {
		    return;
		}
	    }

	    // Rewinds the enumeration so nextRecordId() below yields its first record again.
	    re.reset();

	    if (rs.getNumRecords() >= 5) // Max 5 records
	    {
		rs.deleteRecord(re.nextRecordId());
	    }

	    rs.addRecord(roomName.getBytes(), 0, roomName.getBytes().length);
	} catch (Exception e) {
	} finally {
	    closeStore(rs);
	    if (re != null) {
		re.destroy();
	    }
	}
    }

    // Returns the remembered room names, each prefixed with ';'
    private static String loadRecentRooms() {
	String result = "";
	RecordStore rs = null;
	RecordEnumeration re = null;

	try {
	    rs = RecordStore.openRecordStore("frms", false);
	    re = rs.enumerateRecords(null, null, false);
	    while (re.hasNextElement()) {
		result += ";" + new String(re.nextRecord());
	    }
	} catch (Exception e) {
	} finally {
	    closeStore(rs);
	    if (re != null) {
		re.destroy();
	    }
	}
	return result;
    }

    // Various functions for MenuPanel --------------------------------------------------------------------
    public final void showScreen(String text, int inputMode, String title, int returnMenu, int returnScreen, int dest) {
	this.inputMode = inputMode;
	screenState = returnScreen;

	MenuPanel pane = null;

	if (dest == 20) {
	    infoMenu = new MenuPanel(this, dest, title, returnMenu);
	    pane = infoMenu;
	} else {
	    errorMenu = new MenuPanel(this, dest, title, returnMenu);
	    pane = errorMenu;
	}

	pane.setMessage(text);
	menuState = dest;
    }

    /**
     * Shows wait popup 23 and makes the canvas current, since callers such as the SMS and
     * group-name paths call it while a TextBox is on screen. returnState is where Back goes after
     * cancelling the request. It synchronizes on the same lock as beginBusy.
     */
    private synchronized void showWaitDialog(String title, int returnState, String text) {
	menuState = 23;
	popupMenu = new MenuPanel(this, 23, title, returnState);
	popupMenu.setMessage(text);
	display.setCurrent(this);
	popupMenu.start();
    }

    /**
     * Builds the per-network menu 24 for loginState and remembers the current menuState as its
     * return. Remove IM gets type 1 only when that network's SetUp flag is true, and type 2
     * otherwise.
     */
    public final synchronized void buildSignInMenu() {
	String connectProtocol = null;
	int flag = 0;

	if (loginState == LOGIN_MSN) {
	    connectProtocol = "MSN";
	    if (msnSetUp) {
		flag = 1;
	    }
	} else if (loginState == LOGIN_YAHOO) {
	    connectProtocol = "Yahoo!";
	    if (yahooSetUp) {
		flag = 1;
	    }
	} else if (loginState == LOGIN_AIM) {
	    connectProtocol = "AIM";
	    if (aimSetUp) {
		flag = 1;
	    }
	}

	currentMenu = new MenuPanel(this, 24, connectProtocol, menuState);

	currentMenu.addItem(-1, "Sign In", (byte) 1, null, -1);
	currentMenu.addItem(-1, "Sign Out", (byte) 1, null, -1);
	currentMenu.addItem(-1, null, (byte) 1, null, -1);
	currentMenu.addItem(-1, "Add/Edit IM", (byte) 1, null, -1);
	currentMenu.addItem(-1, "Remove IM", flag != 0 ? (byte) 1 : (byte) 2, null, -1);
	menuState = 24;
    }

    /**
     * step is where to resume from: 0 checks the connection type, 1 checks authentication,
     * 2 shows any announcement, 3 sets up and signs into networks. Example: 3 skips the first
     * three checks.
     */
    public final synchronized void handleLoginResult(int step) {
	// Step 0 only: when the stored connection type is TCP but the current one is HTTP, an info box
	// opens with inputMode 20 and the method stops. Continue on that box resumes with step 1.
	if (step == 0 && readSettingInt(CONNECTION_TYPE) == Main.tcpConnection && Main.connectionType == Main.httpConnection) {
	    showScreen(".", 20, "Info", MENU_NONE, screenState, 20);
	    return;
	}

	// Not authenticated: the app goes to screen 41. Its Remind me later field resumes at step 2,
	// and Continue in confirmation mode 18 resumes at step 1.
	if (step <= 1 && !loggedIn) {
	    screenState = 41;
	    addToContacts = false;
	    menuState = MENU_NONE;
	    return;
	}

	// The announcement box uses inputMode 14. Its Continue clears announcement and resumes at step
	// 3.
	if (step <= 2 && announcement != null) {
	    showScreen(announcement, 14, "Announcement", MENU_NONE, screenState, 20);
	    return;
	}

	// For the first network whose setting is on but not set up, setup form 22 opens and the method
	// stops. Back on that form with connectStep 0 turns the setting off and calls this again with
	// 3, so each network is asked about at most once per pass.
	if (step <= 3) {
	    loginState = LOGIN_MSN; // First protocol to login to
	    connectStep = 0;
	    menuState = MENU_NONE;

	    // Ask for the details of a network that should be used but is not set up
	    if (readSettingInt(MSN_DETAILS) == 1 && !msnSetUp) {
		screenState = 22;
		// Nulling currentForm forces paint to build a fresh setup form for the chosen network.
		currentForm = null;
		loginState = LOGIN_MSN;
		return;
	    } else if (readSettingInt(YAHOO_DETAILS) == 1 && !yahooSetUp) {
		screenState = 22;
		currentForm = null;
		loginState = LOGIN_YAHOO;
		return;
	    } else if (readSettingInt(AIM_DETAILS) == 1 && !aimSetUp) {
		screenState = 22;
		currentForm = null;
		loginState = LOGIN_AIM;
		return;
	    }

	    // Every enabled network is set up. connectStep 1 together with LOGIN_MSN makes
	    // handleReconnect begin with the first network.
	    connectStep = 1; // Now login to other networks
	    screenState = SHOW_CHAT_LIST;
	    loginState = LOGIN_MSN;
	    handleReconnect();
	}
    }

    /**
     * Signs into the first enabled network at or after loginState, in the order of the login
     * constants; when none is left it finishes with connectStep 4 on the contact list. Each call
     * starts at most one connect. After a failure, Back on the error box advances loginState,
     * turns the failed network's setting off and calls this again.
     */
    public final synchronized void handleReconnect() {
	// Login to the next network that is in use
	if (readSettingInt(MSN_DETAILS) == 1 && loginState == LOGIN_MSN) {
	    showWaitDialog("...", MENU_NONE, "..");
	    connection.connect((short) 206, 2, 1, showOffline);
	} else if (readSettingInt(YAHOO_DETAILS) == 1 && loginState <= LOGIN_YAHOO) {
	    loginState = LOGIN_YAHOO; // The error dialog's Back turns off the network tried
	    showWaitDialog("...", MENU_NONE, "..");
	    connection.connect((short) 206, 4, 1, showOffline);
	} else if (readSettingInt(AIM_DETAILS) == 1 && loginState <= LOGIN_AIM) {
	    loginState = LOGIN_AIM;
	    showWaitDialog("...", MENU_NONE, "..");
	    connection.connect((short) 206, 3, 1, showOffline);
	} else {
	    connectStep = 4;
	    screenState = SHOW_CHAT_LIST;
	    menuState = MENU_NONE;
	}
    }

    /**
     * Returns text unchanged when it fits in maxSize pixels. Otherwise it grows a prefix while the
     * prefix stays narrower than maxSize minus the ellipsis width, keeping the first prefix that
     * reaches that limit. With 5-pixel characters, maxSize 50 and a 12-pixel ellipsis, the limit
     * is 38, so 8 characters (40 pixels) are kept before "...".
     */
    public static String truncateText(String text, int maxSize, Graphics g) {
	if (g.getFont().stringWidth(text) <= maxSize) {
	    return text;
	}

	int length = 1;
	String ellipsis = "...";

	while (length < text.length() && g.getFont().stringWidth(text.substring(0, length)) < maxSize - g.getFont().stringWidth(ellipsis)) {
	    length++;
	}

	return text.substring(0, length).concat(ellipsis);
    }

    public final void saveSetting(int setting, int flag) {
	// Only forwards to chatPanel.update; nothing is stored in this class.
	chatPanel.update(setting, flag);
    }

    /**
     * Applies only to PHONENUMBER editors, where it drops a single trailing '\0' from the entered
     * text. It rewrites textBox, so it must run before the text is read for use.
     */
    private void trimTrailingNull() {
	if (textBox.getConstraints() == TextField.PHONENUMBER) {
	    if (textBox.getString().length() > 0 && textBox.getString().charAt(textBox.getString().length() - 1) == '\0') {
		textBox.setString(textBox.getString().substring(0, textBox.getString().length() - 1));
	    }
	}
    }

    /**
     * Rebuilds menu 7 from roomList. The last addItem argument is what getItemType returns later:
     * rooms get -1 and are joined on select, while More Rooms, Search and Create get 1, 2 and 3.
     * Types 4 and 5, which page the list, are handled on select but not added here.
     */
    private void showRooms() {
	roomPage = 1;
	currentMenu = new MenuPanel(this, 7, "Rooms", MENU_NONE);
	ProfileRecord room;

	for (int i = 0; i < roomList.size(); i++) {
	    room = (ProfileRecord) roomList.elementAt(i);
	    currentMenu.addItem(0, room.getString(1), (byte) 1, "(" + room.getInt(4) + "/" + room.getInt(3) + ")", -1);
	}
	currentMenu.addItem(-1, null, (byte) 1, null, -1);
	currentMenu.addItem(-1, "More Rooms", (byte) 1, null, 1);
	currentMenu.addItem(-1, "Search", (byte) 1, null, 2);
	currentMenu.addItem(-1, "Create", (byte) 1, null, 3);
	screenState = SHOW_CHAT_LIST;
	menuState = 7;
    }

    private void showMyAccount() {
	menuState = 26;
	// Menu 26 rows are acted on by label in the default select branch; Back from it reopens the
	// menu for the selected list entry.
	currentMenu = new MenuPanel(this, 26, "My Account", MENU_NONE);
	currentMenu.addItem(-1, "My Balance", (byte) 1, null, -1);
	currentMenu.addItem(-1, "Recharge", (byte) 1, null, -1);
	currentMenu.addItem(-1, "Change Password", (byte) 1, null, -1);
    }

    /**
     * Fills menu 8 with one row per group, using the groupId as item type, and returns the row
     * count. Callers show the picker only when there is more than one group, and otherwise use row
     * 0's groupId directly.
     */
    private int showGroupPicker(String title, int returnState) {
	groupPickerMenu = new MenuPanel(this, 8, title, returnState);

	Vector list = contacts.getGroups();

	for (int i = 0; i < list.size(); i++) {
	    groupPickerMenu.addItem(-1, ((Contact) list.elementAt(i)).name, (byte) 1, null, ((Contact) list.elementAt(i)).groupId);
	}

	return groupPickerMenu.size();
    }

    /**
     * Builds menu 29 for the selected chat target. chatType 3 gets four room actions and chatType
     * 2 gets Add and Invite; other chats get Add only when contactId is -1, and Invite and Block
     * only when a username exists. Every chatType except 3 ends with Close. The select handler
     * matches these labels by text.
     */
    private void showRoomMenu() {
	final ProtocolTarget target = chatPanel.getTarget(chatPanel.selectedIndex);

	menuState = 29;
	currentMenu = new MenuPanel(this, 29, "Menu", MENU_NONE);
	if (target.chatType == 3) {
	    currentMenu.addItem(-1, "List Users", (byte) 1, null, -1);
	    currentMenu.addItem(-1, "Private", (byte) 1, null, -1);
	    currentMenu.addItem(-1, "Kick User", (byte) 1, null, -1);
	    currentMenu.addItem(-1, "Leave Room", (byte) 1, null, -1);
	} else {
	    if (target.chatType == 2) {
		currentMenu.addItem(-1, "Add to Contact List", (byte) 1, null, -1);
		currentMenu.addItem(-1, "Invite", (byte) 1, null, -1);
	    } else {
		if (target.getContactId() == -1) // User not on the contact list
		{
		    currentMenu.addItem(-1, "Add to Contact List", (byte) 1, null, -1);
		}
		if (target.getUsername() != null) {
		    currentMenu.addItem(-1, "Invite", (byte) 1, null, -1);
		    currentMenu.addItem(-1, "Block User", (byte) 1, null, -1);
		}
	    }
	    currentMenu.addItem(-1, "Close", (byte) 1, null, -1);
	}
	display.setCurrent(this);
    }

    // Reopens the menu that belongs to the selected contact list entry
    private void returnToPreviousState() {
	// Entries of any other type leave menuState unchanged.
	switch (ContactList.getContact(ContactList.getSelectedIndex()).type) {
	case 0: // Group
	    menuState = 2;
	    break;
	case 1: // Contact
	    menuState = 1;
	    break;
	case 3:
	    menuState = 10;
	    break;
	default:
	    return;
	}
    }

    // Main menu handling -----------------------------------------------------------------
    public final void commandAction(Command c, Displayable d) {
	if (c == blankCommand) // Nothing
	{
	} else if (c == closeCommand) {
	    // Maps each read-only screen back to the screen it was opened from. State 18 returns to
	    // whichever form currentForm still holds, and About returns to the settings menu.
	    switch (screenState) {
	    case 1:
		screenState = SHOW_CHAT_LIST;
		menuState = 3;
		break;
	    case 12:
		screenState = 11;
		break;
	    case 18:
		screenState = currentForm.screenId;
		break;
	    case 26:
		screenState = 29;
		break;
	    case 28:
		screenState = 27;
		break;
	    case 35:
		screenState = 34;
		break;
	    case 36:
		screenState = 30;
		break;
	    case 37:
		screenState = 25;
		break;
	    case 39:
		screenState = 38;
		break;
	    }
	    repaint();
	} else if (c == menuCommand) {
	    if (screenState == SHOW_CHAT) {
		showRoomMenu();
	    } else if (screenState == SHOW_CHAT_LIST) {
		// The three list menus are shared objects, so entry 0 is rewritten before show() to fit
		// the selected entry. A group with no children gets a type 2 Expand, and a contact's Chat
		// gets type 2 when canChat() is false or presence is 99.
		final Contact target = ContactList.getContact(ContactList.getSelectedIndex());

		if (target.type == 3) {
		    menuState = 10;
		    mainMenu.show();
		} else if (target.type == 0) {
		    if (target.childCount == 0) {
			groupMenu.addItem(0, -1, "Expand", (byte) 2, null, -1);
		    } else {
			groupMenu.addItem(0, -1, target.collapsed ? "Expand" : "Collapse", (byte) 1, null, -1);
		    }
		    menuState = 2;
		    groupMenu.show();
		} else if (target.type == 1) {
		    chatMenu.addItem(0, -1, "Chat", target.canChat() && target.presence != 99 ? (byte) 1 : (byte) 2, null, -1);
		    menuState = 1;
		    chatMenu.show();
		}
	    }
	    repaint();
	} else if (c == unblockCommand) {
	    // Unblocks the name on the selected row and returns to the blocked list when the wait
	    // popup is dismissed.
	    showWaitDialog("Blocked", menuState, "Unblocking " + currentMenu.getItemLabel(currentMenu.selectedIndex));
	    connection.unblock(currentMenu.getItemLabel(currentMenu.selectedIndex), false);
	} else if (c == backCommand) // Return the previous menu (if any)
	{
	    if (menuState > 0) {
		// Back on any box drops a credit-card or transfer confirmation, so the next submit of
		// that form asks again.
		if (inputMode == 45 || inputMode == 46) {
		    inputMode = 0;
		}
		// Back on the top-level list menus closes them. Settings, presence and account menus, and
		// menus 25 and 27, reopen the menu for the selected list entry.
		switch (menuState) {
		case 1:
		case 2:
		case 10:
		case 29:
		    menuState = MENU_NONE;
		    break;
		case 3:
		case 9:
		case 25:
		case 26:
		case 27:
		    returnToPreviousState();
		    break;
		case 7:
		    // When the last row of the room menu has an action type from 1 to 3, as showRooms
		    // builds it, Back goes to the main menu. Otherwise it rebuilds the first room page
		    // with showRooms.
		    if (currentMenu.getItemType(currentMenu.size() - 1) <= 3 && currentMenu.getItemType(currentMenu.size() - 1) != -1) {
			menuState = 10;
		    } else {
			showRooms();
		    }
		    break;
		case 8:
		    // A picker returnState of -1 means there was no menu to return to.
		    menuState = groupPickerMenu.returnState == -1 ? MENU_NONE : groupPickerMenu.returnState;
		    break;
		case 21:
		    // With returnState -1, Back logs out to screen 15 and clears the contact list.
		    // Otherwise the return menu reopens, and room menus are rebuilt. During sign-in it
		    // also moves on: a failure with loginState LOGIN_YAHOO writes YAHOO_DETAILS 0, sets
		    // LOGIN_AIM and calls handleReconnect.
		    if (errorMenu.returnState == -1) {
			screenState = 15;
			ContactList.clear();
			menuState = MENU_NONE;
		    } else {
			menuState = errorMenu.returnState;
			if (errorMenu.returnState == 7) {
			    showRooms();
			} else if (errorMenu.returnState == 29) {
			    showRoomMenu();
			}

			if (connectStep == 1) {
			    if (loginState == LOGIN_MSN) {
				loginState = LOGIN_YAHOO;
				writeSettingInt(MSN_DETAILS, 0); // Unable to sign in so don't try again
				handleReconnect(); // Reconnecting to next protocol
			    } else if (loginState == LOGIN_YAHOO) {
				loginState = LOGIN_AIM;
				writeSettingInt(YAHOO_DETAILS, 0); // Unable to sign in so don't try again
				handleReconnect(); // Reconnecting to next protocol
			    } else {
				writeSettingInt(AIM_DETAILS, 0); // Unable to sign in so don't try again
				screenState = SHOW_CHAT_LIST;
				menuState = MENU_NONE;
			    }
			}
		    }
		    break;
		case 22:
		    // returnState 24 means the confirmation came from the sign-in menu, which must be
		    // rebuilt for the current loginState.
		    if (confirmMenu.returnState == 24) {
			buildSignInMenu();
		    } else {
			menuState = confirmMenu.returnState;
		    }
		    break;
		case 23:
		    menuState = popupMenu.returnState;
		    connection.cancel();
		    popupMenu.stop();
		    break;
		case 24:
		    // Back from the sign-in menu shows the list of IM networks, with connectStep 2 so a
		    // following setup form's Back returns to the sign-in menu.
		    connectStep = 2;
		    currentMenu = new MenuPanel(this, 27, "IMs", MENU_NONE);
		    currentMenu.addItem(-1, "MSN", (byte) 1, null, -1);
		    currentMenu.addItem(-1, "Yahoo!", (byte) 1, null, -1);
		    currentMenu.addItem(-1, "AIM", (byte) 1, null, -1);
		    menuState = 27;
		    break;
		case 30:
		case 31:
		case 32:
		case 33:
		case 35:
		    // Room sub-menus return to the room menu, which showRoomMenu rebuilds for the selected
		    // chat.
		    showRoomMenu();
		    break;
		case 34:
		    menuState = 3;
		    break;
		}
	    } else if (display.getCurrent() == textBox) {
		// Back from a TextBox steps back one stage of the entry that opened it. Modes 2 and 5
		// reopen the previous editor and return before the canvas is shown again.
		switch (inputMode) {
		case 0:
		case 1:
		    returnToPreviousState();
		    break;
		case 2:
		    inputMode = 1;
		    // Restores the SMS body typed in the first step from pendingText.
		    showTextInput("SMS", pendingText != null ? pendingText : "", 160, TextField.ANY);
		    return;
		case 4:
		    screenState = 3;
		    break;
		case 5:
		    inputMode = 4;
		    showTextInput("Mobile Number", "", 320, TextField.PHONENUMBER);
		    return;
		case 6:
		    screenState = 17;
		    break;
		case 10:
		    menuState = 2;
		    break;
		case 13:
		    screenState = 41;
		    break;
		case 15:
		    screenState = 40;
		    break;
		case 38:
		    showRoomMenu();
		    break;
		}
		display.setCurrent(this);
	    } else {
		// Most forms return to where they were opened from. Forgot Details (14), the start screen
		// (42) and registration (30), or a menuState of -1, fall back to the login screen 15.
		if (menuState != -1 && screenState != 14 && screenState != 42 && screenState != 30) {
		    switch (screenState) {
		    case 3:
		    case 17:
		    case 23:
			returnToPreviousState();
			screenState = SHOW_CHAT_LIST;
			break;
		    case 4:
			screenState = chatPanel.selectedIndex == -1 ? 3 : SHOW_CHAT;
			break;
		    case 5:
		    case 20:
		    case 25:
			screenState = SHOW_CHAT_LIST;
			showMyAccount();
			break;
		    case 9:
			if (chatPanel.selectedIndex != -1) {
			    showRoomMenu();
			} else {
			    returnToPreviousState();
			    screenState = SHOW_CHAT_LIST;
			}
			break;
		    case 11:
		    case 34:
			showRooms();
			break;
		    case 13:
			screenState = 42;
			break;
		    case 22:
			if (connectStep == 0) // Skip the setup of this network
			{
			    // Turning the setting off means handleLoginResult(3) will not ask about this
			    // network again and goes on to the next one.
			    if (loginState == LOGIN_MSN) {
				writeSettingInt(MSN_DETAILS, 0);
			    } else if (loginState == LOGIN_YAHOO) {
				writeSettingInt(YAHOO_DETAILS, 0);
			    } else if (loginState == LOGIN_AIM) {
				writeSettingInt(AIM_DETAILS, 0);
			    }
			    handleLoginResult(3);
			} else if (connectStep == 2) {
			    connectStep = 4;
			    screenState = SHOW_CHAT_LIST;
			    buildSignInMenu();
			}
			break;
		    case 27:
		    case 29:
			screenState = 25;
			break;
		    case 38:
			screenState = 20;
			break;
		    case 40:
			screenState = 41;
			break;
		    }
		} else {
		    screenState = 15;
		    menuState = MENU_NONE;
		}
	    }
	    repaint();
	} else if (c == selectCommand) {
	    // pane is the overlay now shown; disabled rows are ignored. msg is the selected row's
	    // label, which the default branch matches against the shared menus' labels.
	    final MenuPanel pane = getActiveMenu();

	    if (!pane.isDisabled(pane.selectedIndex)) // Ignore disabled items
	    {
		String msg = pane.getItemLabel(pane.selectedIndex);

		// Checks the current menu and call appropriate action
		switch (menuState) {
		case 7:
		    // Rows of type -1 are rooms. The name is added to the recent rooms, then joined with
		    // request 703, and Back on the wait popup returns to menu 7. Types 4 and 5 change
		    // roomPage before the new page is loaded.
		    if (currentMenu.getItemType(currentMenu.selectedIndex) != -1) {
			if (currentMenu.getItemType(currentMenu.selectedIndex) == 1) {
			    roomSearch = null;
			    showWaitDialog("Rooms", MENU_NONE, "Retrieving...");
			    connection.loadRooms(null, -1, null);
			} else if (currentMenu.getItemType(currentMenu.selectedIndex) == 2) {
			    screenState = 34;
			    menuState = MENU_NONE;
			} else if (currentMenu.getItemType(currentMenu.selectedIndex) == 3) {
			    roomSearch = null;
			    screenState = 11;
			    menuState = MENU_NONE;
			} else if (currentMenu.getItemType(currentMenu.selectedIndex) == 4) {
			    showWaitDialog("Rooms", MENU_NONE, "Retrieving...");
			    connection.loadRooms(roomSearch, ++roomPage, null);
			} else if (currentMenu.getItemType(currentMenu.selectedIndex) == 5) {
			    showWaitDialog("Rooms", MENU_NONE, "Retrieving...");
			    connection.loadRooms(roomSearch, --roomPage, null);
			}
			repaint();
		    } else {
			addRecentRoom(currentMenu.getItemLabel(currentMenu.selectedIndex));
			showWaitDialog("Rooms", 7, "Join");
			connection.sendRequest((short) 703, currentMenu.getItemLabel(currentMenu.selectedIndex));
		    }
		    break;
		case 9:
		    int presence = 1;

		    // The item ids set when the presence menu was built map to the value sent: 10 sends 1,
		    // 11 sends 4, 12 sends 3 and 14 sends 99. Any other id sends 1.
		    switch (currentMenu.getItemId(currentMenu.selectedIndex)) {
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
		    }

		    showWaitDialog("Presence", MENU_NONE, "Presence...");
		    connection.setPresence(presence);
		    break;
		case 25:
		    // The chosen row's label picks the protocol number passed to startChat, with the same
		    // numbers the Chat action below uses (1, 4, 6 and 5).
		    if (currentMenu.getItemLabel(currentMenu.selectedIndex).equals("chat")) {
			chatPanel.startChat(selectedContact, 1, 1);
		    } else if (currentMenu.getItemLabel(currentMenu.selectedIndex).equals("chat")) {
			chatPanel.startChat(selectedContact, 4, 1);
		    } else if (currentMenu.getItemLabel(currentMenu.selectedIndex).equals("Yahoo! chat")) {
			chatPanel.startChat(selectedContact, 6, 1);
		    } else if (currentMenu.getItemLabel(currentMenu.selectedIndex).equals("chat")) {
			chatPanel.startChat(selectedContact, 5, 1);
		    }
		    repaint();
		    break;
		case 27:
		    // Picks the network for the sign-in menu, which buildSignInMenu then builds for that
		    // loginState.
		    if (currentMenu.getItemLabel(currentMenu.selectedIndex).equals("MSN")) {
			loginState = LOGIN_MSN;
		    } else if (currentMenu.getItemLabel(currentMenu.selectedIndex).equals("Yahoo!")) {
			loginState = LOGIN_YAHOO;
		    } else if (currentMenu.getItemLabel(currentMenu.selectedIndex).equals("AIM")) {
			loginState = LOGIN_AIM;
		    }
		    buildSignInMenu();
		    repaint();
		    break;
		case 29:
		    // List Users, Private and Kick User all send request 707 with the roomId. They differ
		    // only in the inputMode set first (40, 41 and 39), which is the only record here of
		    // which action asked.
		    if (currentMenu.getItemLabel(currentMenu.selectedIndex).equals("List Users")) {
			inputMode = 40;
			showWaitDialog("List Users", menuState, "Listing");
			connection.sendRequest((short) 707, chatPanel.getTarget(chatPanel.selectedIndex).roomId);
		    } else if (currentMenu.getItemLabel(currentMenu.selectedIndex).equals("Invite")) {
			// Lists online contacts that have a username, leaving out savedNames[0]. With none, a
			// warning box opens whose Back returns to menu 29.
			currentMenu = new MenuPanel(this, 32, "Invite", MENU_NONE);
			synchronized (contacts) {
			    for (int i = 0; i < contacts.count; i++) {
				if (ContactList.getContact(i).type == 1 && ContactList.getContact(i).username != null && ContactList.getContact(i).userPresence != 99 && !ContactList.getContact(i).username.equals(ConnectionThread.savedNames[0])) {
				    currentMenu.addItem(-1, ContactList.getContact(i).username, (byte) 1, null, -1);
				}
			    }
			}
			if (currentMenu.size() == 0) {
			    showScreen("None of your contacts are online.", inputMode, "Warning", 29, screenState, 21);
			} else {
			    menuState = 32;
			}
		    } else if (currentMenu.getItemLabel(currentMenu.selectedIndex).equals("Private")) {
			inputMode = 41;
			showWaitDialog("Private", 29, "Retrieving...");
			connection.sendRequest((short) 707, chatPanel.getTarget(chatPanel.selectedIndex).roomId);
		    } else if (currentMenu.getItemLabel(currentMenu.selectedIndex).equals("Kick User")) // Kickable users
		    {
			inputMode = 39;
			showWaitDialog("Kick User", 29, "Retrieving...");
			connection.sendRequest((short) 707, chatPanel.getTarget(chatPanel.selectedIndex).roomId);
		    } else if (currentMenu.getItemLabel(currentMenu.selectedIndex).equals("Leave Room")) {
			showWaitDialog("Leave Room", MENU_NONE, "Processing...");
			connection.sendRequest((short) 704, chatPanel.getTarget(chatPanel.selectedIndex).roomId);
		    } else if (currentMenu.getItemLabel(currentMenu.selectedIndex).equals("Add to Contact List")) {
			// A target without a username first requests 754 in inputMode 42, and the later menu
			// 35 choice opens the add form. With a username, the add form opens at once,
			// prefilled.
			if (chatPanel.getTarget(chatPanel.selectedIndex).getUsername() == null) {
			    inputMode = 42;
			    showWaitDialog("Group Chat", MENU_NONE, "Retrieving...");
			    connection.sendRequest((short) 754, chatPanel.getTarget(chatPanel.selectedIndex).roomId);
			} else {
			    currentForm = new FormScreen(this, "Add mig33 contact", 4, chatPanel.getTarget(chatPanel.selectedIndex).getUsername());
			    screenState = 4;
			    menuState = MENU_NONE;
			}
		    } else if (currentMenu.getItemLabel(currentMenu.selectedIndex).equals("Block User")) {
			inputMode = 35;
			// inputMode 35 makes Continue on this confirmation call unblock with true for the
			// target's username.
			confirmMenu = new MenuPanel(this, 22, "Block User", menuState);
			confirmMenu.setMessage("Are you sure you would like to block " + chatPanel.getTarget(chatPanel.selectedIndex).getUsername() + " ?");
			menuState = 22;
		    } else if (currentMenu.getItemLabel(currentMenu.selectedIndex).equals("Close")) {
			// chatType 2 targets are left with request 753 and a wait popup; any other target is
			// closed locally.
			if (chatPanel.getTarget(chatPanel.selectedIndex).chatType == 2) {
			    showWaitDialog("Leave Room", MENU_NONE, "Leaving");
			    connection.sendRequest((short) 753, chatPanel.getTarget(chatPanel.selectedIndex).roomId);
			} else {
			    chatPanel.close();
			    menuState = MENU_NONE;
			}
		    }
		    repaint();
		    break;
		case 30: // Kick
		    showWaitDialog("Kick User", MENU_NONE, "Request...");
		    connection.kickUser(currentMenu.getItemLabel(currentMenu.selectedIndex), chatPanel.getTarget(chatPanel.selectedIndex).roomId);
		    break;
		case 31: // Private chat
		    // Row 0 opens a username editor in inputMode 38. Any other row starts a private chat
		    // with a Contact built from the row label, with property 57 set to the same name.
		    if (currentMenu.selectedIndex == 0) {
			inputMode = 38;
			showTextInput("Enter Username", "", 320, TextField.ANY);
			return;
		    } else {
			final Contact contact = new Contact(currentMenu.getItemLabel(currentMenu.selectedIndex), 1, 1, 0);

			contact.setProperty(57, currentMenu.getItemLabel(currentMenu.selectedIndex));
			chatPanel.startChat(contact, 1, 1);
			menuState = MENU_NONE;
			repaint();
		    }
		    break;
		case 32: // Chat room invite
		    showWaitDialog("Invite", menuState, "Inviting user...");
		    // When the target has a roomId, null is passed for the username; otherwise the
		    // target's username is sent along with the chosen name and the roomId.
		    connection.invite(chatPanel.getTarget(chatPanel.selectedIndex).roomId != null ? null : chatPanel.getTarget(chatPanel.selectedIndex).getUsername(), currentMenu.getItemLabel(currentMenu.selectedIndex),
			    chatPanel.getTarget(chatPanel.selectedIndex).roomId);
		    break;
		case 35:
		    // Menu 35 acts only after the 754 request made in inputMode 42, opening the add form
		    // for the chosen name.
		    if (inputMode == 42) {
			currentForm = new FormScreen(this, "Add mig33 contact", 4, currentMenu.getItemLabel(currentMenu.selectedIndex));
			screenState = 4;
			menuState = MENU_NONE;
		    }
		    repaint();
		    break;
		default:
		    // One row is added per reachable network, and protocolType remembers the last one
		    // added. With one row or none, startChat is called directly, with protocol 1 when no
		    // network row was added. A contact reachable only through yahooId, with yahooChat on,
		    // gives one row and protocol 6.
		    if (msg.compareTo("Chat") == 0) {
			int protocolType = 1;

			selectedContact = ContactList.getContact(ContactList.getSelectedIndex());
			currentMenu = new MenuPanel(this, 25, "Chat", menuState);
			if (selectedContact.username != null && selectedContact.userPresence != 99) {
			    currentMenu.addItem(-1, "chat", (byte) 1, null, -1);
			}
			if (msnChat && selectedContact.msnUsername != null && selectedContact.msnPresence != 99) {
			    currentMenu.addItem(-1, "chat", (byte) 1, null, -1);
			    protocolType = 4;
			}
			if (yahooChat && selectedContact.yahooId != null && selectedContact.yahooPresence != 99) {
			    currentMenu.addItem(-1, "Yahoo! chat", (byte) 1, null, -1);
			    protocolType = 6;
			}
			if (aimChat && selectedContact.aimUsername != null && selectedContact.aimPresence != 99) {
			    currentMenu.addItem(-1, "chat", (byte) 1, null, -1);
			    protocolType = 5;
			}

			// Pick which protocol to chat to if multiple
			if (currentMenu.size() > 1) {
			    menuState = 25;
			} else {
			    chatPanel.startChat(selectedContact, protocolType, 1);
			}
			repaint();
		    } else if (msg.compareTo("View Details") == 0) {
			selectedContact = ContactList.getContact(ContactList.getSelectedIndex());
			// The new form has screenId 9 and screenState becomes 9, so paint keeps these
			// filled-in values instead of building an empty form.
			currentForm = new FormScreen(this, "Details", 9, null);
			for (int i = 0; i < currentForm.fieldCount(); i++) {
			    if (currentForm.getType(i) == 0) {
				if (currentForm.getLabel(i).compareTo("Display Name") == 0) {
				    currentForm.setValue(i, selectedContact.displayName);
				} else if (currentForm.getLabel(i).compareTo("Username") == 0 && selectedContact.username != null) {
				    currentForm.setValue(i, selectedContact.username);
				} else if (currentForm.getLabel(i).compareTo("Mobile Number") == 0) {
				    currentForm.setValue(i, selectedContact.mobileNumber);
				} else if (currentForm.getLabel(i).compareTo("Username") == 0) {
				    currentForm.setValue(i, selectedContact.msnUsername);
				} else if (currentForm.getLabel(i).compareTo("Yahoo! ID") == 0) {
				    currentForm.setValue(i, selectedContact.yahooId);
				} else if (currentForm.getLabel(i).compareTo("Username") == 0) {
				    currentForm.setValue(i, selectedContact.aimUsername);
				}
			    }
			}
			screenState = 9;
			menuState = MENU_NONE;
			repaint();
		    } else if (msg.compareTo("Sign In") == 0) {
			// The network code is 2 for LOGIN_MSN, 4 for LOGIN_YAHOO and 3 otherwise, the same
			// codes handleReconnect uses. Sign Out uses 302 with -1 and no offline flag.
			showWaitDialog("...", menuState, "Connecting to " + getNetworkName());
			connection.connect((short) 206, loginState == LOGIN_MSN ? 2 : loginState == LOGIN_YAHOO ? 4 : 3, 1, showOffline);
		    } else if (msg.compareTo("Sign Out") == 0) {
			showWaitDialog("Disconnect", menuState, "Disconnecting from " + getNetworkName());
			connection.connect((short) 302, loginState == LOGIN_MSN ? 2 : loginState == LOGIN_YAHOO ? 4 : 3, -1, false);
		    } else if (msg.compareTo("Add/Edit IM") == 0) {
			// Sign in and/or edit profile details
			connectStep = 2;

			// Without a profileRecord, the details are requested first with 905. With one, the
			// setup form opens prefilled from the network's two string fields, with null shown as
			// an empty string.
			if (profileRecord == null) {
			    showWaitDialog("IM Details", menuState, "Retrieving...");
			    connection.sendRequest((short) 905);
			} else {
			    if (loginState == LOGIN_MSN) {
				currentForm = new FormScreen(this, "Setup", 22, "MSN");
				currentForm.setValues(profileRecord.getString(15) != null ? profileRecord.getString(15) : "",
					profileRecord.getString(16) != null ? profileRecord.getString(16) : "");
			    } else if (loginState == LOGIN_YAHOO) {
				currentForm = new FormScreen(this, "Yahoo! Setup", 22, "Yahoo!");
				currentForm.setValues(profileRecord.getString(18) != null ? profileRecord.getString(18) : "",
					profileRecord.getString(19) != null ? profileRecord.getString(19) : "");
			    } else if (loginState == LOGIN_AIM) {
				currentForm = new FormScreen(this, "Setup", 22, "AIM");
				currentForm.setValues(profileRecord.getString(21) != null ? profileRecord.getString(21) : "",
					profileRecord.getString(22) != null ? profileRecord.getString(22) : "");
			    }
			    screenState = 22;
			    menuState = MENU_NONE;
			    repaint();
			}
		    } else if (msg.compareTo("Open Chat Rooms") == 0) {
			roomSearch = null;
			roomList.removeAllElements();
			showWaitDialog("Rooms", MENU_NONE, "Retrieving...");
			// The recent room names string from loadRecentRooms is passed along with the
			// first-page room request.
			connection.loadRooms(null, -1, loadRecentRooms());
		    } else if (msg.compareTo("Expand") == 0) {
			synchronized (contacts) {
			    // The collapse flag changes under the contacts lock, which the invite list also
			    // takes while it reads the list.
			    contacts.setCollapsed(false, ContactList.getSelectedIndex());
			}
			menuState = MENU_NONE;
			repaint();
		    } else if (msg.compareTo("Collapse") == 0) {
			synchronized (contacts) {
			    contacts.setCollapsed(true, ContactList.getSelectedIndex()); // Collapse children of selected group
			    ContactList.refresh(true);
			}
			menuState = MENU_NONE;
			repaint();
		    } else if (msg.compareTo("Delete Contact") == 0) {
			// inputMode 21 makes Continue on this confirmation send request 406 with
			// selectedContact.contactId. The extra sentence is added when the contact has either
			// IM address.
			inputMode = 21;
			selectedContact = ContactList.getContact(ContactList.getSelectedIndex());
			confirmMenu = new MenuPanel(this, 22, "Delete?", menuState);
			confirmMenu.setMessage("delete \"" + selectedContact.displayName + "\" from your contact list." + (selectedContact.msnUsername == null && selectedContact.yahooId == null ? "" : "This will also delete this contact from your desktop IM."));
			menuState = 22;
			repaint();
		    } else if (msg.compareTo("Delete Group") == 0) {
			selectedGroup = ContactList.getContact(ContactList.getSelectedIndex());
			// Only an empty group may be deleted, and only when it is not the last group. Both
			// warnings return to group menu 2.
			if (selectedGroup.childCount == 0) // Empty group
			{
			    if (contacts.getGroups().size() > 1) {
				inputMode = 22;
				confirmMenu = new MenuPanel(this, 22, "Delete?", menuState);
				confirmMenu.setMessage("delete \"" + selectedGroup.name + "\" from your contact list.");
				menuState = 22;
			    } else {
				showScreen(".", inputMode, "Warning", 2, screenState, 21);
			    }
			} else {
			    showScreen("Group must be empty.", inputMode, "Warning", 2, screenState, 21);
			}
			repaint();
		    } else if (msg.compareTo("Exit") == 0) {
			showWaitDialog("Logout", MENU_NONE, "out...");
			connection.sendRequest((short) 300);
		    } else if (msg.compareTo("About") == 0) {
			screenState = 1;
			menuState = MENU_NONE;
			repaint();
		    } else if (msg.compareTo("Make Call") == 0) {
			// When logged in, form 17 opens with Destination Number filled from a contact's mobile
			// number and Origin Number from originNumber. When not logged in, a confirmation in
			// inputMode 23 opens, whose Continue goes to screen 41.
			if (loggedIn) {
			    boolean selectOrigin = false;

			    screenState = 17;
			    menuState = MENU_NONE;
			    currentForm = new FormScreen(this, "Make Call", 17, null);

			    // Fill text fields
			    Contact contactSelected = ContactList.getContact(ContactList.getSelectedIndex());

			    for (int i = 0; i < currentForm.fieldCount(); i++) {
				if (currentForm.getType(i) == 0) {
				    if (currentForm.getLabel(i) != null && currentForm.getLabel(i).equals("Destination Number")) {
					if (contactSelected.type == 1 && contactSelected.mobileNumber != null) {
					    currentForm.setValue(i, contactSelected.mobileNumber);
					    selectOrigin = true;
					}
				    } else if (currentForm.getLabel(i) != null && currentForm.getLabel(i).equals("Origin Number")) {
					currentForm.setValue(i, originNumber);

					if (selectOrigin) {
					    // The loop has no bound, so form 17 must have a type-5 field after Origin
					    // Number whenever a destination was filled. Selecting it makes paint offer
					    // Continue, so FIRE submits the call.
					    while (currentForm.getType(i) != 5) {
						i++;
					    }
					    currentForm.selectField(i);
					}
				    }
				}
			    }
			} else {
			    addToContacts = true;
			    confirmMenu = new MenuPanel(this, 22, "Info", menuState);
			    confirmMenu.setMessage(".");
			    menuState = 22;
			    inputMode = 23;
			}
			repaint();
		    } else if (msg.compareTo("Add Contact") == 0) {
			screenState = 3;
			menuState = MENU_NONE;
			repaint();
		    } else if (msg.compareTo("Invite") == 0) {
			screenState = 23;
			menuState = MENU_NONE;
			repaint();
		    } else if (msg.compareTo("Add Group") == 0 || msg.compareTo("Rename Group") == 0) {
			// inputMode 0 adds a group and 10 renames selectedGroup; Continue in the editor reads
			// this mode to choose the request.
			if (msg.compareTo("Add Group") == 0) // Add group
			{
			    inputMode = 0;
			} else {
			    inputMode = 10;
			    selectedGroup = ContactList.getContact(ContactList.getSelectedIndex());
			}

			menuState = MENU_NONE;
			showTextInput(msg.equals("Add Group") ? "Group Name" : "New Group", "", 320, TextField.ANY);
		    } else if (msg.compareTo("Send SMS") == 0) {
			// Two steps: the body in mode 1, then the number in mode 2, prefilled from the
			// contact's mobile number. selectedContact is kept only when the list entry is a
			// contact.
			if (loggedIn) {
			    inputMode = 1;
			    selectedContact = null;
			    selectedGroup = null;
			    if (ContactList.getContact(ContactList.getSelectedIndex()).type == 1) {
				selectedContact = ContactList.getContact(ContactList.getSelectedIndex());
			    }
			    menuState = MENU_NONE;
			    showTextInput("SMS", "", 160, TextField.ANY);
			} else {
			    addToContacts = true;
			    inputMode = 23;
			    confirmMenu = new MenuPanel(this, 22, "Info", menuState);
			    confirmMenu.setMessage(".");
			    menuState = 22;
			    repaint();
			}
		    } else if (msg.compareTo("Settings") == 0) {
			menuState = 3;
			settingsMenu.show();
			// Row 3 is refreshed from Main.connectionType each time Settings opens.
			settingsMenu.addItem(3, -1, "Current Conn.", (byte) 2, Main.connectionType == Main.httpConnection ? "HTTP" : "TCP", -1);
			repaint();
		    } else if (msg.compareTo("Move to Group") == 0) {
			selectedContact = ContactList.getContact(ContactList.getSelectedIndex());
			// The picker remembers the current menu as its return. Finish on the contact list then
			// moves selectedContact to the chosen group's id.
			showGroupPicker("Add to Group", menuState);
			menuState = 8;
			repaint();
		    } else if (msg.compareTo("Set Presence") == 0) {
			// Set my presence
			currentMenu = new MenuPanel(this, 9, "Presence", MENU_NONE);
			currentMenu.addItem(10, "Online", (byte) 1, null, -1);
			currentMenu.addItem(11, "Away", (byte) 1, null, -1);
			currentMenu.addItem(12, "Busy", (byte) 1, null, -1);
			currentMenu.addItem(14, "Appear Offline", (byte) 1, null, -1);
			menuState = 9;
			repaint();
		    } else if (msg.compareTo("Other IM") == 0) {
			currentMenu = new MenuPanel(this, 27, "IMs", MENU_NONE);
			currentMenu.addItem(-1, "MSN", (byte) 1, null, -1);
			currentMenu.addItem(-1, "Yahoo!", (byte) 1, null, -1);
			currentMenu.addItem(-1, "AIM", (byte) 1, null, -1);
			menuState = 27;
			repaint();
		    } else if (msg.compareTo("Save") == 0) {
			// Toggle the save setting
			writeSettingInt(LOGIN_DETAILS_SAVED, readSettingInt(LOGIN_DETAILS_SAVED) == 1 ? 0 : 1);
			settingsMenu.addItem(0, -1, "Save", (byte) 1, readSettingInt(LOGIN_DETAILS_SAVED) == 1 ? "ON" : "OFF", -1);
			menuState = 3;
			repaint();
		    } else if (msg.compareTo("Sound") == 0) {
			// Toggle the sound setting
			writeSettingInt(SOUND_ON, readSettingInt(SOUND_ON) == 1 ? 2 : 1);
			// SOUND_ON is written as 2, not 0, for off, so row 1 shows ON only when the value read
			// back is 1.
			settingsMenu.addItem(1, -1, "Sound", (byte) 1, readSettingInt(SOUND_ON) == 1 ? "ON" : "OFF", -1);
			menuState = 3;
			repaint();
		    } else if (msg.compareTo("My Account") == 0) {
			showMyAccount();
			repaint();
		    } else if (msg.compareTo("My Balance") == 0) {
			showWaitDialog("Balance", menuState, "Retrieving...");
			connection.sendRequest((short) 901);
		    } else if (msg.compareTo("Change Password") == 0) {
			screenState = 5;
			menuState = MENU_NONE;
			repaint();
		    } else if (msg.compareTo("Recharge") == 0) {
			screenState = 25;
			menuState = MENU_NONE;
			repaint();
		    } else if (msg.compareTo("Remove IM") == 0) {
			// The confirmation returns to sign-in menu 24, and inputMode 30 makes its Continue
			// clear the network's login fields.
			inputMode = 30;
			confirmMenu = new MenuPanel(this, 22, "Remove IM", 24);
			confirmMenu.setMessage("Removing " + getNetworkName() + " IM will remove all " + getNetworkName() + " contacts as well as your login details for that messenger.");
			menuState = 22;
			repaint();
		    } else if (msg.compareTo("Blocked") == 0) {
			showWaitDialog("Blocked", menuState, "Retrieving...");
			connection.requestBlocked();
		    }
		}
	    }
	} else if (c == writeCommand) {
	    // Opens a 320-character chat editor in inputMode 7 with Send and Back. Send posts the text
	    // to the selected chat target.
	    inputMode = 7;
	    menuState = MENU_NONE;
	    textBox = new TextBox("", "", 320, TextField.ANY);
	    textBox.addCommand(sendCommand);
	    textBox.addCommand(backCommand);
	    textBox.setCommandListener(this);
	    textBox.setTitle("Write Message:");
	    display.setCurrent(textBox);
	    defaultCommand = sendCommand;
	} else if (c == continueCommand || c == sendCommand) {
	    if (menuState > 0) {
		// While an overlay is open, inputMode alone decides what Continue means, because the same
		// box types serve many flows.
		switch (inputMode) {
		// These modes only close the box; mode 12 also goes to the login screen.
		case 12:
		case 16:
		case 26:
		case 44:
		    menuState = MENU_NONE;
		    if (inputMode == 12) {
			screenState = 15;
		    }
		    break;
		case 14:
		    announcement = null;
		    menuState = MENU_NONE;
		    inputMode = 0;
		    handleLoginResult(3);
		    break;
		case 15:
		    // Request 205 is sent with the editor's text only when that text is not empty.
		    if (textBox.getString() != null && textBox.getString().length() > 0) {
			trimTrailingNull();
			showWaitDialog("Resend", MENU_NONE, "Request...");
			connection.sendRequest((short) 205, textBox.getString());
		    }
		    return;
		case 18:
		    if (!addToContacts) {
			handleLoginResult(1);
		    } else {
			addToContacts = false;
			screenState = SHOW_CHAT_LIST;
			menuState = MENU_NONE;
		    }
		    break;
		case 19:
		    menuState = 3;
		    break;
		case 20:
		    handleLoginResult(1);
		    break;
		case 21:
		    showWaitDialog("Delete Contact", MENU_NONE, "Processing...");
		    connection.sendRequest((short) 406, selectedContact.contactId);
		    return;
		case 22:
		    showWaitDialog("Delete Group", MENU_NONE, "Processing...");
		    connection.sendRequest((short) 409, selectedGroup.groupId);
		    return;
		case 23:
		    screenState = 41;
		    menuState = MENU_NONE;
		    break;
		case 29:
		    // makeCall here takes pendingText and pendingOrigin with mode 0, unlike the form
		    // submit, which uses mode 1.
		    showWaitDialog("Make Call", MENU_NONE, "Request...");
		    connection.makeCall(pendingText, pendingOrigin, 0);
		    break;
		case 30:
		    // Clears the network's two login fields with empty strings and sends the profile.
		    // connectStep 3 marks the update as a removal.
		    connectStep = 3;
		    if (profileRecord == null) {
			profileRecord = new ProfileRecord((short) 906);
		    }
		    // Clear the login details of the network
		    if (loginState == LOGIN_MSN) {
			showWaitDialog("Remove IM", menuState, "Removing");
			profileRecord.addField(new ProfileField(15, ""));
			profileRecord.addField(new ProfileField(16, ""));
		    } else if (loginState == LOGIN_YAHOO) {
			showWaitDialog("Remove IM", menuState, "Removing");
			profileRecord.addField(new ProfileField(18, ""));
			profileRecord.addField(new ProfileField(19, ""));
		    } else if (loginState == LOGIN_AIM) {
			showWaitDialog("Remove IM", menuState, "Removing");
			profileRecord.addField(new ProfileField(21, ""));
			profileRecord.addField(new ProfileField(22, ""));
		    }
		    connection.updateProfile();
		    break;
		case 34:
		    showMyAccount();
		    break;
		case 35:
		    showWaitDialog("Block User", 29, "Processing...");
		    connection.unblock(chatPanel.getTarget(chatPanel.selectedIndex).getUsername(), true);
		    break;
		case 38:
		    // Starts a private chat with the typed name, in lower case.
		    if (textBox.getString() != null && textBox.getString().length() > 0) {
			final Contact contact = new Contact(textBox.getString().toLowerCase(), 1, 1, 0);

			contact.setProperty(57, textBox.getString().toLowerCase());
			chatPanel.startChat(contact, 1, 1);
			display.setCurrent(this);
		    }
		    break;
		case 43:
		    menuState = infoMenu.returnState;
		    break;
		// The confirmation was accepted. Closing it and running Continue again resubmits the form,
		// and because inputMode is still 45 or 46 the submit sends the real recharge or transfer
		// instead of asking once more.
		case 45:
		case 46:
		    menuState = MENU_NONE;
		    commandAction(continueCommand, this);
		    break;
		}
		repaint();
	    } else {
		// Continue from an editor: inputMode decides how the typed text is used.
		if (display.getCurrent() == textBox) {
		    switch (inputMode) {
		    case 0:
		    case 10:
			if (textBox.getString() != null && textBox.getString().length() > 0) {
			    // Add Group returns at once; Rename sends updateGroup for selectedGroup and
			    // reaches the same return.
			    if (inputMode == 0) {
				showWaitDialog("Add Group", MENU_NONE, "Processing...");
				connection.addGroup(textBox.getString());
				return;
			    } else if (inputMode == 10) {
				showWaitDialog("Update", MENU_NONE, "Processing...");
				connection.updateGroup(textBox.getString(), selectedGroup.groupId);
			    }
			}
			return;
		    case 1:
			// Keeps the body in pendingText and opens the number editor in mode 2.
			pendingText = textBox.getString();
			inputMode = 2;
			showTextInput("Mobile Number", selectedContact != null && selectedContact.mobileNumber != null ? selectedContact.mobileNumber : "", 320, TextField.PHONENUMBER);
			return;
		    case 2:
			if (textBox.getString() != null && textBox.getString().length() > 0) {
			    trimTrailingNull();
			    showWaitDialog("SMS", MENU_NONE, "Sending..");
			    // Sends the number as typed, -1, and the body saved in step one.
			    connection.sendMessage((short) 2, textBox.getString(), -1, pendingText);
			}
			return;
		    case 4:
			// Keeps the number in pendingText, then asks for the display name in mode 5.
			if (textBox.getString().length() > 0) {
			    trimTrailingNull();

			    pendingText = textBox.getString();
			    inputMode = 5;
			    showTextInput("Display Name", "", 320, TextField.ANY);
			}
			return;
		    case 5:
			// With more than one group, the picker opens as menu 8, and break shows the canvas so
			// Finish on screen 3 can add the contact. With one group, the contact is added to row
			// 0's group, using the typed display name and pendingText.
			if (showGroupPicker("Add to Group", menuState) > 1) {
			    menuState = 8;
			    break;
			}
			showWaitDialog("Add Contact", MENU_NONE, "Processing...");
			connection.addContact(textBox.getString(), pendingText, null, null, null, null, groupPickerMenu.getItemType(0), false);
			return;
		    case 6:
		    case 8:
		    case 9:
		    case 11:
		    case 15:
		    case 24:
		    case 25:
		    case 27:
			// Generic field edit: the text goes into currentForm's selected field, lowercased when
			// the editor title is Username; otherwise a trailing '\0' is trimmed first.
			if (textBox.getTitle().equals("Username")) {
			    currentForm.setValue(currentForm.selectedField, textBox.getString().toLowerCase());
			} else {
			    trimTrailingNull();
			    currentForm.setValue(currentForm.selectedField, textBox.getString());
			}
			break;
		    case 7: // Chat message
			// The message is added to the local transcript before sending. Room targets send by
			// roomId and chatType; list contacts use the address for their protocol (1, 4, 5 or
			// 6); other targets fall back to their username with contactId -1. Text that is blank
			// after trim returns and leaves the editor open.
			String message = textBox.getString().trim();

			if (message.length() > 0) {
			    synchronized (chatPanel) {
				final ProtocolTarget target = chatPanel.getTarget(chatPanel.selectedIndex);

				target.addMessage(0, ConnectionThread.savedNames[0], message);
				if (target.roomId != null) {
				    connection.sendMessage((short) target.protocol, target.roomId, message, target.chatType);
				} else if (target.getContactId() != -1) {
				    String recipient = null;
				    switch (target.protocol) {
				    case 1:
					recipient = target.getUsername();
					break;
				    case 4:
					recipient = target.getMsnUsername();
					break;
				    case 5:
					recipient = target.getAimUsername();
					break;
				    case 6:
					recipient = target.getYahooId();
					break;
				    }
				    connection.sendMessage((short) target.protocol, recipient, target.getContactId(), message);
				} else if (target.getUsername() != null) {
				    connection.sendMessage((short) target.protocol, target.getUsername(), -1, message);
				}
			    }
			    screenState = SHOW_CHAT;
			} else // Blank entry so return
			{
			    return;
			}
			break;
		    case 13:
			if (textBox.getString() != null && textBox.getString().length() > 0) {
			    showWaitDialog("Activate Account", MENU_NONE, "Processing...");
			    connection.sendRequest((short) 204, textBox.getString());
			}
			break;
		    case 31:
			if (textBox.getString() != null && textBox.getString().length() > 0) {
			    // The selected form row's label chooses which addContact argument carries the
			    // typed address.
			    if (currentForm.getLabel(currentForm.selectedField).equals("MSN")) {
				showWaitDialog("Add Contact", MENU_NONE, "Processing...");
				connection.addContact(null, null, null, null, textBox.getString().trim(), null, -1, false);
			    } else if (currentForm.getLabel(currentForm.selectedField).equals("Yahoo!")) {
				showWaitDialog("Add Contact", MENU_NONE, "Processing...");
				connection.addContact(null, null, null, null, null, textBox.getString().trim(), -1, false);
			    } else if (currentForm.getLabel(currentForm.selectedField).equals("AIM")) {
				showWaitDialog("Add Contact", MENU_NONE, "Processing...");
				connection.addContact(null, null, null, textBox.getString().trim(), null, null, -1, false);
			    }
			}
			return;
		    case 50:
			// Default edit mode: the text goes into the selected field, lowercased only for
			// Username and Recipient username fields.
			if (!currentForm.getLabel(currentForm.selectedField).equals("Username")
				&& !currentForm.getLabel(currentForm.selectedField).equals("Recipient username")) {
			    currentForm.setValue(currentForm.selectedField, textBox.getString());
			} else {
			    currentForm.setValue(currentForm.selectedField, textBox.getString().toLowerCase());
			}
			break;
		    }
		    display.setCurrent(this);
		    repaint();
		} else {
		    // Continue on a form: the selected field's label decides the action. Named labels such
		    // as Help?, Resend or Register jump or send a request; any other label except Send
		    // Money submits the whole form after its fields are collected and checked.
		    switch (screenState) {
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
			// errorMenu is rebuilt before collecting, so it holds only this submission's messages.
			// It is shown as menu 21 only when validation fails.
			errorMenu = new MenuPanel(this, 21, "Error", MENU_NONE);
			// Help? sends requestHelp with a number fixed per screen; screens without a case here
			// do nothing.
			if (currentForm.getLabel(currentForm.selectedField).compareTo("Help?") == 0) {
			    if (screenState == 17) {
				showWaitDialog("Make Call", MENU_NONE, "Retrieving...");
				connection.requestHelp(4);
			    } else if (screenState == 30) {
				showWaitDialog("Registration", MENU_NONE, "Retrieving...");
				connection.requestHelp(5);
			    } else if (screenState == 11) {
				showWaitDialog("Create", MENU_NONE, "Retrieving...");
				connection.requestHelp(2);
			    } else if (screenState == 34) {
				showWaitDialog("Search", MENU_NONE, "Retrieving...");
				connection.requestHelp(1);
			    } else if (screenState == 27) {
				showWaitDialog(".", MENU_NONE, "Retrieving...");
				connection.requestHelp(6);
			    } else if (screenState == 38) {
				showWaitDialog("Transfer credit", MENU_NONE, "Retrieving...");
				connection.requestHelp(17);
			    } else if (screenState == 29) {
				showWaitDialog("Credit Card", MENU_NONE, "Retrieving...");
				connection.requestHelp(3);
			    }
			} else if (currentForm.getLabel(currentForm.selectedField).equals("mig33")) {
			    screenState = 4;
			} else {
			    // A type-5 Mobile Number row starts the add-by-number entry: number in mode 4,
			    // name in mode 5, then the group picker.
			    if (currentForm.getLabel(currentForm.selectedField).equals("Mobile Number") && currentForm.getType(currentForm.selectedField) == 5) {
				inputMode = 4;
				showTextInput("Mobile Number", "", 320, TextField.PHONENUMBER);
				return;
			    }
			    if (currentForm.getLabel(currentForm.selectedField).equals("MSN")) {
				inputMode = 31;
				showTextInput("Username", "", 320, TextField.ANY);
				return;
			    }
			    if (currentForm.getLabel(currentForm.selectedField).equals("AIM")) {
				inputMode = 31;
				showTextInput("Username", "", 320, TextField.ANY);
				return;
			    }
			    if (currentForm.getLabel(currentForm.selectedField).equals("Yahoo!") && screenState == 3) {
				inputMode = 31;
				showTextInput("Yahoo! ID", "", 320, TextField.ANY);
				return;
			    }
			    if (currentForm.getLabel(currentForm.selectedField).equals("..")) {
				usingMig33Login = true;
				screenState = 42;
				repaint();
				return;
			    }
			    if (currentForm.getLabel(currentForm.selectedField).equals("Enter Code")) {
				inputMode = 13;
				showTextInput("Enter Code", "", 320, TextField.NUMERIC);
				return;
			    }
			    if (currentForm.getLabel(currentForm.selectedField).equals("Resend")) {
				screenState = 40;
			    } else if (currentForm.getLabel(currentForm.selectedField).equals("Remind me later")) {
				// From screen 41, Remind me later resumes login at step 2 unless the screen was
				// reached from Make Call or Send SMS, which return to the list.
				if (!addToContacts) {
				    handleLoginResult(2);
				} else {
				    addToContacts = false;
				    screenState = SHOW_CHAT_LIST;
				}
			    } else if (currentForm.getLabel(currentForm.selectedField).equals("Forgot Details")) {
				screenState = 14;
			    } else if (currentForm.getLabel(currentForm.selectedField).equals("Credit Card")) {
				screenState = 29;
			    } else if (currentForm.getLabel(currentForm.selectedField).equals(".")) {
				screenState = 27;
			    } else if (currentForm.getLabel(currentForm.selectedField).equals("Register")) {
				screenState = 30;
			    } else if (!currentForm.getLabel(currentForm.selectedField).equals("Send Money")) {
				// Collect and validate the form fields
				boolean valid = true;
				boolean shareMobileNumber = false;
				String username = null;
				String password = null;
				String mobileNumber = null;
				String destinationNumber = null;
				String originNumberValue = null;
				String cardNumber = null;
				String expiryDate = null;
				String cardField = null;
				String newPassword = null;
				String roomName = null;
				String loginName = null;
				String displayName = null;
				String msnUsername = null;
				String receiptNumber = null;
				String amount = null;
				String yahooId = null;
				String server = null;
				String port = null;
				String aimUsername = null;

				// Walks every field. An empty required text field adds "<label> is required." and
				// breaks out of the loop, so only the first missing field is reported. Types 0 and
				// 1 carry text, and type 6 carries a boolean named by its value string.
				for (int i = 0; i < currentForm.fieldCount(); i++) {
				    String label = currentForm.getLabel(i);
				    String value = currentForm.getValue(i);
				    boolean hasValue = value != null && value.length() > 0;

				    if (currentForm.getType(i) == 0) {
					if (label.equals("Username") || label.equals("Recipient username")) {
					    if (!hasValue) {
						valid = false;
						errorMenu.addMessage(label + " is required.");
						break;
					    }
					    username = value;
					    // On the login screen, the username is also kept as loginName, which
					    // connection.login receives.
					    if (screenState == 15) {
						loginName = value;
					    }
					} else if (label.equals("Display Name") || label.equals(".") || label.equals("Your name")) {
					    if (!hasValue) {
						valid = false;
						errorMenu.addMessage(label + " is required.");
						break;
					    }
					    displayName = value;
					} else if (label.equals("Username")) {
					    if (hasValue) {
						loginName = value;
					    } else if (screenState != 9) {
						valid = false;
						errorMenu.addMessage(label + " is required.");
						break;
					    }
					} else if (label.equals(amountLabel)) {
					    // Amount, receipt number and mobile number are required on every screen
					    // except details screen 9, where they may be left empty.
					    if (hasValue) {
						amount = value;
					    } else if (screenState != 9) {
						valid = false;
						errorMenu.addMessage(label + " is required.");
						break;
					    }
					} else if (label.equals("Receipt number")) {
					    if (hasValue) {
						receiptNumber = value;
					    } else if (screenState != 9) {
						valid = false;
						errorMenu.addMessage(label + " is required.");
						break;
					    }
					} else if (label.equals("Username")) {
					    if (hasValue) {
						msnUsername = value;
					    }
					} else if (label.equals("Username")) {
					    if (hasValue) {
						aimUsername = value;
					    }
					} else if (label.equals("Yahoo! ID")) {
					    if (hasValue) {
						yahooId = value;
					    }
					} else if (label.equals("Password")) {
					    if (!hasValue) {
						valid = false;
						errorMenu.addMessage(label + " is required.");
						break;
					    }
					    password = value;
					} else if (label.equals("Mobile Number")) {
					    if (hasValue) {
						mobileNumber = value;
					    } else if (screenState != 9) {
						valid = false;
						errorMenu.addMessage(label + " is required.");
						break;
					    }
					} else if (label.equals("Destination Number")) {
					    if (!hasValue) {
						valid = false;
						errorMenu.addMessage(label + " is required.");
						break;
					    }
					    destinationNumber = value;
					} else if (label.equals("Origin Number")) {
					    if (!hasValue) {
						valid = false;
						errorMenu.addMessage(label + " is required.");
						break;
					    }
					    originNumberValue = value;
					} else if (label.equals("Credit Card Number")) {
					    if (!hasValue) {
						valid = false;
						errorMenu.addMessage(label + " is required.");
						break;
					    }
					    cardNumber = value;
					} else if (label.equals("Expiry Date (MMYY)")) {
					    if (!hasValue) {
						valid = false;
						errorMenu.addMessage(label + " is required.");
						break;
					    }
					    expiryDate = value;
					} else if (label.equals(".")) {
					    if (!hasValue) {
						valid = false;
						errorMenu.addMessage(label + " is required.");
						break;
					    }
					    cardField = value;
					} else if (label.equals("New")) {
					    if (!hasValue) {
						valid = false;
						errorMenu.addMessage(label + " is required.");
						break;
					    }
					    newPassword = value;
					} else if (label.equals("Room") || label.equals("New")) {
					    if (!hasValue) {
						valid = false;
						errorMenu.addMessage(label + " is required.");
						break;
					    }
					    roomName = value;
					} else if (label.equals("Number")) {
					    if (!hasValue) {
						valid = false;
						errorMenu.addMessage(label + " is required.");
						break;
					    }
					    receiptNumber = value;
					} else if (label.equals("Server")) {
					    if (!hasValue) {
						valid = false;
						errorMenu.addMessage(label + " is required.");
						break;
					    }
					    server = value;
					} else if (label.equals("Port")) {
					    if (!hasValue) {
						valid = false;
						errorMenu.addMessage(label + " is required.");
						break;
					    }
					    port = value;
					}
				    } else if (currentForm.getType(i) == 1) {
					if (label.equals("Password")) {
					    if (!hasValue) {
						valid = false;
						errorMenu.addMessage(label + " is required.");
						break;
					    }
					    password = value;
					    if (screenState == 15) {
						password = value;
					    }
					}
				    } else if (currentForm.getType(i) == 6) {
					// TC must be ticked, and Share Mobile is read. Save and any other checkbox are
					// written to settings at once, even if a later field fails validation;
					// unmatched labels go to SHOW_OFFLINE.
					if (value.equals("TC")) {
					    if (!currentForm.getBoolean(i)) {
						valid = false;
						errorMenu.addMessage(".");
						break;
					    }
					} else if (value.equals("Share Mobile")) {
					    shareMobileNumber = currentForm.getBoolean(i);
					} else if (value.equals("Save")) {
					    writeSettingInt(LOGIN_DETAILS_SAVED, currentForm.getBoolean(i) ? 1 : 0);
					    settingsMenu.addItem(0, -1, "Save", (byte) 1, readSettingInt(LOGIN_DETAILS_SAVED) == 1 ? "ON" : "OFF", -1);
					} else {
					    writeSettingInt(label.equals("MSN") ? MSN_DETAILS
						    : label.equals("Yahoo!") ? YAHOO_DETAILS : label.equals("AIM") ? AIM_DETAILS : SHOW_OFFLINE,
						    currentForm.getBoolean(i) ? 1 : 0);
					    if (label.equals("Show offline")) {
						showOffline = currentForm.getBoolean(i);
					    }
					}
				    }
				}

				if (valid) {
				    switch (screenState) {
				    // pendingText and addToContacts carry the name and sharing choice to the
				    // Finish handler, which is used when the group picker is shown.
				    case 4:
					pendingText = loginName;
					addToContacts = shareMobileNumber;
					if (showGroupPicker("Add to Group", menuState) > 1) {
					    menuState = 8;
					    repaint();
					    break;
					}
					showWaitDialog("Add Contact", MENU_NONE, "Processing...");
					connection.addContact(null, null, loginName, null, null, null, groupPickerMenu.getItemType(0), shareMobileNumber);
					break;
				    case 5:
					showWaitDialog("Change Password", MENU_NONE, "password...");
					connection.changePassword(password, newPassword);
					break;
				    case 9:
					showWaitDialog("Update Details", MENU_NONE, "Processing...");
					connection.updateDetails(displayName, mobileNumber, loginName, msnUsername, yahooId, aimUsername, selectedContact.contactId, selectedContact.groupId);
					break;
				    case 11:
					showWaitDialog("Create", MENU_NONE, "Processing...");
					connection.sendRequest((short) 705, roomName);
					break;
				    case 13:
					// Manual server entry switches to TCP with the typed server and port, then
					// sends request 2 through them.
					Main.connectionType = Main.tcpConnection;
					ServerAddress.server = server;
					ServerAddress.port = port;
					showWaitDialog("Ping", MENU_NONE, "Testing..");
					connection.sendRequest((short) 2);
					break;
				    case 14:
					showWaitDialog("Forgot Details", MENU_NONE, "Request...");
					connection.forgotDetails(mobileNumber);
					break;
				    case 15:
					showWaitDialog("Login", MENU_NONE, "..");
					connection.login(loginName, password);
					break;
				    case 17:
					showWaitDialog("Make Call", MENU_NONE, "Retrieving...");
					connection.makeCall(originNumberValue, destinationNumber, 1);
					break;
				    case 22:
					// Puts the username, password and a zero byte into the fields for loginState
					// (15–17, 18–20 or 21–23) and sends the whole profileRecord. The wait popup
					// returns to the current menu.
					if (profileRecord == null) {
					    profileRecord = new ProfileRecord((short) 906);
					}
					if (loginState == LOGIN_MSN) {
					    showWaitDialog("Setup", menuState, "Processing...");
					    profileRecord.addField(new ProfileField(15, username));
					    profileRecord.addField(new ProfileField(16, password));
					    profileRecord.addField(new ProfileField(17, (byte) 0));
					} else if (loginState == LOGIN_YAHOO) {
					    showWaitDialog("Yahoo! Setup", menuState, "Processing...");
					    profileRecord.addField(new ProfileField(18, username));
					    profileRecord.addField(new ProfileField(19, password));
					    profileRecord.addField(new ProfileField(20, (byte) 0));
					} else if (loginState == LOGIN_AIM) {
					    showWaitDialog("Setup", menuState, "Processing...");
					    profileRecord.addField(new ProfileField(21, username));
					    profileRecord.addField(new ProfileField(22, password));
					    profileRecord.addField(new ProfileField(23, (byte) 0));
					}
					connection.updateProfile();
					break;
				    case 23:
					showWaitDialog("Invite", MENU_NONE, "Processing...");
					connection.inviteFriend(mobileNumber, displayName);
					break;
				    case 27:
					showWaitDialog(".", MENU_NONE, "Processing...");
					connection.recharge(5, null, null, null, null, null, null, receiptNumber);
					break;
				    case 29:
					// The amount comes from the selected field's label. The first submit sets
					// inputMode 45 and asks for confirmation; accepting resubmits and sends
					// recharge 3. "2000" shows as 20 in the message, by integer division by 100.
					String rechargeAmount = "";

					if (currentForm.getLabel(currentForm.selectedField).equals(".")) {
					    rechargeAmount = "1000";
					} else if (currentForm.getLabel(currentForm.selectedField).equals(".")) {
					    rechargeAmount = "2000";
					} else if (currentForm.getLabel(currentForm.selectedField).equals(".")) {
					    rechargeAmount = "5000";
					}
					if (inputMode == 45) {
					    showWaitDialog("Recharge", MENU_NONE, "Processing...");
					    connection.recharge(3, cardNumber, expiryDate, rechargeAmount, cardField, displayName, null, null);
					    break;
					}
					inputMode = 45;
					confirmMenu = new MenuPanel(this, 22, "Confirm", MENU_NONE);
					confirmMenu.setMessage("." + Integer.parseInt(rechargeAmount) / 100 + " through credit card.");
					menuState = 22;
					break;
				    case 30:
					showWaitDialog("Registration", MENU_NONE, "Registering User...");
					connection.register(username, password, mobileNumber);
					break;
				    case 34:
					currentMenu = null;
					roomSearch = roomName;
					showWaitDialog("Search", MENU_NONE, "Retrieving...");
					connection.loadRooms(roomName, -1, null);
					break;
				    case 38:
					// The first submit calls transferCredit with mode 1 and sets inputMode 46;
					// after the confirmation box, the resubmission uses mode 2. The amount is
					// multiplied by 100, so "5" is sent as 500.
					if (inputMode == 46) {
					    showWaitDialog("Transfer credit", MENU_NONE, "Transfer..");
					    connection.transferCredit(username, Integer.parseInt(amount) * 100, 2);
					    break;
					}
					inputMode = 46;
					showWaitDialog("Transfer credit", MENU_NONE, "Acquiring confirmation...");
					connection.transferCredit(username, Integer.parseInt(amount) * 100, 1);
					break;
				    case 40:
					showWaitDialog("Resend", MENU_NONE, "Processing...");
					connection.sendRequest((short) 205, mobileNumber);
					break;
				    }
				} else {
				    // Shows the collected error messages; the form and its values stay as they
				    // were.
				    menuState = 21;
				}
			    } else {
				showWaitDialog("Recharge", MENU_NONE, "Retrieving...");
				connection.requestHelp(16);
			    }
			}
			repaint();
			return;
		    case 8:
			// Allow reads both checkboxes into addToContacts and shareMobile, each starting true.
			// It then opens the group picker if there are several groups, or else accepts into row
			// 0's group. Reject sends 414 with the first pending request.
			if (requestForm.getLabel(requestForm.selectedField).equals("Allow")) {
			    addToContacts = true;
			    shareMobile = true;
			    for (int i = 0; i < requestForm.fieldCount(); i++) {
				if (requestForm.getType(i) == 6) {
				    if (requestForm.getValue(i).equals("Add to Contact List")) {
					if (!requestForm.getBoolean(i)) {
					    addToContacts = false;
					}
				    } else if (requestForm.getValue(i).equals("Share Mobile") && !requestForm.getBoolean(i)) {
					shareMobile = false;
				    }
				}
			    }
			    if (showGroupPicker("Add to Group", menuState) > 1) {
				menuState = 8;
				display.setCurrent(this);
				repaint();
				return;
			    }
			    showWaitDialog("Accept Contact", MENU_NONE, "Processing...");
			    connection.acceptContact(pendingRequests.firstElement().toString(), addToContacts, shareMobile, groupPickerMenu.getItemType(0));
			    return;
			}
			if (requestForm.getLabel(requestForm.selectedField).equals("Reject")) {
			    showWaitDialog("Request", MENU_NONE, "Processing...");
			    connection.sendRequest((short) 414, pendingRequests.firstElement().toString());
			    return;
			}
			break;
		    case 20:
			// On My Account, the Recharge row leads to form 25 and any other row to transfer form
			// 38.
			screenState = currentForm.getLabel(currentForm.selectedField).equals("Recharge") ? 25 : 38;
			repaint();
			return;
		    case 42:
			// Manual opens server entry. HTTP is stored as the connection type; any other choice
			// switches to TCP without storing it. Both then send request 2.
			if (currentForm.getLabel(currentForm.selectedField).equals("Manual")) {
			    screenState = 13;
			    repaint();
			    return;
			}
			if (currentForm.getLabel(currentForm.selectedField).equals("HTTP")) {
			    Main.connectionType = Main.httpConnection;
			    writeSettingInt(CONNECTION_TYPE, Main.connectionType);
			} else {
			    Main.connectionType = Main.tcpConnection;
			}
			showWaitDialog("..", MENU_NONE, "..");
			connection.sendRequest((short) 2);
			return;
		    case 43:
			if (currentForm.getLabel(currentForm.selectedField).equals("Login")) {
			    screenState = 15;
			} else if (currentForm.getLabel(currentForm.selectedField).equals("Registration")) {
			    screenState = 30;
			}
			repaint();
			return;
		    default:
			return;
		    }
		}
	    }
	} else if (c == finishCommand) {
	    // Finish submits the group picker. screenState tells which flow opened it, and each uses
	    // the id of the picker's selected row.
	    if (screenState == 3) {
		if (currentForm.getLabel(currentForm.selectedField).equals("Mobile Number")) {
		    showWaitDialog("Add Contact", 8, "Processing...");
		    connection.addContact(textBox.getString(), pendingText, null, null, null, null, groupPickerMenu.getItemType(groupPickerMenu.selectedIndex), false);
		}
	    } else if (screenState == SHOW_CHAT_LIST) {
		showWaitDialog("Move to Group", 8, "Processing...");
		connection.moveToGroup(selectedContact.contactId, groupPickerMenu.getItemType(groupPickerMenu.selectedIndex));
	    } else if (screenState == 4) {
		showWaitDialog("Add Contact", MENU_NONE, "Processing...");
		connection.addContact(null, null, pendingText, null, null, null, groupPickerMenu.getItemType(groupPickerMenu.selectedIndex), addToContacts);
	    } else if (screenState == 8) {
		showWaitDialog("Accept Contact", MENU_NONE, "Processing...");
		connection.acceptContact(pendingRequests.firstElement().toString(), addToContacts, shareMobile, groupPickerMenu.getItemType(groupPickerMenu.selectedIndex));
	    }
	} else if (c == editCommand) {
	    // inputMode 50 is the generic field edit. States 9, 15 and 22 set modes 11, 9 and 25
	    // instead. Text fields open an editor with PHONENUMBER, PASSWORD (except on registration
	    // 30) or ANY constraints, and checkboxes toggle in place.
	    inputMode = 50;

	    switch (screenState) {
	    case 4:
	    case 9:
	    case 15:
	    case 22:
	    case 30:
		if (currentForm.getType(currentForm.selectedField) == 0 || currentForm.getType(currentForm.selectedField) == 1) {
		    if (screenState == 9) {
			inputMode = 11;
		    } else if (screenState == 15) {
			inputMode = 9;
		    } else if (screenState == 22) {
			inputMode = 25;
		    }
		    showTextInput(currentForm.getLabel(currentForm.selectedField), currentForm.getValue(currentForm.selectedField) != null ? currentForm.getValue(currentForm.selectedField) : "", 320,
			    currentForm.getLabel(currentForm.selectedField).equals("Mobile Number") ? TextField.PHONENUMBER
				    : currentForm.getLabel(currentForm.selectedField).equals("Password") && screenState != 30 ? TextField.PASSWORD : TextField.ANY);
		} else if (currentForm.getType(currentForm.selectedField) == 6) {
		    currentForm.setBoolean(currentForm.selectedField, !currentForm.getBoolean(currentForm.selectedField));
		    repaint();
		}
		break;
	    case 8:
		requestForm.setBoolean(requestForm.selectedField, !requestForm.getBoolean(requestForm.selectedField));
		repaint();
		break;
	    default:
		inputMode = 27; // Determine the allowed input by current screen
		int type = TextField.ANY;
		if (screenState == 23) {
		    if (currentForm.getLabel(currentForm.selectedField).equals("Mobile Number")) {
			type = TextField.PHONENUMBER;
		    }
		} else if (screenState == 17) {
		    inputMode = 6;
		    type = TextField.PHONENUMBER;
		} else if (screenState == 29) {
		    if (!currentForm.getLabel(currentForm.selectedField).equals(".")
			    && !currentForm.getLabel(currentForm.selectedField).equals("Credit Card Number")) {
			type = TextField.NUMERIC;
		    }
		} else if (screenState == 40) {
		    inputMode = 15;
		    type = TextField.PHONENUMBER;
		} else if (screenState == 14) {
		    inputMode = 24;
		    type = TextField.PHONENUMBER;
		} else if (screenState == 38 ? !currentForm.getLabel(currentForm.selectedField).equals("Recipient username")
			: screenState == 13 && currentForm.getLabel(currentForm.selectedField).equals("Port")) {
		    type = TextField.NUMERIC;
		}
		showTextInput(currentForm.getLabel(currentForm.selectedField), currentForm.getValue(currentForm.selectedField) != null ? currentForm.getValue(currentForm.selectedField) : "", 320, type);
	    }
	} else if (c == exitCommand) {
	    // On the login and start screens Exit leaves the app at once; elsewhere it first sends
	    // request 300 behind a wait popup.
	    if (screenState == 15 || screenState == 42) {
		mainMidlet.exit();
	    } else {
		showWaitDialog("Logout", MENU_NONE, "out...");
		connection.sendRequest((short) 300);
	    }
	}
    }

    private void showTextInput(String title, String field, int maxSize, int type) {
	// Each call replaces textBox with a new editor carrying Continue and Back and makes it
	// current. Canvas code later compares display.getCurrent() with this new box.
	textBox = new TextBox(title, field, maxSize, type);
	textBox.setCommandListener(this);
	textBox.removeCommand(editCommand);
	textBox.removeCommand(finishCommand);
	textBox.removeCommand(sendCommand);
	textBox.addCommand(continueCommand);
	textBox.addCommand(backCommand);
	display.setCurrent(textBox);
	defaultCommand = continueCommand;
    }

    // Key pressed
    public final void keyPressed(int keycode) {
	int action = getGameAction(keycode);

	switch (action) {
	case Canvas.UP:
	    if (menuState > 0) {
		getActiveMenu().moveUp();
	    } else {
		switch (screenState) {
		case 1:
		case 12:
		case 18:
		case 26:
		case 28:
		case 35:
		case 36:
		case 37:
		case 39:
		    requestForm.scrollUp();
		    repaint();
		    return;
		case SHOW_CHAT:
		    // Only the content area is repainted, and only when the chat actually scrolled.
		    if (chatPanel.getTarget(chatPanel.selectedIndex).scrollUp()) {
			repaint(0, headerHeight, screenWidth, screenHeight - headerHeight);
		    }
		    return;
		case SHOW_CHAT_LIST:
		    contacts.moveUp();
		    repaint(0, headerHeight, screenWidth, screenHeight - headerHeight);
		    return;
		default:
		    // Any other state is a form; state 8 moves through requestForm instead.
		    FormScreen form = screenState == 8 ? requestForm : currentForm;

		    form.moveUp();
		    repaint();
		    return;
		}
	    }
	    break;
	case Canvas.LEFT:
	    if (menuState == MENU_NONE && (screenState == SHOW_CHAT_LIST || screenState == SHOW_CHAT)) {
		// LEFT passes 1 and RIGHT passes 2 to switchChat, and only when no overlay is open.
		chatPanel.switchChat(1);
	    } else {
		return;
	    }
	    break;
	case Canvas.RIGHT:
	    if (menuState == MENU_NONE && (screenState == SHOW_CHAT_LIST || screenState == SHOW_CHAT)) {
		chatPanel.switchChat(2);
	    } else {
		return;
	    }
	    break;
	case Canvas.DOWN:
	    if (menuState > 0) {
		getActiveMenu().moveDown();
	    } else {
		switch (screenState) {
		case 1:
		case 12:
		case 18:
		case 26:
		case 28:
		case 35:
		case 36:
		case 37:
		case 39:
		    requestForm.scrollDown();
		    repaint();
		    return;
		case SHOW_CHAT:
		    if (chatPanel.getTarget(chatPanel.selectedIndex).scrollDown()) {
			repaint(0, headerHeight, screenWidth, screenHeight - headerHeight);
		    }
		    return;
		case SHOW_CHAT_LIST:
		    contacts.moveDown();
		    repaint(0, headerHeight, screenWidth, screenHeight - headerHeight);
		    return;
		default:
		    FormScreen form = screenState == 8 ? requestForm : currentForm;

		    form.moveDown();
		    repaint();
		    return;
		}
	    }
	    break;
	case Canvas.FIRE:
	    // On the contact list, FIRE shows the menu for the entry type, then runs the Menu command,
	    // which rewrites entry 0, and the Select command. One press therefore performs whichever
	    // row the menu has selected.
	    if (screenState == SHOW_CHAT_LIST && menuState == MENU_NONE) {
		final MenuPanel menu;

		if (ContactList.getContact(ContactList.getSelectedIndex()).type == 3) {
		    menuState = 10;
		    menu = mainMenu;
		    menu.show();
		} else if (ContactList.getContact(ContactList.getSelectedIndex()).type == 1) {
		    menuState = 1;
		    menu = chatMenu;
		    menu.show();
		} else if (ContactList.getContact(ContactList.getSelectedIndex()).type == 0) {
		    menuState = 2;
		    menu = groupMenu;
		    menu.show();
		}
		commandAction(menuCommand, this);
		commandAction(selectCommand, this);
		return;
	    } else {
		if (defaultCommand != null) {
		    commandAction(defaultCommand, this);
		}
	    }

	    return;
	default: // Number keys scroll the contact list
	    // Outside the contact list, or with a menu open, number keys do nothing and skip the
	    // repaint.
	    if (menuState == MENU_NONE && screenState == SHOW_CHAT_LIST) {
		if (keycode == Canvas.KEY_NUM3) {
		    contacts.pageUp();
		} else if (keycode == Canvas.KEY_NUM9) {
		    contacts.pageDown();
		} else if (keycode == Canvas.KEY_NUM1) {
		    contacts.jumpToTop();
		} else if (keycode == Canvas.KEY_NUM7) {
		    contacts.jumpToBottom();
		}
	    } else {
		return;
	    }
	}

	// Reached after menu moves, chat switches and paging, each of which needs a full repaint.
	this.repaint();
    }

    /**
     * Maps menuState to its MenuPanel. Any other positive state, such as 7, 9, 24–27 or 29–35,
     * uses currentMenu, so those flows must build currentMenu before setting menuState.
     */
    private MenuPanel getActiveMenu() {
	if (menuState == MENU_NONE) {
	    return null;
	} else if (menuState == 3) {
	    return settingsMenu;
	} else if (menuState == 1) {
	    return chatMenu;
	} else if (menuState == 2) {
	    return groupMenu;
	} else if (menuState == 8) {
	    return groupPickerMenu;
	} else if (menuState == 10) {
	    return mainMenu;
	} else if (menuState == 21) {
	    return errorMenu;
	} else if (menuState == 20) {
	    return infoMenu;
	} else if (menuState == 22) {
	    return confirmMenu;
	} else if (menuState == 23) {
	    return popupMenu;
	}

	return currentMenu;
    }

    /**
     * Draws four rows whose left end moves one pixel left and down per row. Starting at (10, 0),
     * the rows span x 10–11, 9–12, 8–13 and 7–14 on y 0 to 3.
     */
    public static void drawArrowLeft(Graphics g, int x_pos, int y_pos) {
	g.setColor(0x00, 0x00, 0x00);

	for (int i = 0; i < 4; i++) {
	    g.drawLine(x_pos, y_pos, x_pos + 1 + (2 * i), y_pos);
	    x_pos--;
	    y_pos++;
	}
    }

    /**
     * Draws four rows whose start moves one pixel right and down while they shorten. Starting at
     * (10, 0), the rows span x 10–17, 11–16, 12–15 and 13–14 on y 0 to 3.
     */
    public static void drawArrowRight(Graphics g, int x_pos, int y_pos) {
	g.setColor(0x00, 0x00, 0x00);
	for (int i = 3; i >= 0; i--) {
	    g.drawLine(x_pos, y_pos, x_pos + 1 + (i * 2), y_pos);
	    x_pos++;
	    y_pos++;
	}
    }

    // Blinking busy icon in the header
    public final void run() {
	// Loops forever. While busy, it flips blinkOn and repaints only the header every 750 ms;
	// otherwise it waits on this object for up to 30 seconds, and beginBusy's notify wakes it
	// early.
	while (true) {
	    if (busy) {
		blinkOn = !blinkOn;
		repaint(0, 0, screenWidth, headerHeight);
		try {
		    Thread.sleep(750);
		} // MS between strobes
		catch (Exception e) {
		}
	    } else {
		synchronized (this) {
		    try {
			// busy is checked again under the lock, so a beginBusy() after the check above
			// is not missed.
			if (!busy) {
			    this.wait(30000);
			}
		    } catch (Exception e) {
		    }
		}
	    }
	}
    }
}
