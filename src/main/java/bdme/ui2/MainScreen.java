/*
 * Runs the whole phone user interface from one Canvas. paint draws one of three things: the
 * contact list or a chat room inside a framed content area (screenId 10 or 6), or the FormScreen
 * page that screenId names. It then lays the MenuList that menuState selects on top and rebuilds
 * the soft-key commands to match. keyPressed and commandAction change screenId, menuState and
 * pendingAction and call repaint, and server work goes through ServerConnection, usually behind a
 * wait dialog that Back cancels. pendingAction records what a later Continue or text entry must
 * do, so it has to be set before a TextBox or dialog opens. Small settings and recent rooms
 * persist in RMS stores, and a thread started in the constructor blinks the header while busyCount
 * is above zero.
 */
package bdme.ui2;

import bdme.ui2.com.projectgoth.Roshan.Main;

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

/**
 * The canvas is its own CommandListener and also the listener for every TextBox it opens, so
 * commandAction tells the sources apart by comparing display.getCurrent() with textBox and by the
 * current menuState.
 */
public final class MainScreen extends Canvas implements CommandListener, Runnable {

	/**
	 * Static and written by each constructor from getWidth and getHeight; the frame, menu centring
	 * and partial repaints all use these sizes.
	 */
	public static int screenWidth;
	public static int screenHeight;
	/**
	 * Height of the header strip above the content area; run repaints only rows 0 to contentTop
	 * when it blinks.
	 */
	public static int contentTop;
	/**
	 * Content height below the header, used to centre popup menus and to draw the frame.
	 */
	public static int contentHeight;

	/**
	 * Pending contact requests; paint shows element 0 as request form 8 whenever the list or a
	 * chat room is on screen, and it only reads the vector, never removes from it.
	 */
	public Vector requests=new Vector();

	private Main midlet;

	/**
	 * Shared with ContactList and ServerConnection; its selectedRoom of -1 means no room is open,
	 * so paint shows the contact list.
	 */
	public ChatManager chatManager=null;
	private ContactList contactList=null;

	/**
	 * Page for most screenIds; paint rebuilds it only when its formType differs from screenId, so
	 * typed field values survive repaints until the screen changes.
	 */
	public FormScreen currentForm=null;
	/**
	 * Page for the overlay screens 1, 8, 12, 18, 26, 28 and 35 to 39, which paint draws instead of
	 * currentForm.
	 */
	public FormScreen overlayForm=null;

	/**
	 * Group captured when Rename Group or Delete Group starts, so the later text entry or
	 * confirmation acts on that group even if the list selection moves.
	 */
	public BuddyEntry selectedGroup;
	/**
	 * Contact captured before chat, details, SMS, move or delete steps; later steps read its ids
	 * from here rather than from the list selection.
	 */
	public BuddyEntry selectedContact;

	/**
	 * Room entries as ServerRequest objects; showRooms lists string 1 as the name and values 4 and
	 * 3 as "(4/3)". Open Chat Rooms empties it before fetching.
	 */
	public Vector rooms=new Vector();
	/**
	 * Count of running busy tasks, raised by beginBusy and lowered by endBusy under the object
	 * lock.
	 */
	public int busyCount = 0;
	/**
	 * True while busyCount is above zero; run blinks the header only while it is set.
	 */
	public boolean busy = false;
	/**
	 * Cursor over the three IM networks: 85, 86 and 87 each pick one, and networkName returns null
	 * for the starting value 1.
	 */
	public int network = 1;

	// default origin number for calls
	public static String originNumber;
	/**
	 * Gates Make Call and Send SMS; continueLogin sends an unauthenticated user to screen 41.
	 */
	public static boolean authenticated;

	/**
	 * The three enabled flags decide which chat options the Chat item offers for a contact.
	 */
	public static boolean msnEnabled = false;
	public static boolean yahooEnabled = false;
	public static boolean aimEnabled = false;
	/**
	 * The three configured flags give the default for settings 4, 5 and 7 when their store is
	 * empty, and they decide whether Remove IM is enabled.
	 */
	public static boolean msnConfigured = false;
	public static boolean yahooConfigured = false;
	public static boolean aimConfigured = false;
	/**
	 * Passed to every sign-in request and updated from the Show offline checkbox when a form is
	 * submitted.
	 */
	public static boolean showOffline = false;

	/**
	 * Shown once by continueLogin at step 2; Continue with pendingAction 14 clears it and resumes
	 * at step 3.
	 */
	public static String announcement = null;
	/**
	 * Text queued for an info dialog; the next paint shows it once no TextBox is in front and then
	 * clears it.
	 */
	public static String pendingInfo=null;
	public static String tempText=null;
	public static String tempLabel=null;

	/**
	 * Page number for room fetches; showRooms resets it to 1 and the paging actions 4 and 5 change
	 * it before each request.
	 */
	public int roomPage=1;
	/**
	 * Search text kept from the Search form so that paging asks for the same filter; null means
	 * unfiltered.
	 */
	private String roomFilter;

	/**
	 * Login progress marker. continueLogin sets 0 and then 1, connectIms sets 4 when no network is
	 * left to try, Add/Edit IM and the IM menu's Back set 2, and Remove IM sets 3. Back handlers
	 * branch on it.
	 */
	public int loginStage = 0;

	private Thread blinkThread;

	/**
	 * Icon tiles under keys 0 to 39, filled lazily by getIcon, plus the image from /k.png under
	 * key 40, which only the constructor loads.
	 */
	public static Hashtable imageCache = new Hashtable();

	/**
	 * Toggled every 750 ms by run while busy.
	 */
	public boolean blinkOn = false;

	/**
	 * Which popup is on top; getActiveMenu maps it to a MenuList, and the value also serves as the
	 * returnState handed to dialogs so Back can reopen the previous menu.
	 */
	public int menuState = 0; // 0: no menu shown
	/**
	 * The next step a Continue, Send or Back must take: for example 1 and 2 for the SMS text and
	 * number, 7 for a chat message and 45 or 46 for a pending confirmation. Static, so it is
	 * shared by all instances.
	 */
	public static int pendingAction = 0;

	/**
	 * The one live TextBox; showTextInput and Write replace it, and earlier entries such as the
	 * display name are still read from it by Finish.
	 */
	private TextBox textBox;
	public Display display;

	public static int borderWidth = 2;

	/**
	 * Carries text between input steps, such as the SMS body while the number is asked for, or the
	 * mobile number while the display name is asked for.
	 */
	public static String pendingMessage = "";
	/**
	 * Passed with pendingMessage to the call request when Continue is pressed with pendingAction
	 * 29.
	 */
	public static String pendingNumber ="";

	/**
	 * Reused flag. It marks that Make Call or Send SMS sent the user to authentication, so Remind
	 * me later returns to the list. It also holds the share choice from the add-contact form and
	 * the add-to-list choice from a request, both of which are passed to the server on Finish.
	 */
	private static boolean needsAuth = false;
	/**
	 * Share Mobile choice read from the request form's checkboxes and passed to acceptContact.
	 */
	private static boolean shareMobile = false;

	/**
	 * Selects the page paint draws and the commands it adds; 10 is the contact list and 6 is a
	 * chat room.
	 */
	public static int screenId;
	public static String extraText = "";

	/**
	 * Cached profile request. Add/Edit IM fetches it once from the server while it is null,
	 * prefills setup fields 15 to 23 from it, and Setup and Remove IM add fields to it before
	 * submitting.
	 */
	public ServerRequest profileRequest=null;
	/**
	 * Set by the ".." item; switches screen 42's title to "..", which gives that screen Back
	 * instead of Exit.
	 */
	public static boolean registerMode=false;

	// View commands.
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
	 * The command that Fire triggers; every place that adds a command also sets this field to
	 * match.
	 */
	private Command defaultCommand;
	private Command unblockCommand;
	/**
	 * An OK command labelled with a space; commandAction ignores it, and paint adds it next to
	 * Close or Back.
	 */
	private Command blankCommand;

	// View lists.
	private MenuList contactMenu;
	private MenuList groupMenu;
	private MenuList settingsMenu;
	private MenuList groupPicker;
	private MenuList mainMenu;

	/**
	 * Yes/no dialog with list id 22; Continue runs pendingAction and Back reopens its returnState.
	 */
	public MenuList confirmDialog;
	/**
	 * Fallback for getActiveMenu: any menuState not mapped to a fixed menu or dialog shows this
	 * list.
	 */
	public MenuList currentList;

	/**
	 * Dialog for menuState 23; Back cancels the server call and reopens its returnState.
	 */
	public MenuList waitDialog=null;
	/**
	 * List id 21. Form submits recreate it to hold validation messages; a returnState of -1 makes
	 * Back return to the login screen.
	 */
	public MenuList errorDialog=null;
	public MenuList infoDialog=null;

	/**
	 * Caption that the form submit loop matches to find the amount field.
	 */
	public static String amountLabel="Amount (AUD$)";

	private ServerConnection server;

	/**
	 * Graphics of a 1x1 image, so fonts can be measured and text truncated outside paint.
	 */
	public static Graphics measureGraphics = Image.createImage(1, 1).getGraphics();
	public int fontHeight = 0;


	/**
	 * Measures the font and builds the commands and fixed menus first. Then it starts the server
	 * connection, chooses the first form and finally starts the blink thread.
	 */
	public MainScreen(Main midlet) {
		this.midlet = midlet;

		screenWidth = getWidth();
		screenHeight = getHeight();

		Graphics g = measureGraphics;
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		// Content starts 4 px below the measured font height; for example, a height of 12 on a
		// 220-pixel screen gives contentTop 16 and contentHeight 204.
		fontHeight = measureFontHeight(g);

		contentTop = fontHeight + 4;
		contentHeight = screenHeight-contentTop;

		contactList=new ContactList(this);
		chatManager=new ChatManager(this, contactList);
		// The OK and BACK types let the platform place the commands on soft keys; all of them
		// share priority 1.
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

		setCommandListener(this);

		display=Display.getDisplay(midlet);

		// Key 40 is loaded only here, and getIcon never rebuilds it, so if this load fails
		// getIcon(40) returns null.
		try{
			imageCache.put(new Integer(40), Image.createImage("/k.png"));
		}
		catch(Exception e){;}
		// Items are matched by their text in commandAction, but index 0 is rewritten by the Menu
		// command to enable Chat only for contacts that are online, so Chat has to stay first.
		contactMenu = new MenuList(this, 1, "Menu", 0);
		contactMenu.addItem(-1, "Chat", (byte) 1, null, -1);
		contactMenu.addItem(-1, null, (byte) 1, null, -1);
		contactMenu.addItem(-1, "Make Call", (byte) 1, null, -1);
		contactMenu.addItem(-1, "Send SMS", (byte) 1, null, -1);
		contactMenu.addItem(-1, "Add Contact", (byte) 1, null, -1);
		contactMenu.addItem(-1, "Invite", (byte) 1, null, -1);
		contactMenu.addItem(-1, null, (byte) 1, null, -1);
		contactMenu.addItem(-1, "My Account", (byte) 1, null, -1);
		contactMenu.addItem(-1, "Other IM", (byte) 1, null, -1);
		contactMenu.addItem(-1, "View Details", (byte) 1, null, -1);
		contactMenu.addItem(-1, "Delete Contact", (byte) 1, null, -1);
		contactMenu.addItem(-1, "Move to Group", (byte) 1, null, -1);
		contactMenu.addItem(-1, null, (byte) 1, null, -1);
		contactMenu.addItem(-1, "Add Group", (byte) 1, null, -1);
		contactMenu.addItem(-1, "Set Presence", (byte) 1, null, -1);
		contactMenu.addItem(-1, "Settings", (byte) 1, null, -1);
		contactMenu.addItem(-1, "Exit", (byte) 1, null, -1);

		// Index 0 is rewritten to Expand or Collapse, with Expand shown in style 2 for a group
		// that has no members.
		groupMenu = new MenuList(this, 2, "Menu", 0);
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

		mainMenu = new MenuList(this, 10, "Menu", 0);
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

		// Indexes 0, 1 and 3 are rewritten later by the Save, Sound and Settings handlers, so the
		// order must stay fixed.
		settingsMenu=new MenuList(this, 3, "Settings", 0);
		// The first read of an empty store seeds it, so Save starts ON and Sound starts ON.
		settingsMenu.addItem(-1, "Save", (byte) 1, loadIntSetting(1)==1?"ON":"OFF", -1);
		settingsMenu.addItem(-1, "Sound", (byte) 1, loadIntSetting(2)==1?"ON":"OFF", -1);
		settingsMenu.addItem(-1, "Blocked", (byte) 1, null, -1);
		// Style 2 is the value the Menu command gives an unavailable Chat item; the Settings
		// handler rewrites the label from Main.mode each time.
		settingsMenu.addItem(-1, "Current Conn.", (byte) 2, "HTTP", -1);
		settingsMenu.addItem(-1, "About", (byte) 1, null, -1);

		// The server thread is started before the first form is chosen, which reads
		// ServerConnection.credentials.
		server=new ServerConnection(this,midlet,contactList,chatManager);
		server.start();

		// With saved credentials the login form 15 opens with the username filled in; the password
		// is filled in only when the Save setting is not 0.
		if (ServerConnection.hasCredentials()){
			currentForm=new FormScreen(this, "Talkio", 15, null);
			currentForm.setCredentials(ServerConnection.credentials[0], loadIntSetting(1)==0?null:ServerConnection.credentials[1]);
			screenId=15;
		}
		else {
			currentForm=new FormScreen(this, "Talkio", 42, null);
			screenId=42;
		}

		// Started last; it runs for the life of the canvas and waits on this object's monitor.
		blinkThread = new Thread(this);
		blinkThread.start();
	}


	/**
	 * Uses the baseline offset as the line height unless it is 4 or less, in which case the full
	 * font height is used; a baseline of 11 gives 11, and a baseline of 3 falls back to getHeight.
	 */
	public static int measureFontHeight(Graphics g){
		if (g.getFont().getBaselinePosition()<=4){
			return g.getFont().getHeight();
		}
		return g.getFont().getBaselinePosition();
	}


