/*
 * Runs the whole user interface of a MIDP messenger client from one Canvas. It paints either a
 * form screen or the contact-list and chat view, lays a MenuPanel over it when one is open, and
 * turns soft-key commands and key presses into screen changes or requests on the
 * ConnectionManager. Two integers carry the UI state: currentScreen picks the full-screen view and
 * menuState picks the overlay, and each paint rebuilds the soft keys from them. Small RMS record
 * stores each keep one setting as a decimal string. A background thread started by the constructor
 * blinks the header while beginBusy and endBusy count outstanding work.
 */
package bdme.client;

import bdme.client.com.projectgoth.Roshan.Main;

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

/**
 * The canvas is the command listener for itself and for every TextBox it opens, so one
 * commandAction method handles both. It is also the Runnable for the header-blink thread. That
 * thread and the busy methods share this object's monitor.
 */
public final class MessengerCanvasServer extends Canvas implements CommandListener, Runnable {
	/**
	 * Screen metrics are static and set once by the constructor; the drawing helpers use them to
	 * place the frame and centre menus.
	 */
	public static int screenWidth;
	public static int screenHeight;
	public static int headerHeight;
	public static int contentHeight;
	/**
	 * Pending contact requests, queued as objects whose toString gives the text to show. paint
	 * shows the first element on screen 8 only when the list or a chat is showing, and the accept
	 * and reject paths send requests.firstElement(), so the head of the queue is the one being
	 * answered.
	 */
	public Vector requests = new Vector();
	private Main midlet;
	public ChatStarter chatStarter = null;
	private ContactList contactList = null;
	public FormPanel mainForm = null;
	public FormPanel sideForm = null;
	public Contact selectedGroup;
	public Contact selectedContact;
	public Vector rooms = new Vector();
	/**
	 * Count of outstanding operations; busy stays true until every beginBusy has been matched by
	 * endBusy.
	 */
	public int busyCount = 0;
	public boolean busy = false;
	/**
	 * Network code used by the IM sign-in and setup flows: networkName maps 85, 86 and 87 to
	 * labels, and the starting value 1 matches none of them.
	 */
	public int loginNetwork = 1;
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
	public static String infoMessage = null;
	public static String pendingText = null;
	public static String pendingTitle = null;
	public int roomPage = 1;
	private String roomFilter;
	/**
	 * Progress of the IM login flow. It is 0 while startup asks for missing setups, 1 during
	 * automatic sign-in, 2 while the account or setup menus are open, 3 while removing an IM and 4
	 * when sign-in is finished; Back and error handling branch on it.
	 */
	public int loginStage = 0;
	private Thread worker;
	/**
	 * Icons keyed by Integer id. Id 40 is loaded from its own image in the constructor, and ids 0
	 * to 39 are cut lazily from a sheet by getIcon.
	 */
	public static Hashtable iconCache = new Hashtable();
	public boolean blinkOn = false;
	/**
	 * Which overlay is open: 0 means none, and currentMenu maps each positive value to a
	 * MenuPanel. It also picks the soft keys in paint and the branch taken by Back, Select and
	 * Continue.
	 */
	public int menuState = 0;
	/**
	 * Records which prompt or dialog is active, so that Continue and Back on a text box or alert
	 * can tell what to do next; each flow sets it before opening its box or dialog.
	 */
	public static int inputMode = 0;
	private TextBox textBox;
	public Display display;
	public static int borderWidth = 2;
	/**
	 * Carries text from one text-box step to the next, such as the SMS body kept while the number
	 * is asked for, or the mobile number kept while the display name is asked for.
	 */
	public static String inputText = "";
	public static String inputExtra = "";
	/**
	 * Shared between flows: the add-contact and request-accept paths pass it as the add-to-list
	 * flag, and the Make Call and Send SMS gates set it so the follow-up screens return to the
	 * contact list.
	 */
	private static boolean flagAddContact = false;
	private static boolean flagShareMobile = false;
	/**
	 * Static id of the full-screen view. paint creates mainForm or sideForm for it on demand, and
	 * the command and key handlers switch on it.
	 */
	public static int currentScreen;
	public static String lastMessage = "";
	public AccountRecord profileRecord = null;
	public static boolean welcomeShown = false;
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
	 * The command that the fire key runs through keyPressed; paint and the text-box helpers reset
	 * it each time the soft keys change.
	 */
	private Command defaultCommand;
	private Command unblockCommand;
	private Command emptyCommand;
	private MenuPanel chatMenu;
	private MenuPanel groupMenu;
	private MenuPanel settingsMenu;
	private MenuPanel groupPickerMenu;
	private MenuPanel accountMenu;
	public MenuPanel confirmDialog;
	/**
	 * Fallback overlay: currentMenu returns it for every menuState that has no dedicated panel, so
	 * each builder of a transient menu sets activeMenu and menuState together.
	 */
	public MenuPanel activeMenu;
	public MenuPanel alert = null;
	public MenuPanel errorAlert = null;
	public MenuPanel noticeAlert = null;
	public static String amountLabel = "Amount (AUD$)";
	private ConnectionManager session;
	/**
	 * Off-screen 1x1 Graphics, so font metrics can be measured in the constructor before any paint
	 * call supplies a Graphics.
	 */
	public static Graphics measureGraphics = Image.createImage(1, 1).getGraphics();
	public int fontHeight = 0;

	/**
	 * The order matters here: metrics first, then the contact and chat objects the session needs,
	 * then commands, menus, the session, the first screen and the blink thread.
	 */
	public MessengerCanvasServer(Main app) {
		midlet = app;
		screenWidth = getWidth();
		screenHeight = getHeight();
		// Header height is the small proportional font height plus 4. For example, with a baseline
		// of 11 on a 176x208 screen, headerHeight is 15 and contentHeight is 193.
		measureGraphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		fontHeight = textHeight(measureGraphics);
		headerHeight = fontHeight + 4;
		contentHeight = screenHeight - headerHeight;
		contactList = new ContactList(this);
		chatStarter = new ChatStarter(this, contactList);
		sendCommand = new Command("Send", Command.OK, 1);
		menuCommand = new Command("Menu", Command.OK, 1);
		selectCommand = new Command("Select", Command.OK, 1);
		editCommand = new Command("Edit", Command.OK, 1);
		continueCommand = new Command("Continue", Command.OK, 1);
		finishCommand = new Command("Finish", Command.OK, 1);
		unblockCommand = new Command("Unblock", Command.OK, 1);
		emptyCommand = new Command(" ", Command.OK, 1);
		writeCommand = new Command("Write", Command.BACK, 1);
		closeCommand = new Command("Close", Command.BACK, 1);
		backCommand = new Command("Back", Command.BACK, 1);
		exitCommand = new Command("Exit", Command.BACK, 1);
		setCommandListener(this);
		display = Display.getDisplay(midlet);

		// If the image fails to load, the exception is ignored and id 40 has no cache entry, so
		// getIcon(40) then returns null.
		try {
			iconCache.put(new Integer(40), Image.createImage("/k.png"));
		} catch (Exception ignored) {
		}

		// Item positions are fixed. The Menu command rewrites entry 0 of chatMenu and groupMenu in
		// place, so reordering entries would change what is rewritten. Entries with a null label
		// are the separators.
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
		accountMenu = new MenuPanel(this, 10, "Menu", 0);
		accountMenu.addItem(-1, "Open Chat Rooms", (byte) 1, null, -1);
		accountMenu.addItem(-1, null, (byte) 1, null, -1);
		accountMenu.addItem(-1, "Make Call", (byte) 1, null, -1);
		accountMenu.addItem(-1, "Send SMS", (byte) 1, null, -1);
		accountMenu.addItem(-1, "Add Contact", (byte) 1, null, -1);
		accountMenu.addItem(-1, "Invite", (byte) 1, null, -1);
		accountMenu.addItem(-1, null, (byte) 1, null, -1);
		accountMenu.addItem(-1, "My Account", (byte) 1, null, -1);
		accountMenu.addItem(-1, "Other IM", (byte) 1, null, -1);
		accountMenu.addItem(-1, null, (byte) 1, null, -1);
		accountMenu.addItem(-1, "Add Group", (byte) 1, null, -1);
		accountMenu.addItem(-1, "Set Presence", (byte) 1, null, -1);
		accountMenu.addItem(-1, "Settings", (byte) 1, null, -1);
		accountMenu.addItem(-1, "Exit", (byte) 1, null, -1);
		// Settings entries 0, 1 and 3 are later rewritten by index (Save, Sound and connection
		// type), so their order must stay. Byte 2 is the flag this class passes when an entry must
		// not be selectable, as with the read-only connection row.
		settingsMenu = new MenuPanel(this, 3, "Settings", 0);
		settingsMenu.addItem(-1, "Save", (byte) 1, readSetting(1) == 1 ? "ON" : "OFF", -1);
		settingsMenu.addItem(-1, "Sound", (byte) 1, readSetting(2) == 1 ? "ON" : "OFF", -1);
		settingsMenu.addItem(-1, "Blocked", (byte) 1, null, -1);
		settingsMenu.addItem(-1, "Current Conn.", (byte) 2, "HTTP", -1);
		settingsMenu.addItem(-1, "About", (byte) 1, null, -1);
		// The session is built after the contact list and chat starter because it receives them,
		// and it is started before the first screen is chosen.
		session = new ConnectionManager(this, midlet, contactList, chatStarter);
		session.start();
		int nextScreen;
		// With stored credentials the login form opens with the username filled and the password
		// filled only when the Save setting is 1; otherwise the initial connection screen 42
		// opens.
		if(ConnectionManager.loadCredentials()) {
			mainForm = new FormPanel(this, "Talkly", 15, null);
			mainForm.setCredentials(ConnectionManager.credentials[0], readSetting(1) == 0 ? null : ConnectionManager.credentials[1]);
			nextScreen = 15;
		} else {
			mainForm = new FormPanel(this, "Talkly", 42, null);
			nextScreen = 42;
		}

		currentScreen = nextScreen;
		// The blink thread starts last, after every field run() and paint read has been set.
		worker = new Thread(this);
		worker.start();
	}

	/**
	 * Uses the baseline position as the line height unless it is 4 or less, then falls back to the
	 * full font height. A font with baseline 11 and height 13 gives 11; baseline 3 and height 13
	 * gives 13.
	 */
	public static int textHeight(Graphics graphics) {
		return graphics.getFont().getBaselinePosition() <= 4 ? graphics.getFont().getHeight() : graphics.getFont().getBaselinePosition();
	}

	public static Image getIcon(int iconId) {
		// Ids outside 0 to 40 return null. The tile position comes from the id: x is id / 5 * 12
		// and y is id % 5 * 12, so id 7 is cut from x 12, y 24, with five ids down each column. Id
		// 40 is never cut and relies on the constructor preload.
		if(iconId >= 0 && iconId <= 40) {
			if(iconId != 40 && iconCache.get(new Integer(iconId)) == null) {
				cacheIcon(iconId / 5 * 12, iconId % 5 * 12, new Integer(iconId));
			}

			return (Image) iconCache.get(new Integer(iconId));
		} else {
			return null;
		}
	}

	// Cuts a 12x12 tile out of the icon sheet and caches it.
	private static void cacheIcon(int x, int y, Integer iconId) {
		// The sheet is reloaded on every cache miss, so each icon id costs one image decode, at
		// most once.
		Image sheet = null;

		try {
			sheet = Image.createImage("/j.png");
		} catch (Exception ignored) {
		}

		// Drawing the sheet at (-x, -y) with anchor 20 (TOP | LEFT) puts the wanted tile at the
		// origin; the 12x12 target clips the rest away.
		Image icon = Image.createImage(12, 12);
		Graphics graphics = icon.getGraphics();
		graphics.drawImage(sheet, -x, -y, 20);
		iconCache.put(iconId, icon);
	}

	public final void beginBusy() {
		// Synchronized so that notify() holds the monitor; it wakes the blink thread from its idle
		// wait at once instead of after up to 30 s.
		synchronized(this) {
			busyCount++;
			busy = true;

			try {
				notify();
			} catch (Exception ignored) {
			}
		}
	}

	public final void endBusy() {
		// busy clears only when the count reaches zero or below. For example, two beginBusy calls
		// followed by one endBusy leave busy true.
		synchronized(this) {
			--busyCount;
			if(busyCount <= 0) {
				busy = false;
			}
		}
	}

	private String networkName() {
		// Any other code, including the starting value 1, gives null, which callers concatenate
		// into alert text.
		return loginNetwork == 85 ? "MSN" : (loginNetwork == 86 ? "Yahoo!" : (loginNetwork == 87 ? "AIM" : null));
	}

