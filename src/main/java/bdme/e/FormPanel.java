/*
 * Builds, scrolls and draws one form screen on Java ME lcdui Graphics. The constructor fills a
 * Vector of FormItem rows picked by kind, wrapping text into label rows and option rows to the
 * screen width, then sets the first visible window and focus. The window runs from topIndex to
 * bottomIndex, with selectedIndex as the focused row. selectNext and selectPrevious move focus
 * over fields, buttons and first option lines, then rebuild the window from the row heights in
 * layoutItem, which match what the draw methods return. paint clears the screen, lays rows down
 * from topIndex or up from bottomIndex as anchorBottom says, and paints the title last so it
 * covers any row reaching into its band. Navigation, paint and the row accessors are synchronized
 * on the panel, so they share one lock.
 */
package bdme.e;

import bdme.e.com.projectgoth.Roshan.Main;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final public class FormPanel {
  /**
   * Text drawn centred in the title band by paintTitle.
   */
  public String title;
  /**
   * Screen kind: it picks the rows the constructor builds and its initial focus rule, and kind 42
   * also gets a background image in paint.
   */
  public int kind;

  //------------------------------------------------------------------------
  public static int titleHeight;
  /**
   * Static, so every panel shares them, and each constructor resets them from the measuring font:
   * label, field, option and title heights are font height + 2, the button height is font height +
   * 4. For example, a 12 px font gives 14 and 16.
   */
  public static int buttonHeight, itemHeight, fieldHeight, labelHeight;
  /**
   * Height a spacer row takes, both in layoutItem and in the paint loops.
   */
  public static int spacerHeight = 3;
  /**
   * Left x of labels and fields; buttons and options start at margin + 2.
   */
  public static int margin = 4;

  /**
   * Usable width, which is the screen less 3 px on each side, read from MainCanvas.screenWidth
   * when the panel is built. A 176 px screen gives 170. It is also the wrap width for labels.
   */
  private int contentWidth = MainCanvas.screenWidth - 3 * 2;
  /**
   * Width of a text field box, 20 px less than contentWidth: 150 for a 176 px screen.
   */
  private int fieldWidth = contentWidth - 20;

  //------------------------------------------------------------------------
  private MainCanvas owner;

  //------------------------------------------------------------------------
  // item kinds: 0 text field, 1 password field, 2 label, 4 spacer, 5 button, 6 option line
  private Vector items = new Vector();
  /**
   * Focused row; within this class only scrollToItem assigns it.
   */
  public int selectedIndex = 0;
  /**
   * First row drawn when painting from the top.
   */
  private int topIndex = 0;
  /**
   * Last row of the visible window, which may be only partly drawn; painting from the bottom
   * starts here.
   */
  private int bottomIndex = 0;

  //------------------------------------------------------------------------
  private int anchorBottom = 0;

  //------------------------------------------------------------------------
  public FormPanel(MainCanvas owner, String title, int kind, String extra) {
    this.owner = owner;
    this.title = title;
    this.kind = kind;
    // Heights are set before any row is added because the layout pass after the switch subtracts
    // them.
    labelHeight = fieldHeight = itemHeight =
    titleHeight = MainCanvas.measureGraphics.getFont().getHeight() + 2;
    buttonHeight = MainCanvas.measureGraphics.getFont().getHeight() + 4;
    // Each case appends one screen's rows in display order. A kind with no case leaves the list
    // empty, and the default focus rule then selects index 0.
    switch (this.kind) {
    case 1:
      {
        // about screen
        addWrappedLabel("Ver: " + Main.version);
        addWrappedLabel("Web: www.chatnet.example");
        addWrappedLabel("Wap: wap.chatnet.example");
        items.addElement(new FormItem(this, false, null, 4, null));
        addWrappedLabel("Copyright 2006 Example Software Inc.");
      }
      break;
    case 3:
      {
        addWrappedLabel("Type of Contact:");
        // A button keeps its caption in label and has null text, so getLabel is what tells one
        // button from another.
        items.addElement(new FormItem(this, false, null, 5, "chatnet"));
        items.addElement(new FormItem(this, false, null, 4, null));
        items.addElement(new FormItem(this, false, null, 5, "Mobile Number"));
        items.addElement(new FormItem(this, false, null, 4, null));
        items.addElement(new FormItem(this, false, null, 5, "MSN"));
        items.addElement(new FormItem(this, false, null, 4, null));
        items.addElement(new FormItem(this, false, null, 5, "Yahoo!"));
        items.addElement(new FormItem(this, false, null, 4, null));
        items.addElement(new FormItem(this, false, null, 5, "AIM"));
      }
      break;
    case 4:
      {
        // addField adds three rows: a caption, the field prefilled with extra, and a spacer.
        addField("Username", extra);
        // An option row, unchecked; each of its lines holds the key "Share Mobile" as its text.
        addWrappedButton(".", false, "Share Mobile");
        items.addElement(new FormItem(this, false, null, 4, null));
        items.addElement(new FormItem(this, false, null, 5, "Continue"));
      }
      break;
    case 5:
      {
        addWrappedLabel("Username");
        addWrappedLabel(ConnectionManager.accounts[0]);
        items.addElement(new FormItem(this, false, null, 4, null));
        addWrappedLabel("Current Password");
        // This field is labelled "Password" but has kind 0, so it shows plain text unless
        // setCredentials replaces it with a masked kind 1 row.
        items.addElement(new FormItem(this, false, null, 0, "Password"));
        items.addElement(new FormItem(this, false, null, 4, null));
        addField("New", null);
        items.addElement(new FormItem(this, false, null, 5, "Update"));
      }
      break;
    case 8:
      {
        // extra names the other user, and a long name wraps over several label rows.
        addWrappedLabel(extra + " has added you " +
        		"to his/her contact list.");
        items.addElement(new FormItem(this, false, null, 4, null));
        items.addElement(new FormItem(this, false, null, 5, "Allow"));
        items.addElement(new FormItem(this, false, null, 4, null));
        items.addElement(new FormItem(this, false, null, 5, "Reject"));
        items.addElement(new FormItem(this, false, null, 4, null));
        // Starts checked; because of the long text this option can span several lines, all
        // carrying the same key.
        addWrappedButton("Add "+extra+" to my contact list", true, "Add to Contact List");
        addWrappedButton("."+extra, false, "Share Mobile");
      }
      break;
    case 9:
      {
        addField("Display Name", null);
        addField("Username", null);
        addField("Mobile Number", null);
        addField("Username", null);
        addField("Yahoo! ID", null);
        addField("Username", null);
        items.addElement(new FormItem(this, false, null, 5, "Update"));
      }
      break;
    case 11:
      {
        addField("Room", null);
        items.addElement(new FormItem(this, false, null, 5, "Create"));
        items.addElement(new FormItem(this, false, null, 5, "Help?"));
      }
      break;
    case 12:
    case 18:
    case 26:
    case 28:
    case 35:
    case 36:
    case 37:
    case 39:
      {
        // one label per line, an empty line becomes a spacer
        for (int i = 0, j; i < extra.length(); i = j + 1) {
          j = extra.indexOf("\n", i);
          if (j == -1) {
            addWrappedLabel(extra.substring(i, extra.length()));
            break;
          }
          // An empty piece comes from two newlines in a row and becomes a spacer.
          if (extra.substring(i,j) == null || extra.substring(i,j).length() == 0)
              items.addElement(new FormItem(this, false, null, 4, null));
          else
              addWrappedLabel(extra.substring(i,j));
        }
      }
      break;
    case 13:
      {
        // Prefilled from the current ServerConfig host and port.
        addField("Server", ServerConfig.host);
        addField("Port", ServerConfig.port);
        items.addElement(new FormItem(this, false, null, 4, null));
        items.addElement(new FormItem(this, false, null, 5, "Connect"));
      }
      break;
    case 14:
      {
        addWrappedLabel(".");
        items.addElement(new FormItem(this, false, null, 4, null));
        addField("Mobile Number", MainCanvas.originNumber);
        items.addElement(new FormItem(this, false, null, 5, "Continue"));
      }
      break;
    case 15:
      {
        // login screen
        addField("Username", null);
        // A label row and a masked kind 1 field are both labelled "Password"; setCredentials only
        // replaces the field, because it checks for kinds 0 and 1.
        items.addElement(new FormItem(this, false, null, 2, "Password"));
        items.addElement(new FormItem(this, false, null, 1, "Password"));
        // The option starts checked when MainCanvas.loadSetting(1) returns 1; the options below
        // follow the same rule, each with its own setting number.
        addWrappedButton("Save", MainCanvas.loadSetting(1) == 1, "Save");
        items.addElement(new FormItem(this, false, null, 4, null));
        items.addElement(new FormItem(this, false, null, 5, "Login"));
        items.addElement(new FormItem(this, false, null, 4, null));
        items.addElement(new FormItem(this, false, null, 5, "Register"));
        items.addElement(new FormItem(this, false, null, 4, null));
        items.addElement(new FormItem(this, false, null, 5, "Forgot Details"));
        items.addElement(new FormItem(this, false, null, 4, null));
        items.addElement(new FormItem(this, false, null, 5, "Connection Type"));
        items.addElement(new FormItem(this, false, null, 4, null));
        addWrappedLabel("Connect to:");
        addWrappedButton("MSN", MainCanvas.loadSetting(4) == 1, "MSN");
        addWrappedButton("Yahoo!", MainCanvas.loadSetting(5) == 1, "Yahoo!");
        addWrappedButton("AIM", MainCanvas.loadSetting(7) == 1, "AIM");
        items.addElement(new FormItem(this, false, null, 4, null));
        items.addElement(new FormItem(this, false, null, 4, null));
        addWrappedButton("Show offline", MainCanvas.loadSetting(6) == 1, "Show offline");
      }
      break;
    case 17:
      {
        addField("Destination Number", null);
        addField("Origin Number", null);
        items.addElement(new FormItem(this, false, null, 5, "Call"));
        items.addElement(new FormItem(this, false, null, 5, "Help?"));
      }
      break;
    case 20:
      {
        addWrappedLabel(MainCanvas.message);
        items.addElement(new FormItem(this, false, null, 5, "Recharge"));
        items.addElement(new FormItem(this, false, null, 5, "Transfer"));
      }
      break;
    case 22:
      {
        items.addElement(new FormItem(this, false, null, 2, "Username"));
        // With extra "MSN", one more label row sits between the caption and the field.
        if (extra.equals("MSN"))
          addWrappedLabel(".");
        items.addElement(new FormItem(this, false, null, 0, "Username"));
        items.addElement(new FormItem(this, false, null, 4, null));
        items.addElement(new FormItem(this, false, null, 2, "Password"));
        items.addElement(new FormItem(this, false, null, 1, "Password"));
        items.addElement(new FormItem(this, false, null, 4, null));
        items.addElement(new FormItem(this, false, null, 5, "Save"));
      }
      break;
    case 23:
      {
        addWrappedLabel("Invite");
        items.addElement(new FormItem(this, false, null, 4, null));
        addField("Mobile Number", null);
        addField("Your name", null);
        items.addElement(new FormItem(this, false, null, 5, "Invite"));
      }
      break;
    case 25:
      {
        addWrappedLabel("Recharge by:");
        items.addElement(new FormItem(this, false, null, 5, "."));
        items.addElement(new FormItem(this, false, null, 5, "Voucher/Prepaid Card"));
        items.addElement(new FormItem(this, false, null, 5, "Send Money"));
      }
      break;
    case 27:
      {
        addField("Number", null);
        items.addElement(new FormItem(this, false, null, 5, "Recharge"));
        items.addElement(new FormItem(this, false, null, 5, "Help?"));
      }
      break;
    case 29:
      {
        addField("Name on Card", null);
        addField(".", null);
        addField("Expiry Date (MMYY)", null);
        addField("Verification N0. (CVN)", null);
        items.addElement(new FormItem(this, false, null, 5, "."));
        items.addElement(new FormItem(this, false, null, 5, "."));
        items.addElement(new FormItem(this, false, null, 5, "."));
        // The notice label appears only when MainCanvas.notice is set at construction time.
        if (MainCanvas.notice != null)
          addWrappedLabel(MainCanvas.notice);
        items.addElement(new FormItem(this, false, null, 5, "Help?"));
      }
      break;
    case 30:
      {
        addField("Username", null);
        // Built as a plain kind 0 field; setCredentials would swap it for a masked kind 1 row
        // because its label is "Password".
        addField("Password", null);
        items.addElement(new FormItem(this, false, null, 2, "Number"));
        items.addElement(new FormItem(this, false, null, 2, "."));
        items.addElement(new FormItem(this, false, null, 0, "Mobile Number"));
        items.addElement(new FormItem(this, false, null, 4, null));
        addWrappedButton(".", true, "TC");
        items.addElement(new FormItem(this, false, null, 4, null));
        items.addElement(new FormItem(this, false, null, 5, "Submit"));
        items.addElement(new FormItem(this, false, null, 5, "Help?"));
      }
      break;
    case 34:
      {
        addField("Room", extra);
        items.addElement(new FormItem(this, false, null, 5, "Search"));
        items.addElement(new FormItem(this, false, null, 5, "Help?"));
      }
      break;
    case 38:
      {
        addField("Recipient username", null);
        addField(MainCanvas.amountLabel, null);
        if (MainCanvas.notice != null)
          addWrappedLabel(MainCanvas.notice);
        items.addElement(new FormItem(this, false, null, 5, "Submit"));
        items.addElement(new FormItem(this, false, null, 5, "Help?"));
      }
      break;
    case 40:
      {
        addWrappedLabel("your mobile number.");
        items.addElement(new FormItem(this, false, null, 4, null));
        addField("Mobile Number", MainCanvas.originNumber);
        items.addElement(new FormItem(this, false, null, 5, "Continue"));
      }
      break;
    case 41:
      {
        addWrappedLabel("Enter your activation code ");
        items.addElement(new FormItem(this, false, null, 4, null));
        items.addElement(new FormItem(this, false, null, 5, "Enter Code"));
        items.addElement(new FormItem(this, false, null, 4, null));
        items.addElement(new FormItem(this, false, null, 5, "Resend"));
        items.addElement(new FormItem(this, false, null, 4, null));
        items.addElement(new FormItem(this, false, null, 5, "Remind me later"));
      }
      break;
    case 42:
      {
        // connection type selection
        addWrappedLabel("try TCP first");
        items.addElement(new FormItem(this, false, null, 5, "TCP"));
        items.addElement(new FormItem(this, false, null, 4, null));
        items.addElement(new FormItem(this, false, null, 5, "HTTP"));
        items.addElement(new FormItem(this, false, null, 4, null));
        items.addElement(new FormItem(this, false, null, 5, "Manual"));
      }
      break;
    case 43:
      {
        // The mode is named by comparing Main.connectionMode with Main.TCP; any other mode reads
        // as HTTP.
        addWrappedLabel("test..." + (Main.connectionMode == Main.TCP ? "TCP" : "HTTP")
            + " is successful. Please select:");
        items.addElement(new FormItem(this, false, null, 5, "Login"));
        addWrappedLabel("Or");
        items.addElement(new FormItem(this, false, null, 5, "Registration"));
        items.addElement(new FormItem(this, false, null, 4, null));
      }
      break;
    }
    // Initial layout: subtracts each row's height from the space under the title until the
    // remainder goes negative.
    topIndex = 0;
    int freeHeight = MainCanvas.screenHeight - titleHeight;
    int i;
    for (i = topIndex; i < items.size(); i++) {
      freeHeight = layoutItem(i, freeHeight);
      if (freeHeight < 0) {
        break;
      }
    }
    // A row that overflowed is the last, partly visible row; otherwise every row fits and
    // bottomIndex is the last row. With 10 px left and an 18 px button next, freeHeight becomes -8
    // and that button is bottomIndex.
    bottomIndex = (freeHeight < 0) ? i : i - 1;

    // Text-only screens focus row 0, which needs no navigable row.
    int index = 0;
    switch (kind) {
    case 1:
    case 12:
    case 18:
    case 26:
    case 28:
    case 35:
    case 36:
    case 37:
    case 39:
      index = topIndex;
      break;
    case 15:
    case 40:
      while (getItemType(index) != 5) index++;
      break;
    default:
      // Other screens focus the first field or button; when there is none, the index stops at
      // items.size().
      while (index < items.size() &&
             getItemType(index) != 5 &&
             getItemType(index) != 0 &&
             getItemType(index) != 1) index++;
    }
    // Applies the focus; if the row lies past bottomIndex, the window slides down one row.
    scrollToItem(index);
  }

  /**
   * A null value gives an empty box; the caption and the field share the same label, which
   * setCredentials and callers match on.
   */
  private void addField(String label, String value) {
    items.addElement(new FormItem(this, false, null, 2, label));
    items.addElement(new FormItem(this, false, value, 0, label));
    items.addElement(new FormItem(this, false, null, 4, null));
  }

  //------------------------------------------------------------------------
  public final void scrollDown() {
    synchronized (this) {
      // Nothing to do once bottomIndex is past the last row.
      if (bottomIndex > itemCount() - 1) {
        return;
      }
      int freeHeight = MainCanvas.screenHeight - titleHeight;
      // Estimates the form's height by counting every row at label height + 1; if that fits under
      // the title, there is nothing to scroll.
      freeHeight -= itemCount() * (labelHeight + 0 + 1);
      if (freeHeight >= 0) {
        return;
      }
      // Slides the window down one row unless the last row is already at the bottom; painting then
      // anchors to the bottom so bottomIndex ends flush with the screen.
      if (bottomIndex != itemCount() - 1) {
        bottomIndex++;
        topIndex++;
      }
      anchorBottom = 1;
    }
  }
  public final void selectNext() {
    synchronized (this) {
      // Focus can't move past the last row.
      if (selectedIndex >= itemCount() - 1) {
        return;
      }
      int nextIndex = selectedIndex + 1;
      // Only fields, buttons and the first line of an option take focus; labels, spacers and
      // continuation lines are skipped.
      for (; nextIndex <= itemCount() - 1;nextIndex++) {
        if (getItemType(nextIndex) == 0 ||
            getItemType(nextIndex) == 1 ||
            getItemType(nextIndex) == 5 ||
            (getItemType(nextIndex) == 6 && isFirstLine(nextIndex))
           )
        {
          break;
        }
      }
      // With no focusable row below, focus stays where it is.
      if (nextIndex > itemCount() - 1) {
        return;
      }
      // Rows before bottomIndex are fully on screen, so only the focus changes.
      if (nextIndex < bottomIndex) {
        scrollToItem(nextIndex);
        return;
      }
      // Otherwise the target is at or past the bottom edge, and the window is rebuilt upward from
      // it.
      scrollToItem(nextIndex);
      // keep all lines of a wrapped option visible
      if (getItemType(nextIndex) == 6) {
        // Extends the window to the option's last continuation line, stopping at the list end, at
        // a non-option row, or at the next option's first line.
        while (true) {
          if (nextIndex + 1 > itemCount() - 1 ||
              getItemType(nextIndex + 1) != 6 ||
              isFirstLine(nextIndex + 1))
          {
            break;
          }
          nextIndex++;
        }
      }
      bottomIndex = nextIndex;
      // Lays rows out upward from the new bottomIndex until the space under the title is used up.
      int freeHeight = MainCanvas.screenHeight - titleHeight;
      int i = bottomIndex;
      for (; i >= 0; i--) {
        freeHeight = layoutItem(i, freeHeight);
        if (freeHeight < 0) {
          break;
        }
      }
      // A positive remainder means the loop passed row 0 with room left, so i is -1, topIndex
      // becomes 0 and drawing starts at the top. Otherwise row i is a partly hidden top row, and
      // drawing from the bottom keeps the selection flush with the screen bottom.
      if (freeHeight > 0) {
        topIndex = i + 1;
        anchorBottom = 0;
      } else {
        topIndex = i;
        anchorBottom = 1;
      }
    }
  }
  public final void scrollUp() {
    synchronized (this) {
      if (topIndex < 0) {
        return;
      }
      int freeHeight = MainCanvas.screenHeight - titleHeight;
      int i = 0;
      // Lays out every row from row 0; if all of them fit, there is nothing to scroll.
      for (; i < itemCount(); i++) {
        freeHeight = layoutItem(i, freeHeight);
        if (freeHeight < 0) {
          break;
        }
      }
      if (freeHeight >= 0) {
        return;
      }
      // Slides the window up one row unless it is already at the top; drawing then anchors to the
      // top.
      if (topIndex > 0) {
        bottomIndex--;
        topIndex--;
      }
      anchorBottom = 0;
    }
  }
  public final void selectPrevious() {
    synchronized (this) {
      // Row 0 can't be left upward.
      if (selectedIndex <= 0) {
        return;
      }
      int previousIndex = selectedIndex - 1;
      // Steps back over spacers, labels and continuation lines; the loop stops at index 0 without
      // testing that row.
      for (; previousIndex > 0;previousIndex--) {
        if (getItemType(previousIndex) == 4 ||
            getItemType(previousIndex) == 2 ||
            (getItemType(previousIndex) == 6
             && !isFirstLine(previousIndex)
             )
           )
        {
          continue;
        }
        break;
      }
      // Focus moves only to a row above 0, so this method never selects row 0, even when it is a
      // field.
      if (previousIndex > 0) {
        scrollToItem(previousIndex);
      } else {
        return;
      }

      // include the labels and spacers above the selection
      while (true) {
        // Widens upward over the labels and spacers directly above the selection, so a field shows
        // with its caption. With a field at 5, its caption at 4 and a spacer at 3, the start moves
        // from 5 to 3.
        if ((previousIndex - 1 < 0) ||
            (getItemType(previousIndex - 1) != 4 && getItemType(previousIndex-1) != 2  ) )
        {
          break;
        }
        previousIndex--;
      }
      // A start below topIndex is already on screen, so the window stays.
      if (previousIndex > topIndex) {
        return;
      }
      topIndex = previousIndex;
      // Rebuilds the window downward. bottomIndex becomes the first row that does not fit, or
      // itemCount() when everything from topIndex fits.
      int freeHeight = MainCanvas.screenHeight - titleHeight;
      int i = topIndex;
      for (; i < itemCount(); i++) {
        freeHeight = layoutItem(i, freeHeight);
        if (freeHeight < 0) {
          break;
        }
      }
      bottomIndex = i;
      anchorBottom = 0;
    }
  }
  /**
   * Returns freeHeight less the height of row i: spacer 3, field fieldHeight+2, button
   * buttonHeight+2, option itemHeight+2, label labelHeight+1. These match the draw methods' return
   * values; with a 12 px font a label takes 15, a field 16 and a button 18. A kind not listed
   * returns 0 whatever freeHeight was. paintFromBottom calls it with 0 to get the row's negative
   * height.
   */
  private int layoutItem(int i, int freeHeight) {
    switch (getItemType(i)) {
      case 4:
          freeHeight -= spacerHeight;
          break;
      case 1:
      case 0:
          freeHeight -= fieldHeight + (0 + 2);
          break;
      case 5:
          freeHeight -= buttonHeight + (0 + 2);
          break;
      case 6:
          freeHeight -= itemHeight + (0 + 2);
          break;
      case 2:
          freeHeight -= labelHeight + (0 + 1);
          break;
      default:
          return 0;
    }
    return freeHeight;
  }
  //------------------------------------------------------------------------
  public final synchronized void setCredentials(String username, String password) {
    // Index of the first Username or Password field left empty, or -1.
    int firstEmpty = -1;
    for (int i = 0; i < itemCount(); i++) {
      if (getItemType(i) == 0 || getItemType(i) == 1) {
        // Matching is by label, not kind: a field labelled "Username" becomes kind 0 and one
        // labelled "Password" becomes kind 1, each replaced by a new FormItem.
        if (getLabel(i).equals("Username")) {
          items.setElementAt(new FormItem(this, false, username, 0, "Username"), i);
          if ((username == null || username.length() == 0) && firstEmpty == -1) firstEmpty = i;
        }
        if (getLabel(i).equals("Password")) {
          items.setElementAt(new FormItem(this, false, password, 1, "Password"), i);
          if ((password == null || password.length() == 0) && firstEmpty == -1) firstEmpty = i;
        }
      } else if (getItemType(i) == 5) {
        // Every button reached after an empty field moves focus back to that field, so on the
        // login screen focus lands on the empty Username or Password. When nothing is empty, focus
        // is left unchanged.
        if (firstEmpty != -1) scrollToItem(firstEmpty);
      }
    }
  }

  //------------------------------------------------------------------------
  public final synchronized int itemCount() {
    return items.size();
  }
  /**
   * These accessors index items directly, so an index outside 0..itemCount()-1 makes
   * Vector.elementAt throw ArrayIndexOutOfBoundsException.
   */
  public final synchronized int getItemType(int index) {
    return ((FormItem)items.elementAt(index)).kind;
  }
  private synchronized boolean isFirstLine(int index) {
    return ((FormItem)items.elementAt(index)).first;
  }
  public final synchronized boolean isChecked(int index) {
    return ((FormItem)items.elementAt(index)).checked;
  }
  /**
   * Changes only the row at index; the other lines of the same wrapped option keep their own flag,
   * and drawOption shows the flag only on a first line.
   */
  public final synchronized void setChecked(int index, boolean checked) {
    ((FormItem)items.elementAt(index)).checked = checked;
  }
  /**
   * For fields this is the shown text; for option rows it is the key.
   */
  public final synchronized void setValue(int index, String value) {
    ((FormItem)items.elementAt(index)).text = value;
  }
  public final synchronized String getValue(int index) {
    return ((FormItem)items.elementAt(index)).text;
  }
  public final synchronized String getLabel(int index) {
    return ((FormItem)items.elementAt(index)).label;
  }

  //------------------------------------------------------------------------
  public final synchronized void paint(Graphics g) {
    // Every row uses the small proportional font, and drawButton sets the same font again.
    g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));

    // draw background
    g.setColor(255, 255, 255);
    // Clears the whole screen white before any row is drawn.
    g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
    // draw background image
    if (kind == 42) {
      // Centres icon 40 horizontally and in the area below the title.
      Image background = MainCanvas.getIcon(40);
      g.drawImage(background,
                  (MainCanvas.screenWidth - background.getWidth()) / 2,
                  ((MainCanvas.screenHeight - titleHeight + 1) - background.getHeight()) / 2 + titleHeight + 1,
                  Graphics.LEFT | Graphics.TOP);
    }
    if (anchorBottom == 0) {
      paintFromTop(g);
    } else {
      paintFromBottom(g);
    }
  }
  private void paintFromTop(Graphics g) {
    // items
    int py = titleHeight;
    // py is the next row's top, starting at the title's bottom, and each draw method returns the
    // height to advance. The loop stops once py passes the screen bottom, so the last drawn row
    // may be clipped.
    for (int i = topIndex; py <= MainCanvas.screenHeight && i <= itemCount() - 1; i++) {
      g.setStrokeStyle(Graphics.SOLID);
      switch (((FormItem)items.elementAt(i)).kind) {
      case 4:
          py += spacerHeight;
          break;
      case 0:
          py += drawTextField(g, ((FormItem)items.elementAt(i)).text, py, i == selectedIndex, false);
          break;
      case 1:
          py += drawTextField(g, ((FormItem)items.elementAt(i)).text, py, i == selectedIndex, true);
          break;
      case 5:
          py += drawButton(g, ((FormItem)items.elementAt(i)).label, margin + 2, py, i == selectedIndex);
          break;
      case 6:
          py += drawOption(g, ((FormItem)items.elementAt(i)).label, margin + 2, py, i == selectedIndex,
                           ((FormItem)items.elementAt(i)).first, ((FormItem)items.elementAt(i)).checked);
          break;
      case 2:
          py += drawLabel(g, ((FormItem)items.elementAt(i)).label, py);
          break;
      }
    }

    // The title is drawn after the rows so it covers anything in its band.
    paintTitle(g);

    // draw arrows
    if (topIndex > 0) {
      // Drawn near the top right while rows are hidden above topIndex.
      MainCanvas.drawLeftArrow(g, MainCanvas.screenWidth - 7, titleHeight + 4);
    }
    // py beyond the screen bottom means the last drawn row was cut off, so more content lies
    // below.
    if (py > MainCanvas.screenHeight) {
      MainCanvas.drawRightArrow(g, MainCanvas.screenWidth - 10, MainCanvas.screenHeight - 7);
    }
  }
  /**
   * Draws from bottomIndex upwards. The bottom row ends 2 pixels above the screen bottom, where a
   * button's gap ends, and each row is drawn its own height above the row below it. Rows drawn
   * into the title area are hidden when the title is painted after them.
   */
  private void paintFromBottom(Graphics g) {
    // items: py is the top of the row drawn last, so the next row ends there
    int py = MainCanvas.screenHeight - 2;
    for (int i = bottomIndex; py >= 0 && i >= 0; i--) {
      // top is py plus layoutItem(i, 0), which is py minus the row's height. A button under a 12
      // px font with py 158 gets top 140, and py then moves to 140.
      int top = py + layoutItem(i, 0);
      switch (((FormItem)items.elementAt(i)).kind) {
      case 4:
          py -= spacerHeight;
          break;
      case 0:
          py -= drawTextField(g, ((FormItem)items.elementAt(i)).text, top, i == selectedIndex, false);
          break;
      case 1:
          py -= drawTextField(g, ((FormItem)items.elementAt(i)).text, top, i == selectedIndex, true);
          break;
      case 5:
          py -= drawButton(g, ((FormItem)items.elementAt(i)).label, margin + 2, top, i == selectedIndex);
          break;
      case 6:
          py -= drawOption(g, ((FormItem)items.elementAt(i)).label, margin + 2, top, i == selectedIndex,
                           ((FormItem)items.elementAt(i)).first, ((FormItem)items.elementAt(i)).checked);
          break;
      case 2:
          py -= drawLabel(g, ((FormItem)items.elementAt(i)).label, top);
          break;
      }
    }

    paintTitle(g);

    // draw arrows
    if (py < 0) {
      // Drawn only once drawing has run past the screen top: the top mark whenever topIndex >= 0,
      // the bottom mark unless bottomIndex is the last row.
      if (topIndex >= 0) {
        MainCanvas.drawLeftArrow(g, MainCanvas.screenWidth - 7, titleHeight + 4);
      }
      if (bottomIndex != itemCount() - 1) {
        MainCanvas.drawRightArrow(g, MainCanvas.screenWidth - 10, MainCanvas.screenHeight - 7);
      }
    }
  }

  //------------------------------------------------------------------------
  private static int drawLabel(Graphics g, String s, int py) {
    g.setColor(0, 0, 0);
    // Centres the text vertically within labelHeight; the 1 px returned beyond that is the row
    // gap.
    g.drawString(s, margin, py + labelHeight / 2 - MainCanvas.getTextHeight(g) / 2, Graphics.LEFT | Graphics.TOP);
    return (labelHeight + 1);
  }
  private static int drawOption(Graphics g, String s, int px, int py, boolean selected, boolean first, boolean checked) {
    g.setColor(0, 0, 0);
    // Only the first line of an option gets an icon: 1 unchecked, 2 checked, 3 selected and
    // unchecked, 4 selected and checked.
    if (first) {
      g.drawImage(((selected) ? MainCanvas.getIcon((checked) ? 4 : 3)
                  : MainCanvas.getIcon((checked) ? 2 : 1)),
                  px, py + 2, Graphics.LEFT | Graphics.TOP);
    }
    // Text starts margin + 12 past px, which is 22 px with px = margin + 2, so every line of an
    // option lines up beside the icon column.
    g.drawString(s, px + margin + 12, py + itemHeight / 2 - MainCanvas.getTextHeight(g) / 2, Graphics.LEFT | Graphics.TOP);
    return (itemHeight + 2);
  }
  private int drawTextField(Graphics g, String text, int py, boolean selected, boolean sensitive) {
    // draw field
    if (selected) {
      g.setColor(0, 0, 0);
      g.drawRect(margin, py, fieldWidth, fieldHeight);

      g.setColor(0xe5, 0x97, 0x00);
      g.drawLine(margin + 1, py + 1, margin + fieldWidth - 1, py + 1);
      g.setColor(0xf8, 0xb3, 0x30);
      g.drawLine(margin + 1, py + 2, margin + fieldWidth - 1, py + 2);
      g.setColor(0xfb, 0xca, 0x6a);
      g.drawRect(margin + 1, py + 2, 1, fieldHeight - 3);
      g.drawRect(margin + fieldWidth - 2, py + 2, 1, fieldHeight - 3);
      g.setColor(0xfd, 0xd8, 0x89);
      g.drawLine(margin + 1, py + fieldHeight - 2, margin + fieldWidth - 1, py + fieldHeight - 2);
      g.setColor(0xff, 0xf0, 0xcf);
      g.drawLine(margin + 1, py + fieldHeight - 1, margin + fieldWidth - 1, py + fieldHeight - 1);
    } else {
      g.setColor(60, 60, 60);
      g.drawRect(margin, py, fieldWidth, fieldHeight);
    }

    // draw contents
    if (text != null && text.length() > 0) {
      // Masked fields show one '*' per character.
      if (sensitive) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
          sb.append('*');
        }
        text = sb.toString();
      }
      g.setColor(0, 0, 0);
      // MainCanvas.fitText shortens the text to fieldWidth - 6 px, leaving 4 px of left padding.
      text = MainCanvas.fitText(text, fieldWidth - 6, g);
      g.drawString(text, margin + 4, py + fieldHeight / 2 - MainCanvas.getTextHeight(g) / 2,
    		  Graphics.LEFT | Graphics.TOP);
    }
    return (fieldHeight + 2);
  }
  private int drawButton(Graphics g, String s, int px, int py, boolean selected) {
    // Width comes from the caption plus 10 px, so buttons vary in width; the height is always
    // buttonHeight.
    int width = g.getFont().stringWidth(s)+10;
    int x2 = px + width;
    int y2 = py + buttonHeight;
// Step 1: draw edges
    // left
    g.setColor(148, 149, 162);
    g.drawLine(px, y2-1, px, py+1);
    // top
    g.drawLine(px+1, py, x2-1, py);
    // right
    g.setColor(90, 91, 100);
    g.drawLine(x2, py+1, x2, y2-1);
    // bottom
    g.drawLine(x2-1, y2, px+1, y2);

// Step 2: draw the main bar
    for (int i = py + 1; i <= y2-1; i++) {
          // Each inner row gets its own colour from ChatStarter.interpolateColor, which is passed
          // the two end colours, the row, and the first and last inner rows.
          int[] rgb = ChatStarter.interpolateColor(255, 255, 255, 188, 212, 246, i, py + 1, y2-1);
          g.setColor(rgb[0],rgb[1],rgb[2]);
          g.drawLine(px + 1, i, x2-1, i);
    }

// Step 3: draw the border of the button
    if (selected) {
      // top
      g.setColor(255, 240, 207);
      // The selected state paints warm bands inside the edges without changing the button's size.
      g.drawLine(px + 1, py + 1, x2 - 1, py + 1);
      g.setColor(253, 216, 137);
      g.drawLine(px + 1, py + 2, x2 - 1, py + 2);
      g.setColor(251, 202, 106);
      g.drawRect(px + 1, py + 2, 1, y2 - py - 3);
      g.drawRect(x2 - 2, py + 2, 1, y2 - py - 3);
      // bottom
      g.setColor(248, 179, 48);
      g.drawLine(px + 1, y2 - 2, x2 - 1, y2 - 2);
      g.setColor(229, 151, 0);
      g.drawLine(px + 1, y2 - 1, x2 - 1, y2 - 1);
    }

// Step 4: draw the text
    g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
    g.setColor(0, 0, 0);
    // The caption sits 6 px from the left edge, centred between py and y2.
    g.drawString(s, px + 6, py + (y2 - py - MainCanvas.getTextHeight(g)) / 2,
                 Graphics.LEFT | Graphics.TOP);

    // The 2 px gap below the button matches layoutItem.
    return (buttonHeight + 2);
  }
  private void paintTitle(Graphics g) {
    // draw title
    g.setColor((170), (204), (238));
    // Fills the title band inside a 2 px inset.
    g.fillRect(2, 2, MainCanvas.screenWidth - 3, titleHeight - 1);
    g.setColor((0), (0), (0));
    g.drawString(title, MainCanvas.screenWidth / 2, (titleHeight + 2) / 2 - MainCanvas.getTextHeight(g) / 2, Graphics.HCENTER | Graphics.TOP);
    // Black frames around the title band and around the whole screen.
    g.drawRect(0, 0, MainCanvas.screenWidth - 1, titleHeight + 1);
    g.drawRect(0, 0, MainCanvas.screenWidth - 1, MainCanvas.screenHeight - 1);
  }
  //------------------------------------------------------------------------
  public final synchronized void scrollToItem(int index) {
    // Moves the window at most one row down: topIndex gains one and bottomIndex becomes index.
    // Above topIndex, the window starts at index and bottomIndex drops by one. selectNext and
    // selectPrevious recompute both bounds after calling it.
    if (index > bottomIndex) {
      topIndex++;
      bottomIndex = index;
    } else if (index < topIndex) {
      topIndex = index;
      bottomIndex = bottomIndex - 1;
    }
    selectedIndex = index;
  }

  //------------------------------------------------------------------------
  private synchronized void addWrappedLabel(String text) {
    // Breaks text at spaces into label rows no wider than contentWidth, filling each row greedily.
    // A word wider than contentWidth still gets a row of its own. An empty text adds nothing.
    int i = 0, wordCount = 0;
    String currentLabel = "";
    // count the words
    if (text.length() > 0) {
      // wordCount is the number of spaces plus one, so "Ver: 1.0" is 2 words and two spaces in a
      // row give an empty word. After the last space indexOf returns -1, and ++i turns that into 0,
      // which ends the loop.
      do {
        wordCount++;
        i = text.indexOf(" ", i);
      } while (++i > 0);
    }
    int start = 0;
    for (int word = 0; word < wordCount; word++) {
      String nextWord;
      if (word < wordCount - 1) {
        nextWord = text.substring(start, text.indexOf(" ", start));
        start = text.indexOf(" ", start) + 1;
      } else {
        nextWord = text.substring(start, text.length());
      }
      // Greedy fill: a word joins the current row after one space while the joined text still
      // measures at most contentWidth in the measuring font.
      if (currentLabel.length() > 0 && MainCanvas.measureGraphics.getFont().stringWidth(currentLabel + " " + nextWord) <= contentWidth) {
        currentLabel = currentLabel + " " + nextWord;
      } else if (currentLabel.length() == 0 && MainCanvas.measureGraphics.getFont().stringWidth(nextWord) <= contentWidth) {
        currentLabel = currentLabel + nextWord;
      } else {
        // A word that does not fit closes the current row as a label and starts the next row.
        if (currentLabel.length() > 0) items.addElement(new FormItem(this, false, null, 2, currentLabel));
        currentLabel = nextWord;
      }
      // After the last word the pending row is always added, so one-word text yields exactly one
      // label.
      if (word + 1 == wordCount) {
        items.addElement(new FormItem(this, false, null, 2, currentLabel));
      }
    }
  }

  /**
   * Same wrapping as addWrappedLabel, but for option rows. Every line carries checked and key,
   * with key kept as the row's text and the visible line as its label. Only the first line
   * has first set, so only it shows the icon and can take focus.
   */
  private synchronized void addWrappedButton(String text,boolean checked,String key) {
    int i = 0, wordCount = 0;
    String currentLabel = "";
    // Stays true until the first line is added, so only that line is marked first.
    boolean first = true;
    // count the words
    if (text.length() > 0) {
      do {
        wordCount++;
        i = text.indexOf(" ", i);
      } while (++i > 0);
    }
    int start = 0;
    for (int word = 0; word < wordCount; word++) {
      String nextWord = null;
      if (word < wordCount - 1) {
        nextWord = text.substring(start, text.indexOf(" ", start));
        start = text.indexOf(" ", start) + 1;
      } else {
       nextWord = text.substring(start, text.length());
      }
      // Wrap width is contentWidth - 19 - margin, for example 170 - 19 - 4 = 147, which keeps the
      // text clear of the icon column that drawOption reserves.
      if (currentLabel.length() > 0 && MainCanvas.measureGraphics.getFont().stringWidth(currentLabel + " " + nextWord) <= contentWidth-19 - margin) {
        currentLabel = currentLabel + " " + nextWord;
      } else if (currentLabel.length() == 0 && MainCanvas.measureGraphics.getFont().stringWidth(nextWord) <= contentWidth-19 - margin) {
        currentLabel = currentLabel + nextWord;
      } else {
        if (currentLabel.length() > 0) {
          // Every line gets the same checked flag and key; first is cleared once a line has been
          // added.
          items.addElement(new FormItem(this, first, checked, key, 6, currentLabel));
          first=false;
        }
        currentLabel = nextWord;
      }
      if (word + 1 == wordCount) {
        items.addElement(new FormItem(this, first, checked, key, 6, currentLabel));
        first=false;
      }
    }
  }
}