	/**
	 * Valid indexes are 0 to 40; anything else returns null. Tiles are cut the first time they are
	 * asked for, then reused.
	 */
	public static Image getIcon(int index) {
		if (index >= 0 && index <= 40) {
			if (index != 40 && imageCache.get(new Integer(index)) == null) {
				// The sheet holds five tiles per column: index 7 gives srcx (7/5)*12 = 12 and srcy
				// (7%5)*12 = 24, which is the tile in column 1, row 2.
				cacheIcon((index/5)*12, (index%5)*12, new Integer(index));
			}
			return (Image) imageCache.get(new Integer(index));
		}
		return null;
	}

	// Icons are 12x12 tiles cut from the /j.png sheet.
	private static void cacheIcon(int srcx, int srcy, Integer key) {
		Image image = null;
		try {
			image = Image.createImage("/j.png");
		}
		catch(Exception e){;}
		// Each call loads the sheet again, then draws it shifted by the negative source offset
		// into a fresh 12x12 image, so only that region lands in the tile.
		Image tile = Image.createImage(12,12);
		Graphics g = tile.getGraphics();
		g.drawImage(image, -srcx, -srcy, Graphics.LEFT|Graphics.TOP);
		imageCache.put(key, tile);
	}

	/**
	 * Each call must be matched by one endBusy, because busy clears only when the count falls back
	 * to zero.
	 */
	public final void beginBusy() {
		// Increase running count of "busy" tasks.
		synchronized (this) {
			busyCount++;
			busy = true;
			// Wakes run if it is waiting, so blinking starts at once instead of after the
			// 30-second timeout.
			try{notify();}catch(Exception e){}
		}
	}

	public final void endBusy() {
		// Decrease running count of "busy" tasks.
		synchronized (this) {
			busyCount--;
			// Uses <= so that an extra endBusy still clears busy; the count itself may go below
			// zero.
			if (busyCount <= 0) {
				busy = false;
			}
		}
	}


	/**
	 * Shared by the IM dialogs and setup titles; any value other than 85, 86 or 87 gives null.
	 */
	private String networkName(){
		if (network==85){
			return "MSN";
		}
		if (network==86){
			return "Yahoo!";
		}
		if (network==87){
			return "AIM";
		}
		return null;
	}