	/**
	 * The steps run in order: take over the screen for a pending request or an info notice, draw
	 * the form or the list and chat view, draw any overlay menu, then rebuild the soft keys from
	 * menuState and currentScreen.
	 */
	public final void paint(Graphics graphics) {
		// A pending request interrupts only the contact list (10) or a chat (6), so a form being
		// filled is not replaced; menuState 0 closes any overlay so the request form gets the
		// keys.
		if(!requests.isEmpty() && (currentScreen == 10 || currentScreen == 6)) {
			synchronized(requests) {
				sideForm = new FormPanel(this, "Request", 8, requests.elementAt(0).toString());
				currentScreen = 8;
				menuState = 0;
			}
		} else if(infoMessage != null && display.getCurrent() != textBox) {
			showForm(infoMessage, 43, "Info", 0, currentScreen, 20);
			infoMessage = null;
		}

		if(currentScreen != 10 && currentScreen != 6) {
			// Forms are built lazily: mainForm is replaced only when its screenId differs from
			// currentScreen, so code that wants a fresh form sets mainForm to null or builds one
			// itself before switching screens.
			if(mainForm == null || mainForm.screenId != currentScreen) {
				switch(currentScreen) {
				case 3:
					mainForm = new FormPanel(this, "Add Contact", currentScreen, null);
					break;
				case 4:
					mainForm = new FormPanel(this, "Add Talkly contact", currentScreen, null);
					break;
				case 5:
					mainForm = new FormPanel(this, "Change Password", currentScreen, null);
					break;
				case 9:
					mainForm = new FormPanel(this, "Details", currentScreen, null);
					break;
				case 11:
					mainForm = new FormPanel(this, "Create", currentScreen, null);
					break;
				case 13:
					mainForm = new FormPanel(this, "..", currentScreen, null);
					break;
				case 14:
					mainForm = new FormPanel(this, "Forgot Details", currentScreen, null);
					break;
				case 15:
					mainForm = new FormPanel(this, "Login", currentScreen, null);
					ConnectionManager.loadCredentials();
					// The login form re-reads the stored credentials each time it is rebuilt; the
					// password is filled only when the Save setting is 1.
					mainForm.setCredentials(ConnectionManager.credentials[0], readSetting(1) == 1 ? ConnectionManager.credentials[1] : null);
					break;
				case 17:
					mainForm = new FormPanel(this, "Make Call", currentScreen, null);
					break;
				case 20:
					mainForm = new FormPanel(this, "My Account", currentScreen, null);
					break;
				case 22:
					// The network label goes in the form's last argument, so the setup form shows
					// fields for whichever network loginNetwork names.
					mainForm = new FormPanel(this, loginNetwork == 85 ? "Setup" : (loginNetwork == 86 ? "Yahoo! Setup" : "Setup"), currentScreen, networkName());
					break;
				case 23:
					mainForm = new FormPanel(this, "Invite", currentScreen, null);
					break;
				case 25:
					mainForm = new FormPanel(this, "Recharge", currentScreen, null);
					break;
				case 27:
					mainForm = new FormPanel(this, ".", currentScreen, null);
					break;
				case 29:
					mainForm = new FormPanel(this, "Credit Card", currentScreen, null);
					break;
				case 30:
					mainForm = new FormPanel(this, "Registration", currentScreen, null);
					break;
				case 34:
					mainForm = new FormPanel(this, "Search", currentScreen, null);
					break;
				case 38:
					mainForm = new FormPanel(this, "Transfer credit", currentScreen, null);
					break;
				case 40:
					mainForm = new FormPanel(this, "Resend", currentScreen, null);
					break;
				case 41:
					mainForm = new FormPanel(this, "Authenticate Account", currentScreen, null);
					break;
				case 42:
					mainForm = new FormPanel(this, welcomeShown ? ".." : "Talkly", currentScreen, null);
					break;
				case 43:
					mainForm = new FormPanel(this, "Welcome to Talkly", currentScreen, null);
					break;
				default:
					break;
				}
			}

			// Only screens 8 and 1 build their sideForm here; the other side screens (12, 18, 26
			// and so on) must have sideForm set before currentScreen points at them.
			if(sideForm == null || sideForm.screenId != currentScreen) {
				if(currentScreen == 8) {
					sideForm = new FormPanel(this, "Request", currentScreen, " ");
				} else if(currentScreen == 1) {
					sideForm = new FormPanel(this, "About", currentScreen, null);
				}
			}

			FormPanel form;
			// This list of side screens matches the lists in keyPressed and in the Close handling;
			// a new side screen must be added to each.
			switch(currentScreen) {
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
				form = sideForm;
				break;
			default:
				form = mainForm;
			}

			form.draw(graphics);
		} else {
			// List and chat view: the chat starter draws the header, then a blue frame and a white
			// content area inside a border of borderWidth pixels. With width 176 and borderWidth
			// 2, the white area starts at x 2 and is 172 wide.
			chatStarter.drawHeader(graphics);
			graphics.setColor(142, 179, 231);
			graphics.fillRect(0, headerHeight, screenWidth, screenHeight - headerHeight);
			graphics.setColor(255, 255, 255);
			graphics.fillRect(borderWidth, headerHeight + borderWidth, screenWidth - 2 * borderWidth, contentHeight - 2 * borderWidth);
			// Clipping to the inner area keeps a long list or chat from drawing over the frame and
			// header.
			graphics.setClip(borderWidth, headerHeight + borderWidth, screenWidth - 2 * borderWidth, contentHeight - 2 * borderWidth);
			// currentIndex -1 means no chat is open, so the contact list is drawn.
			if(chatStarter.currentIndex == -1) {
				contactList.draw(graphics);
			} else {
				chatStarter.getChat(chatStarter.currentIndex).draw(graphics);
			}

			// Two darker edges (left and top) and two lighter edges (right and bottom) give the
			// content area a sunken bevel.
			graphics.setColor(51, 85, 153);
			graphics.drawLine(borderWidth, headerHeight + contentHeight - borderWidth, borderWidth, headerHeight + borderWidth);
			graphics.drawLine(borderWidth, headerHeight + borderWidth, screenWidth - borderWidth, headerHeight + borderWidth);
			graphics.setColor(136, 170, 221);
			graphics.drawLine(screenWidth - borderWidth, headerHeight + borderWidth, screenWidth - borderWidth, headerHeight + contentHeight - borderWidth);
			graphics.drawLine(screenWidth - borderWidth, headerHeight + contentHeight - borderWidth, borderWidth, headerHeight + contentHeight - borderWidth);
		}

		graphics.setColor(160, 160, 160);
		MenuPanel menu;
		if((menu = currentMenu()) != null) {
			// drop shadow, then the menu itself centred in the content area
			graphics.fillRect((screenWidth - menu.width) / 2 + 3, (contentHeight - menu.height) / 2 + headerHeight + 3, menu.width, menu.height);
			graphics.setClip((screenWidth - menu.width) / 2, (contentHeight - menu.height) / 2 + headerHeight, menu.width, menu.height);
			menu.draw(graphics);
		}

		// Every soft key is removed before the current ones are added, so commands from the
		// previous state do not remain on screen.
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
		removeCommand(emptyCommand);
		// With an overlay open the keys follow menuState: the picker gets Finish, notices get only
		// Continue (returning early without Back), alerts and some dialogs get a blank key that
		// commandAction ignores next to Back, confirmations get Continue, the blocked list gets
		// Unblock, and any other menu gets Select. All but the notice also get Back.
		if(menuState > 0) {
			Command command;
			switch(menuState) {
			case 8:
				addCommand(finishCommand);
				command = finishCommand;
				break;
			case 20:
				addCommand(continueCommand);
				defaultCommand = continueCommand;
				return;
			case 21:
			case 23:
			case 33:
				addCommand(emptyCommand);
				addCommand(backCommand);
				command = backCommand;
				break;
			case 22:
				addCommand(continueCommand);
				command = continueCommand;
				break;
			case 34:
				addCommand(unblockCommand);
				command = unblockCommand;
				break;
			default:
				addCommand(selectCommand);
				command = selectCommand;
			}

			// defaultCommand is what the fire key triggers in keyPressed.
			defaultCommand = command;
			addCommand(backCommand);
		} else {
			// With no overlay the keys follow the screen: side screens get a blank key and Close,
			// form screens get Continue or Edit plus Back or Exit, a chat gets Menu and Write, and
			// the contact list gets Menu only.
			Command command;
			switch(currentScreen) {
			case 1:
			case 12:
			case 18:
			case 26:
			case 28:
			case 35:
			case 36:
			case 37:
			case 39:
				addCommand(emptyCommand);
				addCommand(closeCommand);
				defaultCommand = closeCommand;
				return;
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
				// Type 5 is the field type on which Continue submits through commandAction; any
				// other focused type gets Edit, which opens a text box or toggles a check box.
				if(mainForm.getType(mainForm.focusIndex) == 5) {
					addCommand(continueCommand);
					command = continueCommand;
				} else {
					addCommand(editCommand);
					command = editCommand;
				}

				defaultCommand = command;
				// Login (15), connection choice (42) and authentication (41) offer no general
				// Back.
				if(currentScreen != 41 && currentScreen != 15 && currentScreen != 42) {
					addCommand(backCommand);
				}

				// && binds tighter than ||, so Exit appears on login always, and on 42 only with
				// its first title. Screen 42 titled ".." gets Back instead, which returns to
				// login.
				if(currentScreen == 15 || currentScreen == 42 && mainForm.title.equals("Talkly")) {
					addCommand(exitCommand);
				} else if(currentScreen == 42 && mainForm.title.equals("..")) {
					addCommand(backCommand);
				}
				return;
			case 6:
				addCommand(menuCommand);
				addCommand(writeCommand);
				defaultCommand = writeCommand;
				return;
			case 8:
				if(sideForm.getType(sideForm.focusIndex) == 5) {
					addCommand(continueCommand);
					command = continueCommand;
				} else {
					addCommand(editCommand);
					command = editCommand;
				}

				defaultCommand = command;
				addCommand(backCommand);
				return;
			case 10:
				addCommand(menuCommand);
				defaultCommand = menuCommand;
				return;
			default:
				return;
			}
		}
	}

	/**
	 * Reads one integer setting stored as text in record 1 of a store named by type. An empty
	 * store is seeded with a default and that default is returned: 1 for Save and Sound, the
	 * current enabled flag for the three network types, and 0 for show-offline. Type 10 returns -1
	 * and writes nothing. An unparsable record, or an unknown type (which leaves rs null), ends in
	 * the catch and returns 1.
	 */
	public static int readSetting(int type) {
		RecordStore rs = null;
		int value = 1;

		try {
			switch(type) {
			case 1:
				rs = RecordStore.openRecordStore("Save", true);
				break;
			case 2:
				rs = RecordStore.openRecordStore("Sound", true);
				break;
			case 4:
				rs = RecordStore.openRecordStore("MSN", true);
				break;
			case 5:
				rs = RecordStore.openRecordStore("Yahoo!", true);
				break;
			case 6:
				rs = RecordStore.openRecordStore("Show offline", true);
				break;
			case 7:
				rs = RecordStore.openRecordStore("AIM", true);
				break;
			case 10:
				rs = RecordStore.openRecordStore("TCP", true);
				break;
			default:
				break;
			}

			if(rs.getNumRecords() == 0) {
				if(type == 4) {
					value = msnEnabled ? 1 : 0;
				} else if(type == 5) {
					value = yahooEnabled ? 1 : 0;
				} else if(type == 6) {
					value = 0;
				} else if(type == 7) {
					value = aimEnabled ? 1 : 0;
				} else if(type == 10) {
					return -1;
				}

				// The value is stored as decimal text, so 1 becomes the single byte for "1";
				// parseInt reads it back.
				byte[] data = (new StringBuffer()).append(value).toString().getBytes();
				rs.addRecord(data, 0, data.length);
				return value;
			}

			return Integer.parseInt(new String(rs.getRecord(1)));
		} catch (Exception e) {
			return value;
		} finally {
			closeStore(rs);
		}
	}

	/**
	 * Type 10 adds record 1 when its store is empty. Other types overwrite record 1 and so depend
	 * on readSetting having seeded it; on an empty store setRecord throws and the exception is
	 * swallowed, so nothing is written.
	 */
	public static void writeSetting(int type, int value) {
		RecordStore rs = null;

		try {
			switch(type) {
			case 1:
				rs = RecordStore.openRecordStore("Save", true);
				break;
			case 2:
				rs = RecordStore.openRecordStore("Sound", true);
				break;
			case 4:
				rs = RecordStore.openRecordStore("MSN", true);
				break;
			case 5:
				rs = RecordStore.openRecordStore("Yahoo!", true);
				break;
			case 6:
				rs = RecordStore.openRecordStore("Show offline", true);
				break;
			case 7:
				rs = RecordStore.openRecordStore("AIM", true);
				break;
			case 10:
				rs = RecordStore.openRecordStore("TCP", true);
				break;
			default:
				break;
			}

			byte[] data = (new StringBuffer()).append(value).toString().getBytes();
			if(type == 10 && rs.getNumRecords() == 0) {
				rs.addRecord(data, 0, data.length);
			} else {
				rs.setRecord(1, data, 0, data.length);
			}
		} catch (Exception ignored) {
		} finally {
			closeStore(rs);
		}
	}

