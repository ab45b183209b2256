/*
 * Holds the content, size, selection and scroll position of one pop-up box and paints it. Every
 * mutator ends in layout, which measures the content with the canvas's measuring font, fixes
 * width, height and the number of visible rows, and calls reveal to keep the selection and the
 * scroll window valid. next, previous and show move the selection or scroll and also end in
 * reveal. paint only reads what layout left, and the constructor runs layout first. open and close
 * pair a busy indication on the owner with the running flag.
 */
package bdme.e;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The pop-up box drawn over the list, chat and form screens. Kinds 20 to 23 (info, error, confirm,
 * progress) are text boxes: a title over a body wrapped to the box width, which UP and DOWN scroll
 * when it does not fit. Every other kind is an item list: a title over rows of an optional icon, a
 * text and a right-aligned suffix, one row selected. The canvas centres the box in the list area,
 * draws its shadow and sets the clip to it. Boxes are built on the UI thread and on the connection
 * thread, so every change and paint locks the panel.
 */
final public class MenuPanel {
  /** The menuState the canvas returns to when the box is left. */
  public int result;
  /** The highlighted item. It rests on a separator only when the list has nothing else. */
  public int selected;
  /** Box size in pixels, kept inside the list area and valid after every change. */
  public int width, height;

  //------------------------------------------------------------------------
  private MainCanvas owner;
  private int kind;
  private String title;
  // Set from open() to close(), so close() ends only the busy indication open() started.
  private boolean running = false;

  //------------------------------------------------------------------------
  // item lists: one Item per row, a null text being a separator line
  private Vector items = new Vector();
  // text boxes: the body as given, and the same body broken into lines
  private String text = "";
  private Vector lines = new Vector();

  //------------------------------------------------------------------------
  // the first row shown and how many rows fit
  private int top = 0;
  /**
   * rows never exceeds the item or line count, so an empty box has 0 rows.
   */
  private int rows = 0;
  /**
   * iconWidth is 14 when any item has an icon code from 0 to 39, else 0.
   */
  private int rowHeight, titleHeight, iconWidth;
  private static final int padding = 3;
  // the column kept free on the right for the scroll arrows while the box scrolls
  private static final int arrowWidth = 10;

  //------------------------------------------------------------------------
  public MenuPanel(MainCanvas owner, int kind, String title, int result) {
    this.owner = owner;
    this.kind = kind;
    this.title = title;
    this.result = result;
    // Laying out at once makes width and height valid before any item or text arrives.
    layout();
  }

  //------------------------------------------------------------------------
  public synchronized void addItem(int code, String text, byte type, String suffix, int value) {
    items.addElement(new Item(code, text, type, suffix, value));
    // Each call measures every item again, so filling a list takes time that grows with the square
    // of its size.
    layout();
  }
  public synchronized void updateItem(int index, int code, String text, byte type, String suffix, int value) {
    items.setElementAt(new Item(code, text, type, suffix, value), index);
    layout();
  }
  public synchronized String itemText(int i) {
    return item(i).text;
  }
  public synchronized int itemCode(int i) {
    return item(i).code;
  }
  public synchronized int itemValue(int i) {
    return item(i).value;
  }
  /**
   * Type 2 items are greyed and cannot be chosen. Separators, and an index with no item (an empty
   * list), count as disabled too, so Select does nothing on them.
   */
  public synchronized boolean isItemDisabled(int i) {
    // The bounds tests come first, so item(i) is never reached with a bad index.
    return i < 0 || i >= items.size() || item(i).text == null || item(i).type == 2;
  }
  public synchronized int size() {
    return items.size();
  }

  //------------------------------------------------------------------------
  public synchronized void setText(String text) {
    this.text = (text == null) ? "" : text;
    layout();
  }
  /**
   * Adds s as a new line under the body text.
   */
  public synchronized void setMessage(String s) {
    // "Connecting" followed by setMessage("Done") gives "Connecting\nDone", which wraps to two
    // lines.
    setText((text.length() == 0) ? s : text + "\n" + s);
  }
  /**
   * Starts the busy indication of a progress box. The canvas is not called while the panel is
   * locked, so a thread holding the canvas lock cannot deadlock with this one.
   */
  public void open() {
    synchronized (this) {
      if (running) {
        return;
      }
      // Flipping running under the lock makes two concurrent open calls start the busy indication
      // only once.
      running = true;
    }
    owner.showBusy();
  }
  /**
   * Stops what open() started. Both Back and the reply may close the box, so a second call, or a
   * call without open(), does nothing.
   */
  public void close() {
    synchronized (this) {
      if (!running) {
        return;
      }
      running = false;
    }
    owner.hideBusy();
  }

