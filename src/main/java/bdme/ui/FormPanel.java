/*
 * Builds and draws one scrollable MIDP form screen from a flat list of FormItem rows. The
 * constructor picks the rows from screenType, measures which of them fit below the header, and
 * sets the first focus. selectNext, selectPrevious, scrollDown and scrollUp then move focusIndex
 * and the visible window from topIndex to bottomIndex. paint draws that window either downward
 * from the header or, in reverse mode, upward from the screen bottom, and fitItem keeps each row's
 * height in step with what the draw methods return. Row heights are static and are reset on every
 * construction, so all panels share them.
 */
package bdme.ui;

import bdme.ui.com.projectgoth.Roshan.Main;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FormPanel {
  /**
   * Item type codes stored in FormItem.type. fitItem and both paint loops switch on them, so a new
   * code needs a case in each, or fitItem returns 0 for it and resets the running height.
   */
  public static final int ITEM_TEXT_FIELD     = 0;
  public static final int ITEM_PASSWORD_FIELD = 1;
  public static final int ITEM_LABEL          = 2;
  public static final int ITEM_SEPARATOR      = 4;
  public static final int ITEM_BUTTON         = 5;
  public static final int ITEM_TEXTLINK       = 6;

  /**
   * Chooses which paint loop runs: NORMAL draws down from topIndex under the header, and REVERSE
   * draws up from bottomIndex so the last visible row sits at the screen bottom.
   */
  private static final int SCROLL_MODE_NORMAL  = 0;
  private static final int SCROLL_MODE_REVERSE = 1;

  /**
   * Shared by every panel and by the static draw helpers; each constructor overwrites them, so
   * they hold the measuring font's values at the most recent construction.
   */
  public static int headerHeight;
  public static int buttonHeight;
  /**
   * A separator draws nothing and only takes up this much vertical space.
   */
  public static int separatorHeight = 3;
  public static int labelHeight;
  public static int fieldHeight;
  public static int checkboxHeight;

  /**
   * Left inset of labels and fields; buttons and link rows start at margin + 2.
   */
  public static int margin = 4;

  /**
   * Widest a wrapped label line may be, read from screenWidth once, when the panel is created.
   */
  private int maxTextWidth = MainCanvas.screenWidth - 6;

  /**
   * Outline width of text fields, 20 less than the wrap width; e.g. a 176-pixel screen gives a
   * wrap width of 170 and a field width of 150.
   */
  private int fieldWidth = maxTextWidth - 20;

  private MainCanvas owner;

  /**
   * FormItem rows in display order; every index used by focus and scrolling is a position in this
   * Vector.
   */
  private Vector items = new Vector();

  /**
   * title is drawn centred in the header; screenType selects the rows below and, for 42, adds an
   * icon in paint.
   */
  public String title;
  public int    screenType;

  /**
   * selectNext and selectPrevious only place focus on fields, buttons and the first line of a
   * link; the constructor may leave it on a label for text-only screens.
   */
  public int focusIndex = 0;

  /**
   * First and last rows of the visible window. Either end may be a row that is only partly on
   * screen, and setFocus and the scroll methods move both.
   */
  private int topIndex    = 0;
  private int bottomIndex = 0;
  private int scrollMode  = SCROLL_MODE_NORMAL;

  /**
   * param is read per screenType: a preset field value for 4 and 34, a name for 8,
   * newline-separated text for the text screens, and compared with "MSN" for 22; the text screens
   * and 22 need it non-null.
   */
  public FormPanel(MainCanvas owner, String title, int screenType, String param) {
    this.owner      = owner;
    this.title      = title;
    this.screenType = screenType;

    // Every row height is the measuring font height plus 2, and buttons are plus 4; with a
    // 12-pixel font, rows are 14 and buttons are 16.
    checkboxHeight = fieldHeight = labelHeight = headerHeight = MainCanvas.measureGraphics.getFont().getHeight() + 2;
    buttonHeight = MainCanvas.measureGraphics.getFont().getHeight() + 4;

    int count;
    int index;

    // Each case appends rows in display order. addField adds a label, a field and a separator;
    // addWrappedText adds one label per wrapped line; addWrappedLinks adds one link row per
    // wrapped line.
    switch (this.screenType) {
      case 1:
        addWrappedText("Ver: " + Main.version);
        addWrappedText("Web: www.chatapp.example");
        addWrappedText("Wap: wap.chatapp.example");
        items.addElement(new FormItem(this, false, null, ITEM_SEPARATOR, null));
        addWrappedText("Copyright 2006 Example Software Pty Ltd.");

        break;
      case 3:
        addWrappedText("Type of Contact:");

        items.addElement(new FormItem(this, false, null, ITEM_BUTTON, "ChatApp"));
        items.addElement(new FormItem(this, false, null, ITEM_SEPARATOR, null));
        items.addElement(new FormItem(this, false, null, ITEM_BUTTON, "Number"));
        items.addElement(new FormItem(this, false, null, ITEM_SEPARATOR, null));
        items.addElement(new FormItem(this, false, null, ITEM_BUTTON, "MSN"));
        items.addElement(new FormItem(this, false, null, ITEM_SEPARATOR, null));
        items.addElement(new FormItem(this, false, null, ITEM_BUTTON, "Yahoo!"));
        items.addElement(new FormItem(this, false, null, ITEM_SEPARATOR, null));
        items.addElement(new FormItem(this, false, null, ITEM_BUTTON, "AIM"));

        break;
      case 4:
        addField("Username", param);
        addWrappedLinks(".", false, "Share Mobile");

        items.addElement(new FormItem(this, false, null, ITEM_SEPARATOR, null));
        items.addElement(new FormItem(this, false, null, ITEM_BUTTON, "Continue"));

        break;
      case 5:
        addWrappedText("Username");
        addWrappedText(ConnectionManager.usernames[0]);

        items.addElement(new FormItem(this, false, null, ITEM_SEPARATOR, null));
        addWrappedText("Current Password");

        items.addElement(new FormItem(this, false, null, ITEM_TEXT_FIELD, "Password"));

        items.addElement(new FormItem(this, false, null, ITEM_SEPARATOR, null));
        addField("New", null);

        items.addElement(new FormItem(this, false, null, ITEM_BUTTON, "Update"));

        break;
      case 8:
        addWrappedText(param + " has added you to his/her contact list.");

        items.addElement(new FormItem(this, false, null, ITEM_SEPARATOR, null));
        items.addElement(new FormItem(this, false, null, ITEM_BUTTON, "Allow"));
        items.addElement(new FormItem(this, false, null, ITEM_SEPARATOR, null));
        items.addElement(new FormItem(this, false, null, ITEM_BUTTON, "Reject"));

        items.addElement(new FormItem(this, false, null, ITEM_SEPARATOR, null));
        addWrappedLinks("Add " + param + " to my contact list", true, "Add");

        addWrappedLinks("." + param, false, "Share Mobile");

        break;
      case 9:
        addField("Display", null);
        addField("Username", null);
        addField("Number", null);
        addField("Username", null);
        addField("Yahoo! ID", null);
        addField("Username", null);

        items.addElement(new FormItem(this, false, null, ITEM_BUTTON, "Update"));

        break;
      case 11:
        addField("New", null);

        items.addElement(new FormItem(this, false, null, ITEM_BUTTON, "Create"));
        items.addElement(new FormItem(this, false, null, ITEM_BUTTON, "Help?"));

        break;
      case 12:
      case 18:
      case 26:
      case 28:
      case 35:
      case 36:
      case 37:
      case 39:
        // one wrapped text block per line, empty lines become separators
        index = 0;

        // count is the start of the current line and index is the next newline; e.g. "Hi\n\nBye"
        // gives Hi's labels, a separator, then Bye's labels. A trailing newline ends the loop with
        // nothing added after it.
        for (count = 0; count < param.length(); count = index + 1) {
          if ((index = param.indexOf("\n", count)) == -1) {
            addWrappedText(param.substring(count, param.length()));

            break;
          } else {
            if (param.substring(count, index) == null || param.substring(count, index).length() == 0) {

              items.addElement(new FormItem(this, false, null, ITEM_SEPARATOR, null));
            } else {
              addWrappedText(param.substring(count, index));
            }
          }
        }

        break;
      case 13:
        addField("Server", ServerConfig.server);
        addField("Port", ServerConfig.port);

        items.addElement(new FormItem(this, false, null, ITEM_SEPARATOR, null));
        items.addElement(new FormItem(this, false, null, ITEM_BUTTON, "Connect"));

        break;
      case 14:
        addWrappedText(".");

        items.addElement(new FormItem(this, false, null, ITEM_SEPARATOR, null));

        addField("Number", MainCanvas.originNumber);

        items.addElement(new FormItem(this, false, null, ITEM_BUTTON, "Continue"));

        break;
      case 15:
        addField("Username", null);

        items.addElement(new FormItem(this, false, null, ITEM_LABEL, "Password"));
        items.addElement(new FormItem(this, false, null, ITEM_PASSWORD_FIELD, "Password"));
        // Link rows start checked when the stored setting equals 1, and the third argument is kept
        // as the row's text, e.g. "Save" here.
        addWrappedLinks("Save", MainCanvas.readSetting(1) == 1, "Save");

        items.addElement(new FormItem(this, false, null, ITEM_SEPARATOR, null));
        items.addElement(new FormItem(this, false, null, ITEM_BUTTON, "Login"));
        items.addElement(new FormItem(this, false, null, ITEM_SEPARATOR, null));
        items.addElement(new FormItem(this, false, null, ITEM_BUTTON, "Register"));
        items.addElement(new FormItem(this, false, null, ITEM_SEPARATOR, null));
        items.addElement(new FormItem(this, false, null, ITEM_BUTTON, "Forgot"));
        items.addElement(new FormItem(this, false, null, ITEM_SEPARATOR, null));
        items.addElement(new FormItem(this, false, null, ITEM_BUTTON, "Connection Type"));
        items.addElement(new FormItem(this, false, null, ITEM_SEPARATOR, null));

        addWrappedText("Connect to:");

        addWrappedLinks("MSN", MainCanvas.readSetting(4) == 1, "MSN");
        addWrappedLinks("Yahoo!", MainCanvas.readSetting(5) == 1, "Yahoo!");
        addWrappedLinks("AIM", MainCanvas.readSetting(7) == 1, "AIM");

        items.addElement(new FormItem(this, false, null, ITEM_SEPARATOR, null));
        items.addElement(new FormItem(this, false, null, ITEM_SEPARATOR, null));
        addWrappedLinks("Show offline", MainCanvas.readSetting(6) == 1, "Show offline");

        break;
      case 17:
        addField("Destination Number", null);
        addField("Origin Number", null);

        items.addElement(new FormItem(this, false, null, ITEM_BUTTON, "Call"));
        items.addElement(new FormItem(this, false, null, ITEM_BUTTON, "Help?"));

        break;
      case 20:
        addWrappedText(MainCanvas.emptyText);

        items.addElement(new FormItem(this, false, null, ITEM_BUTTON, "Recharge"));
        items.addElement(new FormItem(this, false, null, ITEM_BUTTON, "Transfer"));
        break;
      case 22:
        items.addElement(new FormItem(this, false, null, ITEM_LABEL, "Username"));
        // Only for MSN is an extra wrapped line put between the Username label and its field.
        if (param.equals("MSN")) {
          addWrappedText(".");
        }

        items.addElement(new FormItem(this, false, null, ITEM_TEXT_FIELD, "Username"));

        items.addElement(new FormItem(this, false, null, ITEM_SEPARATOR, null));

        items.addElement(new FormItem(this, false, null, ITEM_LABEL, "Password"));
        items.addElement(new FormItem(this, false, null, ITEM_PASSWORD_FIELD, "Password"));
        items.addElement(new FormItem(this, false, null, ITEM_SEPARATOR, null));
        items.addElement(new FormItem(this, false, null, ITEM_BUTTON, "Save"));

        break;
      case 23:
        addWrappedText("Invite");

        items.addElement(new FormItem(this, false, null, ITEM_SEPARATOR, null));
        addField("Number", null);
        addField("Your name", null);

        items.addElement(new FormItem(this, false, null, ITEM_BUTTON, "Invite"));

        break;
      case 25:
        addWrappedText("Recharge by:");

        items.addElement(new FormItem(this, false, null, ITEM_BUTTON, "."));
        items.addElement(new FormItem(this, false, null, ITEM_BUTTON, "Voucher/Prepaid Card"));
        items.addElement(new FormItem(this, false, null, ITEM_BUTTON, "Send"));

        break;
      case 27:
        addField("Number", null);

        items.addElement(new FormItem(this, false, null, ITEM_BUTTON, "Recharge"));
        items.addElement(new FormItem(this, false, null, ITEM_BUTTON, "Help?"));

        break;
      case 29:
        addField("Name on Card", null);
        addField(".", null);
        addField("Expiry Date (MMYY)", null);
        addField("Verification N0. (CVN)", null);

        items.addElement(new FormItem(this, false, null, ITEM_BUTTON, "."));

        items.addElement(new FormItem(this, false, null, ITEM_BUTTON, "."));
        items.addElement(new FormItem(this, false, null, ITEM_BUTTON, "."));

        // The pending title is shown only when it is set, so every row after it shifts by its
        // wrapped line count.
        if (MainCanvas.pendingTitle != null) {
          addWrappedText(MainCanvas.pendingTitle);
        }

        items.addElement(new FormItem(this, false, null, ITEM_BUTTON, "Help?"));

        break;
      case 30:
        addField("Username", null);
        addField("Password", null);

        items.addElement(new FormItem(this, false, null, ITEM_LABEL, "Number"));
        items.addElement(new FormItem(this, false, null, ITEM_LABEL, "."));
        items.addElement(new FormItem(this, false, null, ITEM_TEXT_FIELD, "Number"));
        items.addElement(new FormItem(this, false, null, ITEM_SEPARATOR, null));

        addWrappedLinks(".", true, "TC");

        items.addElement(new FormItem(this, false, null, ITEM_SEPARATOR, null));
        items.addElement(new FormItem(this, false, null, ITEM_BUTTON, "Submit"));
        items.addElement(new FormItem(this, false, null, ITEM_BUTTON, "Help?"));

        break;
      case 34:
        addField("Room", param);

        items.addElement(new FormItem(this, false, null, ITEM_BUTTON, "Search"));
        items.addElement(new FormItem(this, false, null, ITEM_BUTTON, "Help?"));

        break;
      case 38:
        addField("username", null);
        addField(MainCanvas.amountLabel, null);

        if (MainCanvas.pendingTitle != null) {
          addWrappedText(MainCanvas.pendingTitle);
        }

        items.addElement(new FormItem(this, false, null, ITEM_BUTTON, "Submit"));
        items.addElement(new FormItem(this, false, null, ITEM_BUTTON, "Help?"));

        break;
      case 40:

        addWrappedText("your mobile number.");

        items.addElement(new FormItem(this, false, null, ITEM_SEPARATOR, null));

        addField("Number", MainCanvas.originNumber);

        items.addElement(new FormItem(this, false, null, ITEM_BUTTON, "Continue"));

        break;
      case 41:

        addWrappedText("Enter your activation code ");
        items.addElement(new FormItem(this, false, null, ITEM_SEPARATOR, null));
        items.addElement(new FormItem(this, false, null, ITEM_BUTTON, "Code"));

        items.addElement(new FormItem(this, false, null, ITEM_SEPARATOR, null));
        items.addElement(new FormItem(this, false, null, ITEM_BUTTON, "Resend"));
        items.addElement(new FormItem(this, false, null, ITEM_SEPARATOR, null));
        items.addElement(new FormItem(this, false, null, ITEM_BUTTON, "Remind me later"));

        break;
      case 42:
        addWrappedText("try TCP first");

        items.addElement(new FormItem(this, false, null, ITEM_BUTTON, "TCP"));
        items.addElement(new FormItem(this, false, null, ITEM_SEPARATOR, null));
        items.addElement(new FormItem(this, false, null, ITEM_BUTTON, "HTTP"));
        items.addElement(new FormItem(this, false, null, ITEM_SEPARATOR, null));
        items.addElement(new FormItem(this, false, null, ITEM_BUTTON, "Manual"));

        break;
      case 43:
        // The message names TCP when the active mode equals the TCP mode, and HTTP otherwise.
        addWrappedText("test..." + (Main.activeMode == Main.tcpMode ? "TCP" : "HTTP") + " is successful. Please select:");
        items.addElement(new FormItem(this, false, null, ITEM_BUTTON, "Login"));

        addWrappedText("Or");
        items.addElement(new FormItem(this, false, null, ITEM_BUTTON, "Registration"));

        items.addElement(new FormItem(this, false, null, ITEM_SEPARATOR, null));
        break;
      default:
        break;
    }

    // The window always starts at the first row; its bottom is found by fitting rows downward.
    topIndex = 0;

    // usedHeight is the space left below the header; fitItem subtracts each row's painted height
    // and the loop stops on the first row that drives it negative.
    int  usedHeight = MainCanvas.screenHeight - headerHeight;
    int  maxCount   = 0;

    for (maxCount = 0; maxCount < items.size(); maxCount++) {
      if ((usedHeight = fitItem(maxCount, usedHeight)) >= 0) {
        continue;
      } else {
        break;
      }
    }

    // A row that overflowed becomes bottomIndex and is shown cut off; if all rows fit, bottomIndex
    // is the last row. E.g. 146 pixels and ten 15-pixel labels: the tenth takes it from 11 to -4,
    // so bottomIndex is 9.
    bottomIndex = (usedHeight < 0 ? maxCount: maxCount - 1);

    count = 0;
    // Text-only screens focus the top row, screens 15 and 40 focus the first button, and the rest
    // focus the first field or button.
    switch (this.screenType) {
      case 1:
      case 12:
      case 18:
      case 26:
      case 28:
      case 35:
      case 36:
      case 37:
      case 39:
        count = topIndex;
        break;
      case 15:
      case 40:

        // Relies on a button being present; screens 15 and 40 both add one, so the walk ends on
        // it.
        while (getItemType(count) != ITEM_BUTTON) {
          count++;
        }

        break;
      default:
        // With no field or button present, count ends at items.size().
        while (count < items.size() && getItemType(count) != ITEM_BUTTON && getItemType(count) != ITEM_TEXT_FIELD && getItemType(count) != ITEM_PASSWORD_FIELD) {
          count++;
        }

        break;
    }

    // Runs after bottomIndex is known, so setFocus only shifts the window when the chosen row lies
    // outside it.
    setFocus(count);
  }

  /**
   * Draws the check icon only on the first line, picking icon 4 when focused and checked, 3 when
   * focused, 2 when checked and 1 otherwise. Text is indented margin + 12 past left and centred in
   * checkboxHeight. Returns checkboxHeight + 2, the amount fitItem charges a link row.
   */
  private static int drawCheckItem(Graphics g, String text, int left, int top, boolean focus, boolean firstLine, boolean checked) {
    g.setColor(0x000000);

    if (firstLine) {
      g.drawImage(MainCanvas.getIcon(focus ? (checked ? 4: 3): (checked ? 2: 1)), left, top + 2,
                  Graphics.TOP | Graphics.LEFT);
    }

    g.drawString(text, left + margin + 12, top + checkboxHeight / 2 - MainCanvas.fontHeight(g) / 2, Graphics.LEFT | Graphics.TOP);

    return checkboxHeight + 2;
  }

  /**
   * Moves the window one row down without moving focus, and switches to reverse painting so
   * bottomIndex is pinned to the screen bottom.
   */
  public final void scrollDown() {
    synchronized (this) {
      if (bottomIndex <= getItemCount() - 1)
      {
        // Overflow test that charges every row a label's height instead of its real height; e.g.
        // 146 pixels with ten rows of 15 gives -4, so the window scrolls.
        int  usedHeight = MainCanvas.screenHeight - headerHeight - getItemCount() * (labelHeight + 1);
        if (usedHeight < 0) {
          // At the last row the window stays, but the mode still switches to reverse.
          if (bottomIndex != getItemCount() - 1) {
            bottomIndex++;
            topIndex++;
          }

          scrollMode = SCROLL_MODE_REVERSE;
        }
      }
    }
  }

  /**
   * Moves focus to the next field, button or first link line. If that row is at or past
   * bottomIndex, the window is rebuilt to end on it; otherwise only the focus moves.
   */
  public final void selectNext() {
    synchronized (this) {
      if (focusIndex < getItemCount() - 1)
      {
        int newFocusIndex = focusIndex + 1;
        // Skips labels, separators and link continuation lines.
        while ( (newFocusIndex <= getItemCount() - 1) && (getItemType(newFocusIndex) != ITEM_TEXT_FIELD) &&
               (getItemType(newFocusIndex) != ITEM_PASSWORD_FIELD) && (getItemType(newFocusIndex) != ITEM_BUTTON) &&
               ( (getItemType(newFocusIndex) != ITEM_TEXTLINK) ||
                 (getItemType(newFocusIndex) == ITEM_TEXTLINK &&
                  !isFirstLine(newFocusIndex))))
        {
          newFocusIndex++;
        }
        if (newFocusIndex <= getItemCount() - 1)
        {
          if (newFocusIndex >= bottomIndex)
          {
            setFocus(newFocusIndex);
            // For a link, the window's bottom is pushed past its continuation lines so the whole
            // wrapped link ends up on screen.
            if (getItemType(newFocusIndex) == ITEM_TEXTLINK)
            {
              while ( (newFocusIndex + 1 <= getItemCount() - 1) && (getItemType(newFocusIndex + 1) == ITEM_TEXTLINK) &&
                     !isFirstLine(newFocusIndex + 1))
              {
                newFocusIndex++;
              }
            }

            bottomIndex     = newFocusIndex;
            // Walks back from bottomIndex, spending the screen height, to find how far up the
            // window reaches.
            int usedHeight  = MainCanvas.screenHeight - headerHeight;
            int firstIndex  = bottomIndex;

            while (firstIndex >= 0) {
              if ((usedHeight = fitItem(firstIndex, usedHeight)) >= 0) {
                --firstIndex;
              } else {
                break;
              }
            }
            // If the walk ran past index 0 with space left, everything from row 0 fits and is
            // painted normally; otherwise the row that overflowed becomes topIndex, cut off at the
            // top, and reverse painting anchors bottomIndex at the screen bottom.
            if (usedHeight > 0) { // screen still not filled
              topIndex   = firstIndex + 1;
              scrollMode = SCROLL_MODE_NORMAL;
            } else {
              topIndex   = firstIndex;
              scrollMode = SCROLL_MODE_REVERSE;
            }
          } else {
            // The target is above the window's bottom, so the window stays.
            setFocus(newFocusIndex);
          }
        }
      }
    }
  }

 /**
  * Moves the window one row up without changing focus, and only when all rows together are taller
  * than the space below the header.
  */
 public final void scrollUp() {
    synchronized (this) {
      if (topIndex >= 0)
      {
        int  usedHeight = MainCanvas.screenHeight - headerHeight;

        // usedHeight ends negative only if the rows from index 0 overflow the screen.
        for (int count = 0; count < getItemCount(); count++) {
          if ((usedHeight = fitItem(count, usedHeight)) >= 0) {
            continue;
          } else {
            break;
          }
        }

        if (usedHeight < 0) {
          if (topIndex > 0) {
            // Both ends move together, so the window keeps its size.
            bottomIndex--;
            topIndex--;
          }

          scrollMode = SCROLL_MODE_NORMAL;
        }
      }
    }
  }


  /**
   * Moves focus back to the previous field, button or first link line. The walk stops at index 0,
   * and focus only moves when the row found has an index above 0.
   */
  public final void selectPrevious() {
    synchronized (this) {
      if (focusIndex > 0) {
        int newFocusIndex = focusIndex - 1;
        while (newFocusIndex > 0 &&
               ( (getItemType(newFocusIndex) == ITEM_SEPARATOR) || (getItemType(newFocusIndex) == ITEM_LABEL) ||
                 (getItemType(newFocusIndex) == ITEM_TEXTLINK && !isFirstLine(newFocusIndex)))) {
          newFocusIndex--;
        }
        if ( (newFocusIndex > 0)) {
          setFocus(newFocusIndex);
          // if its a label, move up the index because labels are drawn above items
          while (newFocusIndex-1 >= 0 &&
                 ( (getItemType(newFocusIndex-1) == ITEM_SEPARATOR) || (getItemType(newFocusIndex-1) == ITEM_LABEL))) {
            newFocusIndex--;
          }
          // When that row, or a label above it, is at or above topIndex, the window restarts
          // there. bottomIndex is then found by fitting rows downward: it ends on the first row
          // that overflows, or at the row count when all of them fit.
          if (newFocusIndex <= this.topIndex) {
            this.topIndex = newFocusIndex;
            int usedHeight  = MainCanvas.screenHeight - headerHeight;
            int lastIndex   = topIndex;

            while (lastIndex < getItemCount()) {
              if ((usedHeight = fitItem(lastIndex, usedHeight)) >= 0) {
                ++lastIndex;
              } else {
                break;
              }
            }
            bottomIndex    = lastIndex;
            scrollMode     = SCROLL_MODE_NORMAL;
          }
        }
      }
    }
  }

  /**
   * Returns usedHeight minus the height a row of this type takes when painted, matching the draw
   * methods' return values. Passing 0 gives the negative row height, which paintItemsReverse uses
   * to find a row's top. An unhandled type returns 0 instead.
   */
  private int fitItem(int index, int usedHeight) {
    switch (getItemType(index)) {
      case ITEM_TEXT_FIELD:
      case ITEM_PASSWORD_FIELD:
        usedHeight -= (fieldHeight + 2);
        break;
      case ITEM_LABEL:
        usedHeight -= (labelHeight + 1);
        break;
      case ITEM_TEXTLINK:
        usedHeight -= (checkboxHeight + 2);
        break;
      case ITEM_SEPARATOR:
        usedHeight -= separatorHeight;
        break;
      case ITEM_BUTTON:
        usedHeight -= (buttonHeight + 2);
        break;
      default:
        return 0;
    }

    return usedHeight;
  }

  /**
   * Puts the values into every field labelled Username or Password by replacing those rows. The
   * new type follows the label, so a plain field labelled Password becomes a masked one. An empty
   * username marks its field, an empty password marks its field only when none is marked yet, and
   * focus moves to the marked field once a button follows it.
   */
  public final synchronized void setLoginValues(String userValue, String passValue) {
    int lastMissingIndex = -1;

    FormItem item;

    for (int count = 0; count < getItemCount(); count++) {
      if (getItemType(count) == ITEM_TEXT_FIELD || getItemType(count) == ITEM_PASSWORD_FIELD) {
        if (getLabel(count).equals("Username")) {
          item = new FormItem(this, false, userValue, ITEM_TEXT_FIELD, "Username");
          items.setElementAt(item, count);
          if (userValue == null || userValue.length() == 0) {
            lastMissingIndex = count;
          }
        } else if (getLabel(count).equals("Password")) {
          item = new FormItem(this, false, passValue, ITEM_PASSWORD_FIELD, "Password");
          items.setElementAt(item, count);
          if ( (passValue == null || passValue.length() == 0) && lastMissingIndex == -1) {
            lastMissingIndex = count;
          }
        }
      } else if (getItemType(count) == ITEM_BUTTON) {
        if (lastMissingIndex != -1) {
          setFocus(lastMissingIndex);
        }
      }
    }
  }

  /**
   * Appends a label, a field seeded with initialValue and a separator, so the field sits one row
   * after its label. Both rows carry tag as label, which setLoginValues matches on.
   */
  private void addField(String tag, String initialValue) {
    items.addElement(new FormItem(this, false, null, ITEM_LABEL, tag));

    items.addElement(new FormItem(this, false, initialValue, ITEM_TEXT_FIELD, tag));
    items.addElement(new FormItem(this, false, null, ITEM_SEPARATOR, null));
  }

  public final synchronized int getItemCount() {
    return items.size();
  }

  /**
   * The accessors lock the panel like the navigation methods; an index outside the list makes
   * Vector.elementAt throw ArrayIndexOutOfBoundsException.
   */
  public final synchronized int getItemType(int index) {
    return ( (FormItem) items.elementAt(index)).type;
  }

  private synchronized boolean isFirstLine(int index) {
    return ( (FormItem) items.elementAt(index)).firstLine;
  }


  public final synchronized boolean isChecked(int index) {
    return ( (FormItem) items.elementAt(index)).checked;
  }

  public final synchronized void setChecked(int index, boolean checked) {
    ( (FormItem) items.elementAt(index)).checked = checked;
  }

  public final synchronized void setText(int index, String text) {
    ( (FormItem) items.elementAt(index)).text = text;
  }

  public final synchronized String getText(int index) {
    return ( (FormItem) items.elementAt(index)).text;
  }

  public final synchronized String getLabel(int index) {
    return ( (FormItem) items.elementAt(index)).label;
  }

  /**
   * Clears to white, draws screen 42's icon, then paints the rows in the current scroll mode; both
   * row painters draw the header and frame last, so those sit on top.
   */
  public final synchronized void paint(Graphics g) {
    g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
    g.setColor(0xffffff);

    g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);

    if (this.screenType == 42)
    {
      Image icon = MainCanvas.getIcon(40);
      int x = (MainCanvas.screenWidth - icon.getWidth())/2;
      // Centres the icon in the height below the header, then offsets it past the header.
      int y = (MainCanvas.screenHeight - headerHeight + 1 - icon.getHeight())/2 + headerHeight + 1;
      g.drawImage(icon, x, y, Graphics.TOP | Graphics.LEFT);
    }

    if (scrollMode == SCROLL_MODE_NORMAL) {
      paintItems(g);
    } else {
      paintItemsReverse(g);
    }
  }

  /**
   * Draws rows from topIndex downward, starting at the header line, until the screen bottom is
   * passed or the rows run out; each draw call returns the height to advance by.
   */
  private void paintItems(Graphics g) {
    int y = headerHeight;
    for (int count = topIndex; y <= MainCanvas.screenHeight && count <= getItemCount() - 1; count++) {
      g.setStrokeStyle(Graphics.SOLID);
      switch (( (FormItem) items.elementAt(count)).type) {
        case ITEM_TEXT_FIELD:
          y += drawTextField(g, ( (FormItem) items.elementAt(count)).text, y, count == focusIndex, false);
          break;
        case ITEM_PASSWORD_FIELD:
          y += drawTextField(g, ( (FormItem) items.elementAt(count)).text, y, count == focusIndex, true);
          break;
        case ITEM_LABEL:
          y += drawLabel(g, ( (FormItem) items.elementAt(count)).label, y);
          break;
        case ITEM_SEPARATOR:
          y += separatorHeight;
          break;
        case ITEM_BUTTON:
          y += drawButton(g, ( (FormItem) items.elementAt(count)).label, margin + 2, y, count == focusIndex);
          break;
        case ITEM_TEXTLINK:
          y += drawCheckItem(g, ( (FormItem) items.elementAt(count)).label, margin + 2, y, count == focusIndex,
                             ( (FormItem) items.elementAt(count)).firstLine, ( (FormItem) items.elementAt(count)).checked);
          break;
        default:
          break;
      }
    }

    // The header band reaches a pixel or two below headerHeight, so painting it after the rows
    // keeps it on top of the first row's edge.
    paintHeader(g);

    if (topIndex > 0) {
      MainCanvas.drawUpArrow(g, MainCanvas.screenWidth - 7, headerHeight + 4);
    }
    // y past the bottom means the last drawn row ran off the screen, so a down arrow is shown.
    if (y > MainCanvas.screenHeight) {
      MainCanvas.drawDownArrow(g, MainCanvas.screenWidth - 10, MainCanvas.screenHeight - 7);
    }
  }

  /**
   * Draws from bottomIndex upward. Each item is drawn its own height above y, and then y moves up
   * by that item's height.
   */
  private void paintItemsReverse(Graphics g) {
    // The bottom item ends 2 pixels above the screen bottom, where a button's gap ends. y is the
    // top of the item drawn last, so the next item ends there.
    int y = MainCanvas.screenHeight - 2;

    // Stops once y passes the screen top; rows reaching into the header are covered by paintHeader
    // afterwards.
    for (int count = bottomIndex; y >= 0 && count >= 0; count--) {
      // fitItem with 0 gives minus the row height, so top is where the row starts; e.g. a 16-pixel
      // field with y at 158 is drawn from 142.
      int top = y + fitItem(count, 0);
      switch (( (FormItem) items.elementAt(count)).type) {
        case ITEM_TEXT_FIELD:
          y -= drawTextField(g, ( (FormItem) items.elementAt(count)).text, top, count == focusIndex, false);
          break;
        case ITEM_PASSWORD_FIELD:
          y -= drawTextField(g, ( (FormItem) items.elementAt(count)).text, top, count == focusIndex, true);
          break;
        case ITEM_LABEL:
          y -= drawLabel(g, ( (FormItem) items.elementAt(count)).label, top);
          break;
        case ITEM_SEPARATOR:
          y -= separatorHeight;
          break;
        case ITEM_BUTTON:
          y -= drawButton(g, ( (FormItem) items.elementAt(count)).label, margin + 2, top, count == focusIndex);
          break;
        case ITEM_TEXTLINK:
          y -= drawCheckItem(g, ( (FormItem) items.elementAt(count)).label, margin + 2, top, count == focusIndex,
                             ( (FormItem) items.elementAt(count)).firstLine, ( (FormItem) items.elementAt(count)).checked);
          break;
        default:
          break;
      }
    }

    paintHeader(g);

    // Arrows appear only when rows ran off the top, and the down arrow also needs rows below
    // bottomIndex.
    if (y < 0) {
      if (topIndex >= 0) {
        MainCanvas.drawUpArrow(g, MainCanvas.screenWidth - 7, headerHeight + 4);
      }
      if (bottomIndex != getItemCount() - 1) {
        MainCanvas.drawDownArrow(g, MainCanvas.screenWidth - 10, MainCanvas.screenHeight - 7);

      }
    }
  }

  /**
   * Fills the header band, centres the title in it, and outlines both the header and the whole
   * screen.
   */
  private void paintHeader(Graphics g) {
    g.setColor(0xaaccee);
    g.fillRect(2, 2, MainCanvas.screenWidth - 3, headerHeight - 1);

    g.setColor(0x000000);
    g.drawString(title, MainCanvas.screenWidth / 2, (headerHeight + 2) / 2 - MainCanvas.fontHeight(g) / 2, Graphics.TOP | Graphics.HCENTER);

    g.drawRect(0, 0, MainCanvas.screenWidth - 1, headerHeight + 1);
    g.drawRect(0, 0, MainCanvas.screenWidth - 1, MainCanvas.screenHeight - 1);
  }


  /**
   * Draws text at the left margin, centred in labelHeight, and returns labelHeight + 1, as fitItem
   * charges.
   */
  private static int drawLabel(Graphics g, String text, int baseY) {
    g.setColor(0x000000);
    g.drawString(text, margin, baseY + labelHeight / 2 - MainCanvas.fontHeight(g) / 2, Graphics.TOP | Graphics.LEFT);

    return labelHeight + 1;
  }

  /**
   * Draws the outline, multi-coloured when focused and grey otherwise, then the text cut to
   * fieldWidth - 6 by MainCanvas.truncateText. A password shows one asterisk per character.
   * Returns fieldHeight + 2.
   */
  private int drawTextField(Graphics g, String text, int baseY, boolean focus, boolean isPassword) {
    if (focus) {
      g.setColor(0x000000);
      g.drawRect(margin, baseY, fieldWidth, fieldHeight);

      g.setColor(0xe59700);
      g.drawLine(margin + 1, baseY + 1, margin + fieldWidth - 1, baseY + 1);

      g.setColor(0xF8B330);
      g.drawLine(margin + 1, baseY + 2, margin + fieldWidth - 1, baseY + 2);

      g.setColor(0xFBCA6A);
      g.drawRect(margin + 1, baseY + 2, 1, fieldHeight - 3);
      g.drawRect(margin + fieldWidth - 2, baseY + 2, 1, fieldHeight - 3);

      g.setColor(0xFDD889);
      g.drawLine(margin + 1, baseY + fieldHeight - 2, margin + fieldWidth - 1, baseY + fieldHeight - 2);

      g.setColor(0xFFF0CF);
      g.drawLine(margin + 1, baseY + fieldHeight - 1, margin + fieldWidth - 1, baseY + fieldHeight - 1);

    } else {
      g.setColor(60, 60, 60);
      g.drawRect(margin, baseY, fieldWidth, fieldHeight);
    }

    if (text != null && text.length() > 0) {

      if (isPassword) {
        StringBuffer passwordText = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
          passwordText.append('*');
        }
        text = passwordText.toString();
      }

      g.setColor(0x000000);
      g.drawString(MainCanvas.truncateText(text, fieldWidth - 6, g), margin + 4,
                   baseY + fieldHeight / 2 - MainCanvas.fontHeight(g) / 2, Graphics.TOP | Graphics.LEFT);
    }

    return fieldHeight + 2;
  }


  /**
   * Sizes the button to its caption plus 10 pixels, so buttons vary in width. Draws a two-tone
   * edge, a row-by-row fill, an inner highlight when focused, and the caption 6 pixels in, centred
   * vertically. Returns buttonHeight + 2.
   */
  private int drawButton(Graphics g, String caption, int left, int top, boolean focus) {
    int right = left + g.getFont().stringWidth(caption) + 10;
    int bottom = top + buttonHeight;

    int[] rgb;

    /* Shadow */
    g.setColor(0x9495a2);
    g.drawLine(left, bottom - 1, left, top + 1);
    g.drawLine(left + 1, top, right - 1, top);

    g.setColor(0x5a5b64);
    g.drawLine(right, top + 1, right, bottom - 1);
    g.drawLine(right - 1, bottom, left + 1, bottom);
    /* End Shadow */

    // vertical gradient fill
    for (int count = top + 1; count <= bottom - 1; count++) {
      // One colour per pixel row, computed from the two RGB triples, the current row, and the
      // first and last fill rows.
      rgb = ChatStarter.gradientColor(255, 255, 255, 188, 212, 246, count, top + 1, bottom - 1);
      g.setColor(rgb[0], rgb[1], rgb[2]);
      g.drawLine(left + 1, count, right - 1, count);
    }

    if (focus) {
      /* Inner shadow */
      g.setColor(0xfff0cf);
      g.drawLine(left + 1, top + 1, right - 1, top + 1);
      g.setColor(0xfdd889);
      g.drawLine(left + 1, top + 2, right - 1, top + 2);
      g.setColor(0xfbca6a);
      g.drawRect(left + 1, top + 2, 1, bottom - top - 3);
      g.drawRect(right - 2, top + 2, 1, bottom - top - 3);
      g.setColor(0xf8b330);
      g.drawLine(left + 1, bottom - 2, right - 1, bottom - 2);
      g.setColor(0xe59700);
      g.drawLine(left + 1, bottom - 1, right - 1, bottom - 1);
      /* End inner shadow */
    }

    g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
    g.setColor(0x000000);

    g.drawString(caption, left + 6, top + (bottom - top - MainCanvas.fontHeight(g)) / 2, Graphics.LEFT | Graphics.TOP);

    return buttonHeight + 2;
  }


  /**
   * Sets focusIndex and shifts the window one step when the row is outside it: past the bottom,
   * topIndex rises by 1 and bottomIndex jumps to the row; above the top, topIndex moves to the row
   * and bottomIndex drops by 1. selectNext and selectPrevious recompute the window after calling
   * it.
   */
  public final synchronized void setFocus(int itemIndex) {
    if (itemIndex > bottomIndex) {
      topIndex++;
      bottomIndex = itemIndex;
    } else if (itemIndex < topIndex) {
      topIndex = itemIndex;
      bottomIndex--;
    }

    focusIndex = itemIndex;
  }

  /**
   * Greedy word wrap of str into ITEM_LABEL rows no wider than maxTextWidth, splitting on single
   * spaces; an empty str adds nothing.
   */
  private synchronized void addWrappedText(String str) {
    int wordCount = 0;
    int index     = 0;
    int prevIndex = 0;
    String word;
    String currentLine = "";

    // word count is the number of spaces plus one
    if (str.length() > 0) {
      // index moves past each space found; when indexOf returns -1, ++index is 0 and the loop
      // ends. E.g. "a b c" counts 3.
      do {
        wordCount++;
        index = str.indexOf(" ", index);
      } while (++index > 0);
    }

    for (int count = 0; count < wordCount; count++) {
      if (count < wordCount - 1) {
        // Every word except the last ends at the next space, so two spaces in a row give an empty
        // word.
        word = str.substring(prevIndex, str.indexOf(" ", prevIndex));

        prevIndex = str.indexOf(" ", prevIndex) + 1;
      } else {
        word = str.substring(prevIndex, str.length());
      }

      // A word joins the current line if the line plus a space plus the word still fits. Otherwise
      // a non-empty line is emitted and the word starts a new one.
      if (currentLine.length() > 0 &&
          MainCanvas.measureGraphics.getFont().stringWidth(currentLine + " " + word) <= maxTextWidth) {
        currentLine += " " + word;
      } else if (currentLine.length() == 0 && MainCanvas.measureGraphics.getFont().stringWidth(word) <= maxTextWidth) {
        currentLine += word;
      } else {
        if (currentLine.length() > 0) items.addElement(new FormItem(this, false, null, ITEM_LABEL, currentLine));

        // A word too wide on its own still becomes a line, unsplit.
        currentLine = word;
      }

      // After the last word, the line being built is added.
      if (count + 1 == wordCount) {
        items.addElement(new FormItem(this, false, null, ITEM_LABEL, currentLine));
      }
    }
  }

  /**
   * The same wrapping as addWrappedText, but each line is an ITEM_TEXTLINK carrying checked and
   * key (stored as text). Only the first line has firstLine set, and navigation skips the other
   * lines.
   */
  private synchronized void addWrappedLinks(String str, boolean checked, String key) {
    int wordCount  = 0;
    int index      = 0;
    int prevIndex  = 0;
    String word;
    String currentLine = "";
    boolean firstLine  = true;

    // word count is the number of spaces plus one
    if (str.length() > 0) {
      do {
        ++wordCount;
        index = str.indexOf(" ", index);
      } while (++index > 0);
    }

    for (int count = 0; count < wordCount; count++) {
      if (count < wordCount - 1) {
        word      = str.substring(prevIndex, str.indexOf(" ", prevIndex));
        prevIndex = str.indexOf(" ", prevIndex) + 1;
      } else {
        word = str.substring(prevIndex, str.length());
      }

      if (currentLine.length() > 0 &&
          MainCanvas.measureGraphics.getFont().stringWidth(currentLine + " " + word) <= maxTextWidth - 19 - margin) {
        currentLine += " " + word;
      } else if (currentLine.length() == 0 && MainCanvas.measureGraphics.getFont().stringWidth(word) <= maxTextWidth - 19 -
                 margin) {
        currentLine += word;
      } else {
        if (currentLine.length() > 0) {
          items.addElement(new FormItem(this, firstLine, checked, key, ITEM_TEXTLINK, currentLine));
          firstLine   = false;
        }
        currentLine = word;
      }

      if (count + 1 == wordCount) {
        // The final line is added here; for a one-line link it is also the first line, so only its
        // checked value is ever shown by an icon.
        items.addElement(new FormItem(this, firstLine, checked, key, ITEM_TEXTLINK, currentLine));
        firstLine = false;
      }
    }
  }
}
