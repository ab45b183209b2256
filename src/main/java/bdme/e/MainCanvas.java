/*
 * Runs the client's whole phone UI on one Canvas. It paints the contact list or a chat, the
 * current form and any overlay panel. It turns soft keys and keypad presses into state changes and
 * ConnectionManager requests, and it keeps small settings in RMS record stores. Three integers
 * drive it: static screenState picks the screen underneath, menuState picks the overlay that
 * currentMenu returns (0 for none), and static pendingAction tells the next Continue, Back or
 * text-box submit what to do. Handlers only change these and call repaint; paint then builds the
 * matching form and replaces the soft keys. A second thread started by the constructor blinks the
 * header while busyCount is above zero.
 */
package bdme.e;

import bdme.e.com.projectgoth.Roshan.Main;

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

public final class MainCanvas extends Canvas implements CommandListener, Runnable
{
    /**
     * screenWidth and screenHeight are read once from getWidth and getHeight in the constructor
     * and shared statically by every layout computation in paint and keyPressed.
     */
    public static int screenWidth;
    public static int screenHeight;
    /**
     * headerHeight is the measured small-font height plus 4 pixels, and listHeight is the rest of
     * the screen. A 12-pixel font on a 208-pixel-high screen gives a header of 16 and a list area
     * of 192. paint's list box and overlay centring and keyPressed's partial repaints all use
     * these two values.
     */
    public static int headerHeight;
    public static int listHeight;
    /**
     * pendingRequests queues incoming requests. Whenever the list or chat screen is up, paint
     * opens the request form using the text of element 0. Allow and Reject both send
     * firstElement().toString(), so the head of the vector is the request they act on. paint reads
     * it while holding the vector's own lock.
     */
    public Vector pendingRequests;
    private Main midlet;
    public ChatStarter chats;
    private ContactList contacts;
    public FormPanel currentForm;
    public FormPanel requestForm;
    public Contact group;
    public Contact contact;
    /**
     * rooms holds one AccountRecord per chat room. buildRoomList shows field 1 as the row text and
     * fields 4 and 3 as "(4/3)". Choosing "Open Chat Rooms" empties the vector before the new
     * fetch is sent.
     */
    public Vector rooms;
    /**
     * busyCount counts showBusy calls not yet matched by hideBusy. busy mirrors whether that count
     * is above zero and is what the run thread tests before blinking. Both are changed only while
     * holding the canvas lock.
     */
    public int busyCount;
    public boolean busy;
    /**
     * serviceType picks the IM network for setup, sign-in and removal. Values 85, 86 and 87 are
     * the three networks getNetworkName names, tied to setting keys 4, 5 and 7 and to account
     * fields 15, 18 and 21 onward. It starts at 1, for which getNetworkName returns null.
     * connectToServer also reads it as a cursor over the three networks.
     */
    public int serviceType;
    /**
     * originNumber fills the Origin Number field when the call form is opened from a menu.
     */
    public static String originNumber;
    /**
     * connected gates Make Call and Send SMS: when false, those menu items show a confirmation
     * that leads to screen 41 instead. It also sends handleLoginResult at stage 0 or 1 to screen
     * 41 rather than onward.
     */
    public static boolean connected;
    /**
     * The three *Enabled flags decide whether a contact's id on that network offers an entry in
     * the Chat chooser. The three *Setting flags decide whether Remove IM is enabled for that
     * network. They also decide whether handleLoginResult opens the setup form for a network
     * stored as 1, and they seed loadSetting's first value for keys 4, 5 and 7.
     */
    public static boolean msnEnabled;
    public static boolean yahooEnabled;
    public static boolean aimEnabled;
    public static boolean msnSetting;
    public static boolean yahooSetting;
    public static boolean aimSetting;
    /**
     * showOffline goes out with every sign-in request. A form's "Show offline" checkbox updates it
     * when that form is submitted.
     */
    public static boolean showOffline;
    /**
     * announcement is shown by handleLoginResult at stage 2 or lower and is cleared when its box
     * is continued. info is turned into an info box once by paint and then set back to null.
     */
    public static String announcement;
    public static String info;
    public static String notice;
    public static String warning;
    /**
     * roomPage is the page number sent with room requests. buildRoomList resets it to 1, and the
     * room panel items with values 4 and 5 step it up or down by one before each request.
     */
    public int roomPage;
    /**
     * searchText keeps the last room search so paging repeats it. Listing from the start, Create,
     * and "Open Chat Rooms" set it to null.
     */
    private String searchText;
    /**
     * mode tracks the IM flow in progress. It is 0 while handleLoginResult walks the setup forms
     * and 1 while connectToServer signs in the networks in turn. It is 2 while a network is added
     * or edited, 3 while one is removed, and 4 once the sign-in chain has ended. The Back handlers
     * for the error box and for screen 22 branch on it.
     */
    public int mode;
    private Thread thread;
    /**
     * iconCache maps Integer keys 0 to 40 to 12x12 images. Key 40 is put in by the constructor
     * from a separate image, and the others are cut from the sheet the first time getIcon asks for
     * them.
     */
    public static Hashtable iconCache;
    /**
     * blinkOn is flipped every 750 ms by run while busy, with only the header strip repainted each
     * time.
     */
    public boolean blinkOn;
    /**
     * menuState selects the overlay. 0 means none; currentMenu maps 1, 2, 3, 8, 10, 20, 21, 22 and
     * 23 to fixed panels and every other positive value to activeMenu. paint decides the soft keys
     * from it before looking at screenState, and several Back paths restore it from a panel's
     * result.
     */
    public int menuState;
    /**
     * pendingAction tells the next Continue, Back or text-box submit what to do. Examples are 1
     * and 2 for the two SMS steps, 7 for a chat message, 45 and 46 for a pending card or transfer
     * confirmation, and 50 for a plain field edit. It is static, so it outlives the panel or text
     * box that set it.
     */
    public static int pendingAction;
    /**
     * textBox is replaced by a new TextBox for each input. commandAction compares
     * display.getCurrent() with it to tell text-box commands apart from canvas commands.
     */
    private TextBox textBox;
    public Display display;
    /**
     * margin is the inset, in pixels, of the white list box and its frame inside the area under
     * the header; the static block sets it to 2.
     */
    public static int margin;
    /**
     * destination is reused by several flows. It holds the typed SMS text between the text step
     * and the number step, and the mobile number between the two add-by-number steps. It also
     * holds the username while the group picker for an added user is open, and it supplies the
     * number for a call started from a confirmation.
     */
    public static String destination;
    public static String origin;
    /**
     * addToContacts has two uses. In the accept-request flow it carries the "Add to Contact List"
     * checkbox, and adding a user stores the Share Mobile choice in it. When Make Call or Send SMS
     * is chosen while not connected, it marks that screen 41 was reached from a menu, so "Remind
     * me later" and action 18 return to the list instead of resuming login. shareMobile carries
     * the request form's "Share Mobile" checkbox.
     */
    private static boolean addToContacts;
    private static boolean shareMobile;
    /**
     * screenState selects the screen under any overlay. 10 and 6 show the list area, with 6 also
     * offering Write. 15 is the login form. Most other values are FormPanel kinds that paint
     * builds on demand.
     */
    public static int screenState;
    public static String message;
    /**
     * account holds IM login fields as RecordField entries: 15 and 16 for service type 85, 18 and
     * 19 for 86, and 21 and 22 for 87, with 17, 20 and 23 set to a zero byte on save. While it is
     * null, Add/Edit IM first fetches it with request 905, and saving or removing creates it with
     * code 906.
     */
    public AccountRecord account;
    /**
     * altLogin is set by the ".." item. It makes screen 42 take the title "..", and paint then
     * adds Back there instead of Exit.
     */
    public static boolean altLogin;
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
     * activeCommand is what FIRE runs from keyPressed. paint and the text-box setups set it
     * together with the soft keys they add.
     */
    private Command activeCommand;
    private Command unblockCommand;
    private Command blankCommand;
    private MenuPanel mainMenu;
    private MenuPanel groupMenu;
    private MenuPanel settingsMenu;
    private MenuPanel pickGroupMenu;
    private MenuPanel chatRoomsMenu;
    /**
     * confirmMenu backs overlay 22, inviteMenu the request box at 23, errorMenu 21 and infoMenu
     * 20. These are rebuilt for each use, while mainMenu, groupMenu, chatRoomsMenu and
     * settingsMenu are built once in the constructor.
     */
    public MenuPanel confirmMenu;
    public MenuPanel activeMenu;
    public MenuPanel inviteMenu;
    public MenuPanel errorMenu;
    public MenuPanel infoMenu;
    /**
     * amountLabel is compared with form labels during validation to find the amount field; its
     * value feeds the credit transfer.
     */
    public static String amountLabel;
    private ConnectionManager connection;
    /**
     * measureGraphics draws on a 1x1 offscreen image so fonts can be measured outside paint; the
     * constructor sets the small proportional font on it.
     */
    public static Graphics measureGraphics;
    public int fontHeight;
    
    /**
     * Uses the font's baseline position as the line height and falls back to the full font height
     * when the baseline is 4 pixels or less. A font with baseline 11 and height 14 gives 11; one
     * with baseline 3 and height 14 gives 14.
     */
    public static int getTextHeight(final Graphics graphics) {
        if (graphics.getFont().getBaselinePosition() <= 4) {
            return graphics.getFont().getHeight();
        }
        return graphics.getFont().getBaselinePosition();
    }
    
    /**
     * Indexes 0 to 39 are cut from a sheet of 12x12 cells laid out five per column: x is index / 5
     * * 12 and y is index % 5 * 12, so index 7 comes from (12, 24). Index 40 is never cut and
     * comes only from the constructor's preload. Anything below 0 or above 40 returns null.
     */
    public static Image getIcon(final int index) {
        if (index < 0 || index > 40) {
            return null;
        }
        if (index != 40 && MainCanvas.iconCache.get(new Integer(index)) == null) {
            cacheIcon(index / 5 * 12, index % 5 * 12, new Integer(index));
        }
        return (Image)MainCanvas.iconCache.get(new Integer(index));
    }
    
    // Cuts one 12x12 icon out of the icon sheet and caches it.
    private static void cacheIcon(final int x, final int y, final Integer key) {
        // The sheet image is loaded again for each index not yet cached; because the result is
        // stored under its key, each index is cut only on its first request.
        Image sheet = null;
        try {
            sheet = Image.createImage("/j.png");
        }
        catch (Exception ex) {}
        // Image.createImage with a width and height gives a mutable image filled with white, so
        // any transparent pixels of the sheet cell come out white on the icon.
        final Image image = Image.createImage(12, 12);
        final Graphics graphics = image.getGraphics();
        // Drawing the sheet at (-x, -y) leaves only the wanted cell inside the 12x12 image.
        graphics.drawImage(sheet, -x, -y, Graphics.TOP | Graphics.LEFT);
        MainCanvas.iconCache.put(key, image);
    }
    
    /**
     * Raises the busy count and wakes the run thread. notify must be called while holding the
     * canvas monitor, which is why it sits inside synchronized (this); without that it throws
     * IllegalMonitorStateException. Waking the thread starts the blinking at once instead of after
     * the 30-second wait.
     */
    public final void showBusy() {
        synchronized (this) {
            ++this.busyCount;
            this.busy = true;
            try {
                this.notify();
            }
            catch (Exception ex) {}
        }
    }
    
    /**
     * Lowers the count and clears busy only at zero or below. An unmatched hideBusy leaves the
     * count at -1; the next showBusy then brings it to 0 but still sets busy, and the following
     * hideBusy clears busy again at -1.
     */
    public final void hideBusy() {
        synchronized (this) {
            --this.busyCount;
            if (this.busyCount <= 0) {
                this.busy = false;
            }
        }
    }
    
    /**
     * Maps the current serviceType to the label used in setup titles and in the sign-in, sign-out
     * and removal messages. Any other value, such as the starting 1, gives null.
     */
    private String getNetworkName() {
        if (this.serviceType == 85) {
            return "MSN";
        }
        if (this.serviceType == 86) {
            return "Yahoo!";
        }
        if (this.serviceType == 87) {
            return "AIM";
        }
        return null;
    }
    