  //------------------------------------------------------------------------
  /**
   * Called each time a kept menu is opened: selects the first item that is not a separator and
   * scrolls back to the top.
   */
  public synchronized void show() {
    // On a list of separators only, or an empty one, this is 0.
    selected = firstItem();
    top = 0;
    reveal();
  }
  /**
   * DOWN: selects the next item that is not a separator, or scrolls a text box one line. Nothing
   * happens at the end.
   */
  public synchronized void next() {
    if (isText()) {
      // top may pass the last page here; reveal clamps it back, so DOWN at the end changes
      // nothing.
      top++;
    } else {
      for (int i = selected + 1; i < items.size(); i++) {
        if (item(i).text != null) {
          selected = i;
          break;
        }
      }
    }
    reveal();
  }
  /**
   * UP: as next(), upwards.
   */
  public synchronized void previous() {
    if (isText()) {
      top--;
    } else {
      for (int i = selected - 1; i >= 0; i--) {
        if (item(i).text != null) {
          selected = i;
          break;
        }
      }
    }
    reveal();
  }

  //------------------------------------------------------------------------
  public synchronized void paint(Graphics g) {
    g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
    int x = (MainCanvas.screenWidth - width) / 2;
    int y = MainCanvas.headerHeight + (MainCanvas.listHeight - height) / 2;
    int count = isText() ? lines.size() : items.size();
    // Row content runs from left to right; the arrow column, when needed, lies right of it.
    int left = x + 1 + padding;
    // The arrow column is kept only when more rows exist than fit, as layout kept room for it in
    // the width.
    int right = x + width - 1 - padding - ((count > rows) ? arrowWidth : 0);

    // draw background
    g.setColor(255, 255, 255);
    g.fillRect(x, y, width, height);
    // draw title
    if (title != null) {
      g.setColor(170, 204, 238);
      // The band is one row high, with a line under it at y + rowHeight + 1; rows start at y +
      // titleHeight + 2, three pixels below that line.
      g.fillRect(x + 1, y + 1, width - 2, rowHeight);
      g.setColor(0, 0, 0);
      g.drawString(MainCanvas.fitText(title, width - 2 - 2 * padding, g), x + width / 2,
                   y + 1 + rowHeight / 2 - MainCanvas.getTextHeight(g) / 2, Graphics.HCENTER | Graphics.TOP);
      g.drawLine(x, y + rowHeight + 1, x + width - 1, y + rowHeight + 1);
    }

    // rows
    int py = y + titleHeight + 2;
    for (int i = top; i < top + rows && i < count; i++, py += rowHeight) {
      // Centres the text vertically in the row, as FormPanel does.
      int ty = py + rowHeight / 2 - MainCanvas.getTextHeight(g) / 2;
      if (isText()) {
        g.setColor(0, 0, 0);
        g.drawString((String)lines.elementAt(i), left, ty, Graphics.LEFT | Graphics.TOP);
        continue;
      }
      Item item = item(i);
      if (item.text == null) {
        g.setColor(148, 149, 162);
        g.drawLine(left, py + rowHeight / 2, right, py + rowHeight / 2);
        continue;
      }
      // The selected row gets the light orange fill and the orange rim of selected form rows.
      if (i == selected) {
        g.setColor(255, 240, 207);
        // The fill runs from x + 2 to right + 2, covering icon, text and suffix but not the arrow
        // column.
        g.fillRect(x + 2, py, right - x, rowHeight);
        g.setColor(229, 151, 0);
        g.drawRect(x + 2, py, right - x - 1, rowHeight - 1);
      }
      // Codes 0 to 39 are icons of the 12x12 sheet; other codes draw none.
      Image icon = (item.code >= 0 && item.code <= 39) ? MainCanvas.getIcon(item.code) : null;
      if (icon != null) {
        g.drawImage(icon, left, py + (rowHeight - 12) / 2, Graphics.LEFT | Graphics.TOP);
      }
      if (item.type == 2) {
        g.setColor(148, 149, 162);
      } else {
        g.setColor(0, 0, 0);
      }
      // room is what is left for the text after the icon indent; a suffix takes its width plus a
      // 4-pixel gap, and fitText shortens the text to what remains.
      int room = right - left - iconWidth;
      if (item.suffix != null) {
        g.drawString(item.suffix, right, ty, Graphics.RIGHT | Graphics.TOP);
        room -= g.getFont().stringWidth(item.suffix) + 4;
      }
      g.drawString(MainCanvas.fitText(item.text, room, g), left + iconWidth, ty, Graphics.LEFT | Graphics.TOP);
    }

    // draw arrows
    if (top > 0) {
      // Up arrow when rows are hidden above, down arrow when some lie below the window.
      MainCanvas.drawLeftArrow(g, x + width - 7, y + titleHeight + 3);
    }
    if (top + rows < count) {
      MainCanvas.drawRightArrow(g, x + width - 10, y + height - 8);
    }
    // draw frame
    g.setColor(0, 0, 0);
    g.drawRect(x, y, width - 1, height - 1);
  }

  //------------------------------------------------------------------------
  private boolean isText() {
    return kind >= 20 && kind <= 23;
  }
  private Item item(int i) {
    return (Item)items.elementAt(i);
  }
  // The first item that is not a separator, or 0 when there is none.
  private int firstItem() {
    for (int i = 0; i < items.size(); i++) {
      if (item(i).text != null) {
        return i;
      }
    }
    // Returning 0 on an empty list keeps selected a number; isItemDisabled then treats it as no
    // item.
    return 0;
  }