	/**
	 * Key 1 reads the stored server and key 2 the port. Both return null for an empty store, for
	 * an unknown key or for any RMS error.
	 */
	public static String readServerSetting(int key) {
		RecordStore rs = null;

		try {
			switch(key) {
			case 1:
				rs = RecordStore.openRecordStore("Server", true);
				break;
			case 2:
				rs = RecordStore.openRecordStore("Port", true);
				break;
			default:
				break;
			}

			if(rs.getNumRecords() == 0) {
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
	 * Adds record 1 on first write and overwrites it later; errors, including a null value, are
	 * swallowed.
	 */
	public static void writeServerSetting(int key, String value) {
		RecordStore rs = null;

		try {
			switch(key) {
			case 1:
				rs = RecordStore.openRecordStore("Server", true);
				break;
			case 2:
				rs = RecordStore.openRecordStore("Port", true);
				break;
			default:
				break;
			}

			byte[] data = value.getBytes();
			if(rs.getNumRecords() == 0) {
				rs.addRecord(data, 0, data.length);
			} else {
				rs.setRecord(1, data, 0, data.length);
			}
		} catch (Exception ignored) {
		} finally {
			closeStore(rs);
		}
	}

	/**
	 * Null-tolerant close used in every finally block; close errors are ignored so they cannot
	 * hide the method's own result.
	 */
	public static void closeStore(RecordStore rs) {
		try {
			if(rs != null) {
				rs.closeRecordStore();
			}
		} catch (Exception ignored) {
		}
	}

	// Remembers up to five recently joined rooms; the oldest entry is dropped first.
	public static void addRecentItem(String item) {
		// Store "frms" holds one room name per record, compared by exact string match.
		RecordStore rs = null;
		RecordEnumeration records = null;

		try {
			rs = RecordStore.openRecordStore("frms", true);
			records = rs.enumerateRecords(null, null, false);

			// A name already stored returns at once, so the list holds no duplicates and is not
			// reordered.
			for(int i = 1; i <= rs.getNumRecords(); ++i) {
				if(item.compareTo(new String(records.nextRecord())) == 0) {
					return;
				}
			}

			// Reset before the size check so that nextRecordId gives the first enumerated record,
			// which is deleted to keep at most five entries.
			records.reset();
			if(rs.getNumRecords() >= 5) {
				rs.deleteRecord(records.nextRecordId());
			}

			rs.addRecord(item.getBytes(), 0, item.getBytes().length);
		} catch (Exception ignored) {
		} finally {
			// The store is closed and the enumeration is destroyed on every path, including the
			// early return for a duplicate.
			closeStore(rs);
			if(records != null) {
				records.destroy();
			}
		}
	}

	/**
	 * Joins every stored name with a leading semicolon before each one, so records "a" and "b"
	 * give ";a;b". Without the store, openRecordStore with create false throws and "" is returned.
	 */
	private static String loadRecentItems() {
		String line = "";
		RecordStore rs = null;
		RecordEnumeration records = null;

		try {
			rs = RecordStore.openRecordStore("frms", false);
			records = rs.enumerateRecords(null, null, false);

			while(records.hasNextElement()) {
				line = (new StringBuffer(line)).append(";").append(new String(records.nextRecord())).toString();
			}
		} catch (Exception ignored) {
		} finally {
			closeStore(rs);
			if(records != null) {
				records.destroy();
			}
		}

		return line;
	}

	/**
	 * menuType 20 goes to noticeAlert and any other value to errorAlert. menuState becomes
	 * menuType so currentMenu shows it. mode goes into inputMode and decides what Continue does on
	 * the alert; returnMenu becomes the alert's returnState.
	 */
	public final void showForm(String text, int mode, String title, int returnMenu, int nextScreen, int menuType) {
		// currentScreen is set too; callers that only want a dialog pass the current screen as
		// nextScreen.
		inputMode = mode;
		currentScreen = nextScreen;
		MenuPanel destMenu;
		if(menuType == 20) {
			noticeAlert = new MenuPanel(this, menuType, title, returnMenu);
			destMenu = noticeAlert;
		} else {
			errorAlert = new MenuPanel(this, menuType, title, returnMenu);
			destMenu = errorAlert;
		}

		destMenu.setMessage(text);
		menuState = menuType;
	}

	private synchronized void showAlert(String title, int returnMenu, String message) {
		// menuState 23 makes currentMenu return this alert. Back on it calls session.cancel and
		// stopWaiting, so a request in progress can be abandoned from here.
		menuState = 23;
		alert = new MenuPanel(this, 23, title, returnMenu);
		alert.setMessage(message);
		// An alert can be raised while a TextBox is current; switching back to the canvas makes it
		// visible.
		display.setCurrent(this);
		alert.startWaiting();
	}

	/**
	 * Builds the sign-in menu for loginNetwork, titled with its label. Its return state is the
	 * menu that was open, and Remove IM is selectable only when that network's enabled flag is
	 * set.
	 */
	public final synchronized void showAccountMenu() {
		String displayName = null;
		boolean enabled = false;
		if(loginNetwork == 85) {
			displayName = "MSN";
			if(msnEnabled) {
				enabled = true;
			}
		} else if(loginNetwork == 86) {
			displayName = "Yahoo!";
			if(yahooEnabled) {
				enabled = true;
			}
		} else if(loginNetwork == 87) {
			displayName = "AIM";
			if(aimEnabled) {
				enabled = true;
			}
		}

		activeMenu = new MenuPanel(this, 24, displayName, menuState);
		activeMenu.addItem(-1, "Sign In", (byte) 1, null, -1);
		activeMenu.addItem(-1, "Sign Out", (byte) 1, null, -1);
		activeMenu.addItem(-1, null, (byte) 1, null, -1);
		activeMenu.addItem(-1, "Add/Edit IM", (byte) 1, null, -1);
		activeMenu.addItem(-1, "Remove IM", enabled ? (byte) 1 : (byte) 2, null, -1);
		menuState = 24;
	}

	/**
	 * Runs the first startup step that applies at or after the given stage. Each step's dialog
	 * calls back with the next stage: notice mode 20 and mode 18 continue at 1, Remind me later at
	 * 2, and the announcement (mode 14) at 3. For example, stage 1 with phone enabled and no
	 * announcement goes straight to the IM step.
	 */
	public final synchronized void advanceStartup(int stage) {
		if(stage == 0 && readSetting(10) == Main.TCP && Main.connectionType == Main.HTTP) {
			showForm(".", 20, "Info", 0, currentScreen, 20);
		} else if(stage <= 1 && !phoneEnabled) {
			// Without phone features, startup stops at the authentication screen; flagAddContact
			// is cleared so Remind me later continues startup instead of returning to the list.
			currentScreen = 41;
			flagAddContact = false;
			menuState = 0;
		} else if(stage <= 2 && announcement != null) {
			showForm(announcement, 14, "Announcement", 0, currentScreen, 20);
		} else if(stage <= 3) {
			// Each network with its setting on but not yet enabled gets its setup screen, checked
			// in code order 85, 86, 87. Back on the setup screen turns that setting off and calls
			// stage 3 again, which moves to the next network. With none left, automatic sign-in
			// starts.
			loginNetwork = 85;
			loginStage = 0;
			menuState = 0;
			if(readSetting(4) == 1 && !msnEnabled) {
				currentScreen = 22;
				// Clearing mainForm makes paint build a new setup form for the network chosen
				// here.
				mainForm = null;
				loginNetwork = 85;
			} else if(readSetting(5) == 1 && !yahooEnabled) {
				currentScreen = 22;
				mainForm = null;
				loginNetwork = 86;
			} else if(readSetting(7) == 1 && !aimEnabled) {
				currentScreen = 22;
				mainForm = null;
				loginNetwork = 87;
			} else {
				loginStage = 1;
				currentScreen = 10;
				loginNetwork = 85;
				startConnect();
			}
		}
	}

	/**
	 * Signs in to the first network, from loginNetwork onward, whose setting is on. The <= tests
	 * let the chain move forward: with loginNetwork 85 and setting 4 off but setting 5 on, it sets
	 * 86 and sends request 206 for network code 4. An error alert reached from here with
	 * loginStage 1 turns off the failed network's setting and calls again with the next code.
	 */
	public final synchronized void startConnect() {
		if(readSetting(4) == 1 && loginNetwork == 85) {
			showAlert("...", 0, "..");
			session.sendImRequest((short) 206, 2, 1, showOffline);
		} else if(readSetting(5) == 1 && loginNetwork <= 86) {
			loginNetwork = 86;
			showAlert("...", 0, "..");
			session.sendImRequest((short) 206, 4, 1, showOffline);
		} else if(readSetting(7) == 1 && loginNetwork <= 87) {
			loginNetwork = 87;
			showAlert("...", 0, "..");
			session.sendImRequest((short) 206, 3, 1, showOffline);
		} else {
			// No network left to sign in: the login flow is finished and the contact list shows
			// with no overlay.
			loginStage = 4;
			currentScreen = 10;
			menuState = 0;
		}
	}

	/**
	 * Returns the text unchanged if it fits. Otherwise it grows a prefix one character at a time
	 * until the prefix width reaches maxWidth minus the width of "...", then appends "...". With
	 * maxWidth 60 and an ellipsis 9 wide, it stops at the first prefix at least 51 wide, so the
	 * result can exceed the limit by up to one character.
	 */
	public static String fitText(String text, int maxWidth, Graphics graphics) {
		if(graphics.getFont().stringWidth(text) <= maxWidth) {
			return text;
		} else {
			int end;
			for(end = 1; end < text.length() && graphics.getFont().stringWidth(text.substring(0, end)) < maxWidth - graphics.getFont().stringWidth("..."); ++end) {
			}

			return text.substring(0, end).concat("...");
		}
	}

	public final void updateChats(int first, int second) {
		chatStarter.update(first, second);
	}

	/**
	 * Only for phone-number boxes (constraint 3, TextField.PHONENUMBER): removes one trailing '\0'
	 * character from the entered text before it is used.
	 */
	private void trimTrailingNull() {
		if(textBox.getConstraints() == 3 && textBox.getString().length() > 0 && textBox.getString().charAt(textBox.getString().length() - 1) == '\0') {
			textBox.setString(textBox.getString().substring(0, textBox.getString().length() - 1));
		}
	}

	// Room list; entries after the separator carry action codes (1 more, 2 search, 3 create).
	private void showRooms() {
		// Rooms are listed with data -1, which the Select handler treats as joining by label; each
		// label suffix shows field 4 over field 3 of the room record. roomPage restarts at 1 for
		// every new list.
		roomPage = 1;
		activeMenu = new MenuPanel(this, 7, "Rooms", 0);

		for(int i = 0; i < rooms.size(); ++i) {
			AccountRecord room = (AccountRecord) rooms.elementAt(i);
			activeMenu.addItem(0, room.getString(1), (byte) 1, (new StringBuffer("(")).append(room.getNumber(4)).append("/").append(room.getNumber(3)).append(")").toString(), -1);
		}

		activeMenu.addItem(-1, null, (byte) 1, null, -1);
		activeMenu.addItem(-1, "More Rooms", (byte) 1, null, 1);
		activeMenu.addItem(-1, "Search", (byte) 1, null, 2);
		activeMenu.addItem(-1, "Create", (byte) 1, null, 3);
		currentScreen = 10;
		menuState = 7;
	}

	private void showAccount() {
		menuState = 26;
		activeMenu = new MenuPanel(this, 26, "My Account", 0);
		activeMenu.addItem(-1, "My Balance", (byte) 1, null, -1);
		activeMenu.addItem(-1, "Recharge", (byte) 1, null, -1);
		activeMenu.addItem(-1, "Change Password", (byte) 1, null, -1);
	}

	/**
	 * Fills the picker with each group's name, with the group id as item data, and returns the
	 * entry count. Callers open the picker only when it is above 1; otherwise they use entry 0's
	 * id directly.
	 */
	private int showGroupPicker(String title, int returnMenu) {
		groupPickerMenu = new MenuPanel(this, 8, title, returnMenu);
		Vector groups = contactList.getGroups();

		for(int i = 0; i < groups.size(); ++i) {
			groupPickerMenu.addItem(-1, ((Contact) groups.elementAt(i)).groupName, (byte) 1, null, ((Contact) groups.elementAt(i)).groupId);
		}

		return groupPickerMenu.size();
	}

	/**
	 * Kind 3 gets room actions. Kind 2 gets add and invite. A one-to-one chat gets Add only when
	 * the contact has no id, and Invite and Block only when a username is known. Every kind except
	 * 3 ends with Close. Switching the display back lets this be reached from a text box.
	 */
	private void showChatWindowMenu() {
		ChatWindow chat = chatStarter.getChat(chatStarter.currentIndex);
		menuState = 29;
		activeMenu = new MenuPanel(this, 29, "Menu", 0);
		if(chat.kind == 3) {
			activeMenu.addItem(-1, "List Users", (byte) 1, null, -1);
			activeMenu.addItem(-1, "Private", (byte) 1, null, -1);
			activeMenu.addItem(-1, "Kick User", (byte) 1, null, -1);
			activeMenu.addItem(-1, "Leave Room", (byte) 1, null, -1);
		} else {
			if(chat.kind == 2) {
				activeMenu.addItem(-1, "Add to Contact List", (byte) 1, null, -1);
				activeMenu.addItem(-1, "Invite", (byte) 1, null, -1);
			} else {
				if(chat.getContactId() == -1) {
					activeMenu.addItem(-1, "Add to Contact List", (byte) 1, null, -1);
				}

				if(chat.getUsername() != null) {
					activeMenu.addItem(-1, "Invite", (byte) 1, null, -1);
					activeMenu.addItem(-1, "Block User", (byte) 1, null, -1);
				}
			}

			activeMenu.addItem(-1, "Close", (byte) 1, null, -1);
		}

		display.setCurrent(this);
	}

	/**
	 * Reopens the contact-list menu that matches the selected entry: kind 0 gives the group menu,
	 * 1 the contact menu, 3 the account menu. Any other kind leaves menuState as it is.
	 */
	private void restoreMainMenu() {
		switch(ContactList.getItem(ContactList.getSelectedIndex()).kind) {
		case 0:
			menuState = 2;
			break;
		case 1:
			menuState = 1;
			break;
		case 3:
			menuState = 10;
			break;
		default:
			return;
		}
	}

	/**
	 * Dispatch runs in a fixed order: ignore the blank key, then Close, Menu, Unblock, Back,
	 * Select and Write. Finish, Edit and Exit follow, and Continue and Send share the final path,
	 * which is chosen by overlay, text box or form screen.
	 */
	public final void commandAction(Command command, Displayable displayable) {
		if(command == emptyCommand) {
			return;
		}
		// Close goes from each side screen back to the screen it came from; About returns to the
		// contact list with the settings menu open.
		if(command == closeCommand) {
			switch(currentScreen) {
			case 1:
				currentScreen = 10;
				menuState = 3;
				break;
			case 12:
				currentScreen = 11;
				break;
			case 18:
				// Screen 18 returns to whatever screen mainForm was last built for.
				currentScreen = mainForm.screenId;
				break;
			case 26:
				currentScreen = 29;
				break;
			case 28:
				currentScreen = 27;
				break;
			case 35:
				currentScreen = 34;
				break;
			case 36:
				currentScreen = 30;
				break;
			case 37:
				currentScreen = 25;
				break;
			case 39:
				currentScreen = 38;
				break;
			default:
				break;
			}

			repaint();
			return;
		}
		if(command == menuCommand) {
			if(currentScreen == 6) {
				showChatWindowMenu();
			} else if(currentScreen == 10) {
				Contact item;
				// Before opening, entry 0 is rewritten for the selection. For an empty group it is
				// a disabled Expand; for a contact, Chat is disabled unless canChat() is true and
				// status is not 99.
				if((item = ContactList.getItem(ContactList.getSelectedIndex())).kind == 3) {
					menuState = 10;
					accountMenu.reset();
				} else if(item.kind == 0) {
					if(item.memberCount == 0) {
						groupMenu.setItem(0, -1, "Expand", (byte) 2, null, -1);
					} else {
						groupMenu.setItem(0, -1, item.collapsed ? "Expand" : "Collapse", (byte) 1, null, -1);
					}

					menuState = 2;
					groupMenu.reset();
				} else if(item.kind == 1) {
					chatMenu.setItem(0, -1, "Chat", item.canChat() && item.status != 99 ? (byte) 1 : (byte) 2, null, -1);
					menuState = 1;
					chatMenu.reset();
				}
			}

			repaint();
			return;
		}
		if(command == unblockCommand) {
			// The selected label of the blocked list is the username sent to setBlocked; the alert
			// returns to the blocked list.
			showAlert("Blocked", menuState, (new StringBuffer("Unblocking ")).append(activeMenu.getLabel(activeMenu.selectedIndex)).toString());
			session.setBlocked(activeMenu.getLabel(activeMenu.selectedIndex), false);
			return;
		}
		if(command == backCommand) {
			// Back has three contexts, checked in order: an open overlay, a TextBox on display,
			// then the current form screen.
			if(menuState > 0) {
				// Back on any box drops a credit-card or transfer confirmation, so the next
				// submit of that form asks again.
				if(inputMode == 45 || inputMode == 46) {
					inputMode = 0;
				}
				switch(menuState) {
				case 1:
				case 2:
				case 10:
				case 29:
					menuState = 0;
					break;
				case 3:
				case 9:
				case 25:
				case 26:
				case 27:
					restoreMainMenu();
					break;
				case 7:
					// If the last entry's data is an action code of at most 3, the list being
					// shown is the room list, so Back returns to the account menu; otherwise the
					// room list is rebuilt.
					if(activeMenu.getData(activeMenu.size() - 1) <= 3 && activeMenu.getData(activeMenu.size() - 1) != -1) {
						menuState = 10;
						break;
					}
					showRooms();
					break;
				case 8:
					menuState = groupPickerMenu.returnState == -1 ? 0 : groupPickerMenu.returnState;
					break;
				case 21:
					// A return state of -1 marks an error that ends the session: back to login
					// with the contact list cleared.
					if(errorAlert.returnState == -1) {
						currentScreen = 15;
						ContactList.clear();
						menuState = 0;
						break;
					}
					menuState = errorAlert.returnState;
					if(errorAlert.returnState == 7) {
						showRooms();
					} else if(errorAlert.returnState == 29) {
						showChatWindowMenu();
					}

					// During automatic sign-in (loginStage 1) an error turns off the failed
					// network's setting and tries the next one. For example, a failure on 85
					// writes setting 4 as 0 and retries from 86; after 87 the list is shown.
					if(loginStage == 1) {
						if(loginNetwork == 85) {
							loginNetwork = 86;
							writeSetting(4, 0);
							startConnect();
							break;
						}
						if(loginNetwork == 86) {
							loginNetwork = 87;
							writeSetting(5, 0);
							startConnect();
							break;
						}
						writeSetting(7, 0);
						currentScreen = 10;
						menuState = 0;
					}
					break;
				case 22:
					// Return state 24 means the dialog came from the IM account menu, which is
					// rebuilt instead of restored because activeMenu may have been replaced.
					if(confirmDialog.returnState == 24) {
						showAccountMenu();
						break;
					}
					menuState = confirmDialog.returnState;
					break;
				case 23:
					menuState = alert.returnState;
					session.cancel();
					alert.stopWaiting();
					break;
				case 24:
					// Back from a network's account menu goes to the network picker, with
					// loginStage 2 so its setup screen returns there.
					loginStage = 2;
					activeMenu = new MenuPanel(this, 27, "IMs", 0);
					activeMenu.addItem(-1, "MSN", (byte) 1, null, -1);
					activeMenu.addItem(-1, "Yahoo!", (byte) 1, null, -1);
					activeMenu.addItem(-1, "AIM", (byte) 1, null, -1);
					menuState = 27;
					break;
				case 30:
				case 31:
				case 32:
				case 33:
				case 35:
					showChatWindowMenu();
					break;
				case 34:
					menuState = 3;
					break;
				default:
					break;
				}
			} else if(display.getCurrent() == textBox) {
				// Each mode steps back one prompt. SMS number (mode 2) reopens the body with
				// inputText, and contact display name (mode 5) reopens the mobile-number box; both
				// return without switching to the canvas because a new box is current.
				switch(inputMode) {
				case 0:
				case 1:
					restoreMainMenu();
					break;
				case 2:
					inputMode = 1;
					showTextBox("SMS", inputText != null ? inputText : "", 160, 0);
					return;
				case 4:
					currentScreen = 3;
					break;
				case 5:
					inputMode = 4;
					showTextBox("Mobile Number", "", 320, 3);
					return;
				case 6:
					currentScreen = 17;
					break;
				case 10:
					menuState = 2;
					break;
				case 13:
					currentScreen = 41;
					break;
				case 15:
					currentScreen = 40;
					break;
				case 38:
					showChatWindowMenu();
					break;
				default:
					break;
				}

				display.setCurrent(this);
			} else if(menuState == -1 || currentScreen == 14 || currentScreen == 42 || currentScreen == 30) {
				currentScreen = 15;
				menuState = 0;
			} else {
				switch(currentScreen) {
				case 3:
				case 17:
				case 23:
					restoreMainMenu();
					currentScreen = 10;
					break;
				case 4:
					currentScreen = chatStarter.currentIndex == -1 ? 3 : 6;
					break;
				case 5:
				case 20:
				case 25:
					currentScreen = 10;
					showAccount();
					break;
				case 9:
					if(chatStarter.currentIndex != -1) {
						showChatWindowMenu();
						break;
					}
					restoreMainMenu();
					currentScreen = 10;
					break;
				case 11:
				case 34:
					showRooms();
					break;
				case 13:
					currentScreen = 42;
					break;
				case 22:
					// During startup (loginStage 0), Back on a network's setup turns that
					// network's setting off and reruns startup stage 3, which moves on to the next
					// network. From the account menu flow (loginStage 2) it returns to that menu
					// instead.
					if(loginStage == 0) {
						switch(loginNetwork) {
						case 85:
							writeSetting(4, 0);
							break;
						case 86:
							writeSetting(5, 0);
							break;
						case 87:
							writeSetting(7, 0);
							break;
						default:
							break;
						}

						advanceStartup(3);
						break;
					}
					if(loginStage == 2) {
						loginStage = 4;
						currentScreen = 10;
						showAccountMenu();
					}
					break;
				case 27:
				case 29:
					currentScreen = 25;
					break;
				case 38:
					currentScreen = 20;
					break;
				case 40:
					currentScreen = 41;
					break;
				default:
					break;
				}
			}

			repaint();
			return;
		}
		if(command == selectCommand) {
			MenuPanel menu;
			// Disabled entries do nothing, and the method returns without repainting.
			if(!(menu = currentMenu()).isDisabled(menu.selectedIndex)) {
				String label = menu.getLabel(menu.selectedIndex);
				switch(menuState) {
				case 7:
					// Item data other than -1 is an action: 1 more rooms (filter cleared), 2
					// search, 3 create, and 4 or 5 the next or previous page with the current
					// filter, changing roomPage first.
					if(activeMenu.getData(activeMenu.selectedIndex) != -1) {
						if(activeMenu.getData(activeMenu.selectedIndex) == 1) {
							roomFilter = null;
							showAlert("Rooms", 0, "Retrieving...");
							session.requestRooms(null, -1, null);
						} else if(activeMenu.getData(activeMenu.selectedIndex) == 2) {
							currentScreen = 34;
							menuState = 0;
						} else if(activeMenu.getData(activeMenu.selectedIndex) == 3) {
							roomFilter = null;
							currentScreen = 11;
							menuState = 0;
						} else if(activeMenu.getData(activeMenu.selectedIndex) == 4) {
							showAlert("Rooms", 0, "Retrieving...");
							session.requestRooms(roomFilter, ++roomPage, null);
						} else if(activeMenu.getData(activeMenu.selectedIndex) == 5) {
							showAlert("Rooms", 0, "Retrieving...");
							session.requestRooms(roomFilter, --roomPage, null);
						}

						repaint();
						return;
					}
					// Joining a room stores its name in the recent list and sends request 703 with
					// the label; the alert's return state 7 brings back the room list if
					// cancelled.
					addRecentItem(activeMenu.getLabel(activeMenu.selectedIndex));
					showAlert("Rooms", 7, "Join");
					session.sendStringRequest((short) 703, activeMenu.getLabel(activeMenu.selectedIndex));
					return;
				case 9: {
					int presence = 1;
					// Presence menu keys map to the values sent: 10 to 1, 11 to 4, 12 to 3 and 14
					// to 99. Any other key keeps 1.
					switch(activeMenu.getKey(activeMenu.selectedIndex)) {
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
					session.setPresence(presence);
					return;
				}
				case 25:
					if(activeMenu.getLabel(activeMenu.selectedIndex).equals("chat")) {
						chatStarter.openChat(selectedContact, 1, 1);
					} else if(activeMenu.getLabel(activeMenu.selectedIndex).equals("chat")) {
						chatStarter.openChat(selectedContact, 4, 1);
					} else if(activeMenu.getLabel(activeMenu.selectedIndex).equals("Yahoo! chat")) {
						chatStarter.openChat(selectedContact, 6, 1);
					} else if(activeMenu.getLabel(activeMenu.selectedIndex).equals("chat")) {
						chatStarter.openChat(selectedContact, 5, 1);
					}
					repaint();
					return;
				case 27:
					// Picks the network from the label and opens its sign-in menu.
					if(activeMenu.getLabel(activeMenu.selectedIndex).equals("MSN")) {
						loginNetwork = 85;
					} else if(activeMenu.getLabel(activeMenu.selectedIndex).equals("Yahoo!")) {
						loginNetwork = 86;
					} else if(activeMenu.getLabel(activeMenu.selectedIndex).equals("AIM")) {
						loginNetwork = 87;
					}
					showAccountMenu();
					repaint();
					return;
				case 29:
					// List Users, Private and Kick User all send request 707 with the room name;
					// inputMode (40, 41 or 39) records which one asked for the user list.
					if(activeMenu.getLabel(activeMenu.selectedIndex).equals("List Users")) {
						inputMode = 40;
						showAlert("List Users", menuState, "Listing");
						session.sendStringRequest((short) 707, chatStarter.getChat(chatStarter.currentIndex).roomName);
					} else if(activeMenu.getLabel(activeMenu.selectedIndex).equals("Invite")) {
						activeMenu = new MenuPanel(this, 32, "Invite", 0);
						// The contact list is locked while it is scanned. Only contacts of kind 1
						// with a username, presence other than 99, and a name different from the
						// logged-in user are offered.
						synchronized(contactList) {
							for(int i = 0; i < contactList.itemCount; i++) {
								if(ContactList.getItem(i).kind == 1 && ContactList.getItem(i).username != null && ContactList.getItem(i).presence != 99
										&& !ContactList.getItem(i).username.equals(ConnectionManager.credentials[0])) {
									activeMenu.addItem(-1, ContactList.getItem(i).username, (byte) 1, null, -1);
								}
							}
						}
						// An empty invite list shows a warning whose Back returns to the chat
						// window menu (29) instead of an empty picker.
						if(activeMenu.size() == 0) {
							showForm("None of your contacts are online.", inputMode, "Warning", 29, currentScreen, 21);
						} else {
							menuState = 32;
						}
					} else if(activeMenu.getLabel(activeMenu.selectedIndex).equals("Private")) {
						inputMode = 41;
						showAlert("Private", 29, "Retrieving...");
						session.sendStringRequest((short) 707, chatStarter.getChat(chatStarter.currentIndex).roomName);
					} else if(activeMenu.getLabel(activeMenu.selectedIndex).equals("Kick User")) {
						inputMode = 39;
						showAlert("Kick User", 29, "Retrieving...");
						session.sendStringRequest((short) 707, chatStarter.getChat(chatStarter.currentIndex).roomName);
					} else if(activeMenu.getLabel(activeMenu.selectedIndex).equals("Leave Room")) {
						showAlert("Leave Room", 0, "Processing...");
						session.sendStringRequest((short) 704, chatStarter.getChat(chatStarter.currentIndex).roomName);
					} else if(activeMenu.getLabel(activeMenu.selectedIndex).equals("Add to Contact List")) {
						// Without a username, the chat's participants are fetched with request 754
						// and chosen from a list (mode 42); with one, the add-contact form opens
						// prefilled.
						if(chatStarter.getChat(chatStarter.currentIndex).getUsername() == null) {
							inputMode = 42;
							showAlert("Group Chat", 0, "Retrieving...");
							session.sendStringRequest((short) 754, chatStarter.getChat(chatStarter.currentIndex).roomName);
						} else {
							mainForm = new FormPanel(this, "Add Talkly contact", 4, chatStarter.getChat(chatStarter.currentIndex).getUsername());
							currentScreen = 4;
							menuState = 0;
						}
					} else if(activeMenu.getLabel(activeMenu.selectedIndex).equals("Block User")) {
						// Blocking asks first; Continue on the dialog with mode 35 sends
						// setBlocked true for this chat's user.
						inputMode = 35;
						confirmDialog = new MenuPanel(this, 22, "Block User", menuState);
						confirmDialog.setMessage((new StringBuffer("Are you sure you would like to block ")).append(chatStarter.getChat(chatStarter.currentIndex).getUsername()).append(" ?").toString());
						menuState = 22;
					} else if(activeMenu.getLabel(activeMenu.selectedIndex).equals("Close")) {
						// Kind 2 chats are left on the server with request 753; any other kind is
						// closed locally.
						if(chatStarter.getChat(chatStarter.currentIndex).kind == 2) {
							showAlert("Leave Room", 0, "Leaving");
							session.sendStringRequest((short) 753, chatStarter.getChat(chatStarter.currentIndex).roomName);
						} else {
							chatStarter.closeCurrentChat();
							menuState = 0;
						}
					}
					repaint();
					return;
				case 30:
					showAlert("Kick User", 0, "Request...");
					session.kickUser(activeMenu.getLabel(activeMenu.selectedIndex), chatStarter.getChat(chatStarter.currentIndex).roomName);
					return;
				case 31: {
					// Entry 0 of the private-chat list asks for a username (mode 38); any other
					// entry opens a chat with that user, with field 57 set to the same name.
					if(activeMenu.selectedIndex == 0) {
						inputMode = 38;
						showTextBox("Enter Username", "", 320, 0);
						return;
					}
					Contact contact = new Contact(activeMenu.getLabel(activeMenu.selectedIndex), 1, 1, 0);
					contact.setField(57, activeMenu.getLabel(activeMenu.selectedIndex));
					chatStarter.openChat(contact, 1, 1);
					menuState = 0;
					repaint();
					return;
				}
				case 32:
					showAlert("Invite", menuState, "Inviting user...");
					// A chat with a room name passes null as the username; otherwise the chat's
					// username is passed.
					session.inviteToChat(chatStarter.getChat(chatStarter.currentIndex).roomName != null ? null : chatStarter.getChat(chatStarter.currentIndex).getUsername(), activeMenu.getLabel(activeMenu.selectedIndex), chatStarter.getChat(chatStarter.currentIndex).roomName);
					return;
				case 35:
					// The user list is reused by several actions; only mode 42 (adding from a
					// chat) acts on a pick here.
					if(inputMode == 42) {
						mainForm = new FormPanel(this, "Add Talkly contact", 4, activeMenu.getLabel(activeMenu.selectedIndex));
						currentScreen = 4;
						menuState = 0;
					}
					repaint();
					return;
				default:
					// Menu actions not tied to a special menuState are chosen by label text, so
					// renaming a menu entry means updating the matching test here.
					if(label.compareTo("Chat") == 0) {
						int chatType = 1;
						// Counts the networks the contact can be reached on, and chatType keeps
						// the last one found. With more than one option the chat-type menu opens;
						// with one or none the chat opens at once, with chatType 1 if none
						// matched.
						selectedContact = ContactList.getItem(ContactList.getSelectedIndex());
						activeMenu = new MenuPanel(this, 25, "Chat", menuState);
						if(selectedContact.username != null && selectedContact.presence != 99) {
							activeMenu.addItem(-1, "chat", (byte) 1, null, -1);
						}

						if(msnChatEnabled && selectedContact.msnName != null && selectedContact.msnPresence != 99) {
							activeMenu.addItem(-1, "chat", (byte) 1, null, -1);
							chatType = 4;
						}

						if(yahooChatEnabled && selectedContact.yahooId != null && selectedContact.yahooPresence != 99) {
							activeMenu.addItem(-1, "Yahoo! chat", (byte) 1, null, -1);
							chatType = 6;
						}

						if(aimChatEnabled && selectedContact.aimName != null && selectedContact.aimPresence != 99) {
							activeMenu.addItem(-1, "chat", (byte) 1, null, -1);
							chatType = 5;
						}

						if(activeMenu.size() > 1) {
							menuState = 25;
						} else {
							chatStarter.openChat(selectedContact, chatType, 1);
						}

						repaint();
						return;
					}
					if(label.compareTo("View Details") == 0) {
						// The details form is filled by matching each text field's label to a
						// contact field.
						selectedContact = ContactList.getItem(ContactList.getSelectedIndex());
						mainForm = new FormPanel(this, "Details", 9, null);

						for(int i = 0; i < mainForm.size(); ++i) {
							if(mainForm.getType(i) == 0) {
								if(mainForm.getLabel(i).compareTo("Display Name") == 0) {
									mainForm.setValue(i, selectedContact.displayName);
								} else if(mainForm.getLabel(i).compareTo("Username") == 0 && selectedContact.username != null) {
									mainForm.setValue(i, selectedContact.username);
								} else if(mainForm.getLabel(i).compareTo("Mobile Number") == 0) {
									mainForm.setValue(i, selectedContact.mobileNumber);
								} else if(mainForm.getLabel(i).compareTo("Username") == 0) {
									mainForm.setValue(i, selectedContact.msnName);
								} else if(mainForm.getLabel(i).compareTo("Yahoo! ID") == 0) {
									mainForm.setValue(i, selectedContact.yahooId);
								} else if(mainForm.getLabel(i).compareTo("Username") == 0) {
									mainForm.setValue(i, selectedContact.aimName);
								}
							}
						}

						currentScreen = 9;
						menuState = 0;
						repaint();
						return;
					}
					if(label.compareTo("Sign In") == 0) {
						showAlert("...", menuState, (new StringBuffer("Connecting to ")).append(networkName()).toString());
						// Network codes map to the request's service number: 85 to 2, 86 to 4, and
						// 87 to 3; the same map is used by startConnect.
						session.sendImRequest((short) 206, loginNetwork == 85 ? 2 : (loginNetwork == 86 ? 4 : 3), 1, showOffline);
						return;
					}
					if(label.compareTo("Sign Out") == 0) {
						showAlert("Disconnect", menuState, (new StringBuffer("Disconnecting from ")).append(networkName()).toString());
						session.sendImRequest((short) 302, loginNetwork == 85 ? 2 : (loginNetwork == 86 ? 4 : 3), -1, false);
						return;
					}
					if(label.compareTo("Add/Edit IM") == 0) {
						// If the stored IM profile is not loaded, request 905 fetches it and this
						// step waits for the reply. Otherwise the setup form is prefilled from the
						// profile's fields for this network (15 and 16, 18 and 19, or 21 and 22),
						// with "" for null.
						loginStage = 2;
						if(profileRecord == null) {
							showAlert("IM Details", menuState, "Retrieving...");
							session.sendRequest((short) 905);
							return;
						}
						if(loginNetwork == 85) {
							mainForm = new FormPanel(this, "Setup", 22, "MSN");
							mainForm.setCredentials(profileRecord.getString(15) != null ? profileRecord.getString(15) : "", profileRecord.getString(16) != null ? profileRecord.getString(16) : "");
						} else if(loginNetwork == 86) {
							mainForm = new FormPanel(this, "Yahoo! Setup", 22, "Yahoo!");
							mainForm.setCredentials(profileRecord.getString(18) != null ? profileRecord.getString(18) : "", profileRecord.getString(19) != null ? profileRecord.getString(19) : "");
						} else if(loginNetwork == 87) {
							mainForm = new FormPanel(this, "Setup", 22, "AIM");
							mainForm.setCredentials(profileRecord.getString(21) != null ? profileRecord.getString(21) : "", profileRecord.getString(22) != null ? profileRecord.getString(22) : "");
						}

						currentScreen = 22;
						menuState = 0;
						repaint();
						return;
					}
					if(label.compareTo("Open Chat Rooms") == 0) {
						roomFilter = null;
						// A fresh room request clears the room list and sends the recent-rooms
						// string built by loadRecentItems.
						rooms.removeAllElements();
						showAlert("Rooms", 0, "Retrieving...");
						session.requestRooms(null, -1, loadRecentItems());
						return;
					}
					if(label.compareTo("Expand") == 0) {
						// Expanding and collapsing change the shared list under its lock; only
						// Collapse also marks the list as modified.
						synchronized(contactList) {
							contactList.setCollapsed(false, ContactList.getSelectedIndex());
						}

						menuState = 0;
						repaint();
						return;
					}
					if(label.compareTo("Collapse") == 0) {
						synchronized(contactList) {
							contactList.setCollapsed(true, ContactList.getSelectedIndex());
							ContactList.setModified(true);
						}

						menuState = 0;
						repaint();
						return;
					}
					if(label.compareTo("Delete Contact") == 0) {
						// Deleting asks first; Continue with mode 21 sends request 406 with the
						// contact id kept in selectedContact.
						inputMode = 21;
						selectedContact = ContactList.getItem(ContactList.getSelectedIndex());
						confirmDialog = new MenuPanel(this, 22, "Delete?", menuState);
						confirmDialog.setMessage((new StringBuffer("delete \"")).append(selectedContact.displayName).append("\" from your contact list.").append(selectedContact.msnName == null && selectedContact.yahooId == null ? "" : "This will also delete this contact from your desktop IM.").toString());
						menuState = 22;
						repaint();
						return;
					}
					if(label.compareTo("Delete Group") == 0) {
						selectedGroup = ContactList.getItem(ContactList.getSelectedIndex());
						// A group can be deleted only when it has no members and it is not the
						// only group; otherwise a warning returns to the group menu.
						if(selectedGroup.memberCount == 0) {
							if(contactList.getGroups().size() > 1) {
								inputMode = 22;
								confirmDialog = new MenuPanel(this, 22, "Delete?", menuState);
								confirmDialog.setMessage((new StringBuffer("delete \"")).append(selectedGroup.groupName).append("\" from your contact list.").toString());
								menuState = 22;
							} else {
								showForm(".", inputMode, "Warning", 2, currentScreen, 21);
							}
						} else {
							showForm("Group must be empty.", inputMode, "Warning", 2, currentScreen, 21);
						}

						repaint();
						return;
					}
					if(label.compareTo("Exit") == 0) {
						// Exit from a menu logs out first with request 300 and waits on an alert.
						showAlert("Logout", 0, "out...");
						session.sendRequest((short) 300);
						return;
					}
					if(label.compareTo("About") == 0) {
						currentScreen = 1;
						menuState = 0;
						repaint();
						return;
					}
					if(label.compareTo("Make Call") == 0) {
						// With phone features the call form opens and is prefilled. When both the
						// destination (from a contact's mobile) and the origin number are set,
						// focus jumps to the first type-5 field after the origin field. Without
						// phone features, an info dialog with mode 23 leads to the authentication
						// screen.
						if(phoneEnabled) {
							boolean numberFilled = false;
							currentScreen = 17;
							menuState = 0;
							mainForm = new FormPanel(this, "Make Call", 17, null);
							Contact item = ContactList.getItem(ContactList.getSelectedIndex());

							for(int i = 0; i < mainForm.size(); ++i) {
								if(mainForm.getType(i) == 0) {
									if(mainForm.getLabel(i) != null && mainForm.getLabel(i).equals("Destination Number")) {
										if(item.kind == 1 && item.mobileNumber != null) {
											mainForm.setValue(i, item.mobileNumber);
											numberFilled = true;
										}
									} else if(mainForm.getLabel(i) != null && mainForm.getLabel(i).equals("Origin Number")) {
										mainForm.setValue(i, originNumber);
										if(numberFilled) {
											// both numbers known: move focus to the next button
											while(mainForm.getType(i) != 5) {
												++i;
											}

											mainForm.setFocus(i);
										}
									}
								}
							}
						} else {
							flagAddContact = true;
							confirmDialog = new MenuPanel(this, 22, "Info", menuState);
							confirmDialog.setMessage(".");
							menuState = 22;
							inputMode = 23;
						}

						repaint();
						return;
					}
					if(label.compareTo("Add Contact") == 0) {
						currentScreen = 3;
						menuState = 0;
						repaint();
						return;
					}
					if(label.compareTo("Invite") == 0) {
						currentScreen = 23;
						menuState = 0;
						repaint();
						return;
					}
					// Add Group and Rename Group skip this block and reach the shared text-box
					// prompt at the end.
					if(label.compareTo("Add Group") != 0 && label.compareTo("Rename Group") != 0) {
						if(label.compareTo("Send SMS") == 0) {
							if(phoneEnabled) {
								// SMS starts with the body (mode 1); selectedContact is kept only
								// for a contact entry, so the number box can be prefilled from it.
								inputMode = 1;
								selectedContact = null;
								selectedGroup = null;
								if(ContactList.getItem(ContactList.getSelectedIndex()).kind == 1) {
									selectedContact = ContactList.getItem(ContactList.getSelectedIndex());
								}

								menuState = 0;
								showTextBox("SMS", "", 160, 0);
								return;
							}

							flagAddContact = true;
							inputMode = 23;
							confirmDialog = new MenuPanel(this, 22, "Info", menuState);
							confirmDialog.setMessage(".");
							menuState = 22;
							repaint();
							return;
						}
						if(label.compareTo("Settings") == 0) {
							menuState = 3;
							// The connection row is refreshed from Main.connectionType each time
							// Settings opens.
							settingsMenu.reset();
							settingsMenu.setItem(3, -1, "Current Conn.", (byte) 2, Main.connectionType == Main.HTTP ? "HTTP" : "TCP", -1);
							repaint();
							return;
						}
						if(label.compareTo("Move to Group") == 0) {
							selectedContact = ContactList.getItem(ContactList.getSelectedIndex());
							showGroupPicker("Add to Group", menuState);
							menuState = 8;
							repaint();
							return;
						}
						if(label.compareTo("Set Presence") == 0) {
							activeMenu = new MenuPanel(this, 9, "Presence", 0);
							activeMenu.addItem(10, "Online", (byte) 1, null, -1);
							activeMenu.addItem(11, "Away", (byte) 1, null, -1);
							activeMenu.addItem(12, "Busy", (byte) 1, null, -1);
							activeMenu.addItem(14, "Appear Offline", (byte) 1, null, -1);
							menuState = 9;
							repaint();
							return;
						}
						if(label.compareTo("Other IM") == 0) {
							activeMenu = new MenuPanel(this, 27, "IMs", 0);
							activeMenu.addItem(-1, "MSN", (byte) 1, null, -1);
							activeMenu.addItem(-1, "Yahoo!", (byte) 1, null, -1);
							activeMenu.addItem(-1, "AIM", (byte) 1, null, -1);
							menuState = 27;
							repaint();
							return;
						}
						if(label.compareTo("Save") == 0) {
							// Save toggles between 1 and 0. Sound toggles between 1 and 2, so only
							// 1 shows as ON. Each label is read back from the store after the
							// write.
							writeSetting(1, readSetting(1) == 1 ? 0 : 1);
							settingsMenu.setItem(0, -1, "Save", (byte) 1, readSetting(1) == 1 ? "ON" : "OFF", -1);
							menuState = 3;
							repaint();
							return;
						}
						if(label.compareTo("Sound") == 0) {
							writeSetting(2, readSetting(2) == 1 ? 2 : 1);
							settingsMenu.setItem(1, -1, "Sound", (byte) 1, readSetting(2) == 1 ? "ON" : "OFF", -1);
							menuState = 3;
							repaint();
							return;
						}
						if(label.compareTo("My Account") == 0) {
							showAccount();
							repaint();
							return;
						}
						if(label.compareTo("My Balance") == 0) {
							showAlert("Balance", menuState, "Retrieving...");
							session.sendRequest((short) 901);
							return;
						}
						if(label.compareTo("Change Password") == 0) {
							currentScreen = 5;
							menuState = 0;
							repaint();
							return;
						}
						if(label.compareTo("Recharge") == 0) {
							currentScreen = 25;
							menuState = 0;
							repaint();
							return;
						}
						if(label.compareTo("Remove IM") == 0) {
							// The remove confirmation has return state 24, so Back on it rebuilds
							// the network's account menu.
							inputMode = 30;
							confirmDialog = new MenuPanel(this, 22, "Remove IM", 24);
							confirmDialog.setMessage((new StringBuffer("Removing ")).append(networkName()).append(" IM will remove all ").append(networkName()).append(" contacts as well as your login details for that messenger.").toString());
							menuState = 22;
							repaint();
							return;
						}
						if(label.compareTo("Blocked") == 0) {
							showAlert("Blocked", menuState, "Retrieving...");
							session.requestBlockedList();
							return;
						}
						// Any other label falls out of the switch and the method returns without
						// repainting.
						break;
					}

					// Group name entry: mode 0 adds, and mode 10 renames the group saved in
					// selectedGroup.
					if(label.compareTo("Add Group") == 0) {
						inputMode = 0;
					} else if(label.compareTo("Rename Group") == 0) {
						inputMode = 10;
						selectedGroup = ContactList.getItem(ContactList.getSelectedIndex());
					}

					menuState = 0;
					showTextBox(label.equals("Add Group") ? "Group Name" : "New Group", "", 320, 0);
					return;
				}
			}
			return;
		}

		if(command == writeCommand) {
			// The message box gets Send and Back; Send shares the Continue path, where mode 7
			// sends to the open chat.
			inputMode = 7;
			menuState = 0;
			textBox = new TextBox("", "", 320, 0);
			textBox.addCommand(sendCommand);
			textBox.addCommand(backCommand);
			textBox.setCommandListener(this);
			textBox.setTitle("Write Message:");
			display.setCurrent(textBox);
			defaultCommand = sendCommand;
			return;
		}

		if(command != continueCommand && command != sendCommand) {
			// Finish comes from the group picker, and the screen tells which flow opened it. On
			// screen 3 the text box still holds the display name and inputText the number. Screen
			// 10 moves selectedContact, 4 adds the entered username, and 8 accepts the head
			// request.
			if(command == finishCommand) {
				if(currentScreen == 3) {
					if(mainForm.getLabel(mainForm.focusIndex).equals("Mobile Number")) {
						showAlert("Add Contact", 8, "Processing...");
						session.addContact(textBox.getString(), inputText, null, null, null, null, groupPickerMenu.getData(groupPickerMenu.selectedIndex), false);
						return;
					}
				} else {
					if(currentScreen == 10) {
						showAlert("Move to Group", 8, "Processing...");
						session.moveContact(selectedContact.id, groupPickerMenu.getData(groupPickerMenu.selectedIndex));
						return;
					}
					if(currentScreen == 4) {
						showAlert("Add Contact", 0, "Processing...");
						session.addContact(null, null, inputText, null, null, null, groupPickerMenu.getData(groupPickerMenu.selectedIndex), flagAddContact);
						return;
					}
					if(currentScreen == 8) {
						showAlert("Accept Contact", 0, "Processing...");
						session.acceptContact(requests.firstElement().toString(), flagAddContact, flagShareMobile, groupPickerMenu.getData(groupPickerMenu.selectedIndex));
						return;
					}
				}
			} else if(command == editCommand) {
				// Mode 50 is the general write-back for fields. Text fields (types 0 and 1) open a
				// box; a type 6 field is a check box and is toggled in place.
				inputMode = 50;
				switch(currentScreen) {
				case 4:
				case 9:
				case 15:
				case 22:
				case 30:
					if(mainForm.getType(mainForm.focusIndex) != 0 && mainForm.getType(mainForm.focusIndex) != 1) {
						if(mainForm.getType(mainForm.focusIndex) == 6) {
							mainForm.setChecked(mainForm.focusIndex, !mainForm.isChecked(mainForm.focusIndex));
							repaint();
							return;
						}
						break;
					}
					if(currentScreen == 9) {
						inputMode = 11;
					} else if(currentScreen == 15) {
						inputMode = 9;
					} else if(currentScreen == 22) {
						inputMode = 25;
					}
					// Mobile Number uses TextField.PHONENUMBER (3), and Password uses
					// TextField.PASSWORD (65536) except on registration (30), where it stays
					// visible.
					showTextBox(mainForm.getLabel(mainForm.focusIndex),
							mainForm.getValue(mainForm.focusIndex) != null ? mainForm.getValue(mainForm.focusIndex) : "", 320,
							mainForm.getLabel(mainForm.focusIndex).equals("Mobile Number") ? 3
							: mainForm.getLabel(mainForm.focusIndex).equals("Password") && currentScreen != 30 ? 65536 : 0);
					return;
				case 8:
					sideForm.setChecked(sideForm.focusIndex, !sideForm.isChecked(sideForm.focusIndex));
					repaint();
					return;
				default: {
					// Mode 27 writes back to the focused field. Some screens switch to their own
					// mode or constraint: call numbers (mode 6) and the resend and forgot-details
					// numbers (modes 15 and 24) use PHONENUMBER, and numeric fields use NUMERIC
					// (2).
					inputMode = 27;
					int constraints = 0;
					if(currentScreen == 23) {
						if(mainForm.getLabel(mainForm.focusIndex).equals("Mobile Number")) {
							constraints = 3;
						}
					} else if(currentScreen == 17) {
						inputMode = 6;
						constraints = 3;
					} else if(currentScreen == 29) {
						if(!mainForm.getLabel(mainForm.focusIndex).equals(".")
								&& !mainForm.getLabel(mainForm.focusIndex).equals("Credit Card Number")) {
							constraints = 2;
						}
					} else if(currentScreen == 40) {
						inputMode = 15;
						constraints = 3;
					} else if(currentScreen == 14) {
						inputMode = 24;
						constraints = 3;
					} else if(currentScreen == 38 ? !mainForm.getLabel(mainForm.focusIndex).equals("Recipient username")
							: currentScreen == 13 && mainForm.getLabel(mainForm.focusIndex).equals("Port")) {
						constraints = 2;
					}
					showTextBox(mainForm.getLabel(mainForm.focusIndex),
							mainForm.getValue(mainForm.focusIndex) != null ? mainForm.getValue(mainForm.focusIndex) : "", 320, constraints);
					return;
				}
				}
			} else if(command == exitCommand) {
				// Exit on login and connection choice quits at once; elsewhere it logs out first.
				if(currentScreen != 15 && currentScreen != 42) {
					showAlert("Logout", 0, "out...");
					session.sendRequest((short) 300);
					return;
				}
				midlet.quit();
			}
			return;
		}

		if(menuState > 0) {
			// Continue on an overlay depends on inputMode, which the code that opened the dialog
			// set.
			switch(inputMode) {
			case 12:
			case 16:
			case 26:
			case 44:
				menuState = 0;
				if(inputMode == 12) {
					currentScreen = 15;
				}
				break;
			// The announcement is shown once: it is cleared and startup resumes at stage 3.
			case 14:
				announcement = null;
				menuState = 0;
				inputMode = 0;
				advanceStartup(3);
				break;
			case 15:
				if(textBox.getString() != null && textBox.getString().length() > 0) {
					trimTrailingNull();
					showAlert("Resend", 0, "Request...");
					session.sendStringRequest((short) 205, textBox.getString());
				}
				return;
			case 18:
				if(!flagAddContact) {
					advanceStartup(1);
					break;
				}
				flagAddContact = false;
				currentScreen = 10;
				menuState = 0;
				break;
			case 19:
				menuState = 3;
				break;
			case 20:
				advanceStartup(1);
				break;
			case 21:
				showAlert("Delete Contact", 0, "Processing...");
				session.sendIdRequest((short) 406, selectedContact.id);
				return;
			case 22:
				showAlert("Delete Group", 0, "Processing...");
				session.sendIdRequest((short) 409, selectedGroup.groupId);
				return;
			case 23:
				currentScreen = 41;
				menuState = 0;
				break;
			case 29:
				showAlert("Make Call", 0, "Request...");
				session.makeCall(inputText, inputExtra, 0);
				break;
			case 30:
				// Removing an IM writes empty values into that network's two credential fields of
				// the profile record, creating the record with code 906 if needed, and sends the
				// whole profile.
				loginStage = 3;
				if(profileRecord == null) {
					profileRecord = new AccountRecord((short) 906);
				}

				if(loginNetwork == 85) {
					showAlert("Remove IM", menuState, "Removing");
					profileRecord.addField(new RecordField(15, ""));
					profileRecord.addField(new RecordField(16, ""));
				} else if(loginNetwork == 86) {
					showAlert("Remove IM", menuState, "Removing");
					profileRecord.addField(new RecordField(18, ""));
					profileRecord.addField(new RecordField(19, ""));
				} else if(loginNetwork == 87) {
					showAlert("Remove IM", menuState, "Removing");
					profileRecord.addField(new RecordField(21, ""));
					profileRecord.addField(new RecordField(22, ""));
				}

				session.sendImSettings();
				break;
			case 34:
				showAccount();
				break;
			case 35:
				showAlert("Block User", 29, "Processing...");
				session.setBlocked(chatStarter.getChat(chatStarter.currentIndex).getUsername(), true);
				break;
			case 38:
				if(textBox.getString() != null && textBox.getString().length() > 0) {
					Contact contact = new Contact(textBox.getString().toLowerCase(), 1, 1, 0);
					contact.setField(57, textBox.getString().toLowerCase());
					chatStarter.openChat(contact, 1, 1);
					display.setCurrent(this);
				}
				break;
			case 43:
				menuState = noticeAlert.returnState;
				break;
			// Accepting the confirmation closes the overlay and submits again. Because inputMode
			// is still 45 or 46, the form path this time performs the recharge or transfer instead
			// of asking.
			case 45:
			case 46:
				// confirmation accepted: resubmit the form
				menuState = 0;
				commandAction(continueCommand, this);
				break;
			default:
				break;
			}

			repaint();
			return;
		}

		if(display.getCurrent() == textBox) {
			// Continue on a TextBox: inputMode names the prompt, and each case either sends a
			// request, opens the next prompt, or writes the text back into the focused form field.
			switch(inputMode) {
			case 0:
			case 10:
				if(textBox.getString() != null && textBox.getString().length() > 0) {
					if(inputMode == 0) {
						showAlert("Add Group", 0, "Processing...");
						session.addGroup(textBox.getString());
						return;
					}
					if(inputMode == 10) {
						showAlert("Update", 0, "Processing...");
						session.renameGroup(textBox.getString(), selectedGroup.groupId);
					}
				}
				return;
			case 1:
				// SMS is two prompts: the body is kept in inputText, then the number box opens,
				// prefilled from selectedContact's mobile when known.
				inputText = textBox.getString();
				inputMode = 2;
				showTextBox("Mobile Number", selectedContact != null && selectedContact.mobileNumber != null ? selectedContact.mobileNumber : "", 320, 3);
				return;
			case 2:
				if(textBox.getString() != null && textBox.getString().length() > 0) {
					trimTrailingNull();
					showAlert("SMS", 0, "Sending..");
					session.sendMessage((short) 2, textBox.getString(), -1, inputText);
				}
				return;
			case 4:
				// An empty mobile number keeps the box open; otherwise it is saved to inputText
				// and the display name is asked for next.
				if(textBox.getString().length() > 0) {
					trimTrailingNull();
					inputText = textBox.getString();
					inputMode = 5;
					showTextBox("Display Name", "", 320, 0);
				}
				return;
			case 5:
				// With several groups the picker opens and Finish completes the add; with one, the
				// contact is added to it at once.
				if(showGroupPicker("Add to Group", menuState) > 1) {
					menuState = 8;
					break;
				}
				showAlert("Add Contact", 0, "Processing...");
				session.addContact(textBox.getString(), inputText, null, null, null, null, groupPickerMenu.getData(0), false);
				return;
			case 6:
			case 8:
			case 9:
			case 11:
			case 15:
			case 24:
			case 25:
			case 27:
				// A box titled Username stores its text lowercased; others store it as typed,
				// after removing a trailing '\0' from phone boxes.
				if(textBox.getTitle().equals("Username")) {
					mainForm.setValue(mainForm.focusIndex, textBox.getString().toLowerCase());
					break;
				}
				trimTrailingNull();
				mainForm.setValue(mainForm.focusIndex, textBox.getString());
				break;
			case 7: {
				String text;
				// Whitespace-only text keeps the box open. Otherwise the message is appended to
				// the chat first and then sent under the chat starter's lock: to the room when
				// there is one, else to the contact's address for the chat type, else to the bare
				// username.
				if((text = textBox.getString().trim()).length() > 0) {
					synchronized(chatStarter) {
						ChatWindow chat;
						(chat = chatStarter.getChat(chatStarter.currentIndex)).addMessage(0, ConnectionManager.credentials[0], text);
						if(chat.roomName != null) {
							session.sendRoomMessage((short) chat.chatType, chat.roomName, text, chat.kind);
						} else if(chat.getContactId() != -1) {
							String recipient = null;
							switch(chat.chatType) {
							case 1:
								recipient = chat.getUsername();
								break;
							case 4:
								recipient = chat.getMsnName();
								break;
							case 5:
								recipient = chat.getAimName();
								break;
							case 6:
								recipient = chat.getYahooName();
								break;
							default:
								break;
							}
							session.sendMessage((short) chat.chatType, recipient, chat.getContactId(), text);
						} else if(chat.getUsername() != null) {
							session.sendMessage((short) chat.chatType, chat.getUsername(), -1, text);
						}
					}
					currentScreen = 6;
					break;
				}
				return;
			}
			case 13:
				if(textBox.getString() != null && textBox.getString().length() > 0) {
					showAlert("Activate Account", 0, "Processing...");
					session.sendStringRequest((short) 204, textBox.getString());
				}
				break;
			case 31:
				// Adds a contact by IM address; the focused form button (one of the three network
				// labels) decides which argument slot gets the trimmed text.
				if(textBox.getString() != null && textBox.getString().length() > 0) {
					if(mainForm.getLabel(mainForm.focusIndex).equals("MSN")) {
						showAlert("Add Contact", 0, "Processing...");
						session.addContact(null, null, null, null, textBox.getString().trim(), null, -1, false);
					} else if(mainForm.getLabel(mainForm.focusIndex).equals("Yahoo!")) {
						showAlert("Add Contact", 0, "Processing...");
						session.addContact(null, null, null, null, null, textBox.getString().trim(), -1, false);
					} else {
						if(!mainForm.getLabel(mainForm.focusIndex).equals("AIM")) {
							return;
						}
						showAlert("Add Contact", 0, "Processing...");
						session.addContact(null, null, null, textBox.getString().trim(), null, null, -1, false);
					}
				}
				return;
			case 50:
				// Username and Recipient username fields are stored lowercased.
				if(!mainForm.getLabel(mainForm.focusIndex).equals("Username") && !mainForm.getLabel(mainForm.focusIndex).equals("Recipient username")) {
					mainForm.setValue(mainForm.focusIndex, textBox.getString());
					break;
				}
				mainForm.setValue(mainForm.focusIndex, textBox.getString().toLowerCase());
				break;
			default:
				break;
			}

			// Every case that reaches here returns to the canvas and repaints.
			display.setCurrent(this);
			repaint();
			return;
		}

		switch(currentScreen) {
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
			// A new error alert is made for each submit so that an earlier message does not
			// remain; its return state 0 means Back simply closes it.
			errorAlert = new MenuPanel(this, 21, "Error", 0);
			// Help buttons fetch a help text with a screen-specific number (for example 4 for
			// calls and 5 for registration).
			if(mainForm.getLabel(mainForm.focusIndex).compareTo("Help?") == 0) {
				if(currentScreen == 17) {
					showAlert("Make Call", 0, "Retrieving...");
					session.requestHelp(4);
				} else if(currentScreen == 30) {
					showAlert("Registration", 0, "Retrieving...");
					session.requestHelp(5);
				} else if(currentScreen == 11) {
					showAlert("Create", 0, "Retrieving...");
					session.requestHelp(2);
				} else if(currentScreen == 34) {
					showAlert("Search", 0, "Retrieving...");
					session.requestHelp(1);
				} else if(currentScreen == 27) {
					showAlert(".", 0, "Retrieving...");
					session.requestHelp(6);
				} else if(currentScreen == 38) {
					showAlert("Transfer credit", 0, "Retrieving...");
					session.requestHelp(17);
				} else if(currentScreen == 29) {
					showAlert("Credit Card", 0, "Retrieving...");
					session.requestHelp(3);
				}
			} else if(mainForm.getLabel(mainForm.focusIndex).equals("Talkly")) {
				currentScreen = 4;
			} else {
				// Form buttons that only navigate, or that open a prompt, are handled before
				// validation, by the focused label.
				if(mainForm.getLabel(mainForm.focusIndex).equals("Mobile Number") && mainForm.getType(mainForm.focusIndex) == 5) {
					inputMode = 4;
					showTextBox("Mobile Number", "", 320, 3);
					return;
				}
				if(mainForm.getLabel(mainForm.focusIndex).equals("MSN")) {
					inputMode = 31;
					showTextBox("Username", "", 320, 0);
					return;
				}
				if(mainForm.getLabel(mainForm.focusIndex).equals("AIM")) {
					inputMode = 31;
					showTextBox("Username", "", 320, 0);
					return;
				}
				if(mainForm.getLabel(mainForm.focusIndex).equals("Yahoo!") && currentScreen == 3) {
					inputMode = 31;
					showTextBox("Yahoo! ID", "", 320, 0);
					return;
				}
				if(mainForm.getLabel(mainForm.focusIndex).equals("..")) {
					welcomeShown = true;
					currentScreen = 42;
					repaint();
					return;
				}
				if(mainForm.getLabel(mainForm.focusIndex).equals("Enter Code")) {
					inputMode = 13;
					showTextBox("Enter Code", "", 320, 2);
					return;
				}

				if(mainForm.getLabel(mainForm.focusIndex).equals("Resend")) {
					currentScreen = 40;
				} else if(mainForm.getLabel(mainForm.focusIndex).equals("Remind me later")) {
					// Remind me later continues startup from stage 2, unless the authentication
					// screen was reached from the call or SMS gate, which returns to the contact
					// list.
					if(!flagAddContact) {
						advanceStartup(2);
					} else {
						flagAddContact = false;
						currentScreen = 10;
					}
				} else if(mainForm.getLabel(mainForm.focusIndex).equals("Forgot Details")) {
					currentScreen = 14;
				} else if(mainForm.getLabel(mainForm.focusIndex).equals("Credit Card")) {
					currentScreen = 29;
				} else if(mainForm.getLabel(mainForm.focusIndex).equals(".")) {
					currentScreen = 27;
				} else if(mainForm.getLabel(mainForm.focusIndex).equals("Register")) {
					currentScreen = 30;
				} else if(!mainForm.getLabel(mainForm.focusIndex).equals("Send Money")) {
					boolean valid = true;
					boolean shareMobile = false;
					String username = null;
					String password = null;
					String mobileNumber = null;
					String destinationNumber = null;
					String callerNumber = null;
					String cardNumber = null;
					String expiryDate = null;
					String cardDetail = null;
					String newPassword = null;
					String roomName = null;
					String contactName = null;
					String displayName = null;
					String msnName = null;
					String receiptNumber = null;
					String amount = null;
					String yahooId = null;
					String server = null;
					String port = null;
					String aimName = null;

					// collect the form values, stopping at the first missing required field
					for(int index = 0; index < mainForm.size(); index++) {
						String label = mainForm.getLabel(index);
						String value;
						// A field counts as filled only when its value is non-null and non-empty.
						boolean filled = (value = mainForm.getValue(index)) != null && value.length() > 0;
						if(mainForm.getType(index) == 0) {
							if(!label.equals("Username") && !label.equals("Recipient username")) {
								if(!label.equals("Display Name") && !label.equals(".") && !label.equals("Your name")) {
									if(label.equals("Username")) {
										if(filled) {
											contactName = value;
										} else if(currentScreen != 9) {
											valid = false;
											errorAlert.setText(new StringBuffer(label).append(" is required.").toString());
											break;
										}
									} else if(label.equals(amountLabel)) {
										if(filled) {
											amount = value;
										} else if(currentScreen != 9) {
											valid = false;
											errorAlert.setText(new StringBuffer(label).append(" is required.").toString());
											break;
										}
									} else if(label.equals("Receipt number")) {
										if(filled) {
											receiptNumber = value;
										} else if(currentScreen != 9) {
											valid = false;
											errorAlert.setText(new StringBuffer(label).append(" is required.").toString());
											break;
										}
									} else if(label.equals("Username")) {
										if(filled) {
											msnName = value;
										}
									} else if(label.equals("Username")) {
										if(filled) {
											aimName = value;
										}
									} else if(label.equals("Yahoo! ID")) {
										if(filled) {
											yahooId = value;
										}
									} else if(label.equals("Password")) {
										if(!filled) {
											valid = false;
											errorAlert.setText(new StringBuffer(label).append(" is required.").toString());
											break;
										}
										password = value;
									} else if(label.equals("Mobile Number")) {
										if(filled) {
											mobileNumber = value;
										} else if(currentScreen != 9) {
											valid = false;
											errorAlert.setText(new StringBuffer(label).append(" is required.").toString());
											break;
										}
									} else if(label.equals("Destination Number")) {
										if(!filled) {
											valid = false;
											errorAlert.setText(new StringBuffer(label).append(" is required.").toString());
											break;
										}
										destinationNumber = value;
									} else if(label.equals("Origin Number")) {
										if(!filled) {
											valid = false;
											errorAlert.setText(new StringBuffer(label).append(" is required.").toString());
											break;
										}
										callerNumber = value;
									} else if(label.equals("Credit Card Number")) {
										if(!filled) {
											valid = false;
											errorAlert.setText(new StringBuffer(label).append(" is required.").toString());
											break;
										}
										cardNumber = value;
									} else if(label.equals("Expiry Date (MMYY)")) {
										if(!filled) {
											valid = false;
											errorAlert.setText(new StringBuffer(label).append(" is required.").toString());
											break;
										}
										expiryDate = value;
									} else if(label.equals(".")) {
										if(!filled) {
											valid = false;
											errorAlert.setText(new StringBuffer(label).append(" is required.").toString());
											break;
										}
										cardDetail = value;
									} else if(label.equals("New")) {
										if(!filled) {
											valid = false;
											errorAlert.setText(new StringBuffer(label).append(" is required.").toString());
											break;
										}
										newPassword = value;
									} else if(!label.equals("Room") && !label.equals("New")) {
										if(label.equals("Number")) {
											if(!filled) {
												valid = false;
												errorAlert.setText(new StringBuffer(label).append(" is required.").toString());
												break;
											}
											receiptNumber = value;
										} else if(label.equals("Server")) {
											if(!filled) {
												valid = false;
												errorAlert.setText(new StringBuffer(label).append(" is required.").toString());
												break;
											}
											server = value;
										} else if(label.equals("Port")) {
											if(!filled) {
												valid = false;
												errorAlert.setText(new StringBuffer(label).append(" is required.").toString());
												break;
											}
											port = value;
										}
									} else {
										if(!filled) {
											valid = false;
											errorAlert.setText(new StringBuffer(label).append(" is required.").toString());
											break;
										}
										roomName = value;
									}
								} else {
									if(!filled) {
										valid = false;
										errorAlert.setText(new StringBuffer(label).append(" is required.").toString());
										break;
									}
									displayName = value;
								}
							} else {
								if(!filled) {
									valid = false;
									errorAlert.setText(new StringBuffer(label).append(" is required.").toString());
									break;
								}
								username = value;
								if(currentScreen == 15) {
									contactName = value;
								}
							}
						} else if(mainForm.getType(index) == 1) {
							if(label.equals("Password")) {
								if(!filled) {
									valid = false;
									errorAlert.setText(new StringBuffer(label).append(" is required.").toString());
									break;
								}
								password = value;
								if(currentScreen == 15) {
									password = value.toString();
								}
							}
						} else if(mainForm.getType(index) == 6) {
							if(value.equals("TC")) {
								if(!mainForm.isChecked(index)) {
									valid = false;
									errorAlert.setText(".");
									break;
								}
							} else if(value.equals("Share Mobile")) {
								shareMobile = mainForm.isChecked(index);
							} else if(value.equals("Save")) {
								writeSetting(1, mainForm.isChecked(index) ? 1 : 0);
								settingsMenu.setItem(0, -1, "Save", (byte) 1, readSetting(1) == 1 ? "ON" : "OFF", -1);
							} else {
								// Label maps to setting type: the three network labels to 4, 5 and
								// 7, and any other label to 6 (show offline).
								writeSetting(label.equals("MSN") ? 4 : (label.equals("Yahoo!") ? 5 : (label.equals("AIM") ? 7 : 6)), mainForm.isChecked(index) ? 1 : 0);
								if(label.equals("Show offline")) {
									showOffline = mainForm.isChecked(index);
								}
							}
						}
					}

					if(valid) {
						// After validation each screen sends its request behind a waiting alert,
						// except add contact with several groups, which opens the picker first.
						switch(currentScreen) {
						case 4:
							inputText = contactName;
							flagAddContact = shareMobile;
							if(showGroupPicker("Add to Group", menuState) > 1) {
								menuState = 8;
								repaint();
								break;
							}
							showAlert("Add Contact", 0, "Processing...");
							session.addContact(null, null, contactName, null, null, null, groupPickerMenu.getData(0), shareMobile);
							break;
						case 5:
							showAlert("Change Password", 0, "password...");
							session.changePassword(password, newPassword);
							break;
						case 9:
							showAlert("Update Details", 0, "Processing...");
							session.updateContact(displayName, mobileNumber, contactName, msnName, yahooId, aimName, selectedContact.id, selectedContact.groupId);
							break;
						case 11:
							showAlert("Create", 0, "Processing...");
							session.sendStringRequest((short) 705, roomName);
							break;
						case 13:
							// Manual setup switches to the TCP connection with the entered host
							// and port, then tests it with request 2.
							Main.connectionType = Main.TCP;
							ServerConfig.host = server;
							ServerConfig.port = port;
							showAlert("Ping", 0, "Testing..");
							session.sendRequest((short) 2);
							break;
						case 14:
							showAlert("Forgot Details", 0, "Request...");
							session.forgotDetails(mobileNumber);
							break;
						case 15:
							showAlert("Login", 0, "..");
							session.login(contactName, password);
							break;
						case 17:
							showAlert("Make Call", 0, "Retrieving...");
							session.makeCall(callerNumber, destinationNumber, 1);
							break;
						case 22:
							// Setup writes the username, password and a 0 flag into this network's
							// three profile fields (15 to 17, 18 to 20, or 21 to 23), then sends
							// the whole profile.
							if(profileRecord == null) {
								profileRecord = new AccountRecord((short) 906);
							}

							if(loginNetwork == 85) {
								showAlert("Setup", menuState, "Processing...");
								profileRecord.addField(new RecordField(15, username));
								profileRecord.addField(new RecordField(16, password));
								profileRecord.addField(new RecordField(17, (byte) 0));
							} else if(loginNetwork == 86) {
								showAlert("Yahoo! Setup", menuState, "Processing...");
								profileRecord.addField(new RecordField(18, username));
								profileRecord.addField(new RecordField(19, password));
								profileRecord.addField(new RecordField(20, (byte) 0));
							} else if(loginNetwork == 87) {
								showAlert("Setup", menuState, "Processing...");
								profileRecord.addField(new RecordField(21, username));
								profileRecord.addField(new RecordField(22, password));
								profileRecord.addField(new RecordField(23, (byte) 0));
							}

							session.sendImSettings();
							break;
						case 23:
							showAlert("Invite", 0, "Processing...");
							session.invite(mobileNumber, displayName);
							break;
						case 27:
							showAlert(".", 0, "Processing...");
							session.recharge(5, null, null, null, null, null, null, receiptNumber);
							break;
						case 29: {
							String rechargeAmount = "";
							if(mainForm.getLabel(mainForm.focusIndex).equals(".")) {
								rechargeAmount = "1000";
							} else if(mainForm.getLabel(mainForm.focusIndex).equals(".")) {
								rechargeAmount = "2000";
							} else if(mainForm.getLabel(mainForm.focusIndex).equals(".")) {
								rechargeAmount = "5000";
							}

							// Credit card recharge takes two steps. The first submit sets mode 45
							// and shows a confirmation; Continue on it resubmits with mode 45,
							// which sends the recharge. Back on any overlay clears the mode.
							if(inputMode == 45) {
								showAlert("Recharge", 0, "Processing...");
								session.recharge(3, cardNumber, expiryDate, rechargeAmount, cardDetail, displayName, null, null);
								break;
							}
							inputMode = 45;
							confirmDialog = new MenuPanel(this, 22, "Confirm", 0);
							confirmDialog.setMessage((new StringBuffer(".")).append(Integer.parseInt(rechargeAmount) / 100).append(" through credit card.").toString());
							menuState = 22;
							break;
						}
						case 30:
							showAlert("Registration", 0, "Registering User...");
							session.register(username, password, mobileNumber);
							break;
						case 34:
							activeMenu = null;
							roomFilter = roomName;
							showAlert("Search", 0, "Retrieving...");
							session.requestRooms(roomName, -1, null);
							break;
						case 38:
							// Transfer credit also takes two steps. Step 1 asks the server for a
							// confirmation and sets mode 46; the resubmit sends step 2. The amount
							// is sent times 100, so "5" is sent as 500.
							if(inputMode == 46) {
								showAlert("Transfer credit", 0, "Transfer..");
								session.transferCredit(username, Integer.parseInt(amount) * 100, 2);
								break;
							}
							inputMode = 46;
							showAlert("Transfer credit", 0, "Acquiring confirmation...");
							session.transferCredit(username, Integer.parseInt(amount) * 100, 1);
							break;
						case 40:
							showAlert("Resend", 0, "Processing...");
							session.sendStringRequest((short) 205, mobileNumber);
							break;
						default:
							break;
						}
					} else {
						// A missing field opens the error alert, which already holds its message.
						menuState = 21;
					}
				} else {
					showAlert("Recharge", 0, "Retrieving...");
					session.requestHelp(16);
				}
			}

			repaint();
			return;
		case 8:
			// Allow starts with both flags true and clears each whose check box is unchecked. It
			// then picks a group as the other flows do and accepts the request at the head of the
			// queue.
			if(sideForm.getLabel(sideForm.focusIndex).equals("Allow")) {
				flagAddContact = true;
				flagShareMobile = true;

				for(int i = 0; i < sideForm.size(); ++i) {
					if(sideForm.getType(i) == 6) {
						if(sideForm.getValue(i).equals("Add to Contact List")) {
							if(!sideForm.isChecked(i)) {
								flagAddContact = false;
							}
						} else if(sideForm.getValue(i).equals("Share Mobile") && !sideForm.isChecked(i)) {
							flagShareMobile = false;
						}
					}
				}

				if(showGroupPicker("Add to Group", menuState) > 1) {
					menuState = 8;
					display.setCurrent(this);
					repaint();
					return;
				}

				showAlert("Accept Contact", 0, "Processing...");
				session.acceptContact(requests.firstElement().toString(), flagAddContact, flagShareMobile, groupPickerMenu.getData(0));
				return;
			}

			if(sideForm.getLabel(sideForm.focusIndex).equals("Reject")) {
				showAlert("Request", 0, "Processing...");
				// Reject sends request 414 with the head request's text.
				session.sendStringRequest((short) 414, requests.firstElement().toString());
				return;
			}
			break;
		case 20:
			currentScreen = mainForm.getLabel(mainForm.focusIndex).equals("Recharge") ? 25 : 38;
			repaint();
			return;
		case 42:
			if(mainForm.getLabel(mainForm.focusIndex).equals("Manual")) {
				currentScreen = 13;
				repaint();
				return;
			}

			// Choosing HTTP is saved as setting 10; choosing the other option sets TCP for this
			// session without saving it. Either way request 2 tests the connection.
			if(mainForm.getLabel(mainForm.focusIndex).equals("HTTP")) {
				Main.connectionType = Main.HTTP;
				writeSetting(10, Main.connectionType);
			} else {
				Main.connectionType = Main.TCP;
			}

			showAlert("..", 0, "..");
			session.sendRequest((short) 2);
			return;
		case 43:
			if(mainForm.getLabel(mainForm.focusIndex).equals("Login")) {
				currentScreen = 15;
			} else if(mainForm.getLabel(mainForm.focusIndex).equals("Registration")) {
				currentScreen = 30;
			}

			repaint();
			return;
		default:
			return;
		}
	}

	/**
	 * Each prompt is a new TextBox, so earlier text is discarded. It gets Continue and Back, and
	 * Continue becomes the default command.
	 */
	private void showTextBox(String title, String text, int maxSize, int constraints) {
		textBox = new TextBox(title, text, maxSize, constraints);
		textBox.setCommandListener(this);
		textBox.removeCommand(editCommand);
		textBox.removeCommand(finishCommand);
		textBox.removeCommand(sendCommand);
		textBox.addCommand(continueCommand);
		textBox.addCommand(backCommand);
		display.setCurrent(textBox);
		defaultCommand = continueCommand;
	}

	/**
	 * Keys are handled by game action. Up and down move the open menu, or else scroll side
	 * screens, the chat, the list or form focus. Left and right switch chats, fire runs the
	 * default command, and number keys page the contact list.
	 */
	public final void keyPressed(int keyCode) {
		int action = getGameAction(keyCode);
		switch(action) {
		case UP:
			if(menuState > 0) {
				currentMenu().moveUp();
				break;
			}
			// Every case of this inner switch returns, so control never falls into the LEFT case.
			switch(currentScreen) {
			case 1:
			case 12:
			case 18:
			case 26:
			case 28:
			case 35:
			case 36:
			case 37:
			case 39:
				sideForm.scrollUp();
				repaint();
				return;
			case 6:
				// scrollUp reports whether anything moved, and only then is the content area
				// repainted.
				if(chatStarter.getChat(chatStarter.currentIndex).scrollUp()) {
					repaint(0, headerHeight, screenWidth, screenHeight - headerHeight);
				}
				return;
			case 10:
				contactList.moveUp();
				repaint(0, headerHeight, screenWidth, screenHeight - headerHeight);
				return;
			default: {
				FormPanel form = currentScreen == 8 ? sideForm : mainForm;
				form.focusPrevious();
				repaint();
				return;
			}
			}
		case LEFT:
			if(menuState == 0 && (currentScreen == 10 || currentScreen == 6)) {
				// Switching chats works only with no overlay, on the list or a chat.
				chatStarter.switchChat(1);
				break;
			}
			return;
		case RIGHT:
			if(menuState == 0 && (currentScreen == 10 || currentScreen == 6)) {
				chatStarter.switchChat(2);
				break;
			}
			return;
		case DOWN:
			if(menuState > 0) {
				currentMenu().moveDown();
				break;
			}
			switch(currentScreen) {
			case 1:
			case 12:
			case 18:
			case 26:
			case 28:
			case 35:
			case 36:
			case 37:
			case 39:
				sideForm.scrollDown();
				repaint();
				return;
			case 6:
				if(chatStarter.getChat(chatStarter.currentIndex).scrollDown()) {
					repaint(0, headerHeight, screenWidth, screenHeight - headerHeight);
				}
				return;
			case 10:
				contactList.moveDown();
				repaint(0, headerHeight, screenWidth, screenHeight - headerHeight);
				return;
			default: {
				FormPanel form = currentScreen == 8 ? sideForm : mainForm;
				form.focusNext();
				repaint();
				return;
			}
			}
		case FIRE:
			// On the contact list with no overlay, fire opens the matching menu and runs its first
			// entry through the normal Select path.
			if(currentScreen == 10 && menuState == 0) {
				if(ContactList.getItem(ContactList.getSelectedIndex()).kind == 3) {
					menuState = 10;
					accountMenu.reset();
				} else if(ContactList.getItem(ContactList.getSelectedIndex()).kind == 1) {
					menuState = 1;
					chatMenu.reset();
				} else if(ContactList.getItem(ContactList.getSelectedIndex()).kind == 0) {
					menuState = 2;
					groupMenu.reset();
				}

				// fire on the contact list opens the menu and selects its first entry
				commandAction(menuCommand, this);
				commandAction(selectCommand, this);
				return;
			}
			if(defaultCommand != null) {
				commandAction(defaultCommand, this);
			}
			return;
		default:
			// Numeric keys page the contact list only with no overlay: 3 and 9 page up and down, 1
			// and 7 jump to the top and bottom. Other keys do nothing.
			if(menuState == 0 && currentScreen == 10) {
				if(keyCode == KEY_NUM3) {
					contactList.pageUp();
				} else if(keyCode == KEY_NUM9) {
					contactList.pageDown();
				} else if(keyCode == KEY_NUM1) {
					contactList.scrollToTop();
				} else if(keyCode == KEY_NUM7) {
					contactList.scrollToBottom();
				}
				break;
			}
			return;
		}

		repaint();
	}

	/**
	 * Maps menuState to the overlay: 0 gives none, the fixed menus and dialogs have their own
	 * fields, 23 is the waiting alert, and any other value, including a negative one, gives
	 * activeMenu.
	 */
	private MenuPanel currentMenu() {
		if(menuState == 0) {
			return null;
		} else if(menuState == 3) {
			return settingsMenu;
		} else if(menuState == 1) {
			return chatMenu;
		} else if(menuState == 2) {
			return groupMenu;
		} else if(menuState == 8) {
			return groupPickerMenu;
		} else if(menuState == 10) {
			return accountMenu;
		} else if(menuState == 21) {
			return errorAlert;
		} else if(menuState == 20) {
			return noticeAlert;
		} else if(menuState == 22) {
			return confirmDialog;
		} else {
			return menuState == 23 ? alert : activeMenu;
		}
	}

	/**
	 * Draws four rows, each starting one pixel further left and two pixels wider, so the tip is at
	 * (x, y). With x 10 the rows span 10 to 11, 9 to 12, 8 to 13 and 7 to 14.
	 */
	public static void drawUpArrow(Graphics graphics, int x, int y) {
		graphics.setColor(0, 0, 0);

		for(int i = 0; i < 4; ++i) {
			graphics.drawLine(x, y, x + 1 + 2 * i, y);
			--x;
			++y;
		}
	}

	/**
	 * The mirror of drawUpArrow: the widest row is at the top and the tip is at the bottom. With x
	 * 10 the rows span 10 to 17, 11 to 16, 12 to 15 and 13 to 14.
	 */
	public static void drawDownArrow(Graphics graphics, int x, int y) {
		graphics.setColor(0, 0, 0);

		for(int i = 3; i >= 0; --i) {
			graphics.drawLine(x, y, x + 1 + 2 * i, y);
			++x;
			++y;
		}
	}

	// Blinks the header while busy, otherwise sleeps until woken by beginBusy().
	public final void run() {
		// While busy, the header blinks every 750 ms and only the header strip is repainted. When
		// idle, the thread waits on this monitor for up to 30 s, then checks busy again. busy is
		// checked again under the lock, so a beginBusy() just before the wait is not missed.
		while(true) {
			// Read without the lock; a stale value costs at most one extra blink or one extra wait
			// pass.
			if(busy) {
				blinkOn = !blinkOn;
				repaint(0, 0, screenWidth, headerHeight);

				try {
					Thread.sleep(750L);
				} catch (Exception ignored) {
				}
			} else {
				synchronized(this) {
					try {
						if(!busy) {
							wait(30000L);
						}
					} catch (Exception ignored) {
					}
				}
			}
		}
	}
}
