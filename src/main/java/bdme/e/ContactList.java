/*
 * Turns the session's groups and contacts into a flat list of rows, keeps a selection and a scroll
 * offset over it and paints the visible part. Every change to the data, a collapse flag or the
 * session goes through rebuild under the lock of the single instance. rebuild builds a new row
 * vector, clamps the selection and scrolls to it. Navigation and paint take the same lock and read
 * the rows built last.
 */
package bdme.e;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The contact list screen (10). groups and contacts are the session's data, changed only while
 * the list instance is locked and followed by refresh(true). The shown rows are the account row
 * (kind 3, always first, so the list is never empty), then each group followed, unless
 * collapsed, by its members; offline members only when MainCanvas.showOffline is set.
 */
final public class ContactList {
  /**
   * Shared with the code that fills them; rebuild scans every contact once per group, so its cost
   * grows with groups times contacts.
   */
  public static Vector groups = new Vector();
  public static Vector contacts = new Vector();
  // The chat rooms / account row: displayName is the logged-in user, status the own presence.
  public static Contact account = new Contact(null, 3, Contact.OFFLINE, 0);
  // rows is replaced whole on a rebuild, so a reader never sees it half built.
  private static Vector rows = new Vector();
  private static int selected = 0;
  private static int top = 0;
  /**
   * The lock object for all changes; refresh and resetSelection do nothing until the constructor
   * has set it.
   */
  private static ContactList instance;

  /**
   * Rows of the last rebuild, the account row included, so at least 1.
   */
  public int count;

  //------------------------------------------------------------------------
  public ContactList(MainCanvas owner) {
    // Set before rebuild, which writes instance.count.
    instance = this;
    rebuild();
  }

  public static Contact groupAt(int row) {
    // Reads rows once, so a rebuild swapping the vector cannot change it between the bounds test
    // and elementAt; any row kind is returned, and null out of range.
    Vector r = rows;
    return (row >= 0 && row < r.size()) ? (Contact) r.elementAt(row) : null;
  }

  public static int selectedPosition() {
    return selected;
  }

  // Rebuilds the shown rows after groups, contacts or a collapse flag changed.
  public static void refresh(boolean changed) {
    if (changed && instance != null) {
      synchronized (instance) {
        rebuild();
      }
    }
  }

  // The session is over: only the account row stays, and it is selected.
  public static void resetSelection() {
    if (instance == null) {
      return;
    }
    synchronized (instance) {
      groups.removeAllElements();
      contacts.removeAllElements();
      selected = 0;
      top = 0;
      rebuild();
    }
  }

  public Vector groupList() { return groups; }

  // Changes the group at row and shows or hides its members at once.
  public void setCollapsed(boolean collapsed, int row) {
    synchronized (this) {
      Contact group = groupAt(row);
      if (group != null && group.kind == 0) {
        group.collapsed = collapsed;
        rebuild();
      }
    }
  }

  //------------------------------------------------------------------------
  private static void rebuild() {
    Vector r = new Vector();
    r.addElement(account);
    for (int i = 0; i < groups.size(); i++) {
      Contact group = (Contact) groups.elementAt(i);
      // childCount counts every member, shown or not: a group of 5 with 2 online, not collapsed
      // and showOffline off, adds 2 rows and keeps childCount 5.
      group.childCount = 0;
      r.addElement(group);
      for (int j = 0; j < contacts.size(); j++) {
        Contact c = (Contact) contacts.elementAt(j);
        // A contact whose groupId matches no group is never shown.
        if (c.groupId != group.groupId) {
          continue;
        }
        group.childCount++;
        if (!group.collapsed && (MainCanvas.showOffline || c.isOnline())) {
          r.addElement(c);
        }
      }
    }
    // The selection is clamped before the new rows are visible, so it always names a row.
    if (selected > r.size() - 1) {
      // Selected 9 over 6 new rows becomes 5; r always holds the account row, so the result is
      // never below 0.
      selected = r.size() - 1;
    }
    rows = r;
    instance.count = r.size();
    scrollToSelection();
  }

  private static int rowHeight() {
    return MainCanvas.measureGraphics.getFont().getHeight() + 2;
  }

  // Rows that fit whole in the panel, at least one.
  private static int visibleRows() {
    // A 144-pixel list area with margin 2 and 16-pixel rows gives 140 / 16 = 8 rows.
    int n = (MainCanvas.listHeight - 2 * MainCanvas.margin) / rowHeight();
    return n < 1 ? 1 : n;
  }

  // Scrolls the least needed to keep the selected row in the panel.
  private static void scrollToSelection() {
    int visible = visibleRows();
    // With 8 visible rows, top 0 and selected 10, the second branch gives top 3, which leaves row
    // 10 last on screen.
    if (selected < top) {
      top = selected;
    } else if (selected >= top + visible) {
      top = selected - visible + 1;
    }
    // Keeps the last page full after rows were removed; fewer rows than fit make top negative,
    // which the next test sets to 0.
    if (top > rows.size() - visible) {
      top = rows.size() - visible;
    }
    if (top < 0) {
      top = 0;
    }
  }

  private void select(int row) {
    synchronized (this) {
      // Out-of-range rows are ignored, so moveUp on row 0 and moveDown on the last row do nothing.
      if (row >= 0 && row < rows.size()) {
        selected = row;
        scrollToSelection();
      }
    }
  }