  /**
   * Works out the size after every change. An item list is as wide as its widest row or title,
   * and at least half the screen; a text box takes the full width and wraps its body to it. Both
   * stay 8 pixels inside the screen sides and 4 inside the list area, which leaves room for the
   * shadow, and show only the rows that fit. For example, a 14-pixel font gives 16-pixel rows, so
   * a 144-pixel list area holds a title and 7 rows.
   */
  private void layout() {
    Font font = MainCanvas.measureGraphics.getFont();
    rowHeight = font.getHeight() + 2;
    titleHeight = (title == null) ? 0 : rowHeight + 2;
    int maxWidth = MainCanvas.screenWidth - 16;
    // Without a title, a 144-pixel list area and 16-pixel rows give (144 - 8 - 4) / 16 = 8 rows;
    // at least 1 is kept even for a tiny area.
    int fit = Math.max((MainCanvas.listHeight - 8 - titleHeight - 4) / rowHeight, 1);
    int count;
    if (isText()) {
      width = maxWidth;
      wrap(font, width - 2 - 2 * padding);
      // A body that scrolls is wrapped again, narrower, to leave the arrow column free.
      if (lines.size() > fit) {
        wrap(font, width - 2 - 2 * padding - arrowWidth);
      }
      count = lines.size();
    } else {
      // Every row is indented alike when any item has an icon.
      iconWidth = 0;
      for (int i = 0; i < items.size(); i++) {
        if (item(i).code >= 0 && item(i).code <= 39) {
          iconWidth = 12 + 2;
        }
      }
      int w = (title == null) ? 0 : font.stringWidth(title);
      for (int i = 0; i < items.size(); i++) {
        Item item = item(i);
        if (item.text != null) {
          w = Math.max(w, iconWidth + font.stringWidth(item.text)
                       + ((item.suffix == null) ? 0 : 4 + font.stringWidth(item.suffix)));
        }
      }
      count = items.size();
      // A widest row of 80 pixels in a list that scrolls gives 80 + 2 + 6 + 10 = 98; on a
      // 176-pixel screen that lies between 88 and 160, so width is 98.
      w += 2 + 2 * padding + ((count > fit) ? arrowWidth : 0);
      width = Math.min(Math.max(w, MainCanvas.screenWidth / 2), maxWidth);
      // Keeps the selection off separators as items arrive.
      if (selected >= count || item(selected).text == null) {
        selected = firstItem();
      }
    }
    rows = Math.min(count, fit);
    // The 4 pixels leave 2 above the first row and 2 below the last, inside the frame.
    height = titleHeight + rows * rowHeight + 4;
    reveal();
  }

  // Moves the window so that the selected row is shown, and keeps it inside the rows there are.
  private void reveal() {
    int count = isText() ? lines.size() : items.size();
    if (!isText()) {
      // Only item lists follow the selection; a text box is just clamped, so UP and DOWN move it
      // freely within its lines.
      if (selected < top) {
        top = selected;
      }
      if (selected >= top + rows) {
        top = selected - rows + 1;
      }
    }
    // With 10 lines and 7 rows top stays within 0 to 3; rows never exceeds count, so the upper
    // bound is never negative.
    top = Math.max(0, Math.min(top, count - rows));
  }

  /**
   * Breaks the body into lines no wider than w: at each newline, else at the last space that fits,
   * else (a word wider than the line) between two characters. A space where a line breaks is
   * dropped.
   */
  private void wrap(Font font, int w) {
    lines.removeAllElements();
    // space is the last space seen on the current line, -1 when there is none since start.
    int n = text.length(), start = 0, space = -1, i = 0;
    while (i <= n) {
      // i == n closes the last line, so an empty body gives one empty line and a trailing newline
      // an empty last line.
      if (i == n || text.charAt(i) == '\n') {
        lines.addElement(text.substring(start, i));
        start = ++i;
        space = -1;
      } else if (i > start && font.substringWidth(text, start, i + 1 - start) > w) {
        // Character i does not fit. The line ends at the last space, or before i; i is then
        // measured again at the start of the next line.
        int end = (space > start && text.charAt(i) != ' ') ? space : i;
        lines.addElement(text.substring(start, end));
        // end is below n here, since end is at most i and i < n in this branch.
        start = (text.charAt(end) == ' ') ? end + 1 : end;
        space = -1;
      } else {
        if (text.charAt(i) == ' ') {
          space = i;
        }
        i++;
      }
    }
  }

  //------------------------------------------------------------------------
  /**
   * One row of an item list: code (item id or icon index), text (null for a separator), type (1
   * enabled, 2 disabled), suffix (drawn right-aligned, or null) and value.
   */
  private static final class Item {
    int code, value;
    String text, suffix;
    byte type;

    Item(int code, String text, byte type, String suffix, int value) {
      this.code = code;
      this.text = text;
      this.type = type;
      this.suffix = suffix;
      this.value = value;
    }
  }
}
