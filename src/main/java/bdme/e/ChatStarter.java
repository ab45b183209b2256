/*
 * Keeps the ordered list of open conversations and which one is on screen, and switches
 * MainCanvas.screenState between the contact list and the chat view as tabs are opened, removed or
 * cycled. open and scrollBy go through show, which sets the index and the screen together and
 * clears the tab's unread flag. paint reads the same state under the lock to draw the header strip
 * with a gradient built by interpolateColor.
 */
package bdme.e;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The open conversations, shown as tabs over the contact list. selectedTarget -1 is the contact
 * list (screen 10); any other value is the index of the shown conversation (screen 6). Every
 * change locks this object, as the canvas does while it adds and sends a message.
 */
final public class ChatStarter {
  /**
   * This is -1 or an index into targets, and remove shifts it so it keeps pointing at the same
   * conversation.
   */
  public int selectedTarget = -1;
  public Vector targets = new Vector();

  //------------------------------------------------------------------------
  private MainCanvas owner;

  //------------------------------------------------------------------------
  // The contact list draws itself; only the canvas is kept.
  public ChatStarter(MainCanvas owner, ContactList contacts) {
    this.owner = owner;
  }

  public ProtocolTarget targetFor(int index) { return (ProtocolTarget) targets.elementAt(index); }

  /**
   * Finds the conversation, or appends a new one: rooms (3) and group chats (2) by targetId,
   * one-to-one chats by protocol and the contact's address on that network. With select it
   * becomes the shown tab and any open menu closes.
   */
  public ProtocolTarget open(Contact contact, int protocol, int role, String targetId, boolean select) {
    synchronized (this) {
      // Rooms and group chats match only by role and targetId. A null targetId never matches, so
      // such a call always appends a new tab.
      boolean room = role == 2 || role == 3;
      String address = ProtocolTarget.address(contact, protocol);
      int i;
      for (i = 0; i < targets.size(); i++) {
        ProtocolTarget t = targetFor(i);
        // A one-to-one tab matches either the same Contact object or any contact with an equal
        // address on that protocol, so a separate Contact built for the same sender reuses the
        // existing tab.
        if (room ? t.role == role && targetId != null && targetId.equals(t.targetId)
            : t.role != 2 && t.role != 3 && t.protocol == protocol
            && (t.contact == contact
                || (address != null && address.equals(ProtocolTarget.address(t.contact, protocol)))))
          break;
      }
      // After the loop, i is either the matching index or the old size, and after the append that
      // is the new tab's index.
      if (i == targets.size())
        targets.addElement(new ProtocolTarget(owner, contact, protocol, role, targetId));
      if (select) {
        show(i);
        owner.menuState = 0;
      }
      return targetFor(i);
    }
  }

  // A one-to-one chat; third is always 1.
  public void startChat(Contact contact, int protocol, int third) {
    open(contact, protocol, 1, null, true);
  }

  /**
   * Removes a conversation. When it was shown, the tab before it (or the contact list) is shown
   * instead, if the list or a chat is on screen.
   */
  public void remove(ProtocolTarget t) {
    synchronized (this) {
      int i = targets.indexOf(t);
      if (i == -1)
        return;
      targets.removeElementAt(i);
      // A tab removed before the shown one shifts it down by one. For example, when tab 3 is shown
      // and tab 1 is removed, the shown index becomes 2.
      if (i < selectedTarget) {
        selectedTarget--;
      } else if (i == selectedTarget) {
        // Removing the shown tab moves to the tab before it, and removing tab 0 gives -1, the
        // contact list. Only when a chat or the list is on screen does the screen change as well;
        // otherwise only the index moves.
        if (MainCanvas.screenState == 6 || MainCanvas.screenState == 10)
          show(i - 1);
        else
          selectedTarget = i - 1;
      }
    }
  }

  // Closes the shown conversation.
  public void close() {
    synchronized (this) {
      if (selectedTarget != -1)
        remove(targetFor(selectedTarget));
    }
  }

  // Drops every conversation, when the session ends.
  public void clear() {
    synchronized (this) {
      targets.removeAllElements();
      selectedTarget = -1;
    }
  }