  //------------------------------------------------------------------------
  public void moveUp() { select(selected - 1); }
  public void moveDown() { select(selected + 1); }
  public void firstItem() { select(0); }
  public void lastItem() { select(rows.size() - 1); }

  // Jumps to the nearest group header above the selection; none leaves it where it is.
  public void prevGroup() {
    synchronized (this) {
      // Row 0 is the account row (kind 3), so from the first group there is nothing above. select
      // takes the lock again, which Java monitors allow for the same thread.
      for (int i = selected - 1; i >= 0; i--) {
        if (groupAt(i).kind == 0) {
          select(i);
          return;
        }
      }
    }
  }

  // Jumps to the nearest group header below the selection; none leaves it where it is.
  public void nextGroup() {
    synchronized (this) {
      for (int i = selected + 1; i < rows.size(); i++) {
        if (groupAt(i).kind == 0) {
          select(i);
          return;
        }
      }
    }
  }

  //------------------------------------------------------------------------
  /**
   * Draws the rows from top down inside the white panel; the canvas has set the clip to it.
   * Arrows at the right edge show that rows are hidden above or below.
   */
  public void paint(Graphics g) {
    synchronized (this) {
      g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
      int h = rowHeight();
      int x = MainCanvas.margin;
      int w = MainCanvas.screenWidth - 2 * MainCanvas.margin;
      int y0 = MainCanvas.headerHeight + MainCanvas.margin;
      int bottom = y0 + MainCanvas.listHeight - 2 * MainCanvas.margin;
      // top is recomputed with the current panel size before drawing, not only after rebuild and
      // select.
      scrollToSelection();
      int py = y0;
      int i = top;
      for (; i < rows.size() && py < bottom; i++) {
        drawRow(g, (Contact) rows.elementAt(i), x, py, w, h, i == selected);
        py += h;
      }
      if (top > 0) {
        MainCanvas.drawLeftArrow(g, x + w - 7, y0 + 2);
      }
      // Down arrow when rows are left undrawn or the last drawn row is cut off: 140 pixels of
      // 16-pixel rows draw 9 rows, and py ends at 144, past bottom at 140.
      if (i < rows.size() || py > bottom) {
        MainCanvas.drawRightArrow(g, x + w - 10, bottom - 6);
      }
    }
  }

  private static void drawRow(Graphics g, Contact c, int x, int py, int w, int h, boolean highlight) {
    if (highlight) {
      g.setColor(0xfb, 0xca, 0x6a);
      g.fillRect(x, py, w, h);
      g.setColor(0xe5, 0x97, 0x00);
      g.drawRect(x, py, w - 1, h - 1);
    } else if (c.kind != 1) {
      g.setColor(0xdd, 0xe8, 0xf6);
      g.fillRect(x, py, w, h);
    }
    int ty = py + h / 2 - MainCanvas.getTextHeight(g) / 2;
    if (c.kind == 0) {
      // A group: a +/- box for the collapse state, the name and (online/total).
      int box = 7;
      int bx = x + 2;
      int by = py + (h - box) / 2;
      g.setColor(0, 0, 0);
      g.drawRect(bx, by, box - 1, box - 1);
      // The horizontal bar always shows; the vertical one, for a collapsed group, turns the minus
      // into a plus.
      g.drawLine(bx + 2, by + box / 2, bx + box - 3, by + box / 2);
      if (c.collapsed) {
        g.drawLine(bx + box / 2, by + 2, bx + box / 2, by + box - 3);
      }
      g.drawString((c.groupName != null ? c.groupName : "") + " (" + online(c) + "/" + c.childCount + ")",
                   bx + box + 3, ty, Graphics.LEFT | Graphics.TOP);
    } else {
      // The account row shows the own presence, a contact its own; contacts are indented.
      int dx = c.kind == 1 ? x + 10 : x + 2;
      // A contact that isOnline rejects is grey even when chatStatus says otherwise, for example
      // online only on a network whose flag is off; the account row shows status.
      drawPresence(g, c.kind == 1 && !c.isOnline() ? Contact.OFFLINE : c.kind == 1 ? c.chatStatus : c.status,
                   dx, py + (h - 7) / 2);
      String name = c.displayName != null ? c.displayName : c.username;
      g.setColor(0, 0, 0);
      g.drawString(name != null ? name : "", dx + 10, ty, Graphics.LEFT | Graphics.TOP);
    }
  }

  // Members of the group that are online, shown or not.
  private static int online(Contact group) {
    // Counts hidden members too, so the header reads online/total over the whole group, e.g.
    // (2/5).
    int n = 0;
    for (int i = 0; i < contacts.size(); i++) {
      Contact c = (Contact) contacts.elementAt(i);
      if (c.groupId == group.groupId && c.isOnline()) {
        n++;
      }
    }
    return n;
  }

  // A 7-pixel dot: green online (1), red busy (3), amber away (4), grey offline (99) or other.
  private static void drawPresence(Graphics g, int status, int px, int py) {
    switch (status) {
      case 1: g.setColor(0x22, 0xaa, 0x22); break;
      case 3: g.setColor(0xdd, 0x22, 0x22); break;
      case 4: g.setColor(0xee, 0xaa, 0x00); break;
      default: g.setColor(0xaa, 0xaa, 0xaa); break;
    }
    g.fillArc(px, py, 7, 7, 0, 360);
    g.setColor(0x55, 0x55, 0x55);
    g.drawArc(px, py, 6, 6, 0, 360);
  }
}