    /**
     * Paints in layers. It first may switch to a pending request or a queued info box. It then
     * draws either the list area (screens 10 and 6) or the form for screenState, then the overlay
     * with its shadow, and last it replaces the soft keys. Handlers rely on that last step, so
     * they only change state and call repaint.
     */
    public final void paint(final Graphics graphics) {
        // A waiting request takes over only from the list or chat screen: the request form gets
        // the head request's text, screenState becomes 8 and any overlay is closed. An info string
        // waits while a text box is shown. Otherwise it becomes an info box with action 43, so its
        // Continue restores menuState from the box's result.
        if (!this.pendingRequests.isEmpty() && (MainCanvas.screenState == 10 || MainCanvas.screenState == 6)) {
            synchronized (this.pendingRequests) {
                this.requestForm = new FormPanel(this, "Request", 8, this.pendingRequests.elementAt(0).toString());
                MainCanvas.screenState = 8;
                this.menuState = 0;
            }
        }
        else if (MainCanvas.info != null && this.display.getCurrent() != this.textBox) {
            this.showInfoScreen(MainCanvas.info, 43, "Info", 0, MainCanvas.screenState, 20);
            // Clearing info right after building the box keeps it from being rebuilt on every
            // later repaint.
            MainCanvas.info = null;
        }
        if (MainCanvas.screenState == 10 || MainCanvas.screenState == 6) {
            this.chats.paint(graphics);
            graphics.setColor(142, 179, 231);
            // The blue fill covers everything under the header. A white box inset by margin on
            // every side is then filled and becomes the clip. With width 176, header 16, list 192
            // and margin 2, the box starts at (2, 18) and is 172 by 188 pixels.
            graphics.fillRect(0, MainCanvas.headerHeight, MainCanvas.screenWidth, MainCanvas.screenHeight - MainCanvas.headerHeight);
            graphics.setColor(255, 255, 255);
            graphics.fillRect(MainCanvas.margin, MainCanvas.headerHeight + MainCanvas.margin, MainCanvas.screenWidth - 2 * MainCanvas.margin, MainCanvas.listHeight - 2 * MainCanvas.margin);
            graphics.setClip(MainCanvas.margin, MainCanvas.headerHeight + MainCanvas.margin, MainCanvas.screenWidth - 2 * MainCanvas.margin, MainCanvas.listHeight - 2 * MainCanvas.margin);
            // selectedTarget -1 means no chat is selected, so the contact list draws itself.
            // Otherwise the selected chat target draws inside the same clip.
            if (this.chats.selectedTarget == -1) {
                this.contacts.paint(graphics);
            }
            else {
                this.chats.targetFor(this.chats.selectedTarget).paint(graphics);
            }
            // The frame is two-toned, darker on the left and top edges and lighter on the right
            // and bottom, so the white box looks sunken into the blue area.
            graphics.setColor(51, 85, 153);
            graphics.drawLine(MainCanvas.margin, MainCanvas.headerHeight + MainCanvas.listHeight - MainCanvas.margin, MainCanvas.margin, MainCanvas.headerHeight + MainCanvas.margin);
            graphics.drawLine(MainCanvas.margin, MainCanvas.headerHeight + MainCanvas.margin, MainCanvas.screenWidth - MainCanvas.margin, MainCanvas.headerHeight + MainCanvas.margin);
            graphics.setColor(136, 170, 221);
            graphics.drawLine(MainCanvas.screenWidth - MainCanvas.margin, MainCanvas.headerHeight + MainCanvas.margin, MainCanvas.screenWidth - MainCanvas.margin, MainCanvas.headerHeight + MainCanvas.listHeight - MainCanvas.margin);
            graphics.drawLine(MainCanvas.screenWidth - MainCanvas.margin, MainCanvas.headerHeight + MainCanvas.listHeight - MainCanvas.margin, MainCanvas.margin, MainCanvas.headerHeight + MainCanvas.listHeight - MainCanvas.margin);
        }
        else {
            // Forms are built only when missing or of another kind, and are reused while their
            // kind equals screenState, so typed values survive repaints. Setting currentForm to
            // null forces a fresh form for the same state. handleLoginResult does this when it
            // moves screen 22 from one network to another.
            if (this.currentForm == null || this.currentForm.kind != MainCanvas.screenState) {
                switch (MainCanvas.screenState) {
                    case 4: {
                        this.currentForm = new FormPanel(this, "Add mig33 contact", MainCanvas.screenState, null);
                        break;
                    }
                    case 3: {
                        this.currentForm = new FormPanel(this, "Add Contact", MainCanvas.screenState, null);
                        break;
                    }
                    case 15: {
                        this.currentForm = new FormPanel(this, "Login", MainCanvas.screenState, null);
                        // On the login form the stored username fills the first credential. The
                        // second is passed only when setting 1 reads 1 and is null otherwise. The
                        // boolean returned by hasAccounts is not used here.
                        ConnectionManager.hasAccounts();
                        this.currentForm.setCredentials(ConnectionManager.accounts[0], (loadSetting(1) == 1) ? ConnectionManager.accounts[1] : null);
                        break;
                    }
                    case 41: {
                        this.currentForm = new FormPanel(this, "Authenticate Account", MainCanvas.screenState, null);
                        break;
                    }
                    case 40: {
                        this.currentForm = new FormPanel(this, "Resend", MainCanvas.screenState, null);
                        break;
                    }
                    case 42: {
                        // Screen 42 takes its title from altLogin, and paint later tests that
                        // title to choose between Exit and Back.
                        this.currentForm = new FormPanel(this, MainCanvas.altLogin ? ".." : "mig33", MainCanvas.screenState, null);
                        break;
                    }
                    case 14: {
                        this.currentForm = new FormPanel(this, "Forgot Details", MainCanvas.screenState, null);
                        break;
                    }
                    case 30: {
                        this.currentForm = new FormPanel(this, "Registration", MainCanvas.screenState, null);
                        break;
                    }
                    case 43: {
                        this.currentForm = new FormPanel(this, "Welcome to mig33", MainCanvas.screenState, null);
                        break;
                    }
                    case 5: {
                        this.currentForm = new FormPanel(this, "Change Password", MainCanvas.screenState, null);
                        break;
                    }
                    case 22: {
                        // Only service type 86 gets a title of its own; the network name from
                        // getNetworkName goes in as the form's last argument.
                        final String title = (this.serviceType == 85) ? "Setup" : ((this.serviceType == 86) ? "Yahoo! Setup" : "Setup");
                        this.currentForm = new FormPanel(this, title, MainCanvas.screenState, this.getNetworkName());
                        break;
                    }
                    case 20: {
                        this.currentForm = new FormPanel(this, "My Account", MainCanvas.screenState, null);
                        break;
                    }
                    case 25: {
                        this.currentForm = new FormPanel(this, "Recharge", MainCanvas.screenState, null);
                        break;
                    }
                    case 27: {
                        this.currentForm = new FormPanel(this, ".", MainCanvas.screenState, null);
                        break;
                    }
                    case 29: {
                        this.currentForm = new FormPanel(this, "Credit Card", MainCanvas.screenState, null);
                        break;
                    }
                    case 38: {
                        this.currentForm = new FormPanel(this, "Transfer credit", MainCanvas.screenState, null);
                        break;
                    }
                    case 9: {
                        this.currentForm = new FormPanel(this, "Details", MainCanvas.screenState, null);
                        break;
                    }
                    case 11: {
                        this.currentForm = new FormPanel(this, "Create", MainCanvas.screenState, null);
                        break;
                    }
                    case 34: {
                        this.currentForm = new FormPanel(this, "Search", MainCanvas.screenState, null);
                        break;
                    }
                    case 17: {
                        this.currentForm = new FormPanel(this, "Make Call", MainCanvas.screenState, null);
                        break;
                    }
                    case 13: {
                        this.currentForm = new FormPanel(this, "..", MainCanvas.screenState, null);
                        break;
                    }
                    case 23: {
                        this.currentForm = new FormPanel(this, "Invite", MainCanvas.screenState, null);
                        break;
                    }
                }
            }
            // Only screens 8 and 1 get a requestForm built here. The other request-style screens
            // draw whatever requestForm is already in place.
            if (this.requestForm == null || this.requestForm.kind != MainCanvas.screenState) {
                if (MainCanvas.screenState == 8) {
                    this.requestForm = new FormPanel(this, "Request", MainCanvas.screenState, " ");
                }
                else if (MainCanvas.screenState == 1) {
                    this.requestForm = new FormPanel(this, "About", MainCanvas.screenState, null);
                }
            }
            FormPanel formPanel = null;
            // Screens 1, 8, 12, 18, 26, 28, 35, 36, 37 and 39 draw requestForm and all others draw
            // currentForm. The same list without 8 decides Close in paint and scrolling in
            // keyPressed, so a new request-style screen must be added in all three places.
            switch (MainCanvas.screenState) {
                case 1:
                case 8:
                case 12:
                case 18:
                case 26:
                case 28:
                case 35:
                case 36:
                case 37:
                case 39: {
                    formPanel = this.requestForm;
                    break;
                }
                default: {
                    formPanel = this.currentForm;
                    break;
                }
            }
            formPanel.paint(graphics);
        }
        // The overlay is centred in the list area with a gray shadow offset 3 pixels right and
        // down. With width 176 and a 120-pixel-wide panel, the panel starts at x 28 and the shadow
        // at x 31. The clip is set to the panel's own rectangle before it paints.
        graphics.setColor(160, 160, 160);
        final MenuPanel currentMenu = this.currentMenu();
        if (currentMenu != null) {
            graphics.fillRect((MainCanvas.screenWidth - currentMenu.width) / 2 + 3, (MainCanvas.listHeight - currentMenu.height) / 2 + MainCanvas.headerHeight + 3, currentMenu.width, currentMenu.height);
            graphics.setClip((MainCanvas.screenWidth - currentMenu.width) / 2, (MainCanvas.listHeight - currentMenu.height) / 2 + MainCanvas.headerHeight, currentMenu.width, currentMenu.height);
            currentMenu.paint(graphics);
        }
        // Each paint removes these eleven commands and then adds back those that fit the current
        // state, so the soft keys always follow menuState and screenState. In MIDP, removing a
        // command that is not present has no effect.
        this.removeCommand(this.selectCommand);
        this.removeCommand(this.menuCommand);
        this.removeCommand(this.writeCommand);
        this.removeCommand(this.closeCommand);
        this.removeCommand(this.finishCommand);
        this.removeCommand(this.editCommand);
        this.removeCommand(this.continueCommand);
        this.removeCommand(this.exitCommand);
        this.removeCommand(this.backCommand);
        this.removeCommand(this.unblockCommand);
        this.removeCommand(this.blankCommand);
        if (this.menuState > 0) {
            switch (this.menuState) {
                // The info box (20) gets only Continue and returns before Back is added. The other
                // overlays get their main command here and Back after the switch. For 21, 23 and
                // 33 Back is added twice, and in MIDP the second add has no effect.
                case 20: {
                    this.addCommand(this.continueCommand);
                    this.activeCommand = this.continueCommand;
                    return;
                }
                case 22: {
                    this.addCommand(this.continueCommand);
                    this.activeCommand = this.continueCommand;
                    break;
                }
                case 21:
                case 23:
                case 33: {
                    this.addCommand(this.blankCommand);
                    this.addCommand(this.backCommand);
                    this.activeCommand = this.backCommand;
                    break;
                }
                // Overlay 34, whose Back returns to the settings panel, offers Unblock; its
                // handler unblocks the selected entry's text.
                case 34: {
                    this.addCommand(this.unblockCommand);
                    this.activeCommand = this.unblockCommand;
                    break;
                }
                // The group picker (overlay 8) offers Finish, whose handler reads the picked
                // item's value as the group id.
                case 8: {
                    this.addCommand(this.finishCommand);
                    this.activeCommand = this.finishCommand;
                    break;
                }
                default: {
                    this.addCommand(this.selectCommand);
                    this.activeCommand = this.selectCommand;
                    break;
                }
            }
            this.addCommand(this.backCommand);
        }
        else {
            // Without an overlay, keys come from screenState. Request-style screens get a blank
            // key and Close. The chat screen gets Menu and Write, and FIRE runs Write. The list
            // gets only Menu.
            switch (MainCanvas.screenState) {
                case 1:
                case 12:
                case 18:
                case 26:
                case 28:
                case 35:
                case 36:
                case 37:
                case 39: {
                    this.addCommand(this.blankCommand);
                    this.addCommand(this.closeCommand);
                    this.activeCommand = this.closeCommand;
                    return;
                }
                case 6: {
                    this.addCommand(this.menuCommand);
                    this.addCommand(this.writeCommand);
                    this.activeCommand = this.writeCommand;
                    return;
                }
                case 10: {
                    this.addCommand(this.menuCommand);
                    this.activeCommand = this.menuCommand;
                    return;
                }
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
                case 43: {
                    // On form screens FIRE continues when the selected item is type 5 and opens
                    // the edit box for any other type.
                    if (this.currentForm.getItemType(this.currentForm.selectedIndex) == 5) {
                        this.addCommand(this.continueCommand);
                        this.activeCommand = this.continueCommand;
                    }
                    else {
                        this.addCommand(this.editCommand);
                        this.activeCommand = this.editCommand;
                    }
                    // Back is left out on 41, 15 and 42. Screen 15, and 42 under its default
                    // title, get Exit; 42 titled ".." gets Back, so the alternate choice can be
                    // left.
                    if (MainCanvas.screenState != 41 && MainCanvas.screenState != 15 && MainCanvas.screenState != 42) {
                        this.addCommand(this.backCommand);
                    }
                    if (MainCanvas.screenState == 15 || (MainCanvas.screenState == 42 && this.currentForm.title.equals("mig33"))) {
                        this.addCommand(this.exitCommand);
                    }
                    else if (MainCanvas.screenState == 42 && this.currentForm.title.equals("..")) {
                        this.addCommand(this.backCommand);
                    }
                    return;
                }
                // The request form uses the same type-5 rule for its main key but always keeps
                // Back.
                case 8: {
                    if (this.requestForm.getItemType(this.requestForm.selectedIndex) == 5) {
                        this.addCommand(this.continueCommand);
                        this.activeCommand = this.continueCommand;
                    }
                    else {
                        this.addCommand(this.editCommand);
                        this.activeCommand = this.editCommand;
                    }
                    this.addCommand(this.backCommand);
                    return;
                }
                default: {
                    return;
                }
            }
        }
    }
    
    /**
     * Reads setting key from its own record store, creating the store if needed, and returns the
     * integer text of record 1. When the store is empty the first read seeds it: keys 4, 5 and 7
     * from the current *Setting flags, key 6 with 0, and the others with 1, and that value is
     * returned. Key 10 is not seeded and returns -1. For example, key 6 read for the first time
     * writes "0" and returns 0.
     */
    public static int loadSetting(final int key) {
        int value = 1;
        RecordStore recordStore = null;
        try {
            String name;
            switch (key) {
                case 1: {
                    name = "Save";
                    recordStore = RecordStore.openRecordStore(name, true);
                    break;
                }
                case 2: {
                    name = "Sound";
                    recordStore = RecordStore.openRecordStore(name, true);
                    break;
                }
                case 4: {
                    name = "MSN";
                    recordStore = RecordStore.openRecordStore(name, true);
                    break;
                }
                case 5: {
                    name = "Yahoo!";
                    recordStore = RecordStore.openRecordStore(name, true);
                    break;
                }
                case 6: {
                    name = "Show offline";
                    recordStore = RecordStore.openRecordStore(name, true);
                    break;
                }
                case 7: {
                    name = "AIM";
                    recordStore = RecordStore.openRecordStore(name, true);
                    break;
                }
                case 10: {
                    name = "TCP";
                    recordStore = RecordStore.openRecordStore(name, true);
                    break;
                }
            }
            if (recordStore.getNumRecords() == 0) {
                if (key == 4) {
                    value = MainCanvas.msnSetting ? 1 : 0;
                }
                else if (key == 5) {
                    value = MainCanvas.yahooSetting ? 1 : 0;
                }
                else if (key == 6) {
                    value = 0;
                }
                else if (key == 7) {
                    value = MainCanvas.aimSetting ? 1 : 0;
                }
                else if (key == 10) {
                    return -1;
                }
                final byte[] bytes = String.valueOf(value).getBytes();
                recordStore.addRecord(bytes, 0, bytes.length);
                return value;
            }
            // The setting is stored as decimal text in record 1, so "1" reads as 1. An unknown key
            // leaves recordStore null, and the exception that follows returns the default 1. An
            // unparsable record also returns 1.
            return Integer.parseInt(new String(recordStore.getRecord(1)));
        }
        catch (Exception ex) {
            return value;
        }
        finally {
            closeStore(recordStore);
        }
    }
    
    /**
     * Stores value as decimal text in record 1 of the store for setting key. Any failure is
     * dropped silently.
     */
    public static void saveSetting(final int key, final int value) {
        String name = null;
        RecordStore recordStore = null;
        try {
            switch (key) {
                case 2: {
                    name = "Sound";
                    recordStore = RecordStore.openRecordStore(name, true);
                    break;
                }
                case 1: {
                    name = "Save";
                    recordStore = RecordStore.openRecordStore(name, true);
                    break;
                }
                case 10: {
                    name = "TCP";
                    recordStore = RecordStore.openRecordStore(name, true);
                    break;
                }
                case 4: {
                    name = "MSN";
                    recordStore = RecordStore.openRecordStore(name, true);
                    break;
                }
                case 5: {
                    name = "Yahoo!";
                    recordStore = RecordStore.openRecordStore(name, true);
                    break;
                }
                case 6: {
                    name = "Show offline";
                    recordStore = RecordStore.openRecordStore(name, true);
                    break;
                }
                case 7: {
                    name = "AIM";
                    recordStore = RecordStore.openRecordStore(name, true);
                    break;
                }
            }
            final byte[] bytes = String.valueOf(value).getBytes();
            // Key 10 is never seeded by loadSetting, so its first save adds the record. Every
            // other key overwrites record 1, which exists only once loadSetting has read that key;
            // before then setRecord throws InvalidRecordIDException and the save is dropped.
            if (key == 10 && recordStore.getNumRecords() == 0) {
                recordStore.addRecord(bytes, 0, bytes.length);
            }
            else {
                recordStore.setRecord(1, bytes, 0, bytes.length);
            }
        }
        catch (Exception ex) {}
        finally {
            closeStore(recordStore);
        }
    }
    
    /**
     * Returns record 1 of the Server (1) or Port (2) store as text. Returns null when the store is
     * empty, key is unknown, or any error occurs.
     */
    public static String loadServerConfig(final int key) {
        String name = null;
        RecordStore recordStore = null;
        try {
            switch (key) {
                case 1: {
                    name = "Server";
                    recordStore = RecordStore.openRecordStore(name, true);
                    break;
                }
                case 2: {
                    name = "Port";
                    recordStore = RecordStore.openRecordStore(name, true);
                    break;
                }
            }
            if (recordStore.getNumRecords() == 0) {
                return null;
            }
            // The bytes are turned back into text with the platform default encoding, the same one
            // getBytes uses in saveServerConfig.
            final byte[] record = recordStore.getRecord(1);
            return new String(record);
        }
        catch (Exception ex) {
            return null;
        }
        finally {
            closeStore(recordStore);
        }
    }
    