  /**
   * 1 shows the previous tab and 2 the next, the contact list being one stop of the cycle.
   */
  public void scrollBy(int direction) {
    synchronized (this) {
      int i = selectedTarget;
      // The cycle wraps through -1. With 3 tabs, direction 1 from -1 goes to 2, and direction 2
      // from 2 goes back to -1. With no tabs both directions stay at -1, and any other direction
      // shows the current tab again.
      if (direction == 1)
        i = i == -1 ? targets.size() - 1 : i - 1;
      else if (direction == 2)
        i = i == targets.size() - 1 ? -1 : i + 1;
      show(i);
    }
  }

  // Nothing calls this with a known meaning, so it does nothing.
  public void applySetting(int key, int value) {}

  // Shows tab i (-1 the contact list) and clears its unread mark.
  private void show(int i) {
    selectedTarget = i;
    if (i == -1) {
      MainCanvas.screenState = 10;
    } else {
      MainCanvas.screenState = 6;
      targetFor(i).unread = false;
    }
  }

  //------------------------------------------------------------------------
  /**
   * The header strip: the title of the shown tab, arrows when there are other tabs, an orange mark
   * when another tab has unread messages, and a blinking mark while busy. The clip is left at the
   * full screen.
   */
  public void paint(Graphics g) {
    int w = MainCanvas.screenWidth, h = MainCanvas.headerHeight;
    g.setClip(0, 0, w, h);
    // Each row gets one line, and the two blues blend from row 0 at the top to row h - 1 at the
    // bottom.
    for (int y = 0; y < h; y++) {
      int[] rgb = interpolateColor(188, 212, 246, 142, 179, 231, y, 0, h - 1);
      g.setColor(rgb[0], rgb[1], rgb[2]);
      g.drawLine(0, y, w - 1, y);
    }
    String title;
    boolean others, unread = false;
    synchronized (this) {
      others = targets.size() > 0;
      if (selectedTarget >= 0 && selectedTarget < targets.size())
        title = targetFor(selectedTarget).title();
      else
        title = ConnectionManager.accounts != null && ConnectionManager.accounts[0] != null
            ? ConnectionManager.accounts[0] : "Contacts";
      for (int i = 0; i < targets.size(); i++) {
        if (i != selectedTarget && targetFor(i).unread)
          unread = true;
      }
    }
    int cy = h / 2;
    g.setColor(0, 0, 0);
    if (others) {
      // left arrow tip at x 3, right arrow tip at w - 4
      for (int i = 0; i < 4; i++) {
        g.drawLine(3 + i, cy - i, 3 + i, cy + i);
        g.drawLine(w - 4 - i, cy - i, w - 4 - i, cy + i);
      }
    }
    if (owner.busy && owner.blinkOn) {
      g.setColor(51, 153, 51);
      g.fillArc(10, cy - 3, 6, 6, 0, 360);
    }
    if (unread) {
      g.setColor(229, 151, 0);
      g.fillArc(w - 16, cy - 3, 6, 6, 0, 360);
    }
    // the title is centred between the marks
    g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
    g.setColor(0, 0, 0);
    // fitText gets w - 40 so the title stays clear of the arrows and the two marks near each edge.
    g.drawString(MainCanvas.fitText(title, w - 40, g), w / 2, (h - MainCanvas.getTextHeight(g)) / 2,
                 Graphics.HCENTER | Graphics.TOP);
    g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
    g.setClip(0, 0, w, MainCanvas.screenHeight);
  }

  //------------------------------------------------------------------------
  /**
   * The colour at pos on a line from colour 1 at start to colour 2 at end, as {r, g, b}.
   */
  public static int[] interpolateColor(int r1, int g1, int b1, int r2, int g2, int b2, int pos, int start, int end) {
    if (end == start)
      return new int[] {r1, g1, b1};
    // Integer division truncates toward zero. Going from 188 to 142 over rows 0 to 9, row 5 gives
    // 188 + (-46 * 5) / 9 = 188 - 25 = 163.
    return new int[] {r1 + (r2 - r1) * (pos - start) / (end - start),
                      g1 + (g2 - g1) * (pos - start) / (end - start),
                      b1 + (b2 - b1) * (pos - start) / (end - start)};
  }
}