	/**
	 * Each call may switch state before drawing: a queued request or pending info can take over.
	 * It then draws the page, the active menu and its shadow, and rebuilds the soft keys for the
	 * new state.
	 */
	public final void paint(Graphics g) {
		// The request vector is locked while form 8 is built from its first element, and any open
		// menu is closed so the request is shown at once.
		if (!requests.isEmpty() && (screenId==10 || screenId==6)) {
			synchronized(requests){
				overlayForm = new FormScreen(this, "Request", 8, requests.elementAt(0).toString());
				screenId = 8;
				menuState = 0;
			}
		}
		else if (pendingInfo!=null && display.getCurrent()!=textBox){
			// Uses action 43, so Continue restores menuState to the dialog's returnState 0.
			showInfoDialog(pendingInfo, 43, "Info", 0, screenId, 20);
			pendingInfo=null;
		}
		// Form screens: setting currentForm to null, as continueLogin does, forces a fresh form
		// even when the screen id has not changed.
		if (screenId!=10 && screenId!=6){
			if (currentForm==null || currentForm.formType!=screenId){
				switch (screenId){
				case 3:
					currentForm=new FormScreen(this, "Add Contact", screenId, null);
					break;
				case 4:
					currentForm=new FormScreen(this, "Add Talkio contact", screenId, null);
					break;
				case 5:
					currentForm=new FormScreen(this, "Change Password", screenId, null);
					break;
				case 9:
					currentForm=new FormScreen(this, "Details", screenId, null);
					break;
				case 11:
					currentForm=new FormScreen(this, "Create", screenId, null);
					break;
				case 13:
					currentForm=new FormScreen(this, "..", screenId, null);
					break;
				case 14:
					currentForm=new FormScreen(this, "Forgot Details", screenId, null);
					break;
				case 15:
					currentForm=new FormScreen(this, "Login", screenId, null);
					// Same prefill as in the constructor, except that the password is used only
					// when the Save setting reads exactly 1.
					ServerConnection.hasCredentials();
					currentForm.setCredentials(ServerConnection.credentials[0], loadIntSetting(1)==1?ServerConnection.credentials[1]:null);
					break;
				case 17:
					currentForm=new FormScreen(this, "Make Call", screenId, null);
					break;
				case 20:
					currentForm=new FormScreen(this, "My Account", screenId, null);
					break;
				case 22:
					// The third argument passes the network name from the cursor into the setup
					// form.
					currentForm=new FormScreen(this, network==85?"Setup":(network==86?"Yahoo! Setup":"Setup"), screenId, networkName());
					break;
				case 23:
					currentForm=new FormScreen(this, "Invite", screenId, null);
					break;
				case 25:
					currentForm=new FormScreen(this, "Recharge", screenId, null);
					break;
				case 27:
					currentForm=new FormScreen(this, ".", screenId, null);
					break;
				case 29:
					currentForm=new FormScreen(this, "Credit Card", screenId, null);
					break;
				case 30:
					currentForm=new FormScreen(this, "Registration", screenId, null);
					break;
				case 34:
					currentForm=new FormScreen(this, "Search", screenId, null);
					break;
				case 38:
					currentForm=new FormScreen(this, "Transfer credit", screenId, null);
					break;
				case 40:
					currentForm=new FormScreen(this, "Resend", screenId, null);
					break;
				case 41:
					currentForm=new FormScreen(this, "Authenticate Account", screenId, null);
					break;
				case 42:
					currentForm = new FormScreen(this, registerMode?"..":"Talkio", screenId, null);
					break;
				case 43:
					currentForm = new FormScreen(this, "Welcome to Talkio", screenId, null);
					break;
				default:
					break;
				}
			}

			// Only overlays 8 and 1 are built here; the other overlay screens draw whatever
			// overlayForm already holds.
			if (overlayForm==null || overlayForm.formType!=screenId){
				if (screenId==8){
					overlayForm = new FormScreen(this, "Request", screenId, " ");
				}
				else if (screenId==1){
					overlayForm = new FormScreen(this, "About", screenId, null);
				}
			}
			// Overlay screens draw overlayForm and every other form screen draws currentForm; the
			// same id lists decide Close and scrolling in paint and keyPressed.
			FormScreen baseForm;
			switch (screenId){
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
				baseForm=overlayForm;
				break;
			default:
				baseForm=currentForm;
				break;
			}
			// Before this the form is rebuilt whenever its formType differs from screenId, so
			// currentForm is not null when a form screen is drawn.
			baseForm.paint(g);
		}
		else {
			// Drawn before the frame, so the frame fills only the content area below the header.
			chatManager.paint(g);
			// Draw frame around content.
			g.setColor(142,179,231);
			// A blue fill, then a white inset of borderWidth, then a clip to the inset, so the
			// list or room cannot draw over the border.
			g.fillRect(0, contentTop, screenWidth, screenHeight - contentTop);
			g.setColor(255, 255, 255);
			g.fillRect(borderWidth, contentTop + borderWidth,
					screenWidth - 2 * borderWidth, contentHeight - 2 * borderWidth);
			g.setClip(borderWidth, contentTop + borderWidth,
					screenWidth - 2 * borderWidth, contentHeight - 2 * borderWidth);
			// The frame is shared: no open room shows the contact list, otherwise the selected
			// room draws itself.
			if (chatManager.selectedRoom==-1) {
				contactList.paint(g);
			}
			else{
				chatManager.roomAt(chatManager.selectedRoom).paint(g);
			}
			// Darker left and top edges and lighter right and bottom edges make the inset look
			// sunken.
			g.setColor(51, 85, 153);
			g.drawLine(borderWidth, contentTop + contentHeight - borderWidth,
					borderWidth, contentTop + borderWidth);
			g.drawLine(borderWidth, contentTop + borderWidth,
					screenWidth - borderWidth, contentTop + borderWidth);
			g.setColor(136,170,221);
			g.drawLine(screenWidth - borderWidth, contentTop + borderWidth,
					screenWidth - borderWidth, contentTop + contentHeight - borderWidth);
			g.drawLine(screenWidth - borderWidth, contentTop + contentHeight - borderWidth,
					borderWidth, contentTop + contentHeight - borderWidth);
		}

		g.setColor(160,160,160);
		MenuList menu = getActiveMenu();
		// Centred in the content area, with the shadow offset 3 px down and right; for example a
		// 120-px menu on a 176-px screen sits at x 28 with its shadow at x 31.
		if (menu != null) {
			// Draw shadow
			g.fillRect((screenWidth - menu.width) / 2 + 3,
					(contentHeight - menu.height) / 2 + contentTop + 3,
					menu.width, menu.height);
			// Draw menu
			g.setClip((screenWidth - menu.width) / 2,
					(contentHeight - menu.height) / 2 + contentTop,
					menu.width, menu.height);
			menu.paint(g);
		}

		// Every command is removed and only the ones the current state needs are added back, so
		// the soft keys always match the state.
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
		// An open menu overrides the screen's own commands; each branch sets defaultCommand to the
		// command it adds.
		if (menuState > 0){
			switch (menuState) {
			case 8:
				addCommand(finishCommand);
				defaultCommand=finishCommand;
				break;
			case 20:
				addCommand(continueCommand);
				defaultCommand=continueCommand;
				// The info dialog gets only Continue and returns early, so it has no Back.
				return;
			case 21:
			case 23:
			case 33:
				addCommand(blankCommand);
				addCommand(backCommand);
				defaultCommand=backCommand;
				break;
			case 22:
				addCommand(continueCommand);
				defaultCommand=continueCommand;
				break;
			case 34:
				addCommand(unblockCommand);
				defaultCommand=unblockCommand;
				break;
			default:
				addCommand(selectCommand);
				defaultCommand=selectCommand;
				break;
			}
			// Every other menu state gets Back as well.
			addCommand(backCommand);
		}
		else {
			// Without a menu the commands follow the screen: Close on overlays, Edit or Continue
			// on forms, and Menu on the list and chat screens.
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
				addCommand(blankCommand);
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
				// A focused item of type 5 is a command item, so Continue acts on it; any other
				// item opens for editing.
				if (currentForm.getItemType(currentForm.focusIndex)==5){
					addCommand(continueCommand);
					defaultCommand=continueCommand;
				}
				else{
					addCommand(editCommand);
					defaultCommand=editCommand;
				}
				// Login, startup and authentication screens get no Back here. Login and the
				// startup screen with its default title get Exit instead, and the startup screen
				// in register mode gets Back.
				if (screenId != 41 && screenId!=15 && screenId!=42){
					addCommand(backCommand);
				}
				if (screenId==15 || (screenId==42 && currentForm.title.equals("Talkio"))){
					addCommand(exitCommand);
				}
				else if (screenId==42 && currentForm.title.equals("..")){
					addCommand(backCommand);
				}
				return;
			case 6:
				// In a chat room the default command is Write, so Fire opens the message box.
				addCommand(menuCommand);
				addCommand(writeCommand);
				defaultCommand=writeCommand;
				return;
			case 8:
				// The request form chooses Continue or Edit by its own focused item and always
				// gets Back.
				if (overlayForm.getItemType(overlayForm.focusIndex)==5){
					addCommand(continueCommand);
					defaultCommand=continueCommand;
				}
				else{
					addCommand(editCommand);
					defaultCommand=editCommand;
				}
				addCommand(backCommand);
				break;
			case 10:
				addCommand(menuCommand);
				defaultCommand=menuCommand;
				return;
			default:
				return;
			}
		}
	}


	/**
	 * Each id has its own store, whose record 1 holds the value as decimal text. An empty store is
	 * seeded with a default: 1 for Save and Sound, the matching configured flag for the three
	 * network ids, and 0 for show offline. Another id opens no store and returns 1.
	 */
	public static int loadIntSetting(int id){
		int ret=1;
		RecordStore store=null;
		String identifier = null;
		if (id==1){
			identifier="Save";
		}
		else if (id==2){
			identifier="Sound";
		}
		else if (id==4){
			identifier="MSN";
		}
		else if (id==5){
			identifier="Yahoo!";
		}
		else if (id==6){
			identifier="Show offline";
		}
		else if (id==7){
			identifier="AIM";
		}
		else if (id==10){
			identifier="TCP";
		}
		try{
			if (identifier!=null){
				store=RecordStore.openRecordStore(identifier, true);
			}
			if (store.getNumRecords()==0){
				if (id==4){
					if (msnConfigured)
						ret=1;
					else ret=0;
				}
				else if (id==5){
					if (yahooConfigured)
						ret=1;
					else ret=0;
				}
				else if (id==6){
					ret=0;
				}
				else if (id==7){
					if (aimConfigured)
						ret=1;
					else ret=0;
				}
				else if (id==10){
					// The transport store is left empty and -1 is returned, so callers can tell
					// that nothing was saved; saveIntSetting creates its first record.
					return -1;
				}
				// The default is written back, so the next read takes the parse branch; for
				// example, a first read of id 6 stores "0" and returns 0.
				byte[] data=String.valueOf(ret).getBytes();
				store.addRecord(data, 0, data.length);
				return ret;
			}
			else{
				// Only record 1 is ever read or written; a record that cannot be parsed lands in
				// the catch, and ret is returned.
				byte[] data=store.getRecord(1);
				String value=new String(data);
				return Integer.parseInt(value);
			}
		}
		catch(Exception e){}
		finally{
			// Runs on the early returns too, so the store is closed on every path.
			closeStore(store);
			store=null;
		}
		// Reached only when an exception is caught; ret is still 1 unless a default had already
		// been computed.
		return ret;
	}

	/**
	 * Writes the value as decimal text over record 1. Only the transport id may create the first
	 * record. For any other id, record 1 must already exist, which loadIntSetting ensures on its
	 * first call; otherwise the exception is swallowed and nothing is stored.
	 */
	public static void saveIntSetting(int id, int value){
		RecordStore store=null;
		String identifier = null;
		if (id==1){
			identifier="Save";
		}
		else if (id==2){
			identifier="Sound";
		}
		else if (id==4){
			identifier="MSN";
		}
		else if (id==5){
			identifier="Yahoo!";
		}
		else if (id==6){
			identifier="Show offline";
		}
		else if (id==7){
			identifier="AIM";
		}
		else if (id==10){
			identifier="TCP";
		}
		try{
			if (identifier!=null){
				store=RecordStore.openRecordStore(identifier, true);
			}
			byte[] data=String.valueOf(value).getBytes();
			if (id==10 && store.getNumRecords()==0){
				store.addRecord(data, 0, data.length);
			}
			else {
				store.setRecord(1, data, 0, data.length);
			}
		}
		catch(Exception e){}
		finally{
			closeStore(store);
			store=null;
		}
	}

	/**
	 * Id 1 reads the server store and id 2 the port store; an empty store or an error gives null.
	 */
	public static String loadServerSetting(int id){
		RecordStore store=null;
		String identifier=null;

		if (id==1){
			identifier="Server";
		}
		else if (id==2){
			identifier="Port";
		}
		try{
			if (identifier!=null){
				store=RecordStore.openRecordStore(identifier, true);
			}
			if (store.getNumRecords()==0){
				return null;
			}
			else{
				byte[] data=store.getRecord(1);
				return new String(data);
			}
		}
		catch(Exception e){}
		finally{
			closeStore(store);
			store=null;
		}
		return null;
	}

	/**
	 * Adds record 1 the first time and overwrites it afterwards; errors are swallowed.
	 */
	public static void saveServerSetting(int id, String value){
		RecordStore store=null;
		String identifier=null;

		if (id==1){
			identifier="Server";
		}
		else if (id==2){
			identifier="Port";
		}

		try{
			if (identifier!=null){
				store=RecordStore.openRecordStore(identifier, true);
			}
			byte[] data=value.getBytes();
			if (store.getNumRecords()==0){
				store.addRecord(data, 0, data.length);
			}
			else {
				store.setRecord(1, data, 0, data.length);
			}
		}
		catch(Exception e){}
		finally{
			closeStore(store);
			store=null;
		}
	}

	/**
	 * Accepts null and ignores errors on close, so the finally blocks can call it on any path.
	 */
	public static void closeStore(RecordStore rs){
		if (rs!=null){
			try{
				rs.closeRecordStore();
			}
			catch(Exception e){}
		}
	}

	// Keeps the five most recently joined rooms.
	public static void addRecentRoom(String name){
		// A name already stored is left as it is and the method returns at once, so joining that
		// room again does not change which records are kept.
		RecordStore rs=null;
		RecordEnumeration records=null;
		try{
			rs=RecordStore.openRecordStore("frms", true);
			records=rs.enumerateRecords(null, null, false);
			int len=rs.getNumRecords();
			// Walks the first len records once to look for an exact match; compareTo is
			// case-sensitive.
			for (int i=1; i<=len; i++){
				String room=new String(records.nextRecord());
				if (name.compareTo(room)==0){
					return;
				}
			}
			// The enumeration is rewound so that nextRecordId gives the first record it yields;
			// that record is deleted when five are already stored, keeping the count at five.
			records.reset();
			if (rs.getNumRecords()>=5){
				rs.deleteRecord(records.nextRecordId());
			}
			rs.addRecord(name.getBytes(), 0, name.getBytes().length);
		}catch(Exception e){;}
		finally{
			closeStore(rs);
			if (records!=null)
				records.destroy();
		}
	}

	/**
	 * Opens the store without creating it, so when no room has been stored the exception is caught
	 * and "" is returned.
	 */
	private static String loadRecentRooms(){
		String ret="";
		RecordStore rs=null;
		RecordEnumeration records=null;
		try{
			rs=RecordStore.openRecordStore("frms", false);
			records=rs.enumerateRecords(null, null, false);
			while (records.hasNextElement()){
				String room=new String(records.nextRecord());
				// Each name is prefixed with ';', so rooms A and B give ";A;B"; this string is
				// passed to the first room fetch.
				ret+=";"+room;
			}
		}catch(Exception e){;}
		finally{
			closeStore(rs);
			if (records!=null){
				records.destroy();
			}
		}
		return ret;
	}

	/**
	 * Sets pendingAction and screenId and builds the dialog, but does not repaint; callers repaint
	 * or rely on a paint already in progress.
	 */
	public final void showInfoDialog(String msg, int action, String title, int returnState, int nextScreenId, int listId){
		pendingAction=action;
		screenId=nextScreenId;
		MenuList dialog;
		// List id 20 fills infoDialog, which menuState 20 shows with Continue only. Any other id
		// fills errorDialog, which getActiveMenu returns only for menuState 21.
		if (listId==20){
			infoDialog=new MenuList(this, listId, title, returnState);
			dialog=infoDialog;
		}
		else{
			errorDialog=new MenuList(this, listId, title, returnState);
			dialog=errorDialog;
		}
		dialog.setMessage(msg);
		menuState=listId;
	}

	/**
	 * Synchronized on the same monitor as beginBusy and run. setCurrent brings the canvas back in
	 * front of any TextBox before the server call that follows.
	 */
	private synchronized void showWaitDialog(String title, int returnState, String msg){
		menuState = 23;
		waitDialog = new MenuList(this, 23, title, returnState);
		waitDialog.setMessage(msg);
		display.setCurrent(this);
		waitDialog.refresh();
	}

	/**
	 * The title and the Remove IM state come from the network cursor. Remove IM uses style 2 until
	 * that network is configured.
	 */
	public synchronized final void showImMenu(){
		String title=null;
		int configured=0;
		if (network==85){
			title="MSN";
			if (msnConfigured)
				configured=1;
		}
		else if (network==86){
			title="Yahoo!";
			if (yahooConfigured)
				configured=1;
		}
		else if (network==87){
			title="AIM";
			if (aimConfigured)
				configured=1;
		}
		currentList=new MenuList(this, 24, title, menuState);
		currentList.addItem(-1, "Sign In", (byte) 1, null, -1);
		currentList.addItem(-1, "Sign Out", (byte) 1, null, -1);
		currentList.addItem(-1, null, (byte) 1, null, -1);
		currentList.addItem(-1, "Add/Edit IM", (byte) 1, null, -1);
		// returnState is the menuState the caller had, and the IM menu itself is then shown as
		// state 24.
		currentList.addItem(-1, "Remove IM", configured!=0?(byte) 1:(byte) 2, null, -1);
		menuState=24;
	}

	/**
	 * Each step resumes after the dialog of the step before it. Step 0 checks the transport, 1
	 * authentication, 2 the announcement, and 3 the network setup before sign-in. Callers pass the
	 * step they have already cleared, such as 1 from pendingAction 20 or 3 from pendingAction 14.
	 */
	public synchronized final void continueLogin(int step){
		// A TCP transport saved while running over HTTP raises an info dialog with action 20,
		// whose Continue calls continueLogin(1).
		if (step==0 && loadIntSetting(10)==Main.TCP_MODE && Main.mode==Main.HTTP_MODE){
			showInfoDialog(".", 20, "Info", 0, screenId, 20);
			return;
		}
		// Authentication is checked before the announcement, and needsAuth is cleared so Remind me
		// later resumes the login.
		if (step<=1 && !authenticated){
			screenId=41;
			needsAuth=false;
			menuState=0;
			return;
		}
		// The announcement is shown before any network setup, and Continue resumes at step 3.
		if (step<=2 && announcement!=null){
			showInfoDialog(announcement, 14, "Announcement", 0, screenId, 20);
			return;
		}
		if (step<=3){
			network=85;
			loginStage = 0;
			menuState=0;
			// The first network that is enabled but not configured opens its setup form. Back on
			// that form disables it and calls step 3 again, so the walk moves on to the next
			// network.
			if (loadIntSetting(4)==1 && !msnConfigured){
				screenId=22;
				currentForm=null;
				network=85;
				return;
			}
			if (loadIntSetting(5)==1 && !yahooConfigured){
				screenId=22;
				currentForm=null;
				network=86;
				return;
			}
			if (loadIntSetting(7)==1 && !aimConfigured){
				screenId=22;
				currentForm=null;
				network=87;
				return;
			}
			// Nothing left to set up: the cursor is reset to the first network and sign-in starts
			// in order.
			loginStage = 1;
			screenId=10;
			network=85;
			connectIms();
		}
	}


	/**
	 * network works as a cursor: 85 tries the first network, up to 86 the second, and up to 87 the
	 * third. A disabled first network therefore falls through to the next one. Only one sign-in is
	 * sent per call, and it sets network to the one tried; Back on a failed sign-in's error dialog
	 * advances network and calls again.
	 */
	public synchronized final void connectIms(){
		// The first network is tried only when the cursor is exactly 85.
		if (loadIntSetting(4)==1 && network==85){
			showWaitDialog("...",0, "..");
			server.sendService((short) 206, 2, 1, showOffline);
			return;
		}
		// Uses <= so that a cursor of 85 reaches the second network when the first is disabled;
		// for example, settings 4=0 and 5=1 move the cursor to 86 and send the second sign-in.
		if (loadIntSetting(5)==1 && network<=86){
			network=86;
			showWaitDialog("...", 0, "..");
			server.sendService((short) 206, 4, 1, showOffline);
			return;
		}
		if (loadIntSetting(7)==1 && network<=87){
			network=87;
			showWaitDialog("...",0, "..");
			server.sendService((short) 206, 3, 1, showOffline);
			return;
		}
		// No enabled network remains at or after the cursor, so the walk ends on the contact list.
		loginStage = 4;
		screenId=10;
		menuState=0;
	}


	/**
	 * Text that fits is returned unchanged. Otherwise the prefix grows from one character until
	 * its width reaches width minus the width of "...", and "..." is appended.
	 */
	public static String truncateText(String txt, int width, Graphics g){
		if (g.getFont().stringWidth(txt)<=width)
			return txt;
		int len=1;
		// With 6-px characters, width 60 and a 9-px ellipsis, the limit is 51 and the loop stops
		// at 9 characters (54 px), the first prefix that is not under 51.
		while (len<txt.length() && g.getFont().stringWidth(txt.substring(0, len)) < width-g.getFont().stringWidth("...")){
			len++;
		}

		return txt.substring(0, len).concat("...");
	}


	/**
	 * Passes a property change straight to the chat manager.
	 */
	public final void forwardToChat(int property, int value){
		chatManager.update(property, value);
	}


	private void trimTrailingNull(){
		// Remove a trailing NUL character from phone number input.
		if (textBox.getConstraints()==TextField.PHONENUMBER && textBox.getString().length()>0 && textBox.getString().charAt(textBox.getString().length()-1)=='\0'){
			// Runs before each phone number is read from the box, which is only for entries made
			// with the PHONENUMBER constraint.
			textBox.setString(textBox.getString().substring(0, textBox.getString().length()-1));
		}
	}


	/**
	 * Lists the rooms held in rooms. Room items carry action -1 and the three fixed items below
	 * carry actions 1 to 3, and Select branches on that action.
	 */
	private void showRooms(){
		roomPage=1;
		currentList=new MenuList(this, 7, "Rooms", 0);
		for (int i=0; i<rooms.size(); i++){
			ServerRequest room=(ServerRequest)rooms.elementAt(i);
			currentList.addItem(0, room.getString(1), (byte) 1, "("+room.getValue(4)+"/"+room.getValue(3)+")", -1);
		}
		currentList.addItem(-1, null, (byte) 1, null, -1);
		// The Create item, with action 3, comes last; Back in state 7 finds it there and returns
		// to the main menu instead of rebuilding this list.
		currentList.addItem(-1, "More Rooms", (byte) 1, null, 1);
		currentList.addItem(-1, "Search", (byte) 1, null, 2);
		currentList.addItem(-1, "Create", (byte) 1, null, 3);
		screenId=10;
		menuState=7;
	}


	/**
	 * Reached from My Account and from Back on the password, account and recharge screens; its
	 * returnState is 0.
	 */
	private void showAccountMenu(){
		menuState=26;
		currentList=new MenuList(this, 26, "My Account", 0);
		currentList.addItem(-1, "My Balance", (byte) 1, null, -1);
		currentList.addItem(-1, "Recharge", (byte) 1, null, -1);
		currentList.addItem(-1, "Change Password", (byte) 1, null, -1);
	}


	/**
	 * One item per group, with the group id stored as the item's action so Finish can read it
	 * back. The count is returned so callers can skip the picker when only one group exists and
	 * use item 0.
	 */
	private int showGroupPicker(String title, int returnState){
		groupPicker=new MenuList(this, 8, title, returnState);
		Vector allGroups=contactList.getGroups();
		for (int i=0; i<allGroups.size(); i++){
			groupPicker.addItem(-1, ((BuddyEntry)allGroups.elementAt(i)).groupName, (byte) 1, null, ((BuddyEntry)allGroups.elementAt(i)).groupId);
		}
		return groupPicker.itemCount();
	}


	/**
	 * The items depend on the room's role, and Select in state 29 matches them by text. setCurrent
	 * is needed when this is reached from a TextBox Back.
	 */
	private void showRoomMenu(){
		ChatRoom selectedRoom=chatManager.roomAt(chatManager.selectedRoom);
		menuState=29;
		currentList=new MenuList(this, 29, "Menu", 0);
		if (selectedRoom.role==3){
			currentList.addItem(-1, "List Users", (byte) 1, null, -1);
			currentList.addItem(-1, "Private", (byte) 1, null, -1);
			currentList.addItem(-1, "Kick User", (byte) 1, null, -1);
			currentList.addItem(-1, "Leave Room", (byte) 1, null, -1);
		}
		else {
			// Without role 2, Add to Contact List needs a room with no owner index, and Invite and
			// Block need an owner name.
			if (selectedRoom.role==2){
				currentList.addItem(-1, "Add to Contact List", (byte) 1, null, -1);
				currentList.addItem(-1, "Invite", (byte) 1, null, -1);
			}
			else{
				if (selectedRoom.getOwnerIndex()==-1){
					currentList.addItem(-1, "Add to Contact List", (byte) 1, null, -1);
				}
				if (selectedRoom.getOwnerName()!=null){
					currentList.addItem(-1, "Invite", (byte) 1, null, -1);
					currentList.addItem(-1, "Block User", (byte) 1, null, -1);
				}
			}
			currentList.addItem(-1, "Close", (byte) 1, null, -1);
		}
		// Used when the menu is reopened from a text box, so the canvas comes back in front.
		display.setCurrent(this);
	}


	/**
	 * Reopens the menu that matches the selected entry: kind 0 gives the group menu, 1 the contact
	 * menu and 3 the main menu. Any other kind leaves menuState unchanged.
	 */
	private void restoreListMenu(){
		switch (ContactList.getEntry(ContactList.selectedIndex()).kind){
		case 0:
			menuState=2;
			break;
		case 1:
			menuState=1;
			break;
		case 3:
			menuState=10;
			break;
		default:
			return;
		}
	}


	/**
	 * Dispatches on which command arrived. Close, Menu, Back, Select, Finish, Edit and Exit are
	 * each handled in their own block, and Continue and Send share the rest. Those two act on the
	 * open dialog, then on the open TextBox, then on the focused form item.
	 */
	public final void commandAction(Command command, Displayable displayable) {
		if (command==blankCommand){
			return;
		}
		// Close returns each overlay to the screen it was opened from; About goes back to Settings
		// because it is opened from there.
		if (command==closeCommand){
			switch (screenId){
			case 1:
				screenId=10;
				menuState=3;
				break;
			case 12:
				screenId=11;
				break;
			case 18:
				screenId=currentForm.formType;
				break;
			case 26:
				screenId=29;
				break;
			case 28:
				screenId=27;
				break;
			case 35:
				screenId=34;
				break;
			case 36:
				screenId=30;
				break;
			case 37:
				screenId=25;
				break;
			case 39:
				screenId=38;
				break;
			default:
				break;
			}
			repaint();
			return;
		}
		// Menu picks the popup by screen and by the kind of the selected entry, refreshing index 0
		// of the contact or group menu before showing it.
		if (command==menuCommand){
			if (screenId==6){
				showRoomMenu();
			}
			else if (screenId==10){
				BuddyEntry selectedEntry=ContactList.getEntry(ContactList.selectedIndex());
				if (selectedEntry.kind==3){
					menuState=10;
					mainMenu.show();
				}
				else if (selectedEntry.kind==0){
					// A group with no members gets a disabled Expand item; otherwise the label
					// follows its collapsed state.
					if (selectedEntry.memberCount==0){
						groupMenu.updateItem(0, -1, "Expand", (byte) 2, null, -1);
					}
					else{
						groupMenu.updateItem(0, -1, selectedEntry.collapsed?"Expand":"Collapse", (byte) 1, null, -1);
					}
					menuState=2;
					groupMenu.show();
				}
				else if (selectedEntry.kind==1){
					// Chat is enabled only for online contacts whose protocol is not 99.
					contactMenu.updateItem(0, -1, "Chat", selectedEntry.isOnline() && selectedEntry.protocol != 99?(byte) 1:(byte) 2, null, -1);
					menuState=1;
					contactMenu.show();
				}
			}
			repaint();
			return;
		}
		// The blocked list in state 34 holds names; the selected name is unblocked and the wait
		// dialog returns to that list.
		if (command==unblockCommand){
			showWaitDialog("Blocked", menuState, "Unblocking "+currentList.getItemText(currentList.selected));
			server.setBlocked(currentList.getItemText(currentList.selected), false);
			return;
		}
		// Back first closes dialogs and menus, then steps back through multi-step text entry, and
		// only then leaves a form screen.
		if (command==backCommand){
			if (menuState>0){
				// Back on any dialog drops a recharge or transfer confirmation, so the next
				// submit of that form asks again.
				if (pendingAction==45 || pendingAction==46){
					pendingAction=0;
				}
				switch (menuState){
				case 1:
				case 2:
				case 10:
				case 29:
					menuState=0;
					break;
				case 3:
				case 9:
				case 25:
				case 26:
				case 27:
					restoreListMenu();
					break;
				case 7:
					// A list ending in an item with action 1 to 3 is the first room page and
					// returns to the main menu; any other last action rebuilds the first page with
					// showRooms.
					if (currentList.getAction(currentList.itemCount()-1)<=3 && currentList.getAction(currentList.itemCount()-1)!=-1){
						menuState=10;
						break;
					}
					showRooms();
					break;
				case 8:
					// A picker returnState of -1 becomes 0, which means no menu.
					menuState=groupPicker.returnState==-1?0:groupPicker.returnState;
					break;
				case 21:
					// A returnState of -1 marks an error that ends the session: the contact list
					// is reset and the login screen shown.
					if (errorDialog.returnState==-1){
						screenId=15;
						ContactList.reset();
						menuState = 0;
						break;
					}
					menuState=errorDialog.returnState;
					if (errorDialog.returnState==7){
						showRooms();
					}
					else if (errorDialog.returnState==29){
						showRoomMenu();
					}
					// Each failed network has its setting saved as 0, so later logins do not try
					// it again automatically; for example, a first-network failure sets network 86
					// and tries the second.
					if (loginStage==1){
						// Skip the IM that failed and try the next one.
						if (network==85){
							network=86;
							saveIntSetting(4, 0);
							connectIms();
							break;
						}
						if (network==86){
							network=87;
							saveIntSetting(5, 0);
							connectIms();
							break;
						}
						saveIntSetting(7, 0);
						screenId=10;
						menuState=0;
					}
					break;
				case 22:
					// A confirm dialog opened from the IM menu rebuilds that menu, because the IM
					// menu is a fresh currentList.
					if (confirmDialog.returnState==24){
						showImMenu();
						break;
					}
					menuState=confirmDialog.returnState;
					break;
				case 23:
					menuState=waitDialog.returnState;
					// The server call is cancelled before the dialog closes, and the menu that was
					// open before it is restored.
					server.cancel();
					waitDialog.close();
					break;
				case 24:
					// Back from the IM menu returns to the network chooser and marks loginStage 2,
					// so setup forms opened from there return to the IM menu.
					loginStage = 2;
					currentList=new MenuList(this, 27, "IMs", 0);
					currentList.addItem(-1, "MSN", (byte) 1, null, -1);
					currentList.addItem(-1, "Yahoo!", (byte) 1, null, -1);
					currentList.addItem(-1, "AIM", (byte) 1, null, -1);
					menuState=27;
					break;
				case 30:
				case 31:
				case 32:
				case 33:
				case 35:
					showRoomMenu();
					break;
				case 34:
					menuState=3;
					break;
				default:
					break;
				}
			}
			else if (display.getCurrent()==textBox){
				// Steps back through chained entries: from the SMS number to the SMS text (kept in
				// pendingMessage), and from the display name to the mobile number.
				switch (pendingAction){
				case 0:
				case 1:
					restoreListMenu();
					break;
				case 2:
					pendingAction=1;
					showTextInput("SMS", pendingMessage!=null?pendingMessage:"", 160, TextField.ANY);
					return;
				case 4:
					screenId=3;
					break;
				case 5:
					pendingAction=4;
					showTextInput("Mobile Number", "", 320, TextField.PHONENUMBER);
					return;
				case 6:
					screenId=17;
					break;
				case 10:
					menuState=2;
					break;
				case 13:
					screenId=41;
					break;
				case 15:
					screenId=40;
					break;
				case 38:
					showRoomMenu();
					break;
				default:
					break;
				}
				display.setCurrent(this);
			}
			else if (menuState!=-1 && screenId!=14 && screenId!=42 && screenId!=30){
				// Form screens return to their parent. The screens in the exclusion list above,
				// and menuState -1, fall to the else branch, which shows the login form.
				switch (screenId){
				case 3:
				case 17:
				case 23:
					restoreListMenu();
					screenId=10;
					break;
				case 4:
					// The Talkio-contact form goes back to the Add Contact form, or to the chat
					// room when it was opened from a room.
					screenId=chatManager.selectedRoom==-1?3:6;
					break;
				case 5:
				case 20:
				case 25:
					screenId=10;
					showAccountMenu();
					break;
				case 9:
					if (chatManager.selectedRoom!=-1){
						showRoomMenu();
						break;
					}
					restoreListMenu();
					screenId=10;
					break;
				case 11:
				case 34:
					showRooms();
					break;
				case 13:
					screenId=42;
					break;
				case 22:
					// During the first login, leaving a setup form disables that network's
					// automatic sign-in and resumes the walk at step 3.
					if (loginStage==0){
						switch (network){
						case 85:
							saveIntSetting(4, 0);
							break;
						case 86:
							saveIntSetting(5, 0);
							break;
						case 87:
							saveIntSetting(7, 0);
							break;
						default:
							break;
						}
						continueLogin(3);
						break;
					}
					// A setup form opened from the IM menu returns to that menu.
					if (loginStage==2){
						loginStage = 4;
						screenId=10;
						showImMenu();
					}
					break;
				case 27:
				case 29:
					screenId=25;
					break;
				case 38:
					screenId=20;
					break;
				case 40:
					screenId=41;
					break;
				default:
					break;
				}
			}
			else{
				// Leaving the registration, forgot-details or startup screens returns to login.
				screenId=15;
				menuState=0;
			}
			repaint();
			return;
		}
		if (command == selectCommand) {
			MenuList activeList = getActiveMenu();
			// Select on a disabled item does nothing and leaves the menu open.
			if (!activeList.isDisabled(activeList.selected)){
				String itemText=activeList.getItemText(activeList.selected);
				switch (menuState){
				case 7:{
					// Room list actions: 1 fetches the unfiltered first page, 2 opens Search, 3
					// opens Create, and 4 and 5 page forward and back with the saved filter.
					if (currentList.getAction(currentList.selected)!=-1){
						if (currentList.getAction(currentList.selected)==1){
							roomFilter = null;
							showWaitDialog("Rooms", 0, "Retrieving...");
							server.fetchRooms(null, -1, null);
						}
						else if (currentList.getAction(currentList.selected)==2){
							screenId=34;
							menuState=0;
						}
						else if (currentList.getAction(currentList.selected)==3){
							roomFilter = null;
							screenId=11;
							menuState=0;
						}
						else if (currentList.getAction(currentList.selected)==4){
							showWaitDialog("Rooms", 0, "Retrieving...");
							// Pre-increment, so the request asks for the page that roomPage now
							// holds.
							server.fetchRooms(roomFilter, ++roomPage, null);
						}
						else if (currentList.getAction(currentList.selected)==5){
							showWaitDialog("Rooms", 0, "Retrieving...");
							server.fetchRooms(roomFilter, --roomPage, null);
						}
						repaint();
						return;
					}
					// A room from the list: join it.
					addRecentRoom(currentList.getItemText(currentList.selected));
					// The room is recorded as recent before the join request is sent, and the wait
					// dialog returns to the room list.
					showWaitDialog("Rooms", 7, "Join");
					server.send((short)703, currentList.getItemText(currentList.selected));
					return;
				}
				case 9: {
					// Item values 10, 11, 12 and 14 give presence 1, 4, 3 and 99; any other value
					// keeps 1.
					int presence=1;
					switch (currentList.getValue(currentList.selected)){
					case 10:
						presence=1;
						break;
					case 11:
						presence=4;
						break;
					case 12:
						presence=3;
						break;
					case 14:
						presence=99;
						break;
					default:
						break;
					}
					showWaitDialog("Presence", 0, "Presence...");
					server.setPresence(presence);
					return;
				}
				case 25:{
					// selectedContact was captured by the Chat item before this chooser was built,
					// and the protocol type is chosen from the item's text.
					if (currentList.getItemText(currentList.selected).equals("chat")){
						chatManager.startChat(selectedContact, 1, 1);
					}
					else if (currentList.getItemText(currentList.selected).equals("chat")){
						chatManager.startChat(selectedContact, 4, 1);
					}
					else if (currentList.getItemText(currentList.selected).equals("Yahoo! chat")){
						chatManager.startChat(selectedContact, 6, 1);
					}
					else if (currentList.getItemText(currentList.selected).equals("chat")){
						chatManager.startChat(selectedContact, 5, 1);
					}
					repaint();
					return;
				}
				case 27:{
					// Sets the network cursor, and the IM menu built next reads it for its title
					// and Remove IM state.
					if (currentList.getItemText(currentList.selected).equals("MSN")){
						network=85;
					}
					else if (currentList.getItemText(currentList.selected).equals("Yahoo!")){
						network=86;
					}
					else if (currentList.getItemText(currentList.selected).equals("AIM")){
						network=87;
					}
					showImMenu();
					repaint();
					return;
				}
				case 29:{
					// List Users, Private and Kick User send the same room request and differ only
					// in the pendingAction set before it.
					if (currentList.getItemText(currentList.selected).equals("List Users")){
						pendingAction=40;
						showWaitDialog("List Users", menuState, "Listing");
						server.send((short)707, chatManager.roomAt(chatManager.selectedRoom).id);
					}
					else if (currentList.getItemText(currentList.selected).equals("Invite")){
						currentList=new MenuList(this, 32, "Invite", 0);
						// The list is built under the contact list's lock. It holds contacts that
						// have a username, are not flagged 99 and are not the logged-in user.
						synchronized(contactList){
							for (int i=0; i<contactList.count; i++){
								if (ContactList.getEntry(i).kind==1 && ContactList.getEntry(i).username!=null && ContactList.getEntry(i).userFlag != 99 && !ContactList.getEntry(i).username.equals(ServerConnection.credentials[0])){
									currentList.addItem(-1, ContactList.getEntry(i).username, (byte) 1, null, -1);
								}
							}
						}
						// With no one to invite, a warning with returnState 29 is shown, so Back
						// returns to the room menu.
						if (currentList.itemCount()==0){
							showInfoDialog("None of your contacts are online.", pendingAction, "Warning", 29, screenId, 21);
						}
						else{
							menuState=32;
						}
					}
					else if (currentList.getItemText(currentList.selected).equals("Private")){
						pendingAction=41;
						showWaitDialog("Private", 29, "Retrieving...");
						server.send((short)707, chatManager.roomAt(chatManager.selectedRoom).id);
					}
					else if (currentList.getItemText(currentList.selected).equals("Kick User")){
						pendingAction=39;
						showWaitDialog("Kick User", 29, "Retrieving...");
						server.send((short)707, chatManager.roomAt(chatManager.selectedRoom).id);
					}
					else if (currentList.getItemText(currentList.selected).equals("Leave Room")){
						showWaitDialog("Leave Room", 0, "Processing...");
						server.send((short)704, chatManager.roomAt(chatManager.selectedRoom).id);
					}
					else if (currentList.getItemText(currentList.selected).equals("Add to Contact List")){
						// Without an owner name the member list is fetched with pendingAction 42;
						// picking a member in state 35 then opens the add form prefilled with that
						// name.
						if (chatManager.roomAt(chatManager.selectedRoom).getOwnerName()==null){
							pendingAction=42;
							showWaitDialog("Group Chat", 0, "Retrieving...");
							server.send((short)754, chatManager.roomAt(chatManager.selectedRoom).id);
						}
						else{
							currentForm= new FormScreen(this, "Add Talkio contact", 4, chatManager.roomAt(chatManager.selectedRoom).getOwnerName());
							screenId=4;
							menuState=0;
						}
					}
					else if (currentList.getItemText(currentList.selected).equals("Block User")){
						// Continue on this confirmation (pendingAction 35) blocks the room owner,
						// and the wait returns to the room menu.
						pendingAction=35;
						confirmDialog = new MenuList(this, 22, "Block User", menuState);
						confirmDialog.setMessage("Are you sure you would like to block "+chatManager.roomAt(chatManager.selectedRoom).getOwnerName()+" ?");
						menuState=22;
					}
					else if (currentList.getItemText(currentList.selected).equals("Close")){
						// A role 2 room is left through the server; any other room is closed
						// locally.
						if (chatManager.roomAt(chatManager.selectedRoom).role==2){
							showWaitDialog("Leave Room", 0, "Leaving");
							server.send((short)753, chatManager.roomAt(chatManager.selectedRoom).id);
						}
						else{
							chatManager.leave();
							menuState=0;
						}
					}
					repaint();
					return;
				}
				case 30:{
					showWaitDialog("Kick User", 0, "Request...");
					server.kickUser(currentList.getItemText(currentList.selected), chatManager.roomAt(chatManager.selectedRoom).id);
					return;
				}
				case 31:{
					// Item 0 asks for a username to chat with (pendingAction 38); any other item
					// starts a private chat with that name, stored as field 57 of a temporary
					// entry.
					if (currentList.selected == 0) {
						pendingAction = 38;
						showTextInput("Enter Username", "", 320, TextField.ANY);
						return;
					}
					BuddyEntry partner = new BuddyEntry(currentList.getItemText(currentList.selected), 1, 1, 0);
					partner.setValue(57, currentList.getItemText(currentList.selected));
					chatManager.startChat(partner, 1, 1);
					menuState=0;
					repaint();
					return;
				}
				case 32:{
					showWaitDialog("Invite", menuState, "Inviting user...");
					// A room with an id passes null as the first argument; otherwise the owner
					// name is sent.
					server.invite(chatManager.roomAt(chatManager.selectedRoom).id!=null?null:chatManager.roomAt(chatManager.selectedRoom).getOwnerName(), currentList.getItemText(currentList.selected), chatManager.roomAt(chatManager.selectedRoom).id);
					return;
				}
				case 35:{
					if (pendingAction==42){
						currentForm=new FormScreen(this, "Add Talkio contact", 4, currentList.getItemText(currentList.selected));
						screenId=4;
						menuState=0;
					}
					repaint();
					return;
				}
				default:{
					// The chooser gets one item per usable protocol. With one item or none, the
					// chat starts at once with the last type matched, or type 1 when nothing
					// matched.
					if (itemText.compareTo("Chat")==0){
						int type=1;
						selectedContact=ContactList.getEntry(ContactList.selectedIndex());
						currentList=new MenuList(this, 25, "Chat", menuState);
						if (selectedContact.username!=null && selectedContact.userFlag != 99){
							currentList.addItem(-1, "chat", (byte) 1, null, -1);
						}
						if (msnEnabled && selectedContact.msnId!=null && selectedContact.msnFlag!=99){
							currentList.addItem(-1, "chat", (byte) 1, null, -1);
							type=4;
						}
						if (yahooEnabled && selectedContact.yahooId!= null && selectedContact.yahooFlag!=99){
							currentList.addItem(-1,"Yahoo! chat", (byte) 1, null, -1);
							type=6;
						}
						if (aimEnabled && selectedContact.aimId!=null && selectedContact.aimFlag!=99){
							currentList.addItem(-1, "chat", (byte) 1, null, -1);
							type=5;
						}
						if (currentList.itemCount()>1){
							menuState=25;
						}
						else{
							chatManager.startChat(selectedContact, type, 1);
						}
						repaint();
						return;
					}
					if (itemText.compareTo("View Details")==0){
						// Only text fields (type 0) are filled, each chosen by its caption.
						selectedContact=ContactList.getEntry(ContactList.selectedIndex());
						currentForm=new FormScreen(this, "Details", 9, null);
						for (int i=0; i<currentForm.itemCount(); i++){
							if (currentForm.getItemType(i)==0){
								if (currentForm.getCaption(i).compareTo("Display Name")==0){
									currentForm.setText(i, selectedContact.displayName);
								}
								else if (currentForm.getCaption(i).compareTo("Username")==0 && selectedContact.username!=null){
									currentForm.setText(i, selectedContact.username);
								}
								else if (currentForm.getCaption(i).compareTo("Mobile Number")==0){
									currentForm.setText(i, selectedContact.mobileNumber);
								}
								else if (currentForm.getCaption(i).compareTo("Username")==0){
									currentForm.setText(i, selectedContact.msnId);
								}
								else if (currentForm.getCaption(i).compareTo("Yahoo! ID")==0){
									currentForm.setText(i, selectedContact.yahooId);
								}
								else if (currentForm.getCaption(i).compareTo("Username")==0){
									currentForm.setText(i, selectedContact.aimId);
								}
							}
						}
						screenId=9;
						menuState=0;
						repaint();
						return;
					}
					if (itemText.compareTo("Sign In")==0){
						// The network cursor picks the second argument: 2, 4 or 3 for 85, 86 or
						// 87. The wait dialog returns to the IM menu.
						showWaitDialog("...", menuState, "Connecting to "+networkName());
						server.sendService((short) 206, network==85?2:(network==86?4:3), 1, showOffline);
						return;
					}
					if (itemText.compareTo("Sign Out")==0){
						showWaitDialog("Disconnect", menuState, "Disconnecting from "+networkName());
						server.sendService((short) 302, network==85?2:(network==86?4:3), -1, false);
						return;
					}
					if (itemText.compareTo("Add/Edit IM")==0){
						loginStage = 2;
						// The first use fetches the profile and returns; the form opens on a later
						// Add/Edit IM once profileRequest is set.
						if (profileRequest==null){
							showWaitDialog("IM Details", menuState, "Retrieving...");
							server.request((short) 905);
							return;
						}
						// Username and password come from profile fields 15 and 16, 18 and 19, or
						// 21 and 22, with null shown as empty text.
						if (network==85){
							currentForm=new FormScreen(this, "Setup", 22, "MSN");
							currentForm.setCredentials(profileRequest.getString(15)!=null?profileRequest.getString(15):"", profileRequest.getString(16)!=null?profileRequest.getString(16):"");
						}
						else if (network==86){
							currentForm=new FormScreen(this, "Yahoo! Setup", 22, "Yahoo!");
							currentForm.setCredentials(profileRequest.getString(18)!=null?profileRequest.getString(18):"", profileRequest.getString(19)!=null?profileRequest.getString(19):"");
						}
						else if (network==87){
							currentForm=new FormScreen(this, "Setup", 22, "AIM");
							currentForm.setCredentials(profileRequest.getString(21)!=null?profileRequest.getString(21):"", profileRequest.getString(22)!=null?profileRequest.getString(22):"");
						}
						screenId=22;
						menuState=0;
						repaint();
						return;
					}
					if (itemText.compareTo("Open Chat Rooms")==0){
						roomFilter=null;
						// The cached rooms are dropped before the fetch, and the recent-room
						// string goes with the first request.
						rooms.removeAllElements();
						showWaitDialog("Rooms", 0, "Retrieving...");
						server.fetchRooms(null, -1, loadRecentRooms());
						return;
					}
					if (itemText.compareTo("Expand")==0){
						synchronized(contactList){
							contactList.setCollapsed(false, ContactList.selectedIndex());
						}
						menuState=0;
						repaint();
						return;
					}
					if (itemText.compareTo("Collapse")==0){
						synchronized(contactList){
							// Collapses the selected group and then sets the list-wide collapsed
							// state as well.
							contactList.setCollapsed(true, ContactList.selectedIndex());
							ContactList.setCollapsedAll(true);
						}
						menuState=0;
						repaint();
						return;
					}
					if (itemText.compareTo("Delete Contact")==0){
						pendingAction=21;
						selectedContact=ContactList.getEntry(ContactList.selectedIndex());
						confirmDialog=new MenuList(this, 22, "Delete?", menuState);
						// The extra sentence is added when the contact has either of the two
						// network ids checked here; Continue with pendingAction 21 deletes
						// selectedContact.
						confirmDialog.setMessage("delete \""+selectedContact.displayName+"\" from your contact list."+((selectedContact.msnId==null && selectedContact.yahooId==null)?"":"This will also delete this contact from your desktop IM."));
						menuState=22;
						repaint();
						return;
					}
					if (itemText.compareTo("Delete Group")==0){
						selectedGroup=ContactList.getEntry(ContactList.selectedIndex());
						// Only an empty group can be deleted, and not the last one; both warnings
						// return to the group menu (returnState 2).
						if (selectedGroup.memberCount==0){
							if (contactList.getGroups().size()>1){
								pendingAction=22;
								confirmDialog=new MenuList(this, 22, "Delete?", menuState);
								confirmDialog.setMessage("delete \""+selectedGroup.groupName+"\" from your contact list.");
								menuState=22;
							}
							else{
								showInfoDialog(".", pendingAction, "Warning", 2, screenId, 21);
							}
						}
						else{
							showInfoDialog("Group must be empty.", pendingAction, "Warning", 2, screenId, 21);
						}
						repaint();
						return;
					}
					// Exit from a menu asks the server to log out instead of quitting.
					if (itemText.compareTo("Exit")==0){
						showWaitDialog("Logout", 0, "out...");
						server.request((short) 300);
						return;
					}
					if (itemText.compareTo("About")==0){
						screenId=1;
						menuState=0;
						repaint();
						return;
					}
					if (itemText.compareTo("Make Call")==0){
						// Destination comes from the selected contact's mobile number and origin
						// from originNumber. When both are set, focus moves on to the first
						// command item after the origin field.
						if (authenticated){
							boolean numberSet=false;
							screenId=17;
							menuState=0;
							currentForm=new FormScreen(this, "Make Call", 17, null);
							BuddyEntry entry=ContactList.getEntry(ContactList.selectedIndex());
							for (int i=0; i<currentForm.itemCount(); i++){
								if (currentForm.getItemType(i)==0){
									if (currentForm.getCaption(i)!=null && currentForm.getCaption(i).equals("Destination Number")){
										if (entry.kind==1 && entry.mobileNumber!=null){
											currentForm.setText(i, entry.mobileNumber);
											numberSet=true;
										}
									}
									else if (currentForm.getCaption(i)!=null && currentForm.getCaption(i).equals("Origin Number")){
										currentForm.setText(i, originNumber);
										if (numberSet){
											// focus the next command item
											while (currentForm.getItemType(i)!=5){
												i++;
											}
											currentForm.focusItem(i);
										}
									}
								}
							}
						}
						else{
							// The confirmation's Continue (pendingAction 23) opens screen 41, and
							// needsAuth makes Remind me later return to the list.
							needsAuth=true;
							confirmDialog=new MenuList(this, 22, "Info", menuState);
							confirmDialog.setMessage(".");
							menuState=22;
							pendingAction=23;
						}
						repaint();
						return;
					}
					if (itemText.compareTo("Add Contact")==0){
						screenId=3;
						menuState=0;
						repaint();
						return;
					}
					if (itemText.compareTo("Invite")==0){
						screenId=23;
						menuState=0;
						repaint();
						return;
					}
					if (itemText.compareTo("Add Group")==0 || itemText.compareTo("Rename Group")==0){
						// pendingAction 0 adds a group and 10 renames selectedGroup when the text
						// is continued.
						if (itemText.compareTo("Add Group")==0){
							pendingAction=0;
						}
						else if (itemText.compareTo("Rename Group")==0){
							pendingAction=10;
							selectedGroup=ContactList.getEntry(ContactList.selectedIndex());
						}
						menuState = 0;
						showTextInput(itemText.equals("Add Group")?"Group Name":"New Group", "", 320, TextField.ANY);
						return;
					}
					if (itemText.compareTo("Send SMS")==0){
						if (authenticated){
							// Starts the two-step entry: the text under action 1, then the number
							// under action 2. The number is prefilled only when a contact row is
							// selected.
							pendingAction=1;
							selectedContact=null;
							selectedGroup=null;
							if (ContactList.getEntry(ContactList.selectedIndex()).kind==1){
								selectedContact=ContactList.getEntry(ContactList.selectedIndex());
							}
							menuState=0;
							showTextInput("SMS", "", 160, TextField.ANY);
							return;
						}
						needsAuth=true;
						pendingAction=23;
						confirmDialog=new MenuList(this, 22, "Info", menuState);
						confirmDialog.setMessage(".");
						menuState=22;
						repaint();
						return;
					}
					if (itemText.compareTo("Settings")==0){
						menuState=3;
						settingsMenu.show();
						// The connection label is refreshed from Main.mode each time Settings
						// opens.
						settingsMenu.updateItem(3, -1, "Current Conn.", (byte) 2, Main.mode==Main.HTTP_MODE?"HTTP":"TCP", -1);
						repaint();
						return;
					}
					if (itemText.compareTo("Move to Group")==0){
						selectedContact=ContactList.getEntry(ContactList.selectedIndex());
						// The picker's returnState is the contact menu, and Finish on screen 10
						// moves selectedContact to the chosen group.
						showGroupPicker("Add to Group", menuState);
						menuState=8;
						repaint();
						return;
					}
					if (itemText.compareTo("Set Presence")==0){
						currentList=new MenuList(this, 9, "Presence", 0);
						currentList.addItem(10, "Online", (byte) 1, null, -1);
						currentList.addItem(11, "Away", (byte) 1, null, -1);
						currentList.addItem(12, "Busy", (byte) 1, null, -1);
						currentList.addItem(14, "Appear Offline", (byte) 1, null, -1);
						menuState=9;
						repaint();
						return;
					}
					if (itemText.compareTo("Other IM")==0){
						currentList = new MenuList(this, 27, "IMs", 0);
						currentList.addItem(-1, "MSN", (byte) 1, null, -1);
						currentList.addItem(-1, "Yahoo!", (byte) 1, null, -1);
						currentList.addItem(-1, "AIM", (byte) 1, null, -1);
						menuState = 27;
						repaint();
						return;
					}
					if (itemText.compareTo("Save")==0){
						// Save toggles between 1 and 0, and the label is read back from the store.
						saveIntSetting(1, loadIntSetting(1)==1?0:1);
						settingsMenu.updateItem(0, -1, "Save", (byte) 1, loadIntSetting(1)==1?"ON":"OFF", -1);
						menuState=3;
						repaint();
						return;
					}
					if (itemText.compareTo("Sound")==0){
						// Sound toggles between 1 and 2, and only 1 shows ON; starting at 1, a
						// press stores 2 and shows OFF.
						saveIntSetting(2, loadIntSetting(2)==1?2:1);
						settingsMenu.updateItem(1, -1, "Sound", (byte) 1, loadIntSetting(2)==1?"ON":"OFF", -1);
						menuState=3;
						repaint();
						return;
					}
					if (itemText.compareTo("My Account")==0){
						showAccountMenu();
						repaint();
						return;
					}
					if (itemText.compareTo("My Balance")==0){
						showWaitDialog("Balance", menuState, "Retrieving...");
						server.request((short) 901);
						return;
					}
					if (itemText.compareTo("Change Password")==0){
						screenId=5;
						menuState=0;
						repaint();
						return;
					}
					if (itemText.compareTo("Recharge")==0){
						screenId=25;
						menuState=0;
						repaint();
						return;
					}
					if (itemText.compareTo("Remove IM")==0){
						pendingAction=30;
						// returnState 24 makes Back rebuild the IM menu; Continue with
						// pendingAction 30 empties that network's credentials.
						confirmDialog = new MenuList(this, 22, "Remove IM", 24);
						confirmDialog.setMessage("Removing "+networkName()+" IM will remove all "+networkName()+" contacts as well as your login details for that messenger.");
						menuState=22;
						repaint();
						return;
					}
					if (itemText.compareTo("Blocked")==0){
						showWaitDialog("Blocked", menuState, "Retrieving...");
						// The blocked list opens in state 34, where the default command is
						// Unblock.
						server.fetchBlocked();
						return;
					}
					break;
				}
				}
			}
			return;
		}
		if (command==writeCommand){
			// The message box offers Send and Back; Send arrives with pendingAction 7 and is
			// routed to the selected room.
			pendingAction=7;
			menuState=0;
			textBox = new TextBox("", "", 320, 0);
			textBox.addCommand(sendCommand);
			textBox.addCommand(backCommand);
			textBox.setCommandListener(this);
			textBox.setTitle("Write Message:");
			display.setCurrent(textBox);
			defaultCommand=sendCommand;
			return;
		}
		if (command==finishCommand){
			// Finish comes from the group picker. The screen decides what it completes: adding by
			// mobile, moving a contact, adding by username or accepting a request, each into the
			// picked group id.
			if (screenId==3){
				if (currentForm.getCaption(currentForm.focusIndex).equals("Mobile Number")){
					showWaitDialog("Add Contact", 8, "Processing...");
					// textBox still holds the display name from the last entry, and pendingMessage
					// holds the mobile number entered before it.
					server.addContact(textBox.getString(), pendingMessage, null, null, null, null, groupPicker.getAction(groupPicker.selected), false);
					return;
				}
			}
			else if (screenId==10){
				showWaitDialog("Move to Group", 8, "Processing...");
				server.moveContact(selectedContact.contactId, groupPicker.getAction(groupPicker.selected));
				return;
			}
			else if (screenId==4){
				showWaitDialog("Add Contact", 0, "Processing...");
				// pendingMessage holds the username and needsAuth the share choice, both set by
				// the add form's submit.
				server.addContact(null, null, pendingMessage, null, null, null, groupPicker.getAction(groupPicker.selected), needsAuth);
				return;
			}
			else if (screenId==8){
				showWaitDialog("Accept Contact", 0, "Processing...");
				// Accepts the first queued request with the checkbox choices read when Allow was
				// pressed.
				server.acceptContact(requests.firstElement().toString(), needsAuth, shareMobile, groupPicker.getAction(groupPicker.selected));
				return;
			}
			return;
		}
		if (command==editCommand){
			// 50 is the default, so a value edited on these forms is stored in the focused field
			// on Continue, lowercased for username fields.
			pendingAction=50;
			switch(screenId){
			case 4:
			case 9:
			case 15:
			case 22:
			case 30:{
				// Checkboxes (type 6) toggle in place; any other item type that is not text does
				// nothing.
				if (currentForm.getItemType(currentForm.focusIndex)!=0 && currentForm.getItemType(currentForm.focusIndex)!=1){
					if (currentForm.getItemType(currentForm.focusIndex)==6){
						currentForm.setChecked(currentForm.focusIndex, !currentForm.isChecked(currentForm.focusIndex));
						repaint();
						return;
					}
					break;
				}
				if (screenId==9){
					pendingAction=11;
				}
				else if (screenId==15){
					pendingAction=9;
				}
				else if (screenId==22){
					pendingAction=25;
				}
				// Mobile Number fields get phone input, and Password is masked everywhere except
				// on the registration screen 30.
				showTextInput(currentForm.getCaption(currentForm.focusIndex), currentForm.getText(currentForm.focusIndex)!=null?currentForm.getText(currentForm.focusIndex):"", 320,
						currentForm.getCaption(currentForm.focusIndex).equals("Mobile Number")?TextField.PHONENUMBER
						:(currentForm.getCaption(currentForm.focusIndex).equals("Password") && screenId!=30?TextField.PASSWORD:TextField.ANY));
				return;
			}
			case 8:
				// The request form only has checkboxes to edit, so Edit toggles the focused one.
				overlayForm.setChecked(overlayForm.focusIndex, !overlayForm.isChecked(overlayForm.focusIndex));
				repaint();
				return;
			default:{
				// 27 stores the text back into the focused field; some screens change it so Back
				// knows which screen to return to.
				pendingAction=27;
				int constraints=TextField.ANY;
				if (screenId==23){
					if (currentForm.getCaption(currentForm.focusIndex).equals("Mobile Number")){
						constraints=TextField.PHONENUMBER;
					}
				}
				else if (screenId==17){
					pendingAction=6;
					constraints=TextField.PHONENUMBER;
				}
				else if (screenId==29){
					if (!currentForm.getCaption(currentForm.focusIndex).equals(".") && !currentForm.getCaption(currentForm.focusIndex).equals("Credit Card Number")){
						constraints=TextField.NUMERIC;
					}
				}
				else if (screenId==40){
					pendingAction=15;
					constraints=TextField.PHONENUMBER;
				}
				else if (screenId==14){
					pendingAction=24;
					constraints=TextField.PHONENUMBER;
				}
				else if (screenId==38?!currentForm.getCaption(currentForm.focusIndex).equals("Recipient username")
						:(screenId==13 && currentForm.getCaption(currentForm.focusIndex).equals("Port"))){
					constraints=TextField.NUMERIC;
				}
				showTextInput(currentForm.getCaption(currentForm.focusIndex), currentForm.getText(currentForm.focusIndex)!=null?currentForm.getText(currentForm.focusIndex):"", 320, constraints);
				return;
			}
			}
			return;
		}
		if (command==exitCommand){
			// On login and startup screens Exit quits the MIDlet; everywhere else it logs out
			// through the server first.
			if (screenId!=15 && screenId!=42){
				showWaitDialog("Logout", 0, "out...");
				server.request((short) 300);
				return;
			}
			midlet.quit();
			return;
		}
		// Only Continue and Send get past this point; other commands have already returned.
		if (command!=continueCommand && command!=sendCommand){
			return;
		}

		// With a dialog open, pendingAction says what its Continue means.
		if (menuState>0){
			switch (pendingAction){
			// These dialogs just close; 12 also goes back to the login screen.
			case 12:
			case 16:
			case 26:
			case 44:
				menuState=0;
				if (pendingAction==12){
					screenId=15;
				}
				break;
			case 14:
				announcement = null;
				menuState=0;
				pendingAction=0;
				continueLogin(3);
				break;
			case 15:
				// An empty box is ignored and the dialog stays up.
				if (textBox.getString()!=null && textBox.getString().length()>0){
					trimTrailingNull();
					showWaitDialog("Resend", 0, "Request...");
					server.send((short)205, textBox.getString());
				}
				return;
			case 18:
				// Without the auth flag the login goes on from step 1; with it, the user came from
				// Make Call or SMS and returns to the list.
				if (!needsAuth){
					continueLogin(1);
					break;
				}
				needsAuth=false;
				screenId=10;
				menuState=0;
				break;
			case 19:
				menuState=3;
				break;
			case 20:
				continueLogin(1);
				break;
			case 21:
				showWaitDialog("Delete Contact", 0, "Processing...");
				server.deleteItem((short)406, selectedContact.contactId);
				return;
			case 22:
				showWaitDialog("Delete Group", 0, "Processing...");
				server.deleteItem((short)409, selectedGroup.groupId);
				return;
			case 23:
				screenId=41;
				menuState=0;
				break;
			case 29:
				// Passes pendingMessage and pendingNumber where the form submit passes origin and
				// destination, with 0 instead of 1 as the last argument.
				showWaitDialog("Make Call", 0, "Request...");
				server.makeCall(pendingMessage, pendingNumber, 0);
				break;
			case 30:{
				// Blanks the selected network's username and password fields on the cached profile
				// and submits it; the dialog returns to the menu that was open.
				loginStage = 3;
				if (profileRequest==null){
					profileRequest=new ServerRequest((short) 906);
				}
				if (network==85){
					showWaitDialog("Remove IM", menuState, "Removing");
					profileRequest.addField(new ProfileField(15, ""));
					profileRequest.addField(new ProfileField(16, ""));
				}
				else if (network==86){
					showWaitDialog("Remove IM", menuState, "Removing");
					profileRequest.addField(new ProfileField(18, ""));
					profileRequest.addField(new ProfileField(19, ""));
				}
				else if (network==87){
					showWaitDialog("Remove IM", menuState, "Removing");
					profileRequest.addField(new ProfileField(21, ""));
					profileRequest.addField(new ProfileField(22, ""));
				}
				server.submitProfile();
				break;
			}
			case 34:
				showAccountMenu();
				break;
			case 35:
				showWaitDialog("Block User", 29, "Processing...");
				server.setBlocked(chatManager.roomAt(chatManager.selectedRoom).getOwnerName(), true);
				break;
			case 38:
				if (textBox.getString() != null && textBox.getString().length() > 0) {
					BuddyEntry partner = new BuddyEntry(textBox.getString().toLowerCase(), 1, 1, 0);
					partner.setValue(57, textBox.getString().toLowerCase());
					chatManager.startChat(partner, 1, 1);
					display.setCurrent(this);
				}
				break;
			case 43:
				menuState=infoDialog.returnState;
				break;
			case 45:
			case 46:
				// When the confirmation arrives, the form is submitted again with pendingAction
				// still 45 or 46, so the form branch sends the real request instead of asking
				// again.
				menuState=0;
				commandAction(continueCommand, this);
				break;
			default:
				break;
			}
			repaint();
			return;
		}

		// A TextBox in front: pendingAction decides which step the entered text belongs to.
		if (display.getCurrent()==textBox){
			switch (pendingAction){
			case 0:
			case 10:
				// Empty text is ignored and the box stays open.
				if (textBox.getString()!=null && textBox.getString().length()>0){
					if (pendingAction==0){
						showWaitDialog("Add Group",0, "Processing...");
						server.addGroup(textBox.getString());
						return;
					}
					if (pendingAction==10){
						showWaitDialog("Update", 0,"Processing...");
						server.renameGroup(textBox.getString(), selectedGroup.groupId);
					}
				}
				return;
			case 1:
				// The SMS body is kept in pendingMessage while the number is asked for.
				pendingMessage=textBox.getString();
				pendingAction=2;
				showTextInput("Mobile Number", selectedContact!=null && selectedContact.mobileNumber!=null?selectedContact.mobileNumber:"", 320, TextField.PHONENUMBER);
				return;
			case 2:
				// Sends the body to the number now in the box; an empty number leaves the box
				// open.
				if (textBox.getString()!=null && textBox.getString().length()>0){
					trimTrailingNull();
					showWaitDialog("SMS", 0, "Sending..");
					server.sendMessage((short)2, textBox.getString(), -1, pendingMessage);
				}
				return;
			case 4:
				// The mobile number moves to pendingMessage, and the box is reused for the display
				// name.
				if (textBox.getString().length()>0){
					trimTrailingNull();
					pendingMessage=textBox.getString();
					pendingAction=5;
					showTextInput("Display Name", "", 320, TextField.ANY);
				}
				return;
			case 5:
				// The picker opens only when there is more than one group; otherwise the contact
				// goes straight into the only group.
				if (showGroupPicker("Add to Group", menuState)>1){
					menuState=8;
					break;
				}
				showWaitDialog("Add Contact", 0, "Processing...");
				server.addContact(textBox.getString(), pendingMessage, null, null, null, null, groupPicker.getAction(0), false);
				return;
			case 6:
			case 8:
			case 9:
			case 11:
			case 15:
			case 24:
			case 25:
			case 27:
				// The box title is the field caption, so Username entries are stored lowercased.
				if (textBox.getTitle().equals("Username")){
					currentForm.setText(currentForm.focusIndex, textBox.getString().toLowerCase());
					break;
				}
				trimTrailingNull();
				currentForm.setText(currentForm.focusIndex, textBox.getString());
				break;
			case 7:{
				String message;
				// The text is trimmed, and an empty message leaves the box open.
				if ((message = textBox.getString().trim()).length()>0){
					synchronized ( chatManager ) {
						ChatRoom room = chatManager.roomAt(chatManager.selectedRoom);
						// The message is echoed into the room as member 0 before it is sent.
						room.setMember(0, ServerConnection.credentials[0], message);
						// Routing: a room with an id gets a room message. A room with an owner
						// index gets a direct message to the id that matches the room type.
						// Otherwise it goes to the owner name with index -1.
						if (room.id != null) {
							server.sendRoomMessage((short)room.type, room.id, message, room.role);
						}
						else if (room.getOwnerIndex() != -1) {
							String recipient = null;
							switch ( room.type ) {
							case 1:
								recipient = room.getOwnerName();
								break;
							case 4:
								recipient = room.getMsnId();
								break;
							case 5:
								recipient = room.getAimId();
								break;
							case 6:
								recipient = room.getYahooId();
								break;
							default:
								break;
							}
							server.sendMessage((short)room.type, recipient, room.getOwnerIndex(), message);
						}
						else if (room.getOwnerName() != null) {
							server.sendMessage((short)room.type, room.getOwnerName(), -1, message);
						}
					}
					screenId = 6;
					break;
				}
				return;
			}
			case 13:
				// An empty code is ignored, but the canvas still comes back in front.
				if (textBox.getString()!=null && textBox.getString().length()>0){
					showWaitDialog("Activate Account", 0, "Processing...");
					server.send((short)204, textBox.getString());
				}
				break;
			case 31:
				if (textBox.getString()!=null && textBox.getString().length()>0){
					// The focused command item's caption chooses which network id slot the entered
					// name is sent in.
					if (currentForm.getCaption(currentForm.focusIndex).equals("MSN")){
						showWaitDialog("Add Contact", 0, "Processing...");
						server.addContact(null, null, null, null, textBox.getString().trim(), null, -1, false);
					}
					else if (currentForm.getCaption(currentForm.focusIndex).equals("Yahoo!")){
						showWaitDialog("Add Contact", 0, "Processing...");
						server.addContact(null, null, null, null, null, textBox.getString().trim(), -1, false);
					}
					else{
						if (!currentForm.getCaption(currentForm.focusIndex).equals("AIM")){
							return;
						}
						showWaitDialog("Add Contact", 0, "Processing...");
						server.addContact(null, null, null, textBox.getString().trim(), null, null, -1, false);
					}
				}
				return;
			case 50:
				// Username and Recipient username are stored lowercased; every other field is
				// stored as typed.
				if (!currentForm.getCaption(currentForm.focusIndex).equals("Username") && !currentForm.getCaption(currentForm.focusIndex).equals("Recipient username"))
					currentForm.setText(currentForm.focusIndex, textBox.getString());
				else
					currentForm.setText(currentForm.focusIndex, textBox.getString().toLowerCase());
				break;
			default:
				break;
			}
			// Every case that breaks returns to the canvas here.
			display.setCurrent(this);
			repaint();
			return;
		}

		// Continue on a form screen acts on the focused command item, or submits the form when
		// that item has no special caption.
		switch(screenId){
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
		case 41:{
			// A fresh error dialog with returnState 0 is made for each press, ready for the
			// validation below.
			errorDialog=new MenuList(this, 21, "Error", 0);
			// Help? fetches help with a topic number fixed for each screen.
			if (currentForm.getCaption(currentForm.focusIndex).compareTo("Help?")==0){
				if (screenId==17){
					showWaitDialog("Make Call", 0, "Retrieving...");
					server.requestHelp(4);
				}
				else if (screenId==30){
					showWaitDialog("Registration", 0, "Retrieving...");
					server.requestHelp(5);
				}
				else if (screenId==11){
					showWaitDialog("Create", 0, "Retrieving...");
					server.requestHelp(2);
				}
				else if (screenId==34){
					showWaitDialog("Search", 0, "Retrieving...");
					server.requestHelp(1);
				}
				else if (screenId==27){
					showWaitDialog(".", 0, "Retrieving...");
					server.requestHelp(6);
				}
				else if (screenId==38){
					showWaitDialog("Transfer credit", 0, "Retrieving...");
					server.requestHelp(17);
				}
				else if (screenId==29){
					showWaitDialog("Credit Card", 0, "Retrieving...");
					server.requestHelp(3);
				}
			}
			else if (currentForm.getCaption(currentForm.focusIndex).equals("Talkio")){
				// The item whose caption equals the startup form's title opens the add-by-username
				// form.
				screenId=4;
			}
			else{
				// A Mobile Number command item starts the phone-then-name entry chain under
				// pendingAction 4.
				if (currentForm.getCaption(currentForm.focusIndex).equals("Mobile Number") && currentForm.getItemType(currentForm.focusIndex)==5){
					pendingAction=4;
					showTextInput("Mobile Number", "", 320, TextField.PHONENUMBER);
					return;
				}
				if (currentForm.getCaption(currentForm.focusIndex).equals("MSN")){
					pendingAction=31;
					showTextInput("Username", "", 320, TextField.ANY);
					return;
				}
				if (currentForm.getCaption(currentForm.focusIndex).equals("AIM")){
					pendingAction=31;
					showTextInput("Username", "", 320, TextField.ANY);
					return;
				}
				if (currentForm.getCaption(currentForm.focusIndex).equals("Yahoo!") && screenId==3){
					pendingAction=31;
					showTextInput("Yahoo! ID", "", 320, TextField.ANY);
					return;
				}
				// Switches screen 42 into register mode, which changes its title and its soft
				// keys.
				if (currentForm.getCaption(currentForm.focusIndex).equals("..")){
					registerMode=true;
					screenId=42;
					repaint();
					return;
				}
				// The code is asked for with numeric input and sent under pendingAction 13.
				if (currentForm.getCaption(currentForm.focusIndex).equals("Enter Code")){
					pendingAction=13;
					showTextInput("Enter Code", "", 320, TextField.NUMERIC);
					return;
				}
				if (currentForm.getCaption(currentForm.focusIndex).equals("Resend")){
					screenId=40;
				}
				else if (currentForm.getCaption(currentForm.focusIndex).equals("Remind me later")){
					// Without the auth flag the login goes on from step 2; otherwise the user
					// returns to the list.
					if (!needsAuth){
						continueLogin(2);
					}
					else{
						needsAuth=false;
						screenId=10;
					}
				}
				else if (currentForm.getCaption(currentForm.focusIndex).equals("Forgot Details")){
					screenId=14;
				}
				else if (currentForm.getCaption(currentForm.focusIndex).equals("Credit Card")){
					screenId=29;
				}
				else if (currentForm.getCaption(currentForm.focusIndex).equals(".")){
					screenId=27;
				}
				else if (currentForm.getCaption(currentForm.focusIndex).equals("Register")){
					screenId=30;
				}
				else if (!currentForm.getCaption(currentForm.focusIndex).equals("Send Money")){
					// Submit the form: collect and validate the field values.
					boolean valid=true;
					boolean shareNumber=false;
					String username=null;
					String password=null;
					String mobile=null;
					String destination=null;
					String origin=null;
					String creditCard=null;
					String expiry=null;
					String securityCode=null;
					String newPassword=null;
					String roomName=null;
					String mainUsername=null;
					String displayName=null;
					String msnId=null;
					String receiptNumber=null;
					String amount=null;
					String yahooId=null;
					String serverHost=null;
					String serverPort=null;
					String aimId=null;
					// Reads every item in form order. The first required field found empty stops
					// the loop with its message, so item order decides which error is shown; for
					// example, an empty Username on the login form gives "Username is required."
					for (int x=0; x<currentForm.itemCount(); x++){
						String label=currentForm.getCaption(x);
						String content=currentForm.getText(x);
						boolean hasContent=(content!=null && content.length()>0);
						if (currentForm.getItemType(x)==0){
							if (label.equals("Username") || label.equals("Recipient username")){
								if (!hasContent){
									valid=false;
									errorDialog.setErrorMessage(label+" is required.");
									break;
								}
								username=content;
								// On the login form the username also becomes mainUsername, which
								// login sends.
								if (screenId==15){
									mainUsername=content;
								}
							}
							else if (label.equals("Display Name") || label.equals(".") || label.equals("Your name")){
								if (!hasContent){
									valid=false;
									errorDialog.setErrorMessage(label+" is required.");
									break;
								}
								displayName=content;
							}
							else if (label.equals("Username")){
								if (hasContent){
									mainUsername=content;
								}
								else if (screenId!=9){
									valid=false;
									errorDialog.setErrorMessage(label+" is required.");
									break;
								}
							}
							else if (label.equals(amountLabel)){
								if (hasContent){
									amount=content;
								}
								else if (screenId!=9){
									valid=false;
									errorDialog.setErrorMessage(label+" is required.");
									break;
								}
							}
							else if (label.equals("Receipt number")){
								if (hasContent){
									receiptNumber=content;
								}
								else if (screenId!=9){
									valid=false;
									errorDialog.setErrorMessage(label+" is required.");
									break;
								}
							}
							else if (label.equals("Username")){
								if (hasContent)
									msnId=content;
							}
							else if (label.equals("Username")){
								if (hasContent)
									aimId=content;
							}
							else if (label.equals("Yahoo! ID")){
								if (hasContent)
									yahooId=content;
							}
							else if (label.equals("Password")){
								if (!hasContent){
									valid=false;
									errorDialog.setErrorMessage(label+" is required.");
									break;
								}
								password=content;
							}
							else if (label.equals("Mobile Number")){
								if (hasContent){
									mobile=content;
								}
								else if (screenId!=9){
									valid=false;
									errorDialog.setErrorMessage(label+" is required.");
									break;
								}
							}
							else if (label.equals("Destination Number")){
								if (!hasContent){
									valid=false;
									errorDialog.setErrorMessage(label+" is required.");
									break;
								}
								destination=content;
							}
							else if (label.equals("Origin Number")){
								if (!hasContent){
									valid=false;
									errorDialog.setErrorMessage(label+" is required.");
									break;
								}
								origin=content;
							}
							else if (label.equals("Credit Card Number")){
								if (!hasContent){
									valid=false;
									errorDialog.setErrorMessage(label+" is required.");
									break;
								}
								creditCard=content;
							}
							else if (label.equals("Expiry Date (MMYY)")){
								if (!hasContent){
									valid=false;
									errorDialog.setErrorMessage(label+" is required.");
									break;
								}
								expiry=content;
							}
							else if (label.equals(".")){
								if (!hasContent){
									valid=false;
									errorDialog.setErrorMessage(label+" is required.");
									break;
								}
								securityCode=content;
							}
							else if (label.equals("New")){
								if (!hasContent){
									valid=false;
									errorDialog.setErrorMessage(label+" is required.");
									break;
								}
								newPassword=content;
							}
							else if (label.equals("Room") || label.equals("New")){
								if (!hasContent){
									valid=false;
									errorDialog.setErrorMessage(label+" is required.");
									break;
								}
								roomName=content;
							}
							else if (label.equals("Number")){
								if (!hasContent){
									valid=false;
									errorDialog.setErrorMessage(label+" is required.");
									break;
								}
								receiptNumber=content;
							}
							else if (label.equals("Server")){
								if (!hasContent){
									valid=false;
									errorDialog.setErrorMessage(label+" is required.");
									break;
								}
								serverHost=content;
							}
							else if (label.equals("Port")){
								if (!hasContent){
									valid=false;
									errorDialog.setErrorMessage(label+" is required.");
									break;
								}
								serverPort=content;
							}
						}
						else if (currentForm.getItemType(x)==1){
							if (label.equals("Password")){
								if (!hasContent){
									valid=false;
									errorDialog.setErrorMessage(label+" is required.");
									break;
								}
								password=content;
								if (screenId==15){
									password=content;
								}
							}
						}
						else if (currentForm.getItemType(x)==6){
							// A checkbox's text is its label; the TC box must be checked, or the
							// form fails.
							if (content.equals("TC")){
								if (!currentForm.isChecked(x)){
									valid=false;
									errorDialog.setErrorMessage(".");
									break;
								}
							}
							else if (content.equals("Share Mobile")){
								shareNumber=currentForm.isChecked(x);
							}
							else if (content.equals("Save")){
								// Checkbox settings are written as they are read, before the
								// remaining fields are validated.
								saveIntSetting(1, currentForm.isChecked(x)?1:0);
								settingsMenu.updateItem(0, -1, "Save", (byte) 1, loadIntSetting(1)==1?"ON":"OFF", -1);
							}
							else{
								// The label picks the setting: 4, 5 or 7 for the three networks,
								// and 6 for anything else.
								int settingId=label.equals("MSN")?4:(label.equals("Yahoo!")?5:(label.equals("AIM")?7:6));
								saveIntSetting(settingId, currentForm.isChecked(x)?1:0);
								if (label.equals("Show offline")){
									showOffline=currentForm.isChecked(x);
								}
							}
						}
					}

					// Each screen id sends its own request built from the collected fields; an
					// invalid form shows errorDialog instead.
					if (valid){
						switch (screenId){
						case 4:
							// The username and share choice are kept for Finish in case the group
							// picker opens.
							pendingMessage=mainUsername;
							needsAuth=shareNumber;
							if (showGroupPicker("Add to Group", menuState)>1){
								menuState=8;
								repaint();
								break;
							}
							showWaitDialog("Add Contact", 0, "Processing...");
							server.addContact(null, null, mainUsername, null, null, null, groupPicker.getAction(0), shareNumber);
							break;
						case 5:
							showWaitDialog("Change Password", 0, "password...");
							server.changePassword(password, newPassword);
							break;
						case 9:
							showWaitDialog("Update Details", 0, "Processing...");
							server.updateDetails(displayName, mobile, mainUsername, msnId, yahooId, aimId, selectedContact.contactId, selectedContact.groupId);
							break;
						case 11:
							showWaitDialog("Create", 0, "Processing...");
							server.send((short)705, roomName);
							break;
						case 13:
							// Manual setup switches to TCP with the typed host and port and then
							// sends a test request.
							Main.mode=Main.TCP_MODE;
							ServerConfig.host=serverHost;
							ServerConfig.port=serverPort;
							showWaitDialog("Ping", 0, "Testing..");
							server.request((short) 2);
							break;
						case 14:
							showWaitDialog("Forgot Details", 0, "Request...");
							server.forgotDetails(mobile);
							break;
						case 15:
							showWaitDialog("Login", 0, "..");
							server.login(mainUsername, password);
							break;
						case 17:
							showWaitDialog("Make Call", 0, "Retrieving...");
							server.makeCall(origin, destination, 1);
							break;
						case 22:{
							// Fields are added to the cached profile request, and the third field
							// of each network is set to byte 0.
							if (profileRequest==null){
								profileRequest=new ServerRequest((short) 906);
							}
							if (network==85){
								showWaitDialog("Setup", menuState, "Processing...");
								profileRequest.addField(new ProfileField(15, username));
								profileRequest.addField(new ProfileField(16, password));
								profileRequest.addField(new ProfileField(17, (byte)0));
							}
							else if (network==86){
								showWaitDialog("Yahoo! Setup", menuState, "Processing...");
								profileRequest.addField(new ProfileField(18, username));
								profileRequest.addField(new ProfileField(19, password));
								profileRequest.addField(new ProfileField(20, (byte)0));
							}
							else if (network==87){
								showWaitDialog("Setup", menuState, "Processing...");
								profileRequest.addField(new ProfileField(21, username));
								profileRequest.addField(new ProfileField(22, password));
								profileRequest.addField(new ProfileField(23, (byte)0));
							}
							server.submitProfile();
							break;
						}
						case 23:
							showWaitDialog("Invite", 0, "Processing...");
							server.inviteFriend(mobile, displayName);
							break;
						case 27:
							showWaitDialog(".", 0, "Processing...");
							server.recharge(5, null, null, null, null, null, null, receiptNumber);
							break;
						case 29:{
							// value stays "" unless the focused caption matches one of the
							// branches.
							String value="";
							if (currentForm.getCaption(currentForm.focusIndex).equals(".")){
								value="1000";
							}
							else if (currentForm.getCaption(currentForm.focusIndex).equals(".")){
								value="2000";
							}
							else if (currentForm.getCaption(currentForm.focusIndex).equals(".")){
								value="5000";
							}
							// The first submit sets pendingAction 45 and asks for confirmation,
							// whose message shows value/100, for example 10 for "1000". The replay
							// after Continue sends the recharge.
							if (pendingAction==45){
								showWaitDialog("Recharge", 0, "Processing...");
								server.recharge(3, creditCard, expiry, value, securityCode, displayName, null, null);
								break;
							}
							pendingAction=45;
							confirmDialog=new MenuList(this, 22, "Confirm", 0);
							confirmDialog.setMessage("."+(Integer.parseInt(value)/100)+" through credit card.");
							menuState=22;
							break;
						}
						case 30:
							showWaitDialog("Registration", 0, "Registering User...");
							server.register(username, password, mobile);
							break;
						case 34:
							currentList=null;
							roomFilter=roomName;
							showWaitDialog("Search", 0, "Retrieving...");
							server.fetchRooms(roomName, -1, null);
							break;
						case 38:
							// The amount is sent times 100, so "5" becomes 500. The first submit
							// sends flag 1 and sets pendingAction 46; the replay after
							// confirmation sends flag 2.
							if (pendingAction==46){
								showWaitDialog("Transfer credit", 0, "Transfer..");
								server.transferCredit(username, Integer.parseInt(amount)*100, 2);
								break;
							}
							pendingAction=46;
							showWaitDialog("Transfer credit", 0, "Acquiring confirmation...");
							server.transferCredit(username, Integer.parseInt(amount)*100, 1);
							break;
						case 40:
							showWaitDialog("Resend", 0, "Processing...");
							server.send((short)205, mobile);
							break;
						default:
							break;
						}
					}
					else{
						// Shows the errorDialog message set by the loop.
						menuState=21;
					}
				}
				else{
					// The Send Money item fetches help topic 16 instead of submitting.
					showWaitDialog("Recharge", 0, "Retrieving...");
					server.requestHelp(16);
				}
			}
			repaint();
			return;
		}
		case 8:{
			// Both flags start true, and an unchecked Add to Contact List or Share Mobile box
			// clears its flag.
			if (overlayForm.getCaption(overlayForm.focusIndex).equals("Allow")){
				needsAuth=true;
				shareMobile=true;
				for (int i=0; i<overlayForm.itemCount(); i++){
					if (overlayForm.getItemType(i)==6){
						if (overlayForm.getText(i).equals("Add to Contact List")){
							if (!overlayForm.isChecked(i)){
								needsAuth=false;
							}
						}
						else if (overlayForm.getText(i).equals("Share Mobile") && !overlayForm.isChecked(i)){
							shareMobile=false;
						}
					}
				}
				// With more than one group the picker opens and Finish completes the accept;
				// otherwise the first group is used at once.
				if (showGroupPicker("Add to Group", menuState)>1){
					menuState=8;
					display.setCurrent(this);
					repaint();
					return;
				}
				showWaitDialog("Accept Contact", 0, "Processing...");
				server.acceptContact(requests.firstElement().toString(), needsAuth, shareMobile, groupPicker.getAction(0));
				return;
			}
			if (overlayForm.getCaption(overlayForm.focusIndex).equals("Reject")){
				showWaitDialog("Request", 0, "Processing...");
				// Rejects the first queued request.
				server.send((short)414, requests.firstElement().toString());
				return;
			}
			break;
		}
		case 20:
			// Any item other than Recharge opens the transfer form.
			screenId=currentForm.getCaption(currentForm.focusIndex).equals("Recharge")?25:38;
			repaint();
			return;
		case 42:
			// Manual opens the server form, and any other item picks a transport and sends a test
			// request; only HTTP is saved as setting 10.
			if (currentForm.getCaption(currentForm.focusIndex).equals("Manual")){
				screenId=13;
				repaint();
				return;
			}
			if (currentForm.getCaption(currentForm.focusIndex).equals("HTTP")){
				Main.mode=Main.HTTP_MODE;
				saveIntSetting(10, Main.mode);
			}
			else{
				Main.mode=Main.TCP_MODE;
			}
			showWaitDialog("..", 0, "..");
			server.request((short) 2);
			return;
		case 43:
			// The welcome screen routes to login or registration by the focused item.
			if (currentForm.getCaption(currentForm.focusIndex).equals("Login")){
				screenId=15;
			}
			else if (currentForm.getCaption(currentForm.focusIndex).equals("Registration")){
				screenId=30;
			}
			repaint();
			return;
		default:
			return;
		}
	}


	/**
	 * Each call makes a new TextBox offering Continue and Back with this canvas as listener, and
	 * shows it; commandAction recognises it by comparing it with display.getCurrent().
	 */
	private void showTextInput(String title, String content, int maxSize, int constraints){
		textBox = new TextBox(title, content, maxSize, constraints);
		textBox.setCommandListener(this);
		textBox.removeCommand(editCommand);
		textBox.removeCommand(finishCommand);
		textBox.removeCommand(sendCommand);
		textBox.addCommand(continueCommand);
		textBox.addCommand(backCommand);
		display.setCurrent(textBox);
		defaultCommand=continueCommand;
	}


	/**
	 * Navigation keys move the open menu first, then scroll overlays, the room or the list, or
	 * move form focus; Fire acts like a command, and number keys work on the list.
	 */
	public final void keyPressed(int keyCode){
		switch (getGameAction(keyCode)){
		case UP:
			// Any open menu takes the key, and the repaint at the end redraws it.
			if (menuState>0){
				getActiveMenu().moveUp();
				break;
			}
			switch (screenId){
			case 1:
			case 12:
			case 18:
			case 26:
			case 28:
			case 35:
			case 36:
			case 37:
			case 39:
				overlayForm.scrollUp();
				repaint();
				return;
			case 6:
				// The repaint covers only the content area and happens only when the room reports
				// it could scroll.
				if (chatManager.roomAt(chatManager.selectedRoom).canScrollUp()){
					repaint(0, contentTop, screenWidth, screenHeight -contentTop);
				}
				return;
			case 10:
				contactList.moveUp();
				repaint(0, contentTop, screenWidth, screenHeight -contentTop);
				return;
			// Form focus moves on the request overlay for screen 8 and on currentForm for every
			// other form screen.
			default:
				(screenId==8?overlayForm:currentForm).focusPrevious();
				repaint();
				return;
			}
		case LEFT:
			// Left and Right scroll the chat manager only when no menu is open on the list or room
			// screen.
			if (menuState==0 && (screenId==10 || screenId==6)){
				chatManager.scroll(1);
				break;
			}
			return;
		case RIGHT:
			if (menuState==0 && (screenId==10 || screenId==6)){
				chatManager.scroll(2);
				break;
			}
			return;
		case DOWN:
			if (menuState>0){
				getActiveMenu().moveDown();
				break;
			}
			switch (screenId){
			case 1:
			case 12:
			case 18:
			case 26:
			case 28:
			case 35:
			case 36:
			case 37:
			case 39:
				overlayForm.scrollDown();
				repaint();
				return;
			case 6:
				if (chatManager.roomAt(chatManager.selectedRoom).canScrollDown()){
					repaint(0, contentTop, screenWidth, screenHeight -contentTop);
				}
				return;
			case 10:
				contactList.moveDown();
				repaint(0, contentTop, screenWidth, screenHeight -contentTop);
				return;
			default:
				(screenId==8?overlayForm:currentForm).focusNext();
				repaint();
				return;
			}
		case FIRE:
			// On the list, Fire opens the menu that fits the selected entry and runs its selected
			// item at once through Menu and Select; a disabled item leaves the menu open.
			if (screenId==10 && menuState==0){
				if (ContactList.getEntry(ContactList.selectedIndex()).kind==3){
					menuState=10;
					mainMenu.show();
				}
				else if (ContactList.getEntry(ContactList.selectedIndex()).kind==1){
					menuState=1;
					contactMenu.show();
				}
				else if (ContactList.getEntry(ContactList.selectedIndex()).kind==0){
					menuState=2;
					groupMenu.show();
				}
				commandAction(menuCommand, this);
				commandAction(selectCommand, this);
				return;
			}
			// Elsewhere Fire triggers whatever command paint or showTextInput last made the
			// default.
			if (defaultCommand!=null){
				commandAction(defaultCommand, this);
			}
			return;
		default:
			// Number keys 3, 9, 1 and 7 work on the list only when no menu is open.
			if (menuState==0 && screenId==10){
				if (keyCode==KEY_NUM3){
					contactList.collapseGroup();
				}
				else if (keyCode==KEY_NUM9){
					contactList.nextEntry();
				}
				else if (keyCode==KEY_NUM1){
					contactList.previousEntry();
				}
				else if (keyCode==KEY_NUM7){
					contactList.toggleGroup();
				}
				break;
			}
			return;
		}
		// Reached only by the cases that break; they repaint the whole canvas.
		repaint();
	}

	/**
	 * Fixed menus and dialogs map from their own states; 0 gives null, and every other state gives
	 * currentList.
	 */
	private MenuList getActiveMenu(){
		if (menuState==0)
			return null;
		if (menuState==3){
			return settingsMenu;
		}
		if (menuState==1){
			return contactMenu;
		}
		if (menuState==2){
			return groupMenu;
		}
		if (menuState==8){
			return groupPicker;
		}
		if (menuState==10){
			return mainMenu;
		}
		if (menuState==21){
			return errorDialog;
		}
		if (menuState==20){
			return infoDialog;
		}
		if (menuState==22){
			return confirmDialog;
		}
		if (menuState==23){
			return waitDialog;
		}
		// States 7, 9, 24 to 27, 29 to 32, 34 and 35 all show currentList, so it must be rebuilt
		// before any of them is set.
		return currentList;
	}


	/**
	 * Four rows, each one pixel lower, one further left and two longer, making a tail that widens
	 * downward; from x 10, rows span 10–11, 9–12, 8–13 and 7–14.
	 */
	public static void drawBubbleTailLeft(Graphics g, int x, int y) {
		g.setColor(0, 0, 0);
		for (int i = 0; i < 4; i++) {
			g.drawLine(x, y, x + 1 + 2 * i, y);
			x--;
			y++;
		}
	}

	/**
	 * Four rows that start one pixel further right and end one pixel sooner, narrowing downward;
	 * from x 10, rows span 10–17, 11–16, 12–15 and 13–14.
	 */
	public static void drawBubbleTailRight(Graphics g, int x, int y) {
		g.setColor(0, 0, 0);
		for (int i = 3; i >= 0; i--) {
			g.drawLine(x, y, x + 1 + 2 * i, y);
			x++;
			y++;
		}
	}

	// Blinks the header while busy; otherwise waits until woken.
	public final void run() {
		// Started once by the constructor and never stopped.
		while (true) {
			// While busy, only the header strip is repainted every 750 ms; once endBusy clears
			// busy, blinkOn keeps the last value it was set to.
			if (busy) {
				blinkOn = !blinkOn;
				repaint(0, 0, screenWidth, contentTop);
				try{Thread.sleep(750);}catch(Exception e){}
			}
			else{
				synchronized(this){
					// busy is checked again under the lock, so a beginBusy between the check above
					// and this wait is not missed. An idle wait ends after 30 seconds or on a
					// notify from beginBusy. This thread never exits.
					try{if (!busy) wait(30000);}catch(Exception e){}
				}
			}
		}
	}
}