    /**
     * Overwrites record 1, or adds it when the store is empty. A null value throws inside the try,
     * and nothing is written.
     */
    public static void saveServerConfig(final int key, final String value) {
        String name = null;
        RecordStore recordStore = null;
        try {
            switch (key) {
                case 1: {
                    name = "Server";
                    recordStore = RecordStore.openRecordStore(name, true);
                    break;
                }
                case 2: {
                    name = "Port";
                    recordStore = RecordStore.openRecordStore(name, true);
                    break;
                }
            }
            final byte[] bytes = value.getBytes();
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(bytes, 0, bytes.length);
            }
            else {
                recordStore.setRecord(1, bytes, 0, bytes.length);
            }
        }
        catch (Exception ex) {}
        finally {
            closeStore(recordStore);
        }
    }
    
    /**
     * Closes a store if one was opened and drops any error, so each finally block can call it
     * whether or not openRecordStore succeeded.
     */
    public static void closeStore(final RecordStore recordStore) {
        try {
            if (recordStore != null) {
                recordStore.closeRecordStore();
            }
        }
        catch (Exception ex) {}
    }
    
    // Keeps the last five entries; the oldest is dropped when a new one is added.
    public static void addRecentSender(final String name) {
        RecordStore recordStore = null;
        RecordEnumeration records = null;
        try {
            recordStore = RecordStore.openRecordStore("frms", true);
            records = recordStore.enumerateRecords(null, null, false);
            // Reads one record per stored entry and returns on an exact match, so a name already
            // stored is neither duplicated nor moved; the finally block still closes the store.
            for (int i = 1; i <= recordStore.getNumRecords(); ++i) {
                if (name.compareTo(new String(records.nextRecord())) == 0) {
                    return;
                }
            }
            // reset rewinds the enumeration so that, when five names are stored, the first record
            // it yields is the one deleted before the new name is added, keeping the count at
            // five.
            records.reset();
            if (recordStore.getNumRecords() >= 5) {
                recordStore.deleteRecord(records.nextRecordId());
            }
            recordStore.addRecord(name.getBytes(), 0, name.getBytes().length);
        }
        catch (Exception ex) {}
        finally {
            closeStore(recordStore);
            // The enumeration is destroyed after the store is closed, also on the early return
            // taken when the name was already present.
            if (records != null) {
                records.destroy();
            }
        }
    }
    
    /**
     * Joins the stored names, each preceded by ";", so two names a and b give ";a;b". When the
     * store does not exist, opening it with create false throws and the empty string is returned.
     */
    private static String listRecentSenders() {
        String names = "";
        RecordStore recordStore = null;
        RecordEnumeration records = null;
        try {
            recordStore = RecordStore.openRecordStore("frms", false);
            records = recordStore.enumerateRecords(null, null, false);
            while (records.hasNextElement()) {
                names = names + ";" + new String(records.nextRecord());
            }
            return names;
        }
        catch (Exception ex) {}
        finally {
            closeStore(recordStore);
            if (records != null) {
                records.destroy();
            }
        }
        return names;
    }
    
    /**
     * box picks the box: 20 builds infoMenu and anything else builds errorMenu. menuState is set to
     * box so that currentMenu returns that box, and callers pass 20 or 21. pendingAction is set to
     * action so that Continue on the box knows what to do. screen is the screen left underneath.
     */
    public final void showInfoScreen(final String text, final int action, final String title, final int state, final int screen, final int box) {
        MainCanvas.pendingAction = action;
        MainCanvas.screenState = screen;
        MenuPanel menu;
        if (box == 20) {
            this.infoMenu = new MenuPanel(this, box, title, state);
            menu = this.infoMenu;
        }
        else {
            this.errorMenu = new MenuPanel(this, box, title, state);
            menu = this.errorMenu;
        }
        menu.setText(text);
        this.menuState = box;
    }
    
    /**
     * Opens the request box (overlay 23) with the given text and brings the canvas to the front,
     * because callers may be on a text box. state is handed to the panel as its parent. Back on
     * this box calls connection.cancelRequest() and sets menuState from inviteMenu.result.
     */
    private synchronized void showRequestScreen(final String title, final int state, final String text) {
        this.menuState = 23;
        this.inviteMenu = new MenuPanel(this, 23, title, state);
        this.inviteMenu.setText(text);
        this.display.setCurrent(this);
        this.inviteMenu.open();
    }
    
    /**
     * Rebuilds the IM menu (overlay 24) for the current serviceType and hands the previous
     * menuState to the panel as its parent. Remove IM gets type 1 only when that network's
     * *Setting flag is set and type 2 otherwise. An unknown serviceType gives a null title.
     */
    public final synchronized void buildIMMenu() {
        String network = null;
        int removable = 0;
        if (this.serviceType == 85) {
            network = "MSN";
            if (MainCanvas.msnSetting) {
                removable = 1;
            }
        }
        else if (this.serviceType == 86) {
            network = "Yahoo!";
            if (MainCanvas.yahooSetting) {
                removable = 1;
            }
        }
        else if (this.serviceType == 87) {
            network = "AIM";
            if (MainCanvas.aimSetting) {
                removable = 1;
            }
        }
        this.activeMenu = new MenuPanel(this, 24, network, this.menuState);
        this.activeMenu.addItem(-1, "Sign In", (byte)1, null, -1);
        this.activeMenu.addItem(-1, "Sign Out", (byte)1, null, -1);
        this.activeMenu.addItem(-1, null, (byte)1, null, -1);
        this.activeMenu.addItem(-1, "Add/Edit IM", (byte)1, null, -1);
        this.activeMenu.addItem(-1, "Remove IM", (removable != 0) ? (byte)1 : (byte)2, null, -1);
        this.menuState = 24;
    }
    
    public final synchronized void handleLoginResult(final int stage) {
        // Stage 0 first checks the connection choice. When stored setting 10 equals Main.TCP but
        // the session runs in Main.HTTP mode, an info box with action 20 is shown and login
        // pauses. Continue on that box calls this method with stage 1, which skips this check.
        if (stage == 0 && loadSetting(10) == Main.TCP && Main.connectionMode == Main.HTTP) {
            this.showInfoScreen(".", 20, "Info", 0, MainCanvas.screenState, 20);
            return;
        }
        // Stages fall through, so a lower stage passes through more checks. With 0 or 1, an
        // unconnected session goes to the activation screen. Up to 2, a pending announcement is
        // shown. Up to 3, the IM sign-in chain starts.
        if (stage <= 1 && !MainCanvas.connected) {
            MainCanvas.screenState = 41;
            MainCanvas.addToContacts = false;
            this.menuState = 0;
        }
        else if (stage <= 2 && MainCanvas.announcement != null) {
            this.showInfoScreen(MainCanvas.announcement, 14, "Announcement", 0, MainCanvas.screenState, 20);
        }
        else if (stage <= 3) {
            this.serviceType = 85;
            this.mode = 0;
            this.menuState = 0;
            if (loadSetting(4) == 1 && !MainCanvas.msnSetting) {
                MainCanvas.screenState = 22;
                this.currentForm = null;
                this.serviceType = 85;
            }
            else if (loadSetting(5) == 1 && !MainCanvas.yahooSetting) {
                MainCanvas.screenState = 22;
                this.currentForm = null;
                this.serviceType = 86;
            }
            else if (loadSetting(7) == 1 && !MainCanvas.aimSetting) {
                MainCanvas.screenState = 22;
                this.currentForm = null;
                this.serviceType = 87;
            }
            else {
                this.mode = 1;
                MainCanvas.screenState = 10;
                this.serviceType = 85;
                this.connectToServer();
            }
        }
    }
    
    /**
     * serviceType acts as a cursor: 85 may try key 4, up to 86 key 5, and up to 87 key 7. The
     * first key found stored as 1 gets a sign-in request with protocol code 2, 4 or 3, so with
     * serviceType 86 key 4 is skipped. When the error box is backed out in mode 1, the failed
     * network is stored as 0 and serviceType moves to the next value. With nothing left, mode 4
     * and the list screen follow.
     */
    public final synchronized void connectToServer() {
        if (loadSetting(4) == 1 && this.serviceType == 85) {
            this.showRequestScreen("...", 0, "..");
            this.connection.sendImRequest((short)206, 2, 1, MainCanvas.showOffline);
        }
        else if (loadSetting(5) == 1 && this.serviceType <= 86) {
            this.showRequestScreen("...", 0, "..");
            this.connection.sendImRequest((short)206, 4, 1, MainCanvas.showOffline);
        }
        else if (loadSetting(7) == 1 && this.serviceType <= 87) {
            this.showRequestScreen("...", 0, "..");
            this.connection.sendImRequest((short)206, 3, 1, MainCanvas.showOffline);
        }
        else {
            this.mode = 4;
            MainCanvas.screenState = 10;
            this.menuState = 0;
        }
    }
    
    /**
     * Text wider than width is cut short and "..." is appended. The prefix grows until its width
     * reaches width minus the width of "...". For example, with width = 60 and "..." 9 pixels wide,
     * the cut stops at the first prefix 51 or more pixels wide. At least one character is always
     * kept.
     */
    public static String fitText(final String text, final int width, final Graphics graphics) {
        if (graphics.getFont().stringWidth(text) <= width) {
            return text;
        }
        int end;
        for (end = 1; end < text.length() && graphics.getFont().stringWidth(text.substring(0, end)) < width - graphics.getFont().stringWidth("..."); ++end) {}
        return text.substring(0, end) + "...";
    }
    
    /**
     * Passes the key and value on to chats.applySetting; nothing is written to a record store
     * here.
     */
    public final void storeSetting(final int key, final int value) {
        this.chats.applySetting(key, value);
    }
    
    private void trimTrailingNull() {
        // Only for PHONENUMBER boxes is a single trailing '\0' dropped.
        if (this.textBox.getConstraints() == TextField.PHONENUMBER && this.textBox.getString().length() > 0 && this.textBox.getString().charAt(this.textBox.getString().length() - 1) == '\0') {
            this.textBox.setString(this.textBox.getString().substring(0, this.textBox.getString().length() - 1));
        }
    }
    
    /**
     * Rebuilds the room panel (overlay 7) on the list screen and resets paging to page 1. Room
     * rows carry value -1, which Select treats as a join, and the trailing items carry 1, 2 and 3
     * for more rooms, search and create. Back rebuilds the panel when its last item's value is
     * above 3 or is -1 and otherwise returns to the rooms menu; a freshly built list ends in value
     * 3 and so closes.
     */
    private void buildRoomList() {
        this.roomPage = 1;
        this.activeMenu = new MenuPanel(this, 7, "Rooms", 0);
        for (int i = 0; i < this.rooms.size(); ++i) {
            final AccountRecord chatRoom = (AccountRecord)this.rooms.elementAt(i);
            this.activeMenu.addItem(0, chatRoom.getString(1), (byte)1, "(" + chatRoom.getNumber(4) + "/" + chatRoom.getNumber(3) + ")", -1);
        }
        this.activeMenu.addItem(-1, null, (byte)1, null, -1);
        this.activeMenu.addItem(-1, "More Rooms", (byte)1, null, 1);
        this.activeMenu.addItem(-1, "Search", (byte)1, null, 2);
        this.activeMenu.addItem(-1, "Create", (byte)1, null, 3);
        MainCanvas.screenState = 10;
        this.menuState = 7;
    }
    
    /**
     * Opens the account panel as overlay 26; Select matches its three entries by text in the
     * default branch.
     */
    private void buildMyAccountMenu() {
        this.menuState = 26;
        this.activeMenu = new MenuPanel(this, 26, "My Account", 0);
        this.activeMenu.addItem(-1, "My Balance", (byte)1, null, -1);
        this.activeMenu.addItem(-1, "Recharge", (byte)1, null, -1);
        this.activeMenu.addItem(-1, "Change Password", (byte)1, null, -1);
    }
    
    /**
     * Fills the group picker with each group's name and its groupId as the item value, and returns
     * the item count. Callers that find only one group skip the picker and pass itemValue(0)
     * directly, while Finish later reads the picked item's value. state is handed to the panel as
     * its parent.
     */
    private int buildGroupMenu(final String title, final int state) {
        this.pickGroupMenu = new MenuPanel(this, 8, title, state);
        final Vector groupList = this.contacts.groupList();
        for (int i = 0; i < groupList.size(); ++i) {
            this.pickGroupMenu.addItem(-1, ((Contact)groupList.elementAt(i)).groupName, (byte)1, null, ((Contact)groupList.elementAt(i)).groupId);
        }
        return this.pickGroupMenu.size();
    }
    
    /**
     * Builds the chat menu (overlay 29) for the selected chat target. Role 3 gets the four room
     * actions and role 2 gets add and invite. Other roles get add only when slot() is -1, and
     * invite and block only when there is a username. Every role except 3 ends with Close.
     * setCurrent brings the canvas back because callers may be on a text box.
     */
    private void buildContactMenu() {
        final ProtocolTarget target = this.chats.targetFor(this.chats.selectedTarget);
        this.menuState = 29;
        this.activeMenu = new MenuPanel(this, 29, "Menu", 0);
        if (target.role == 3) {
            this.activeMenu.addItem(-1, "List Users", (byte)1, null, -1);
            this.activeMenu.addItem(-1, "Private", (byte)1, null, -1);
            this.activeMenu.addItem(-1, "Kick User", (byte)1, null, -1);
            this.activeMenu.addItem(-1, "Leave Room", (byte)1, null, -1);
        }
        else {
            if (target.role == 2) {
                this.activeMenu.addItem(-1, "Add to Contact List", (byte)1, null, -1);
                this.activeMenu.addItem(-1, "Invite", (byte)1, null, -1);
            }
            else {
                if (target.slot() == -1) {
                    this.activeMenu.addItem(-1, "Add to Contact List", (byte)1, null, -1);
                }
                if (target.username() != null) {
                    this.activeMenu.addItem(-1, "Invite", (byte)1, null, -1);
                    this.activeMenu.addItem(-1, "Block User", (byte)1, null, -1);
                }
            }
            this.activeMenu.addItem(-1, "Close", (byte)1, null, -1);
        }
        this.display.setCurrent(this);
    }
    
    /**
     * Reopens the menu for the selected row's kind: groups (0) get overlay 2, contacts (1) overlay
     * 1, and kind 3 the rooms menu, overlay 10. Any other kind leaves menuState as it was.
     */
    private void resolveMenuState() {
        switch (ContactList.groupAt(ContactList.selectedPosition()).kind) {
            case 0: {
                this.menuState = 2;
                break;
            }
            case 1: {
                this.menuState = 1;
                break;
            }
            case 3: {
                this.menuState = 10;
                break;
            }
        }
    }
    
    /**
     * Every soft key arrives here and is matched by object identity. keyPressed also calls it
     * directly with activeCommand, or with Menu followed by Select. Most branches change
     * menuState, screenState or pendingAction, start a request through showRequestScreen, and
     * repaint so paint can rebuild the soft keys.
     */
    public final void commandAction(final Command command, final Displayable displayable) {
        if (command == this.blankCommand) {
            return;
        }
        if (command == this.closeCommand) {
            // Close returns a request-style screen to the form it belongs to, for example 28 to 27
            // and 39 to 38. Screen 18 returns to whatever kind currentForm has, and 1 returns to
            // the list with the settings panel open.
            switch (MainCanvas.screenState) {
                case 1: {
                    MainCanvas.screenState = 10;
                    this.menuState = 3;
                    break;
                }
                case 12: {
                    MainCanvas.screenState = 11;
                    break;
                }
                case 18: {
                    MainCanvas.screenState = this.currentForm.kind;
                    break;
                }
                case 28: {
                    MainCanvas.screenState = 27;
                    break;
                }
                case 36: {
                    MainCanvas.screenState = 30;
                    break;
                }
                case 26: {
                    MainCanvas.screenState = 29;
                    break;
                }
                case 37: {
                    MainCanvas.screenState = 25;
                    break;
                }
                case 39: {
                    MainCanvas.screenState = 38;
                    break;
                }
                case 35: {
                    MainCanvas.screenState = 34;
                    break;
                }
            }
            this.repaint();
            return;
        }
        if (command == this.menuCommand) {
            // On the chat screen Menu builds the chat menu; on the list it opens the menu for the
            // selected row's kind. A group's first item reads Expand or Collapse from its
            // collapsed flag and is type 2 when the group has no children. A contact's Chat item
            // is type 1 only when the contact is online and its chatStatus is not OFFLINE.
            if (MainCanvas.screenState == 6) {
                this.buildContactMenu();
            }
            else if (MainCanvas.screenState == 10) {
                final Contact contactGroup = ContactList.groupAt(ContactList.selectedPosition());
                if (contactGroup.kind == 3) {
                    this.menuState = 10;
                    this.chatRoomsMenu.show();
                }
                else if (contactGroup.kind == 0) {
                    if (contactGroup.childCount == 0) {
                        this.groupMenu.updateItem(0, -1, "Expand", (byte)2, null, -1);
                    }
                    else {
                        this.groupMenu.updateItem(0, -1, contactGroup.collapsed ? "Expand" : "Collapse", (byte)1, null, -1);
                    }
                    this.menuState = 2;
                    this.groupMenu.show();
                }
                else if (contactGroup.kind == 1) {
                    this.mainMenu.updateItem(0, -1, "Chat", (contactGroup.isOnline() && contactGroup.chatStatus != Contact.OFFLINE) ? (byte)1 : (byte)2, null, -1);
                    this.menuState = 1;
                    this.mainMenu.show();
                }
            }
            this.repaint();
            return;
        }
        if (command == this.unblockCommand) {
            // The selected entry's text is the name passed to setBlocked with false; the request
            // box takes the current overlay as its parent.
            this.showRequestScreen("Blocked", this.menuState, "Unblocking " + this.activeMenu.itemText(this.activeMenu.selected));
            this.connection.setBlocked(this.activeMenu.itemText(this.activeMenu.selected), false);
            return;
        }
        if (command == this.backCommand) {
            if (this.menuState > 0) {
                // Back on any box drops a credit-card or transfer confirmation, so the next
                // submit of that form asks again.
                if (MainCanvas.pendingAction == 45 || MainCanvas.pendingAction == 46) {
                    MainCanvas.pendingAction = 0;
                }
                // The contact, group, rooms and chat menus close. Sub-panels 3, 9, 25, 26 and 27
                // return to the selected row's menu. The group picker goes to its result, or
                // closes when that result is -1.
                switch (this.menuState) {
                    case 1:
                    case 2:
                    case 10:
                    case 29: {
                        this.menuState = 0;
                        break;
                    }
                    case 3:
                    case 9:
                    case 25:
                    case 26:
                    case 27: {
                        this.resolveMenuState();
                        break;
                    }
                    case 7: {
                        if (this.activeMenu.itemValue(this.activeMenu.size() - 1) > 3 || this.activeMenu.itemValue(this.activeMenu.size() - 1) == -1) {
                            this.buildRoomList();
                            break;
                        }
                        this.menuState = 10;
                        break;
                    }
                    case 8: {
                        this.menuState = ((this.pickGroupMenu.result == -1) ? 0 : this.pickGroupMenu.result);
                        break;
                    }
                    case 21: {
                        // A result of -1 on the error box means back to login, with screen 15 and
                        // the list selection reset. Otherwise the stored overlay is restored, and
                        // 7 or 29 is rebuilt. In mode 1 a failed sign-in moves the chain on. With
                        // serviceType 85, key 4 is stored as 0, serviceType becomes 86 and
                        // connectToServer runs again; after 87 fails, the list screen is shown.
                        if (this.errorMenu.result == -1) {
                            MainCanvas.screenState = 15;
                            ContactList.resetSelection();
                            this.menuState = 0;
                            break;
                        }
                        this.menuState = this.errorMenu.result;
                        if (this.errorMenu.result == 7) {
                            this.buildRoomList();
                        }
                        else if (this.errorMenu.result == 29) {
                            this.buildContactMenu();
                        }
                        if (this.mode == 1) {
                            if (this.serviceType == 85) {
                                this.serviceType = 86;
                                saveSetting(4, 0);
                                this.connectToServer();
                            }
                            else if (this.serviceType == 86) {
                                this.serviceType = 87;
                                saveSetting(5, 0);
                                this.connectToServer();
                            }
                            else {
                                saveSetting(7, 0);
                                MainCanvas.screenState = 10;
                                this.menuState = 0;
                            }
                        }
                        break;
                    }
                    case 22: {
                        // Back on a confirmation returns to its stored overlay. The IM menu (24)
                        // is rebuilt instead, so its Remove IM entry reflects the current setting
                        // flag.
                        if (this.confirmMenu.result == 24) {
                            this.buildIMMenu();
                            break;
                        }
                        this.menuState = this.confirmMenu.result;
                        break;
                    }
                    case 23: {
                        // Back on the request box restores its stored overlay, cancels the request
                        // in flight and closes the panel.
                        this.menuState = this.inviteMenu.result;
                        this.connection.cancelRequest();
                        this.inviteMenu.close();
                        break;
                    }
                    case 24: {
                        // Back on the IM menu shows the network list again in mode 2.
                        this.mode = 2;
                        this.activeMenu = new MenuPanel(this, 27, "IMs", 0);
                        this.activeMenu.addItem(-1, "MSN", (byte)1, null, -1);
                        this.activeMenu.addItem(-1, "Yahoo!", (byte)1, null, -1);
                        this.activeMenu.addItem(-1, "AIM", (byte)1, null, -1);
                        this.menuState = 27;
                        break;
                    }
                    case 30:
                    case 31:
                    case 32:
                    case 33:
                    case 35: {
                        this.buildContactMenu();
                        break;
                    }
                    case 34: {
                        this.menuState = 3;
                        break;
                    }
                }
            }
            else if (this.display.getCurrent() == this.textBox) {
                // Back from a text box follows the step it was on. Group name and SMS text input
                // return to the row's menu. The SMS number step goes back to the text step,
                // restoring the typed text from destination. The display-name step of an add goes
                // back to the mobile number. Steps 4, 6, 13 and 15 return to their forms.
                // Re-asking steps return early, and every other step brings the canvas back.
                switch (MainCanvas.pendingAction) {
                    case 0:
                    case 1: {
                        this.resolveMenuState();
                        break;
                    }
                    case 2: {
                        MainCanvas.pendingAction = 1;
                        this.showTextInput("SMS", (MainCanvas.destination != null) ? MainCanvas.destination : "", 160, 0);
                        return;
                    }
                    case 4: {
                        MainCanvas.screenState = 3;
                        break;
                    }
                    case 5: {
                        MainCanvas.pendingAction = 4;
                        this.showTextInput("Mobile Number", "", 320, TextField.PHONENUMBER);
                        return;
                    }
                    case 6: {
                        MainCanvas.screenState = 17;
                        break;
                    }
                    case 10: {
                        this.menuState = 2;
                        break;
                    }
                    case 13: {
                        MainCanvas.screenState = 41;
                        break;
                    }
                    case 15: {
                        MainCanvas.screenState = 40;
                        break;
                    }
                    case 38: {
                        this.buildContactMenu();
                        break;
                    }
                }
                this.display.setCurrent(this);
            }
            else if (this.menuState != -1 && MainCanvas.screenState != 14 && MainCanvas.screenState != 42 && MainCanvas.screenState != 30) {
                // Back on a form with no overlay, by screen. Add, call and invite (3, 17, 23)
                // return to the list with the row's menu open. Account forms (5, 20, 25) reopen
                // the account panel, and create and search (11, 34) reopen the room list. Details
                // (9) returns to the chat menu when a chat is selected. Setup (22) in mode 0
                // declines that network and continues login, and in mode 2 returns to the IM menu.
                // Card screens go to 25, transfer to 20, and resend to 41.
                switch (MainCanvas.screenState) {
                    case 3:
                    case 17:
                    case 23: {
                        this.resolveMenuState();
                        MainCanvas.screenState = 10;
                        break;
                    }
                    case 4: {
                        MainCanvas.screenState = ((this.chats.selectedTarget == -1) ? 3 : 6);
                        break;
                    }
                    case 5:
                    case 20:
                    case 25: {
                        MainCanvas.screenState = 10;
                        this.buildMyAccountMenu();
                        break;
                    }
                    case 9: {
                        if (this.chats.selectedTarget != -1) {
                            this.buildContactMenu();
                            break;
                        }
                        this.resolveMenuState();
                        MainCanvas.screenState = 10;
                        break;
                    }
                    case 11:
                    case 34: {
                        this.buildRoomList();
                        break;
                    }
                    case 13: {
                        MainCanvas.screenState = 42;
                        break;
                    }
                    case 22: {
                        if (this.mode == 0) {
                            switch (this.serviceType) {
                                case 85: {
                                    saveSetting(4, 0);
                                    break;
                                }
                                case 86: {
                                    saveSetting(5, 0);
                                    break;
                                }
                                case 87: {
                                    saveSetting(7, 0);
                                    break;
                                }
                            }
                            this.handleLoginResult(3);
                            break;
                        }
                        if (this.mode == 2) {
                            this.mode = 4;
                            MainCanvas.screenState = 10;
                            this.buildIMMenu();
                        }
                        break;
                    }
                    case 27:
                    case 29: {
                        MainCanvas.screenState = 25;
                        break;
                    }
                    case 38: {
                        MainCanvas.screenState = 20;
                        break;
                    }
                    case 40: {
                        MainCanvas.screenState = 41;
                        break;
                    }
                }
            }
            else {
                // Screens 14, 42 and 30, and menuState -1, go back to the login form with no
                // overlay.
                MainCanvas.screenState = 15;
                this.menuState = 0;
            }
            this.repaint();
            return;
        }
        if (command == this.selectCommand) {
            // Select acts only on an enabled item of the current overlay. Overlays with a fixed
            // meaning are matched by menuState, and the shared menus in the default branch are
            // matched by item text.
            final MenuPanel currentMenu = this.currentMenu();
            if (!currentMenu.isItemDisabled(currentMenu.selected)) {
                final String itemText = currentMenu.itemText(currentMenu.selected);
                switch (this.menuState) {
                    case 7: {
                        // Value -1 marks a room row: its name is stored as a recent room and a
                        // join request 703 is sent. Values 1 to 5 list rooms from the start, open
                        // the search form, open the create form, or step roomPage forward or back
                        // while keeping searchText; for example, from page 1, value 4 requests
                        // page 2.
                        if (this.activeMenu.itemValue(this.activeMenu.selected) != -1) {
                            if (this.activeMenu.itemValue(this.activeMenu.selected) == 1) {
                                this.searchText = null;
                                this.showRequestScreen("Rooms", 0, "Retrieving...");
                                this.connection.requestRooms(null, -1, null);
                            }
                            else if (this.activeMenu.itemValue(this.activeMenu.selected) == 2) {
                                MainCanvas.screenState = 34;
                                this.menuState = 0;
                            }
                            else if (this.activeMenu.itemValue(this.activeMenu.selected) == 3) {
                                this.searchText = null;
                                MainCanvas.screenState = 11;
                                this.menuState = 0;
                            }
                            else if (this.activeMenu.itemValue(this.activeMenu.selected) == 4) {
                                this.showRequestScreen("Rooms", 0, "Retrieving...");
                                this.connection.requestRooms(this.searchText, ++this.roomPage, null);
                            }
                            else if (this.activeMenu.itemValue(this.activeMenu.selected) == 5) {
                                this.showRequestScreen("Rooms", 0, "Retrieving...");
                                this.connection.requestRooms(this.searchText, --this.roomPage, null);
                            }
                            this.repaint();
                            return;
                        }
                        addRecentSender(this.activeMenu.itemText(this.activeMenu.selected));
                        this.showRequestScreen("Rooms", 7, "Join");
                        this.connection.sendStringRequest((short)703, this.activeMenu.itemText(this.activeMenu.selected));
                        return;
                    }
                    case 9: {
                        int presence = 1;
                        // Codes from Set Presence map to presence values: 10 to 1, 11 to 4, 12 to
                        // 3 and 14 to Contact.OFFLINE. Any other code sends the default 1.
                        switch (this.activeMenu.itemCode(this.activeMenu.selected)) {
                            case 10: {
                                presence = 1;
                                break;
                            }
                            case 11: {
                                presence = 4;
                                break;
                            }
                            case 12: {
                                presence = 3;
                                break;
                            }
                            case 14: {
                                presence = Contact.OFFLINE;
                                break;
                            }
                        }
                        this.showRequestScreen("Presence", 0, "Presence...");
                        this.connection.setPresence(presence);
                        return;
                    }
                    case 25: {
                        if (this.activeMenu.itemText(this.activeMenu.selected).equals("chat")) {
                            this.chats.startChat(this.contact, 1, 1);
                        }
                        else if (this.activeMenu.itemText(this.activeMenu.selected).equals("chat")) {
                            this.chats.startChat(this.contact, 4, 1);
                        }
                        else if (this.activeMenu.itemText(this.activeMenu.selected).equals("Yahoo! chat")) {
                            this.chats.startChat(this.contact, 6, 1);
                        }
                        else if (this.activeMenu.itemText(this.activeMenu.selected).equals("chat")) {
                            this.chats.startChat(this.contact, 5, 1);
                        }
                        this.repaint();
                        return;
                    }
                    case 27: {
                        // Choosing a network sets serviceType, and buildIMMenu then builds that
                        // network's menu.
                        if (this.activeMenu.itemText(this.activeMenu.selected).equals("MSN")) {
                            this.serviceType = 85;
                        }
                        else if (this.activeMenu.itemText(this.activeMenu.selected).equals("Yahoo!")) {
                            this.serviceType = 86;
                        }
                        else if (this.activeMenu.itemText(this.activeMenu.selected).equals("AIM")) {
                            this.serviceType = 87;
                        }
                        this.buildIMMenu();
                        this.repaint();
                        return;
                    }
                    case 29: {
                        // List Users, Private and Kick User all send request 707 for the room id;
                        // pendingAction 40, 41 or 39 records which of the three asked.
                        if (this.activeMenu.itemText(this.activeMenu.selected).equals("List Users")) {
                            MainCanvas.pendingAction = 40;
                            this.showRequestScreen("List Users", this.menuState, "Listing");
                            this.connection.sendStringRequest((short)707, this.chats.targetFor(this.chats.selectedTarget).targetId);
                        }
                        else if (this.activeMenu.itemText(this.activeMenu.selected).equals("Invite")) {
                            this.activeMenu = new MenuPanel(this, 32, "Invite", 0);
                            // Invite lists contacts of kind 1 that have a username, are not
                            // offline and are not the stored account name accounts[0], reading the
                            // list under its lock. With none found, a warning box returns to
                            // overlay 29.
                            synchronized (this.contacts) {
                                for (int i = 0; i < this.contacts.count; ++i) {
                                    if (ContactList.groupAt(i).kind == 1 && ContactList.groupAt(i).username != null && ContactList.groupAt(i).status != Contact.OFFLINE && !ContactList.groupAt(i).username.equals(ConnectionManager.accounts[0])) {
                                        this.activeMenu.addItem(-1, ContactList.groupAt(i).username, (byte)1, null, -1);
                                    }
                                }
                            }
                            if (this.activeMenu.size() == 0) {
                                this.showInfoScreen("None of your contacts are online.", MainCanvas.pendingAction, "Warning", 29, MainCanvas.screenState, 21);
                            }
                            else {
                                this.menuState = 32;
                            }
                        }
                        else if (this.activeMenu.itemText(this.activeMenu.selected).equals("Private")) {
                            MainCanvas.pendingAction = 41;
                            this.showRequestScreen("Private", 29, "Retrieving...");
                            this.connection.sendStringRequest((short)707, this.chats.targetFor(this.chats.selectedTarget).targetId);
                        }
                        else if (this.activeMenu.itemText(this.activeMenu.selected).equals("Kick User")) {
                            MainCanvas.pendingAction = 39;
                            this.showRequestScreen("Kick User", 29, "Retrieving...");
                            this.connection.sendStringRequest((short)707, this.chats.targetFor(this.chats.selectedTarget).targetId);
                        }
                        else if (this.activeMenu.itemText(this.activeMenu.selected).equals("Leave Room")) {
                            this.showRequestScreen("Leave Room", 0, "Processing...");
                            this.connection.sendStringRequest((short)704, this.chats.targetFor(this.chats.selectedTarget).targetId);
                        }
                        else if (this.activeMenu.itemText(this.activeMenu.selected).equals("Add to Contact List")) {
                            // Without a username, the target's users are fetched first with
                            // request 754 and pendingAction 42; Select on overlay 35 then fills
                            // the add form with the chosen name. With a username, the add form
                            // opens at once with it filled in.
                            if (this.chats.targetFor(this.chats.selectedTarget).username() == null) {
                                MainCanvas.pendingAction = 42;
                                this.showRequestScreen("Group Chat", 0, "Retrieving...");
                                this.connection.sendStringRequest((short)754, this.chats.targetFor(this.chats.selectedTarget).targetId);
                            }
                            else {
                                this.currentForm = new FormPanel(this, "Add mig33 contact", 4, this.chats.targetFor(this.chats.selectedTarget).username());
                                MainCanvas.screenState = 4;
                                this.menuState = 0;
                            }
                        }
                        else if (this.activeMenu.itemText(this.activeMenu.selected).equals("Block User")) {
                            // Blocking asks first: the confirmation carries pendingAction 35, and
                            // Continue on it calls setBlocked with true and returns to overlay 29.
                            MainCanvas.pendingAction = 35;
                            this.confirmMenu = new MenuPanel(this, 22, "Block User", this.menuState);
                            this.confirmMenu.setText("Are you sure you would like to block " + this.chats.targetFor(this.chats.selectedTarget).username() + " ?");
                            this.menuState = 22;
                        }
                        else if (this.activeMenu.itemText(this.activeMenu.selected).equals("Close")) {
                            // Close on a role-2 target sends request 753 and waits for the reply;
                            // any other target is closed locally and the overlay dropped.
                            if (this.chats.targetFor(this.chats.selectedTarget).role == 2) {
                                this.showRequestScreen("Leave Room", 0, "Leaving");
                                this.connection.sendStringRequest((short)753, this.chats.targetFor(this.chats.selectedTarget).targetId);
                            }
                            else {
                                this.chats.close();
                                this.menuState = 0;
                            }
                        }
                        this.repaint();
                        return;
                    }
                    case 30: {
                        this.showRequestScreen("Kick User", 0, "Request...");
                        this.connection.kickUser(this.activeMenu.itemText(this.activeMenu.selected), this.chats.targetFor(this.chats.selectedTarget).targetId);
                        return;
                    }
                    case 31: {
                        // Item 0 of overlay 31 asks for a username with pendingAction 38. Any
                        // other item starts a protocol-1 chat with a contact made from that
                        // entry's text.
                        if (this.activeMenu.selected == 0) {
                            MainCanvas.pendingAction = 38;
                            this.showTextInput("Enter Username", "", 320, TextField.ANY);
                            return;
                        }
                        final Contact contact = new Contact(this.activeMenu.itemText(this.activeMenu.selected), 1, 1, 0);
                        contact.setField(Contact.USERNAME, this.activeMenu.itemText(this.activeMenu.selected));
                        this.chats.startChat(contact, 1, 1);
                        this.menuState = 0;
                        this.repaint();
                        return;
                    }
                    case 32: {
                        this.showRequestScreen("Invite", this.menuState, "Inviting user...");
                        // When the target has a room id, null goes as the username and the room id
                        // is sent; otherwise the target's username goes with a null room id.
                        this.connection.inviteUser((this.chats.targetFor(this.chats.selectedTarget).targetId != null) ? null : this.chats.targetFor(this.chats.selectedTarget).username(), this.activeMenu.itemText(this.activeMenu.selected), this.chats.targetFor(this.chats.selectedTarget).targetId);
                        return;
                    }
                    case 35: {
                        if (MainCanvas.pendingAction == 42) {
                            this.currentForm = new FormPanel(this, "Add mig33 contact", 4, this.activeMenu.itemText(this.activeMenu.selected));
                            MainCanvas.screenState = 4;
                            this.menuState = 0;
                        }
                        this.repaint();
                        return;
                    }
                    default: {
                        if (itemText.compareTo("Chat") == 0) {
                            int protocol = 1;
                            this.contact = ContactList.groupAt(ContactList.selectedPosition());
                            this.activeMenu = new MenuPanel(this, 25, "Chat", this.menuState);
                            // Builds a chooser of the networks the contact can be reached on.
                            // protocol ends as the protocol of the last entry added, so with a
                            // single entry that network is used directly. With no entries,
                            // protocol stays 1.
                            if (this.contact.username != null && this.contact.status != Contact.OFFLINE) {
                                this.activeMenu.addItem(-1, "chat", (byte)1, null, -1);
                            }
                            if (MainCanvas.msnEnabled && this.contact.msnId != null && this.contact.msnStatus != Contact.OFFLINE) {
                                this.activeMenu.addItem(-1, "chat", (byte)1, null, -1);
                                protocol = 4;
                            }
                            if (MainCanvas.yahooEnabled && this.contact.yahooId != null && this.contact.yahooStatus != Contact.OFFLINE) {
                                this.activeMenu.addItem(-1, "Yahoo! chat", (byte)1, null, -1);
                                protocol = 6;
                            }
                            if (MainCanvas.aimEnabled && this.contact.aimId != null && this.contact.aimStatus != Contact.OFFLINE) {
                                this.activeMenu.addItem(-1, "chat", (byte)1, null, -1);
                                protocol = 5;
                            }
                            if (this.activeMenu.size() > 1) {
                                this.menuState = 25;
                            }
                            else {
                                this.chats.startChat(this.contact, protocol, 1);
                            }
                            this.repaint();
                            return;
                        }
                        if (itemText.compareTo("View Details") == 0) {
                            this.contact = ContactList.groupAt(ContactList.selectedPosition());
                            this.currentForm = new FormPanel(this, "Details", 9, null);
                            // Each text field (type 0) of the new details form is matched by label
                            // and filled from the contact at the selected row; labels with no
                            // match keep what the form was built with.
                            for (int j = 0; j < this.currentForm.itemCount(); ++j) {
                                if (this.currentForm.getItemType(j) == 0) {
                                    if (this.currentForm.getLabel(j).compareTo("Display Name") == 0) {
                                        this.currentForm.setValue(j, this.contact.displayName);
                                    }
                                    else if (this.currentForm.getLabel(j).compareTo("Username") == 0 && this.contact.username != null) {
                                        this.currentForm.setValue(j, this.contact.username);
                                    }
                                    else if (this.currentForm.getLabel(j).compareTo("Mobile Number") == 0) {
                                        this.currentForm.setValue(j, this.contact.mobile);
                                    }
                                    else if (this.currentForm.getLabel(j).compareTo("Username") == 0) {
                                        this.currentForm.setValue(j, this.contact.msnId);
                                    }
                                    else if (this.currentForm.getLabel(j).compareTo("Yahoo! ID") == 0) {
                                        this.currentForm.setValue(j, this.contact.yahooId);
                                    }
                                    else if (this.currentForm.getLabel(j).compareTo("Username") == 0) {
                                        this.currentForm.setValue(j, this.contact.aimId);
                                    }
                                }
                            }
                            MainCanvas.screenState = 9;
                            this.menuState = 0;
                            this.repaint();
                            return;
                        }
                        if (itemText.compareTo("Sign In") == 0) {
                            // Sign In and Sign Out map serviceType 85, 86 and anything else to
                            // protocol codes 2, 4 and 3. Sign-out sends request 302 with -1 and
                            // false, where sign-in sends 206 with 1 and showOffline.
                            this.showRequestScreen("...", this.menuState, "Connecting to " + this.getNetworkName());
                            this.connection.sendImRequest((short)206, (this.serviceType == 85) ? 2 : ((this.serviceType == 86) ? 4 : 3), 1, MainCanvas.showOffline);
                            return;
                        }
                        if (itemText.compareTo("Sign Out") == 0) {
                            this.showRequestScreen("Disconnect", this.menuState, "Disconnecting from " + this.getNetworkName());
                            this.connection.sendImRequest((short)302, (this.serviceType == 85) ? 2 : ((this.serviceType == 86) ? 4 : 3), -1, false);
                            return;
                        }
                        if (itemText.compareTo("Add/Edit IM") == 0) {
                            this.mode = 2;
                            // Without account data, the fields are fetched first with request 905
                            // while mode stays 2. With data, the setup form opens filled from that
                            // network's two fields, with a null field passed as an empty string.
                            if (this.account == null) {
                                this.showRequestScreen("IM Details", this.menuState, "Retrieving...");
                                this.connection.sendSimpleRequest((short)905);
                                return;
                            }
                            if (this.serviceType == 85) {
                                this.currentForm = new FormPanel(this, "Setup", 22, "MSN");
                                this.currentForm.setCredentials((this.account.getString(15) != null) ? this.account.getString(15) : "", (this.account.getString(16) != null) ? this.account.getString(16) : "");
                            }
                            else if (this.serviceType == 86) {
                                this.currentForm = new FormPanel(this, "Yahoo! Setup", 22, "Yahoo!");
                                this.currentForm.setCredentials((this.account.getString(18) != null) ? this.account.getString(18) : "", (this.account.getString(19) != null) ? this.account.getString(19) : "");
                            }
                            else if (this.serviceType == 87) {
                                this.currentForm = new FormPanel(this, "Setup", 22, "AIM");
                                this.currentForm.setCredentials((this.account.getString(21) != null) ? this.account.getString(21) : "", (this.account.getString(22) != null) ? this.account.getString(22) : "");
                            }
                            MainCanvas.screenState = 22;
                            this.menuState = 0;
                            this.repaint();
                            return;
                        }
                        if (itemText.compareTo("Open Chat Rooms") == 0) {
                            this.searchText = null;
                            // The room list is cleared and fetched again, passing the recent room
                            // names from listRecentSenders.
                            this.rooms.removeAllElements();
                            this.showRequestScreen("Rooms", 0, "Retrieving...");
                            this.connection.requestRooms(null, -1, listRecentSenders());
                            return;
                        }
                        if (itemText.compareTo("Expand") == 0) {
                            // Expanding and collapsing change the shared contact list, so both run
                            // under its lock; collapsing also calls ContactList.refresh(true).
                            synchronized (this.contacts) {
                                this.contacts.setCollapsed(false, ContactList.selectedPosition());
                            }
                            this.menuState = 0;
                            this.repaint();
                            return;
                        }
                        if (itemText.compareTo("Collapse") == 0) {
                            synchronized (this.contacts) {
                                this.contacts.setCollapsed(true, ContactList.selectedPosition());
                                ContactList.refresh(true);
                            }
                            this.menuState = 0;
                            this.repaint();
                            return;
                        }
                        if (itemText.compareTo("Delete Contact") == 0) {
                            MainCanvas.pendingAction = 21;
                            this.contact = ContactList.groupAt(ContactList.selectedPosition());
                            this.confirmMenu = new MenuPanel(this, 22, "Delete?", this.menuState);
                            // The message gains an extra sentence when the contact has either of
                            // the two external ids checked here.
                            this.confirmMenu.setText("delete \"" + this.contact.displayName + "\" from your contact list." + ((this.contact.msnId == null && this.contact.yahooId == null) ? "" : "This will also delete this contact from your desktop IM."));
                            this.menuState = 22;
                            this.repaint();
                            return;
                        }
                        if (itemText.compareTo("Delete Group") == 0) {
                            this.group = ContactList.groupAt(ContactList.selectedPosition());
                            // A group can be deleted only when it has no children and is not the
                            // only group; otherwise a warning box returns to overlay 2.
                            if (this.group.childCount == 0) {
                                if (this.contacts.groupList().size() > 1) {
                                    MainCanvas.pendingAction = 22;
                                    this.confirmMenu = new MenuPanel(this, 22, "Delete?", this.menuState);
                                    this.confirmMenu.setText("delete \"" + this.group.groupName + "\" from your contact list.");
                                    this.menuState = 22;
                                }
                                else {
                                    this.showInfoScreen(".", MainCanvas.pendingAction, "Warning", 2, MainCanvas.screenState, 21);
                                }
                            }
                            else {
                                this.showInfoScreen("Group must be empty.", MainCanvas.pendingAction, "Warning", 2, MainCanvas.screenState, 21);
                            }
                            this.repaint();
                            return;
                        }
                        if (itemText.compareTo("Exit") == 0) {
                            this.showRequestScreen("Logout", 0, "out...");
                            this.connection.sendSimpleRequest((short)300);
                            return;
                        }
                        if (itemText.compareTo("About") == 0) {
                            MainCanvas.screenState = 1;
                            this.menuState = 0;
                            this.repaint();
                            return;
                        }
                        if (itemText.compareTo("Make Call") == 0) {
                            if (MainCanvas.connected) {
                                // On a connected session the call form opens with the origin
                                // number filled in. The destination is filled from the selected
                                // row when it is a contact with a mobile number.
                                boolean numberSet = false;
                                MainCanvas.screenState = 17;
                                this.menuState = 0;
                                this.currentForm = new FormPanel(this, "Make Call", 17, null);
                                final Contact row = ContactList.groupAt(ContactList.selectedPosition());
                                for (int k = 0; k < this.currentForm.itemCount(); ++k) {
                                    if (this.currentForm.getItemType(k) == 0) {
                                        if (this.currentForm.getLabel(k) != null && this.currentForm.getLabel(k).equals("Destination Number")) {
                                            if (row.kind == 1 && row.mobile != null) {
                                                this.currentForm.setValue(k, row.mobile);
                                                numberSet = true;
                                            }
                                        }
                                        else if (this.currentForm.getLabel(k) != null && this.currentForm.getLabel(k).equals("Origin Number")) {
                                            this.currentForm.setValue(k, MainCanvas.originNumber);
                                            // numberSet is set only when the destination item is
                                            // met earlier in the form. So the destination must
                                            // come before the origin for the selection to jump,
                                            // and the inner loop moves k, which the outer loop
                                            // then continues from.
                                            if (numberSet) {
                                                // Move the selection forward to the next button item.
                                                for (; this.currentForm.getItemType(k) != 5; ++k) {}
                                                this.currentForm.scrollToItem(k);
                                            }
                                        }
                                    }
                                }
                            }
                            else {
                                // Without a connection, a confirmation with pendingAction 23 is
                                // shown, and Continue on it goes to screen 41. addToContacts marks
                                // that a menu, not login, sent the user there.
                                MainCanvas.addToContacts = true;
                                this.confirmMenu = new MenuPanel(this, 22, "Info", this.menuState);
                                this.confirmMenu.setText(".");
                                this.menuState = 22;
                                MainCanvas.pendingAction = 23;
                            }
                            this.repaint();
                            return;
                        }
                        if (itemText.compareTo("Add Contact") == 0) {
                            MainCanvas.screenState = 3;
                            this.menuState = 0;
                            this.repaint();
                            return;
                        }
                        if (itemText.compareTo("Invite") == 0) {
                            MainCanvas.screenState = 23;
                            this.menuState = 0;
                            this.repaint();
                            return;
                        }
                        if (itemText.compareTo("Add Group") == 0 || itemText.compareTo("Rename Group") == 0) {
                            // Add Group uses pendingAction 0, and Rename Group uses 10 and
                            // remembers the row's group. Both continue in the text box, whose
                            // Continue sends the request only for a non-empty name.
                            if (itemText.compareTo("Add Group") == 0) {
                                MainCanvas.pendingAction = 0;
                            }
                            else if (itemText.compareTo("Rename Group") == 0) {
                                MainCanvas.pendingAction = 10;
                                this.group = ContactList.groupAt(ContactList.selectedPosition());
                            }
                            this.menuState = 0;
                            this.showTextInput(itemText.equals("Add Group") ? "Group Name" : "New Group", "", 320, TextField.ANY);
                            return;
                        }
                        if (itemText.compareTo("Send SMS") == 0) {
                            if (MainCanvas.connected) {
                                // SMS starts with pendingAction 1. The selected row is kept as
                                // contact only when it is a contact, so its mobile number can fill
                                // the number step.
                                MainCanvas.pendingAction = 1;
                                this.contact = null;
                                this.group = null;
                                if (ContactList.groupAt(ContactList.selectedPosition()).kind == 1) {
                                    this.contact = ContactList.groupAt(ContactList.selectedPosition());
                                }
                                this.menuState = 0;
                                this.showTextInput("SMS", "", 160, 0);
                            }
                            else {
                                MainCanvas.addToContacts = true;
                                MainCanvas.pendingAction = 23;
                                this.confirmMenu = new MenuPanel(this, 22, "Info", this.menuState);
                                this.confirmMenu.setText(".");
                                this.menuState = 22;
                                this.repaint();
                            }
                            return;
                        }
                        if (itemText.compareTo("Settings") == 0) {
                            this.menuState = 3;
                            // The connection row (item 3) is relabelled from Main.connectionMode
                            // each time Settings opens, showing HTTP or TCP.
                            this.settingsMenu.show();
                            this.settingsMenu.updateItem(3, -1, "Current Conn.", (byte)2, (Main.connectionMode == Main.HTTP) ? "HTTP" : "TCP", -1);
                            this.repaint();
                            return;
                        }
                        if (itemText.compareTo("Move to Group") == 0) {
                            this.contact = ContactList.groupAt(ContactList.selectedPosition());
                            this.buildGroupMenu("Add to Group", this.menuState);
                            this.menuState = 8;
                            this.repaint();
                            return;
                        }
                        if (itemText.compareTo("Set Presence") == 0) {
                            this.activeMenu = new MenuPanel(this, 9, "Presence", 0);
                            this.activeMenu.addItem(10, "Online", (byte)1, null, -1);
                            this.activeMenu.addItem(11, "Away", (byte)1, null, -1);
                            this.activeMenu.addItem(12, "Busy", (byte)1, null, -1);
                            this.activeMenu.addItem(14, "Appear Offline", (byte)1, null, -1);
                            this.menuState = 9;
                            this.repaint();
                            return;
                        }
                        if (itemText.compareTo("Other IM") == 0) {
                            this.activeMenu = new MenuPanel(this, 27, "IMs", 0);
                            this.activeMenu.addItem(-1, "MSN", (byte)1, null, -1);
                            this.activeMenu.addItem(-1, "Yahoo!", (byte)1, null, -1);
                            this.activeMenu.addItem(-1, "AIM", (byte)1, null, -1);
                            this.menuState = 27;
                            this.repaint();
                            return;
                        }
                        if (itemText.compareTo("Save") == 0) {
                            // Save toggles between 1 and 0. Sound toggles between 1 and 2, and
                            // only 1 shows ON: stored 1 saves 2 and shows OFF, and stored 2 saves
                            // 1 and shows ON. Each toggle reads the store again to label the row.
                            // It relies on record 1 already existing from the constructor's reads.
                            saveSetting(1, (loadSetting(1) == 1) ? 0 : 1);
                            this.settingsMenu.updateItem(0, -1, "Save", (byte)1, (loadSetting(1) == 1) ? "ON" : "OFF", -1);
                            this.menuState = 3;
                            this.repaint();
                            return;
                        }
                        if (itemText.compareTo("Sound") == 0) {
                            saveSetting(2, (loadSetting(2) == 1) ? 2 : 1);
                            this.settingsMenu.updateItem(1, -1, "Sound", (byte)1, (loadSetting(2) == 1) ? "ON" : "OFF", -1);
                            this.menuState = 3;
                            this.repaint();
                            return;
                        }
                        if (itemText.compareTo("My Account") == 0) {
                            this.buildMyAccountMenu();
                            this.repaint();
                            return;
                        }
                        if (itemText.compareTo("My Balance") == 0) {
                            this.showRequestScreen("Balance", this.menuState, "Retrieving...");
                            this.connection.sendSimpleRequest((short)901);
                            return;
                        }
                        if (itemText.compareTo("Change Password") == 0) {
                            MainCanvas.screenState = 5;
                            this.menuState = 0;
                            this.repaint();
                            return;
                        }
                        if (itemText.compareTo("Recharge") == 0) {
                            MainCanvas.screenState = 25;
                            this.menuState = 0;
                            this.repaint();
                            return;
                        }
                        if (itemText.compareTo("Remove IM") == 0) {
                            MainCanvas.pendingAction = 30;
                            // The removal confirmation carries pendingAction 30 and parent 24, so
                            // Back on it reopens the IM menu.
                            this.confirmMenu = new MenuPanel(this, 22, "Remove IM", 24);
                            this.confirmMenu.setText("Removing " + this.getNetworkName() + " IM will remove all " + this.getNetworkName() + " contacts as well as your login details for that messenger.");
                            this.menuState = 22;
                            this.repaint();
                            return;
                        }
                        if (itemText.compareTo("Blocked") == 0) {
                            this.showRequestScreen("Blocked", this.menuState, "Retrieving...");
                            this.connection.requestBlockedList();
                            return;
                        }
                        break;
                    }
                }
            }
        }
        else if (command == this.writeCommand) {
            // Write opens a fresh text box with Send and Back and pendingAction 7; Send is handled
            // together with Continue below.
            MainCanvas.pendingAction = 7;
            this.menuState = 0;
            this.textBox = new TextBox("", "", 320, TextField.ANY);
            this.textBox.addCommand(this.sendCommand);
            this.textBox.addCommand(this.backCommand);
            this.textBox.setCommandListener(this);
            this.textBox.setTitle("Write Message:");
            this.display.setCurrent(this.textBox);
            this.activeCommand = this.sendCommand;
        }
        else if (command == this.finishCommand) {
            // Finish reads the picked group's value for each flow. Screen 3 adds by mobile number:
            // the text box still holds the display name and destination the number. Screen 10
            // moves the remembered contact. Screen 4 adds the username in destination. Screen 8
            // accepts the head request with the two stored checkbox choices.
            if (MainCanvas.screenState == 3) {
                if (this.currentForm.getLabel(this.currentForm.selectedIndex).equals("Mobile Number")) {
                    this.showRequestScreen("Add Contact", 8, "Processing...");
                    this.connection.addContact(this.textBox.getString(), MainCanvas.destination, null, null, null, null, this.pickGroupMenu.itemValue(this.pickGroupMenu.selected), false);
                }
            }
            else if (MainCanvas.screenState == 10) {
                this.showRequestScreen("Move to Group", 8, "Processing...");
                this.connection.moveContact(this.contact.contactId, this.pickGroupMenu.itemValue(this.pickGroupMenu.selected));
            }
            else if (MainCanvas.screenState == 4) {
                this.showRequestScreen("Add Contact", 0, "Processing...");
                this.connection.addContact(null, null, MainCanvas.destination, null, null, null, this.pickGroupMenu.itemValue(this.pickGroupMenu.selected), MainCanvas.addToContacts);
            }
            else if (MainCanvas.screenState == 8) {
                this.showRequestScreen("Accept Contact", 0, "Processing...");
                this.connection.acceptContact(this.pendingRequests.firstElement().toString(), MainCanvas.addToContacts, MainCanvas.shareMobile, this.pickGroupMenu.itemValue(this.pickGroupMenu.selected));
            }
        }
        else if (command == this.continueCommand || command == this.sendCommand) {
            if (this.menuState > 0) {
                // Continue on an overlay goes by pendingAction. 12, 16, 26 and 44 just close it,
                // and 12 also goes to login. 14 clears the announcement and resumes login at stage
                // 3, and 20 resumes it at stage 1.
                switch (MainCanvas.pendingAction) {
                    case 12:
                    case 16:
                    case 26:
                    case 44: {
                        this.menuState = 0;
                        if (MainCanvas.pendingAction == 12) {
                            MainCanvas.screenState = 15;
                        }
                        break;
                    }
                    case 14: {
                        MainCanvas.announcement = null;
                        this.menuState = 0;
                        MainCanvas.pendingAction = 0;
                        this.handleLoginResult(3);
                        break;
                    }
                    case 15: {
                        if (this.textBox.getString() != null && this.textBox.getString().length() > 0) {
                            this.trimTrailingNull();
                            this.showRequestScreen("Resend", 0, "Request...");
                            this.connection.sendStringRequest((short)205, this.textBox.getString());
                        }
                        return;
                    }
                    case 18: {
                        // With addToContacts false, login resumes at stage 1. When a menu sent the
                        // user here, the flag is reset and the list screen returns.
                        if (!MainCanvas.addToContacts) {
                            this.handleLoginResult(1);
                            break;
                        }
                        MainCanvas.addToContacts = false;
                        MainCanvas.screenState = 10;
                        this.menuState = 0;
                        break;
                    }
                    case 19: {
                        this.menuState = 3;
                        break;
                    }
                    case 20: {
                        this.handleLoginResult(1);
                        break;
                    }
                    case 21: {
                        this.showRequestScreen("Delete Contact", 0, "Processing...");
                        this.connection.deleteById((short)406, this.contact.contactId);
                        return;
                    }
                    case 22: {
                        this.showRequestScreen("Delete Group", 0, "Processing...");
                        this.connection.deleteById((short)409, this.group.groupId);
                        return;
                    }
                    case 23: {
                        MainCanvas.screenState = 41;
                        this.menuState = 0;
                        break;
                    }
                    case 29: {
                        this.showRequestScreen("Make Call", 0, "Request...");
                        this.connection.makeCall(MainCanvas.destination, MainCanvas.origin, 0);
                        break;
                    }
                    case 30: {
                        // Removal sets mode 3, writes empty strings into that network's two login
                        // fields in account, and sends the account data.
                        this.mode = 3;
                        if (this.account == null) {
                            this.account = new AccountRecord((short)906);
                        }
                        if (this.serviceType == 85) {
                            this.showRequestScreen("Remove IM", this.menuState, "Removing");
                            this.account.add(new RecordField(15, ""));
                            this.account.add(new RecordField(16, ""));
                        }
                        else if (this.serviceType == 86) {
                            this.showRequestScreen("Remove IM", this.menuState, "Removing");
                            this.account.add(new RecordField(18, ""));
                            this.account.add(new RecordField(19, ""));
                        }
                        else if (this.serviceType == 87) {
                            this.showRequestScreen("Remove IM", this.menuState, "Removing");
                            this.account.add(new RecordField(21, ""));
                            this.account.add(new RecordField(22, ""));
                        }
                        this.connection.saveImDetails();
                        break;
                    }
                    case 34: {
                        this.buildMyAccountMenu();
                        break;
                    }
                    case 35: {
                        this.showRequestScreen("Block User", 29, "Processing...");
                        this.connection.setBlocked(this.chats.targetFor(this.chats.selectedTarget).username(), true);
                        break;
                    }
                    case 38: {
                        if (this.textBox.getString() != null && this.textBox.getString().length() > 0) {
                            final Contact contact = new Contact(this.textBox.getString().toLowerCase(), 1, 1, 0);
                            contact.setField(Contact.USERNAME, this.textBox.getString().toLowerCase());
                            this.chats.startChat(contact, 1, 1);
                            this.display.setCurrent(this);
                        }
                        break;
                    }
                    case 43: {
                        this.menuState = this.infoMenu.result;
                        break;
                    }
                    // Continue on a card or transfer confirmation clears the overlay and runs
                    // Continue again. With no overlay that reaches the form branch, which finds
                    // pendingAction still 45 or 46 and sends the real request.
                    case 45:
                    case 46: {
                        this.menuState = 0;
                        this.commandAction(this.continueCommand, this);
                        break;
                    }
                }
                this.repaint();
                return;
            }
            // A text box's Continue or Send goes by pendingAction. Steps that open another text
            // box or send a request return at once, and the rest bring the canvas back and
            // repaint.
            if (this.display.getCurrent() == this.textBox) {
                switch (MainCanvas.pendingAction) {
                    case 0:
                    case 10: {
                        // An empty name leaves the text box open without sending anything.
                        if (this.textBox.getString() != null && this.textBox.getString().length() > 0) {
                            if (MainCanvas.pendingAction == 0) {
                                this.showRequestScreen("Add Group", 0, "Processing...");
                                this.connection.addGroup(this.textBox.getString());
                                return;
                            }
                            if (MainCanvas.pendingAction == 10) {
                                this.showRequestScreen("Update", 0, "Processing...");
                                this.connection.renameGroup(this.textBox.getString(), this.group.groupId);
                            }
                        }
                        return;
                    }
                    case 1: {
                        // Step 1 keeps the message text in destination and asks for the number,
                        // filled in with the contact's mobile when known. Step 2 trims a trailing
                        // '\0' and sends the text in destination to the typed number.
                        MainCanvas.destination = this.textBox.getString();
                        MainCanvas.pendingAction = 2;
                        this.showTextInput("Mobile Number", (this.contact != null && this.contact.mobile != null) ? this.contact.mobile : "", 320, TextField.PHONENUMBER);
                        return;
                    }
                    case 2: {
                        if (this.textBox.getString() != null && this.textBox.getString().length() > 0) {
                            this.trimTrailingNull();
                            this.showRequestScreen("SMS", 0, "Sending..");
                            this.connection.sendMessage((short)2, this.textBox.getString(), -1, MainCanvas.destination);
                        }
                        return;
                    }
                    case 4: {
                        // An empty number keeps the box open. Otherwise the number is stored in
                        // destination and the display name is asked for with pendingAction 5.
                        if (this.textBox.getString().length() > 0) {
                            this.trimTrailingNull();
                            MainCanvas.destination = this.textBox.getString();
                            MainCanvas.pendingAction = 5;
                            this.showTextInput("Display Name", "", 320, TextField.ANY);
                        }
                        return;
                    }
                    case 5: {
                        // With more than one group the picker opens and Finish completes the add;
                        // with a single group the contact goes straight into it.
                        if (this.buildGroupMenu("Add to Group", this.menuState) > 1) {
                            this.menuState = 8;
                            break;
                        }
                        this.showRequestScreen("Add Contact", 0, "Processing...");
                        this.connection.addContact(this.textBox.getString(), MainCanvas.destination, null, null, null, null, this.pickGroupMenu.itemValue(0), false);
                        return;
                    }
                    case 6:
                    case 8:
                    case 9:
                    case 11:
                    case 15:
                    case 24:
                    case 25:
                    case 27: {
                        // Field edits write back to the form's selected item. A box titled
                        // Username is lower-cased, and other values first lose a trailing '\0'
                        // when the box is a phone-number box.
                        if (this.textBox.getTitle().equals("Username")) {
                            this.currentForm.setValue(this.currentForm.selectedIndex, this.textBox.getString().toLowerCase());
                            break;
                        }
                        this.trimTrailingNull();
                        this.currentForm.setValue(this.currentForm.selectedIndex, this.textBox.getString());
                        break;
                    }
                    case 7: {
                        // A message that is blank after trimming leaves the box open. Otherwise it
                        // is added to the target's history under accounts[0] and sent by the first
                        // route that applies: a room id, then a slot with the id for the target's
                        // protocol, then a plain username. A target with none of these keeps the
                        // message only locally.
                        final String text = this.textBox.getString().trim();
                        if (text.length() > 0) {
                            synchronized (this.chats) {
                                final ProtocolTarget target = this.chats.targetFor(this.chats.selectedTarget);
                                target.addMessage(0, ConnectionManager.accounts[0], text);
                                if (target.targetId != null) {
                                    this.connection.sendRoomMessage((short)target.protocol, target.targetId, text, target.role);
                                }
                                else if (target.slot() != -1) {
                                    String recipient = null;
                                    switch (target.protocol) {
                                        case 1: {
                                            recipient = target.username();
                                            break;
                                        }
                                        case 4: {
                                            recipient = target.msnId();
                                            break;
                                        }
                                        case 5: {
                                            recipient = target.aimId();
                                            break;
                                        }
                                        case 6: {
                                            recipient = target.yahooId();
                                            break;
                                        }
                                    }
                                    this.connection.sendMessage((short)target.protocol, recipient, target.slot(), text);
                                }
                                else if (target.username() != null) {
                                    this.connection.sendMessage((short)target.protocol, target.username(), -1, text);
                                }
                            }
                            MainCanvas.screenState = 6;
                            break;
                        }
                        return;
                    }
                    case 13: {
                        // A non-empty code is sent as request 204; an empty one just returns to
                        // the canvas.
                        if (this.textBox.getString() != null && this.textBox.getString().length() > 0) {
                            this.showRequestScreen("Activate Account", 0, "Processing...");
                            this.connection.sendStringRequest((short)204, this.textBox.getString());
                        }
                        break;
                    }
                    case 31: {
                        // The selected form label decides which external id the trimmed text is
                        // added as; the other id arguments stay null and the group is -1.
                        if (this.textBox.getString() != null && this.textBox.getString().length() > 0) {
                            if (this.currentForm.getLabel(this.currentForm.selectedIndex).equals("MSN")) {
                                this.showRequestScreen("Add Contact", 0, "Processing...");
                                this.connection.addContact(null, null, null, null, this.textBox.getString().trim(), null, -1, false);
                            }
                            else if (this.currentForm.getLabel(this.currentForm.selectedIndex).equals("Yahoo!")) {
                                this.showRequestScreen("Add Contact", 0, "Processing...");
                                this.connection.addContact(null, null, null, null, null, this.textBox.getString().trim(), -1, false);
                            }
                            else if (this.currentForm.getLabel(this.currentForm.selectedIndex).equals("AIM")) {
                                this.showRequestScreen("Add Contact", 0, "Processing...");
                                this.connection.addContact(null, null, null, this.textBox.getString().trim(), null, null, -1, false);
                            }
                        }
                        return;
                    }
                    case 50: {
                        // Generic edits lower-case the values of Username and Recipient username
                        // items and store every other value exactly as typed.
                        if (!this.currentForm.getLabel(this.currentForm.selectedIndex).equals("Username") && !this.currentForm.getLabel(this.currentForm.selectedIndex).equals("Recipient username")) {
                            this.currentForm.setValue(this.currentForm.selectedIndex, this.textBox.getString());
                            break;
                        }
                        this.currentForm.setValue(this.currentForm.selectedIndex, this.textBox.getString().toLowerCase());
                        break;
                    }
                }
                this.display.setCurrent(this);
                this.repaint();
                return;
            }
            switch (MainCanvas.screenState) {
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
                case 41: {
                    // Submitting a form first builds a fresh error box so validation can set its
                    // message. A selected Help? item asks for that form's help topic instead of
                    // submitting.
                    this.errorMenu = new MenuPanel(this, 21, "Error", 0);
                    if (this.currentForm.getLabel(this.currentForm.selectedIndex).compareTo("Help?") == 0) {
                        if (MainCanvas.screenState == 17) {
                            this.showRequestScreen("Make Call", 0, "Retrieving...");
                            this.connection.requestHelp(4);
                        }
                        else if (MainCanvas.screenState == 30) {
                            this.showRequestScreen("Registration", 0, "Retrieving...");
                            this.connection.requestHelp(5);
                        }
                        else if (MainCanvas.screenState == 11) {
                            this.showRequestScreen("Create", 0, "Retrieving...");
                            this.connection.requestHelp(2);
                        }
                        else if (MainCanvas.screenState == 34) {
                            this.showRequestScreen("Search", 0, "Retrieving...");
                            this.connection.requestHelp(1);
                        }
                        else if (MainCanvas.screenState == 27) {
                            this.showRequestScreen(".", 0, "Retrieving...");
                            this.connection.requestHelp(6);
                        }
                        else if (MainCanvas.screenState == 38) {
                            this.showRequestScreen("Transfer credit", 0, "Retrieving...");
                            this.connection.requestHelp(17);
                        }
                        else if (MainCanvas.screenState == 29) {
                            this.showRequestScreen("Credit Card", 0, "Retrieving...");
                            this.connection.requestHelp(3);
                        }
                    }
                    else if (this.currentForm.getLabel(this.currentForm.selectedIndex).equals("chatnet")) {
                        MainCanvas.screenState = 4;
                    }
                    else {
                        // Some selected items lead elsewhere instead of submitting. The Mobile
                        // Number button starts the add-by-number steps, and the external id items
                        // ask for an id with pendingAction 31. ".." switches to the alternate
                        // connection choice, and Enter Code asks for a numeric code.
                        if (this.currentForm.getLabel(this.currentForm.selectedIndex).equals("Mobile Number") && this.currentForm.getItemType(this.currentForm.selectedIndex) == 5) {
                            MainCanvas.pendingAction = 4;
                            this.showTextInput("Mobile Number", "", 320, TextField.PHONENUMBER);
                            return;
                        }
                        if (this.currentForm.getLabel(this.currentForm.selectedIndex).equals("MSN")) {
                            MainCanvas.pendingAction = 31;
                            this.showTextInput("Username", "", 320, TextField.ANY);
                            return;
                        }
                        if (this.currentForm.getLabel(this.currentForm.selectedIndex).equals("AIM")) {
                            MainCanvas.pendingAction = 31;
                            this.showTextInput("Username", "", 320, TextField.ANY);
                            return;
                        }
                        if (this.currentForm.getLabel(this.currentForm.selectedIndex).equals("Yahoo!") && MainCanvas.screenState == 3) {
                            MainCanvas.pendingAction = 31;
                            this.showTextInput("Yahoo! ID", "", 320, TextField.ANY);
                            return;
                        }
                        if (this.currentForm.getLabel(this.currentForm.selectedIndex).equals("..")) {
                            MainCanvas.altLogin = true;
                            MainCanvas.screenState = 42;
                            this.repaint();
                            return;
                        }
                        if (this.currentForm.getLabel(this.currentForm.selectedIndex).equals("Enter Code")) {
                            MainCanvas.pendingAction = 13;
                            this.showTextInput("Enter Code", "", 320, TextField.NUMERIC);
                            return;
                        }
                        if (this.currentForm.getLabel(this.currentForm.selectedIndex).equals("Resend")) {
                            MainCanvas.screenState = 40;
                        }
                        else if (this.currentForm.getLabel(this.currentForm.selectedIndex).equals("Remind me later")) {
                            if (!MainCanvas.addToContacts) {
                                this.handleLoginResult(2);
                            }
                            else {
                                MainCanvas.addToContacts = false;
                                MainCanvas.screenState = 10;
                            }
                        }
                        else if (this.currentForm.getLabel(this.currentForm.selectedIndex).equals("Forgot Details")) {
                            MainCanvas.screenState = 14;
                        }
                        else if (this.currentForm.getLabel(this.currentForm.selectedIndex).equals("Credit Card")) {
                            MainCanvas.screenState = 29;
                        }
                        else if (this.currentForm.getLabel(this.currentForm.selectedIndex).equals(".")) {
                            MainCanvas.screenState = 27;
                        }
                        else if (this.currentForm.getLabel(this.currentForm.selectedIndex).equals("Register")) {
                            MainCanvas.screenState = 30;
                        }
                        else if (!this.currentForm.getLabel(this.currentForm.selectedIndex).equals("Send Money")) {
                            // Validation walks every item in order and stops at the first required
                            // field that is empty, putting "<label> is required." into the error
                            // box. Several fields are optional on screen 9 only. Checkboxes met
                            // before that stop are saved at once, even when a later field fails.
                            boolean valid = true;
                            boolean mobileShared = false;
                            String username = null;
                            String password = null;
                            String mobile = null;
                            String destinationNumber = null;
                            String originNum = null;
                            String cardNumber = null;
                            String expiry = null;
                            String cardCode = null;
                            String newPassword = null;
                            String roomName = null;
                            String loginName = null;
                            String displayName = null;
                            String msnName = null;
                            String receipt = null;
                            String amount = null;
                            String yahooName = null;
                            String server = null;
                            String port = null;
                            String aimName = null;
                            for (int index = 0; index < this.currentForm.itemCount(); ++index) {
                                final String label = this.currentForm.getLabel(index);
                                final String value = this.currentForm.getValue(index);
                                final boolean filled = value != null && value.length() > 0;
                                if (this.currentForm.getItemType(index) == 0) {
                                    if (label.equals("Username") || label.equals("Recipient username")) {
                                        if (!filled) {
                                            valid = false;
                                            this.errorMenu.setMessage(label + " is required.");
                                            break;
                                        }
                                        username = value;
                                        // On the login screen the username also becomes loginName,
                                        // which is what login receives.
                                        if (MainCanvas.screenState == 15) {
                                            loginName = value;
                                        }
                                    }
                                    else if (label.equals("Display Name") || label.equals(".") || label.equals("Your name")) {
                                        if (!filled) {
                                            valid = false;
                                            this.errorMenu.setMessage(label + " is required.");
                                            break;
                                        }
                                        displayName = value;
                                    }
                                    else if (label.equals("Username")) {
                                        if (filled) {
                                            loginName = value;
                                        }
                                        else if (MainCanvas.screenState != 9) {
                                            valid = false;
                                            this.errorMenu.setMessage(label + " is required.");
                                            break;
                                        }
                                    }
                                    else if (label.equals(MainCanvas.amountLabel)) {
                                        if (filled) {
                                            amount = value;
                                        }
                                        else if (MainCanvas.screenState != 9) {
                                            valid = false;
                                            this.errorMenu.setMessage(label + " is required.");
                                            break;
                                        }
                                    }
                                    else if (label.equals("Receipt number")) {
                                        if (filled) {
                                            receipt = value;
                                        }
                                        else if (MainCanvas.screenState != 9) {
                                            valid = false;
                                            this.errorMenu.setMessage(label + " is required.");
                                            break;
                                        }
                                    }
                                    else if (label.equals("Username")) {
                                        if (filled) {
                                            msnName = value;
                                        }
                                    }
                                    else if (label.equals("Username")) {
                                        if (filled) {
                                            aimName = value;
                                        }
                                    }
                                    else if (label.equals("Yahoo! ID")) {
                                        if (filled) {
                                            yahooName = value;
                                        }
                                    }
                                    else if (label.equals("Password")) {
                                        if (!filled) {
                                            valid = false;
                                            this.errorMenu.setMessage(label + " is required.");
                                            break;
                                        }
                                        password = value;
                                    }
                                    else if (label.equals("Mobile Number")) {
                                        if (filled) {
                                            mobile = value;
                                        }
                                        else if (MainCanvas.screenState != 9) {
                                            valid = false;
                                            this.errorMenu.setMessage(label + " is required.");
                                            break;
                                        }
                                    }
                                    else if (label.equals("Destination Number")) {
                                        if (!filled) {
                                            valid = false;
                                            this.errorMenu.setMessage(label + " is required.");
                                            break;
                                        }
                                        destinationNumber = value;
                                    }
                                    else if (label.equals("Origin Number")) {
                                        if (!filled) {
                                            valid = false;
                                            this.errorMenu.setMessage(label + " is required.");
                                            break;
                                        }
                                        originNum = value;
                                    }
                                    else if (label.equals("Credit Card Number")) {
                                        if (!filled) {
                                            valid = false;
                                            this.errorMenu.setMessage(label + " is required.");
                                            break;
                                        }
                                        cardNumber = value;
                                    }
                                    else if (label.equals("Expiry Date (MMYY)")) {
                                        if (!filled) {
                                            valid = false;
                                            this.errorMenu.setMessage(label + " is required.");
                                            break;
                                        }
                                        expiry = value;
                                    }
                                    else if (label.equals(".")) {
                                        if (!filled) {
                                            valid = false;
                                            this.errorMenu.setMessage(label + " is required.");
                                            break;
                                        }
                                        cardCode = value;
                                    }
                                    else if (label.equals("New")) {
                                        if (!filled) {
                                            valid = false;
                                            this.errorMenu.setMessage(label + " is required.");
                                            break;
                                        }
                                        newPassword = value;
                                    }
                                    else if (label.equals("Room") || label.equals("New")) {
                                        if (!filled) {
                                            valid = false;
                                            this.errorMenu.setMessage(label + " is required.");
                                            break;
                                        }
                                        roomName = value;
                                    }
                                    else if (label.equals("Number")) {
                                        if (!filled) {
                                            valid = false;
                                            this.errorMenu.setMessage(label + " is required.");
                                            break;
                                        }
                                        receipt = value;
                                    }
                                    else if (label.equals("Server")) {
                                        if (!filled) {
                                            valid = false;
                                            this.errorMenu.setMessage(label + " is required.");
                                            break;
                                        }
                                        server = value;
                                    }
                                    else if (label.equals("Port")) {
                                        if (!filled) {
                                            valid = false;
                                            this.errorMenu.setMessage(label + " is required.");
                                            break;
                                        }
                                        port = value;
                                    }
                                }
                                else if (this.currentForm.getItemType(index) == 1) {
                                    if (label.equals("Password")) {
                                        if (!filled) {
                                            valid = false;
                                            this.errorMenu.setMessage(label + " is required.");
                                            break;
                                        }
                                        password = value;
                                        if (MainCanvas.screenState == 15) {
                                            password = value.toString();
                                        }
                                    }
                                }
                                else if (this.currentForm.getItemType(index) == 6) {
                                    // Type-6 items are checkboxes matched by their value text. TC
                                    // must be checked and Share Mobile is read. Save is stored as
                                    // setting 1. Any other checkbox is stored under key 4, 5 or 7
                                    // by label, or key 6 otherwise, and Show offline also updates
                                    // showOffline.
                                    if (value.equals("TC")) {
                                        if (!this.currentForm.isChecked(index)) {
                                            valid = false;
                                            this.errorMenu.setMessage(".");
                                            break;
                                        }
                                    }
                                    else if (value.equals("Share Mobile")) {
                                        mobileShared = this.currentForm.isChecked(index);
                                    }
                                    else if (value.equals("Save")) {
                                        saveSetting(1, this.currentForm.isChecked(index) ? 1 : 0);
                                        this.settingsMenu.updateItem(0, -1, "Save", (byte)1, (loadSetting(1) == 1) ? "ON" : "OFF", -1);
                                    }
                                    else {
                                        saveSetting(label.equals("MSN") ? 4 : (label.equals("Yahoo!") ? 5 : (label.equals("AIM") ? 7 : 6)), this.currentForm.isChecked(index) ? 1 : 0);
                                        if (label.equals("Show offline")) {
                                            MainCanvas.showOffline = this.currentForm.isChecked(index);
                                        }
                                    }
                                }
                            }
                            // A valid form is sent according to screenState; an invalid one shows
                            // the error box as overlay 21.
                            if (valid) {
                                switch (MainCanvas.screenState) {
                                    case 4: {
                                        // Adding a user keeps the username in destination and the
                                        // Share Mobile choice in addToContacts, and opens the
                                        // group picker only when there is more than one group.
                                        MainCanvas.destination = username;
                                        MainCanvas.addToContacts = mobileShared;
                                        if (this.buildGroupMenu("Add to Group", this.menuState) > 1) {
                                            this.menuState = 8;
                                            this.repaint();
                                            break;
                                        }
                                        this.showRequestScreen("Add Contact", 0, "Processing...");
                                        this.connection.addContact(null, null, username, null, null, null, this.pickGroupMenu.itemValue(0), mobileShared);
                                        break;
                                    }
                                    case 5: {
                                        this.showRequestScreen("Change Password", 0, "password...");
                                        this.connection.changePassword(password, newPassword);
                                        break;
                                    }
                                    case 9: {
                                        this.showRequestScreen("Update Details", 0, "Processing...");
                                        this.connection.updateContact(displayName, mobile, loginName, msnName, yahooName, aimName, this.contact.contactId, this.contact.groupId);
                                        break;
                                    }
                                    case 11: {
                                        this.showRequestScreen("Create", 0, "Processing...");
                                        this.connection.sendStringRequest((short)705, roomName);
                                        break;
                                    }
                                    case 13: {
                                        // Manual server setup switches to TCP with the typed host
                                        // and port and sends request 2 to test them.
                                        Main.connectionMode = Main.TCP;
                                        ServerConfig.host = server;
                                        ServerConfig.port = port;
                                        this.showRequestScreen("Ping", 0, "Testing..");
                                        this.connection.sendSimpleRequest((short)2);
                                        break;
                                    }
                                    case 14: {
                                        this.showRequestScreen("Forgot Details", 0, "Request...");
                                        this.connection.forgotDetails(mobile);
                                        break;
                                    }
                                    case 15: {
                                        this.showRequestScreen("Login", 0, "..");
                                        this.connection.login(loginName, password);
                                        break;
                                    }
                                    case 17: {
                                        this.showRequestScreen("Make Call", 0, "Retrieving...");
                                        this.connection.makeCall(originNum, destinationNumber, 1);
                                        break;
                                    }
                                    case 22: {
                                        // Setup stores the typed username and password in that
                                        // network's two account fields, plus a zero byte in the
                                        // third, and then sends the account data.
                                        if (this.account == null) {
                                            this.account = new AccountRecord((short)906);
                                        }
                                        if (this.serviceType == 85) {
                                            this.showRequestScreen("Setup", this.menuState, "Processing...");
                                            this.account.add(new RecordField(15, username));
                                            this.account.add(new RecordField(16, password));
                                            this.account.add(new RecordField(17, (byte)0));
                                        }
                                        else if (this.serviceType == 86) {
                                            this.showRequestScreen("Yahoo! Setup", this.menuState, "Processing...");
                                            this.account.add(new RecordField(18, username));
                                            this.account.add(new RecordField(19, password));
                                            this.account.add(new RecordField(20, (byte)0));
                                        }
                                        else if (this.serviceType == 87) {
                                            this.showRequestScreen("Setup", this.menuState, "Processing...");
                                            this.account.add(new RecordField(21, username));
                                            this.account.add(new RecordField(22, password));
                                            this.account.add(new RecordField(23, (byte)0));
                                        }
                                        this.connection.saveImDetails();
                                        break;
                                    }
                                    case 23: {
                                        this.showRequestScreen("Invite", 0, "Processing...");
                                        this.connection.inviteFriend(mobile, displayName);
                                        break;
                                    }
                                    case 27: {
                                        this.showRequestScreen(".", 0, "Processing...");
                                        this.connection.requestRecharge(5, null, null, null, null, null, null, receipt);
                                        break;
                                    }
                                    case 29: {
                                        String cardAmount = "";
                                        if (this.currentForm.getLabel(this.currentForm.selectedIndex).equals(".")) {
                                            cardAmount = "1000";
                                        }
                                        else if (this.currentForm.getLabel(this.currentForm.selectedIndex).equals(".")) {
                                            cardAmount = "2000";
                                        }
                                        else if (this.currentForm.getLabel(this.currentForm.selectedIndex).equals(".")) {
                                            cardAmount = "5000";
                                        }
                                        // The card flow asks twice. The first submit sets
                                        // pendingAction 45 and shows a confirmation with the
                                        // amount. Continue on it submits again with 45 set and
                                        // sends the recharge.
                                        if (MainCanvas.pendingAction == 45) {
                                            this.showRequestScreen("Recharge", 0, "Processing...");
                                            this.connection.requestRecharge(3, cardNumber, expiry, cardAmount, cardCode, displayName, null, null);
                                            break;
                                        }
                                        MainCanvas.pendingAction = 45;
                                        this.confirmMenu = new MenuPanel(this, 22, "Confirm", 0);
                                        // The shown amount is cardAmount in hundredths, so "2000"
                                        // shows as 20.
                                        this.confirmMenu.setText("." + Integer.parseInt(cardAmount) / 100 + " through credit card.");
                                        this.menuState = 22;
                                        break;
                                    }
                                    case 30: {
                                        this.showRequestScreen("Registration", 0, "Registering User...");
                                        this.connection.register(username, password, mobile);
                                        break;
                                    }
                                    case 34: {
                                        this.activeMenu = null;
                                        this.searchText = roomName;
                                        this.showRequestScreen("Search", 0, "Retrieving...");
                                        this.connection.requestRooms(roomName, -1, null);
                                        break;
                                    }
                                    case 38: {
                                        // Transfer also takes two rounds: the first sends mode 1
                                        // and sets pendingAction 46, and the second sends mode 2.
                                        // The amount is sent in hundredths, so "5" goes as 500.
                                        // parseInt throws on a non-numeric amount; the edit box
                                        // for this field uses NUMERIC input.
                                        if (MainCanvas.pendingAction == 46) {
                                            this.showRequestScreen("Transfer credit", 0, "Transfer..");
                                            this.connection.transferCredit(username, Integer.parseInt(amount) * 100, 2);
                                            break;
                                        }
                                        MainCanvas.pendingAction = 46;
                                        this.showRequestScreen("Transfer credit", 0, "Acquiring confirmation...");
                                        this.connection.transferCredit(username, Integer.parseInt(amount) * 100, 1);
                                        break;
                                    }
                                    case 40: {
                                        this.showRequestScreen("Resend", 0, "Processing...");
                                        this.connection.sendStringRequest((short)205, mobile);
                                        break;
                                    }
                                }
                            }
                            else {
                                this.menuState = 21;
                            }
                        }
                        else {
                            // The Send Money item requests help topic 16 instead of submitting the
                            // form.
                            this.showRequestScreen("Recharge", 0, "Retrieving...");
                            this.connection.requestHelp(16);
                        }
                    }
                    this.repaint();
                    return;
                }
                case 8: {
                    // Allow starts with both flags true and clears each one whose checkbox is
                    // unchecked, then picks a group as adds do. Reject sends request 414 with the
                    // head request's text.
                    if (this.requestForm.getLabel(this.requestForm.selectedIndex).equals("Allow")) {
                        MainCanvas.addToContacts = true;
                        MainCanvas.shareMobile = true;
                        for (int n15 = 0; n15 < this.requestForm.itemCount(); ++n15) {
                            if (this.requestForm.getItemType(n15) == 6) {
                                if (this.requestForm.getValue(n15).equals("Add to Contact List")) {
                                    if (!this.requestForm.isChecked(n15)) {
                                        MainCanvas.addToContacts = false;
                                    }
                                }
                                else if (this.requestForm.getValue(n15).equals("Share Mobile") && !this.requestForm.isChecked(n15)) {
                                    MainCanvas.shareMobile = false;
                                }
                            }
                        }
                        if (this.buildGroupMenu("Add to Group", this.menuState) > 1) {
                            this.menuState = 8;
                            this.display.setCurrent(this);
                            this.repaint();
                            return;
                        }
                        this.showRequestScreen("Accept Contact", 0, "Processing...");
                        this.connection.acceptContact(this.pendingRequests.firstElement().toString(), MainCanvas.addToContacts, MainCanvas.shareMobile, this.pickGroupMenu.itemValue(0));
                        return;
                    }
                    if (this.requestForm.getLabel(this.requestForm.selectedIndex).equals("Reject")) {
                        this.showRequestScreen("Request", 0, "Processing...");
                        this.connection.sendStringRequest((short)414, this.pendingRequests.firstElement().toString());
                        return;
                    }
                    break;
                }
                case 20: {
                    // On My Account the Recharge item opens screen 25, and any other item
                    // continued here opens the transfer form 38.
                    MainCanvas.screenState = (this.currentForm.getLabel(this.currentForm.selectedIndex).equals("Recharge") ? 25 : 38);
                    this.repaint();
                    return;
                }
                case 42: {
                    // Manual opens the server form 13. HTTP is saved as setting 10, while any
                    // other choice uses TCP for this session without saving. Request 2 then tests
                    // the connection.
                    if (this.currentForm.getLabel(this.currentForm.selectedIndex).equals("Manual")) {
                        MainCanvas.screenState = 13;
                        this.repaint();
                        return;
                    }
                    if (this.currentForm.getLabel(this.currentForm.selectedIndex).equals("HTTP")) {
                        Main.connectionMode = Main.HTTP;
                        saveSetting(10, Main.connectionMode);
                    }
                    else {
                        Main.connectionMode = Main.TCP;
                    }
                    this.showRequestScreen("..", 0, "..");
                    this.connection.sendSimpleRequest((short)2);
                    return;
                }
                case 43: {
                    if (this.currentForm.getLabel(this.currentForm.selectedIndex).equals("Login")) {
                        MainCanvas.screenState = 15;
                    }
                    else if (this.currentForm.getLabel(this.currentForm.selectedIndex).equals("Registration")) {
                        MainCanvas.screenState = 30;
                    }
                    this.repaint();
                    return;
                }
                default: {
                    return;
                }
            }
        }
        else if (command == this.editCommand) {
            // Edit sets pendingAction to 50 and lets some screens replace it with a code of their
            // own, so the text box's Continue routes the value back. Checkbox items (type 6) are
            // toggled in place.
            MainCanvas.pendingAction = 50;
            switch (MainCanvas.screenState) {
                case 4:
                case 9:
                case 15:
                case 22:
                case 30: {
                    if (this.currentForm.getItemType(this.currentForm.selectedIndex) == 0 || this.currentForm.getItemType(this.currentForm.selectedIndex) == 1) {
                        if (MainCanvas.screenState == 9) {
                            MainCanvas.pendingAction = 11;
                        }
                        else if (MainCanvas.screenState == 15) {
                            MainCanvas.pendingAction = 9;
                        }
                        else if (MainCanvas.screenState == 22) {
                            MainCanvas.pendingAction = 25;
                        }
                        // Mobile Number uses PHONENUMBER. Password uses PASSWORD, except on
                        // registration (30) where it is shown plain. Other fields use ANY.
                        this.showTextInput(this.currentForm.getLabel(this.currentForm.selectedIndex), (this.currentForm.getValue(this.currentForm.selectedIndex) != null) ? this.currentForm.getValue(this.currentForm.selectedIndex) : "", 320, this.currentForm.getLabel(this.currentForm.selectedIndex).equals("Mobile Number") ? TextField.PHONENUMBER : ((this.currentForm.getLabel(this.currentForm.selectedIndex).equals("Password") && MainCanvas.screenState != 30) ? TextField.PASSWORD : TextField.ANY));
                        return;
                    }
                    if (this.currentForm.getItemType(this.currentForm.selectedIndex) == 6) {
                        this.currentForm.setChecked(this.currentForm.selectedIndex, !this.currentForm.isChecked(this.currentForm.selectedIndex));
                        this.repaint();
                        return;
                    }
                    break;
                }
                case 8: {
                    // Edit on the request form toggles the selected checkbox in place and
                    // repaints.
                    this.requestForm.setChecked(this.requestForm.selectedIndex, !this.requestForm.isChecked(this.requestForm.selectedIndex));
                    this.repaint();
                    return;
                }
                default: {
                    MainCanvas.pendingAction = 27;
                    // Phone fields use PHONENUMBER. NUMERIC is used for card fields other than the
                    // card number and ".", for every transfer field except the recipient, and for
                    // Port.
                    int constraints = TextField.ANY;
                    if (MainCanvas.screenState == 23) {
                        if (this.currentForm.getLabel(this.currentForm.selectedIndex).equals("Mobile Number")) {
                            constraints = TextField.PHONENUMBER;
                        }
                    }
                    else if (MainCanvas.screenState == 17) {
                        MainCanvas.pendingAction = 6;
                        constraints = TextField.PHONENUMBER;
                    }
                    else if (MainCanvas.screenState == 29) {
                        if (!this.currentForm.getLabel(this.currentForm.selectedIndex).equals(".") && !this.currentForm.getLabel(this.currentForm.selectedIndex).equals("Credit Card Number")) {
                            constraints = TextField.NUMERIC;
                        }
                    }
                    else if (MainCanvas.screenState == 40) {
                        MainCanvas.pendingAction = 15;
                        constraints = TextField.PHONENUMBER;
                    }
                    else if (MainCanvas.screenState == 14) {
                        MainCanvas.pendingAction = 24;
                        constraints = TextField.PHONENUMBER;
                    }
                    else if ((MainCanvas.screenState == 38) ? !this.currentForm.getLabel(this.currentForm.selectedIndex).equals("Recipient username") : (MainCanvas.screenState == 13 && this.currentForm.getLabel(this.currentForm.selectedIndex).equals("Port"))) {
                        constraints = TextField.NUMERIC;
                    }
                    this.showTextInput(this.currentForm.getLabel(this.currentForm.selectedIndex), (this.currentForm.getValue(this.currentForm.selectedIndex) != null) ? this.currentForm.getValue(this.currentForm.selectedIndex) : "", 320, constraints);
                    return;
                }
            }
        }
        else if (command == this.exitCommand) {
            // Exit sends logout request 300 from within a session; on the login and
            // connection-choice screens it ends the MIDlet.
            if (MainCanvas.screenState != 15 && MainCanvas.screenState != 42) {
                this.showRequestScreen("Logout", 0, "out...");
                this.connection.sendSimpleRequest((short)300);
                return;
            }
            this.midlet.exit();
        }
    }
    
    /**
     * Every input gets a new TextBox with Continue and Back. The three removes act on a box that
     * has no commands yet, so they have no effect. FIRE is a Canvas key, so activeCommand matters
     * only once the canvas is shown again.
     */
    private void showTextInput(final String title, final String text, final int maxSize, final int constraints) {
        this.textBox = new TextBox(title, text, maxSize, constraints);
        this.textBox.setCommandListener(this);
        this.textBox.removeCommand(this.editCommand);
        this.textBox.removeCommand(this.finishCommand);
        this.textBox.removeCommand(this.sendCommand);
        this.textBox.addCommand(this.continueCommand);
        this.textBox.addCommand(this.backCommand);
        this.display.setCurrent(this.textBox);
        this.activeCommand = this.continueCommand;
    }
    
    public final void keyPressed(final int keyCode) {
        // Keys are read as game actions. With an overlay, UP and DOWN move its selection.
        // Otherwise request screens scroll, the chat screen repaints below the header only when
        // the target reports it could move, the list calls moveUp or moveDown and repaints below
        // the header, and forms move their selection.
        switch (this.getGameAction(keyCode)) {
            case UP: {
                if (this.menuState > 0) {
                    this.currentMenu().previous();
                    break;
                }
                switch (MainCanvas.screenState) {
                    case 1:
                    case 12:
                    case 18:
                    case 26:
                    case 28:
                    case 35:
                    case 36:
                    case 37:
                    case 39: {
                        this.requestForm.scrollUp();
                        this.repaint();
                        return;
                    }
                    case 6: {
                        if (this.chats.targetFor(this.chats.selectedTarget).canMoveUp()) {
                            this.repaint(0, MainCanvas.headerHeight, MainCanvas.screenWidth, MainCanvas.screenHeight - MainCanvas.headerHeight);
                        }
                        return;
                    }
                    case 10: {
                        this.contacts.moveUp();
                        this.repaint(0, MainCanvas.headerHeight, MainCanvas.screenWidth, MainCanvas.screenHeight - MainCanvas.headerHeight);
                        return;
                    }
                    default: {
                        final FormPanel formPanel = (MainCanvas.screenState == 8) ? this.requestForm : this.currentForm;
                        formPanel.selectPrevious();
                        this.repaint();
                        return;
                    }
                }
            }
            case LEFT: {
                // LEFT and RIGHT call chats.scrollBy with 1 or 2, only on the list or chat screen
                // with no overlay open.
                if (this.menuState == 0 && (MainCanvas.screenState == 10 || MainCanvas.screenState == 6)) {
                    this.chats.scrollBy(1);
                    break;
                }
                return;
            }
            case RIGHT: {
                if (this.menuState == 0 && (MainCanvas.screenState == 10 || MainCanvas.screenState == 6)) {
                    this.chats.scrollBy(2);
                    break;
                }
                return;
            }
            case DOWN: {
                if (this.menuState > 0) {
                    this.currentMenu().next();
                    break;
                }
                switch (MainCanvas.screenState) {
                    case 1:
                    case 12:
                    case 18:
                    case 26:
                    case 28:
                    case 35:
                    case 36:
                    case 37:
                    case 39: {
                        this.requestForm.scrollDown();
                        this.repaint();
                        return;
                    }
                    case 6: {
                        if (this.chats.targetFor(this.chats.selectedTarget).canMoveDown()) {
                            this.repaint(0, MainCanvas.headerHeight, MainCanvas.screenWidth, MainCanvas.screenHeight - MainCanvas.headerHeight);
                        }
                        return;
                    }
                    case 10: {
                        this.contacts.moveDown();
                        this.repaint(0, MainCanvas.headerHeight, MainCanvas.screenWidth, MainCanvas.screenHeight - MainCanvas.headerHeight);
                        return;
                    }
                    default: {
                        final FormPanel formPanel = (MainCanvas.screenState == 8) ? this.requestForm : this.currentForm;
                        formPanel.selectNext();
                        this.repaint();
                        return;
                    }
                }
            }
            case FIRE: {
                // FIRE on a list row opens the row's menu and then runs Menu and Select, so one
                // press acts on that menu's selected item. Elsewhere FIRE runs activeCommand when
                // one is set.
                if (MainCanvas.screenState == 10 && this.menuState == 0) {
                    if (ContactList.groupAt(ContactList.selectedPosition()).kind == 3) {
                        this.menuState = 10;
                        this.chatRoomsMenu.show();
                    }
                    else if (ContactList.groupAt(ContactList.selectedPosition()).kind == 1) {
                        this.menuState = 1;
                        this.mainMenu.show();
                    }
                    else if (ContactList.groupAt(ContactList.selectedPosition()).kind == 0) {
                        this.menuState = 2;
                        this.groupMenu.show();
                    }
                    this.commandAction(this.menuCommand, this);
                    this.commandAction(this.selectCommand, this);
                    return;
                }
                if (this.activeCommand != null) {
                    this.commandAction(this.activeCommand, this);
                }
                return;
            }
            default: {
                // 3, 9, 1 and 7 move to the previous group, the next group, the first item and the
                // last item.
                if (this.menuState == 0 && MainCanvas.screenState == 10) {
                    if (keyCode == KEY_NUM3) {
                        this.contacts.prevGroup();
                        break;
                    }
                    if (keyCode == KEY_NUM9) {
                        this.contacts.nextGroup();
                        break;
                    }
                    if (keyCode == KEY_NUM1) {
                        this.contacts.firstItem();
                        break;
                    }
                    if (keyCode == KEY_NUM7) {
                        this.contacts.lastItem();
                    }
                    break;
                }
                return;
            }
        }
        this.repaint();
    }
    
    // A held key acts as the key pressed again.
    protected void keyRepeated(final int keyCode) {
        this.keyPressed(keyCode);
    }
    
    // The screen is set before the MIDlet starts, so it is painted when it is shown.
    protected void showNotify() {
        this.repaint();
    }
    
    /**
     * Returns null for menuState 0. The fixed panels answer 1, 2, 3, 8, 10, 20, 21, 22 and 23, and
     * every other value answers activeMenu, so a new overlay number not listed here must be built
     * into activeMenu.
     */
    private MenuPanel currentMenu() {
        MenuPanel menuPanel;
        if (this.menuState == 0) {
            menuPanel = null;
        }
        else if (this.menuState == 3) {
            menuPanel = this.settingsMenu;
        }
        else if (this.menuState == 1) {
            menuPanel = this.mainMenu;
        }
        else if (this.menuState == 2) {
            menuPanel = this.groupMenu;
        }
        else if (this.menuState == 8) {
            menuPanel = this.pickGroupMenu;
        }
        else if (this.menuState == 10) {
            menuPanel = this.chatRoomsMenu;
        }
        else if (this.menuState == 21) {
            menuPanel = this.errorMenu;
        }
        else if (this.menuState == 20) {
            menuPanel = this.infoMenu;
        }
        else if (this.menuState == 22) {
            menuPanel = this.confirmMenu;
        }
        else if (this.menuState == 23) {
            menuPanel = this.inviteMenu;
        }
        else {
            menuPanel = this.activeMenu;
        }
        return menuPanel;
    }
    
    /**
     * Draws four black rows 2, 4, 6 and 8 pixels wide, each one pixel lower and starting one pixel
     * further left. From (x, y) the shape widens downward from a 2-pixel tip at the top.
     */
    public static void drawLeftArrow(final Graphics graphics, int n, int n2) {
        graphics.setColor(0, 0, 0);
        for (int i = 0; i < 4; ++i) {
            graphics.drawLine(n, n2, n + 1 + 2 * i, n2);
            --n;
            ++n2;
        }
    }
    
    /**
     * Draws four black rows 8, 6, 4 and 2 pixels wide, each one pixel lower and starting one pixel
     * further right, so the shape narrows to a 2-pixel tip at the bottom.
     */
    public static void drawRightArrow(final Graphics graphics, int n, int n2) {
        graphics.setColor(0, 0, 0);
        for (int i = 3; i >= 0; --i) {
            graphics.drawLine(n, n2, n + 1 + 2 * i, n2);
            ++n;
            ++n2;
        }
    }
    
    // Blinks the header while busy; otherwise sleeps until showBusy() wakes it.
    public final void run() {
        while (true) {
            if (this.busy) {
                // Each blink step flips blinkOn, repaints only the header strip, and sleeps 750
                // ms; an interrupted sleep is ignored and the loop goes on.
                this.blinkOn = !this.blinkOn;
                this.repaint(0, 0, MainCanvas.screenWidth, MainCanvas.headerHeight);
                try {
                    Thread.sleep(750L);
                }
                catch (Exception ex) {}
                continue;
            }
            synchronized (this) {
                try {
                    // busy is checked again under the lock, so a showBusy() between the check
                    // above and this wait is not missed. An idle wait lasts at most 30 s.
                    if (!this.busy) {
                        this.wait(30000L);
                    }
                }
                catch (Exception ex2) {}
            }
        }
    }
    
    static {
        MainCanvas.connected = false;
        MainCanvas.msnEnabled = false;
        MainCanvas.yahooEnabled = false;
        MainCanvas.aimEnabled = false;
        MainCanvas.msnSetting = false;
        MainCanvas.yahooSetting = false;
        MainCanvas.aimSetting = false;
        MainCanvas.showOffline = false;
        MainCanvas.announcement = null;
        MainCanvas.info = null;
        MainCanvas.notice = null;
        MainCanvas.warning = null;
        MainCanvas.iconCache = new Hashtable();
        MainCanvas.pendingAction = 0;
        MainCanvas.margin = 2;
        // destination and origin start as empty strings, not null, so the SMS back step and the
        // call request always have a value to pass.
        MainCanvas.destination = "";
        MainCanvas.origin = "";
        MainCanvas.addToContacts = false;
        MainCanvas.shareMobile = false;
        MainCanvas.message = "";
        MainCanvas.altLogin = false;
        MainCanvas.amountLabel = "Amount (AUD$)";
        MainCanvas.measureGraphics = Image.createImage(1, 1).getGraphics();
    }
    
    /**
     * Measures the font, builds the contact list, the chats, the commands and the four fixed
     * menus, and starts the ConnectionManager. It then picks the first screen and starts the blink
     * thread last.
     */
    public MainCanvas(final Main midlet) {
        this.pendingRequests = new Vector();
        this.chats = null;
        this.contacts = null;
        this.currentForm = null;
        this.requestForm = null;
        this.rooms = new Vector();
        this.busyCount = 0;
        this.busy = false;
        this.serviceType = 1;
        this.roomPage = 1;
        this.mode = 0;
        this.blinkOn = false;
        this.menuState = 0;
        this.account = null;
        this.inviteMenu = null;
        this.errorMenu = null;
        this.infoMenu = null;
        this.fontHeight = 0;
        this.midlet = midlet;
        MainCanvas.screenWidth = this.getWidth();
        MainCanvas.screenHeight = this.getHeight();
        // The font is measured on the offscreen graphics because no paint has happened yet.
        MainCanvas.measureGraphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        this.fontHeight = getTextHeight(MainCanvas.measureGraphics);
        // With a font height of 12 the header is 16 pixels, and listHeight takes the rest of the
        // screen height.
        MainCanvas.headerHeight = this.fontHeight + 4;
        MainCanvas.listHeight = MainCanvas.screenHeight - MainCanvas.headerHeight;
        // contacts is created before chats because chats receives it.
        this.contacts = new ContactList(this);
        this.chats = new ChatStarter(this, this.contacts);
        // All have priority 1. The " " command fills the SCREEN slot on screens that should offer
        // only Back or Close.
        this.sendCommand = new Command("Send", Command.SCREEN, 1);
        this.menuCommand = new Command("Menu", Command.SCREEN, 1);
        this.selectCommand = new Command("Select", Command.SCREEN, 1);
        this.editCommand = new Command("Edit", Command.SCREEN, 1);
        this.continueCommand = new Command("Continue", Command.SCREEN, 1);
        this.finishCommand = new Command("Finish", Command.SCREEN, 1);
        this.unblockCommand = new Command("Unblock", Command.SCREEN, 1);
        this.blankCommand = new Command(" ", Command.SCREEN, 1);
        this.writeCommand = new Command("Write", Command.BACK, 1);
        this.closeCommand = new Command("Close", Command.BACK, 1);
        this.backCommand = new Command("Back", Command.BACK, 1);
        this.exitCommand = new Command("Exit", Command.BACK, 1);
        this.setCommandListener(this);
        // display comes from the MIDlet, so handlers can switch between the canvas and text boxes.
        this.display = Display.getDisplay(midlet);
        try {
            // Icon 40 is preloaded from its own image. If loading fails the key stays absent, and
            // getIcon(40) then returns null.
            MainCanvas.iconCache.put(new Integer(40), Image.createImage("/k.png"));
        }
        catch (Exception ex) {}
        // Item order is relied on. Menu rewrites item 0 of the contact and group menus, and
        // Settings, Save and Sound rewrite settings items 3, 0 and 1 by index. The null-text
        // entries take up positions between groups of entries.
        this.mainMenu = new MenuPanel(this, 1, "Menu", 0);
        this.mainMenu.addItem(-1, "Chat", (byte)1, null, -1);
        this.mainMenu.addItem(-1, null, (byte)1, null, -1);
        this.mainMenu.addItem(-1, "Make Call", (byte)1, null, -1);
        this.mainMenu.addItem(-1, "Send SMS", (byte)1, null, -1);
        this.mainMenu.addItem(-1, "Add Contact", (byte)1, null, -1);
        this.mainMenu.addItem(-1, "Invite", (byte)1, null, -1);
        this.mainMenu.addItem(-1, null, (byte)1, null, -1);
        this.mainMenu.addItem(-1, "My Account", (byte)1, null, -1);
        this.mainMenu.addItem(-1, "Other IM", (byte)1, null, -1);
        this.mainMenu.addItem(-1, "View Details", (byte)1, null, -1);
        this.mainMenu.addItem(-1, "Delete Contact", (byte)1, null, -1);
        this.mainMenu.addItem(-1, "Move to Group", (byte)1, null, -1);
        this.mainMenu.addItem(-1, null, (byte)1, null, -1);
        this.mainMenu.addItem(-1, "Add Group", (byte)1, null, -1);
        this.mainMenu.addItem(-1, "Set Presence", (byte)1, null, -1);
        this.mainMenu.addItem(-1, "Settings", (byte)1, null, -1);
        this.mainMenu.addItem(-1, "Exit", (byte)1, null, -1);
        this.groupMenu = new MenuPanel(this, 2, "Menu", 0);
        this.groupMenu.addItem(-1, "Collapse", (byte)1, null, -1);
        this.groupMenu.addItem(-1, null, (byte)1, null, -1);
        this.groupMenu.addItem(-1, "Make Call", (byte)1, null, -1);
        this.groupMenu.addItem(-1, "Send SMS", (byte)1, null, -1);
        this.groupMenu.addItem(-1, "Add Contact", (byte)1, null, -1);
        this.groupMenu.addItem(-1, "Invite", (byte)1, null, -1);
        this.groupMenu.addItem(-1, null, (byte)1, null, -1);
        this.groupMenu.addItem(-1, "My Account", (byte)1, null, -1);
        this.groupMenu.addItem(-1, "Other IM", (byte)1, null, -1);
        this.groupMenu.addItem(-1, "Rename Group", (byte)1, null, -1);
        this.groupMenu.addItem(-1, "Delete Group", (byte)1, null, -1);
        this.groupMenu.addItem(-1, null, (byte)1, null, -1);
        this.groupMenu.addItem(-1, "Add Group", (byte)1, null, -1);
        this.groupMenu.addItem(-1, "Set Presence", (byte)1, null, -1);
        this.groupMenu.addItem(-1, "Settings", (byte)1, null, -1);
        this.groupMenu.addItem(-1, "Exit", (byte)1, null, -1);
        this.chatRoomsMenu = new MenuPanel(this, 10, "Menu", 0);
        this.chatRoomsMenu.addItem(-1, "Open Chat Rooms", (byte)1, null, -1);
        this.chatRoomsMenu.addItem(-1, null, (byte)1, null, -1);
        this.chatRoomsMenu.addItem(-1, "Make Call", (byte)1, null, -1);
        this.chatRoomsMenu.addItem(-1, "Send SMS", (byte)1, null, -1);
        this.chatRoomsMenu.addItem(-1, "Add Contact", (byte)1, null, -1);
        this.chatRoomsMenu.addItem(-1, "Invite", (byte)1, null, -1);
        this.chatRoomsMenu.addItem(-1, null, (byte)1, null, -1);
        this.chatRoomsMenu.addItem(-1, "My Account", (byte)1, null, -1);
        this.chatRoomsMenu.addItem(-1, "Other IM", (byte)1, null, -1);
        this.chatRoomsMenu.addItem(-1, null, (byte)1, null, -1);
        this.chatRoomsMenu.addItem(-1, "Add Group", (byte)1, null, -1);
        this.chatRoomsMenu.addItem(-1, "Set Presence", (byte)1, null, -1);
        this.chatRoomsMenu.addItem(-1, "Settings", (byte)1, null, -1);
        this.chatRoomsMenu.addItem(-1, "Exit", (byte)1, null, -1);
        this.settingsMenu = new MenuPanel(this, 3, "Settings", 0);
        // Reading settings 1 and 2 here also seeds their stores, so later saveSetting calls for
        // these keys find record 1.
        this.settingsMenu.addItem(-1, "Save", (byte)1, (loadSetting(1) == 1) ? "ON" : "OFF", -1);
        this.settingsMenu.addItem(-1, "Sound", (byte)1, (loadSetting(2) == 1) ? "ON" : "OFF", -1);
        this.settingsMenu.addItem(-1, "Blocked", (byte)1, null, -1);
        // The connection row starts as HTTP with type 2 and is relabelled from Main.connectionMode
        // each time Settings is chosen.
        this.settingsMenu.addItem(-1, "Current Conn.", (byte)2, "HTTP", -1);
        this.settingsMenu.addItem(-1, "About", (byte)1, null, -1);
        (this.connection = new ConnectionManager(this, midlet, this.contacts, this.chats)).start();
        int firstScreen;
        // The ConnectionManager has just been started and is shared with contacts and chats. With
        // stored accounts, the login form (15) opens with the username and, when setting 1 is not
        // 0, the password. Without them, the connection-choice form (42) opens. The form is built
        // here with that kind, so paint reuses it.
        if (ConnectionManager.hasAccounts()) {
            this.currentForm = new FormPanel(this, "mig33", 15, null);
            this.currentForm.setCredentials(ConnectionManager.accounts[0], (loadSetting(1) == 0) ? null : ConnectionManager.accounts[1]);
            firstScreen = 15;
        }
        else {
            this.currentForm = new FormPanel(this, "mig33", 42, null);
            firstScreen = 42;
        }
        // The first screen is set before the blink thread starts as the constructor's last step.
        MainCanvas.screenState = firstScreen;
        (this.thread = new Thread(this)).start();
    }
}
