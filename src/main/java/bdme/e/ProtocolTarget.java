/*
 * Keeps one conversation's scrollback as lines that are already wrapped, and draws a window of
 * them. addMessage measures the text with the font of MainCanvas.measureGraphics, splits it into
 * Line objects, keeps only the newest fifty messages and moves top to the last screenful.
 * canMoveUp and canMoveDown shift top by one line, and paint draws from top for as many lines as
 * fit. All of these are synchronized on the target and share lines and top, so any reader that
 * locks the target sees only whole messages. An incoming message also asks the owner's ChatStarter
 * whether this tab is selected, which decides the unread flag.
 */
package bdme.e;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * One open conversation: a one-to-one chat (role 1), a group chat (role 2) or a chat room (role
 * 3). Messages are wrapped into lines when they arrive, so paint only draws the lines from top
 * down. The ChatStarter lock guards changes; the target also locks itself so that paint never
 * sees a half-added message.
 */
final public class ProtocolTarget {
  // the number of messages kept; older ones are dropped
  private static final int MAX_MESSAGES = 50;

  /**
   * role picks the branch in title(); protocol picks which address of the contact address()
   * returns.
   */
  public int role, protocol;
  // room name or group chat id, null for a one-to-one chat
  public String targetId;
  // the partner of a one-to-one chat; may be null for rooms and group chats
  public Contact contact;
  // set by an incoming message while another tab is shown
  public boolean unread;

  //------------------------------------------------------------------------
  private MainCanvas owner;
  // wrapped lines of all kept messages, oldest first
  private Vector lines = new Vector();
  /**
   * Counts messages, not lines. Only the head line of each message has first set, and trimming
   * relies on that to find where a message ends.
   */
  private int messages = 0;
  // the first line on screen
  private int top = 0;

  //------------------------------------------------------------------------
  public ProtocolTarget(MainCanvas owner, Contact contact, int protocol, int role, String targetId) {
    this.owner = owner;
    this.contact = contact;
    this.protocol = protocol;
    this.role = role;
    this.targetId = targetId;
  }

  //------------------------------------------------------------------------
  // The partner's contact id, -1 when the partner is not on the list or there is no partner.
  public int slot() { return contact == null ? -1 : contact.contactId; }
  /**
   * Like slot(), each accessor gives null when there is no partner, so callers must handle null.
   */
  public String username() { return contact == null ? null : contact.username; }
  public String msnId() { return contact == null ? null : contact.msnId; }
  public String yahooId() { return contact == null ? null : contact.yahooId; }
  public String aimId() { return contact == null ? null : contact.aimId; }

  /**
   * The address of c on a network: 4 MSN, 5 AIM, 6 Yahoo!, anything else the username.
   */
  static String address(Contact c, int protocol) {
    // A null contact gives null whatever the protocol is.
    if (c == null)
      return null;
    switch (protocol) {
    case 4: return c.msnId;
    case 5: return c.aimId;
    case 6: return c.yahooId;
    default: return c.username;
    }
  }

  /**
   * The header title: the room name, "Group Chat", or the partner's display name, username or
   * address.
   */
  public String title() {
    // The order matters. A named room wins, then a group chat, then the contact. A role 3 target
    // whose targetId is null falls through to the contact checks.
    if (role == 3 && targetId != null)
      return targetId;
    if (role == 2)
      return "Group Chat";
    if (contact != null && contact.displayName != null && contact.displayName.length() > 0)
      return contact.displayName;
    if (username() != null)
      return username();
    // Reached only when there is no display name and no username. The network address is used if
    // there is one, otherwise "Chat", for example when there is no contact at all.
    String a = address(contact, protocol);
    return a == null ? "Chat" : a;
  }

  //------------------------------------------------------------------------
  /**
   * Adds a message: kind 0 own, 1 incoming, 2 a system line. An incoming message marks the target
   * unread unless it is the shown tab. The view jumps to the newest line.
   */
  public synchronized void addMessage(int kind, String sender, String text) {
    // An empty text still gives one line, because the do loop runs once: end equals n, which is 0,
    // so a Line with the prefix and "" is added.
    if (text == null)
      text = "";
    // Widths come from the current font of the measuring context. The bold variant, with the same
    // face and size, measures the sender prefix.
    Font plain = MainCanvas.measureGraphics.getFont();
    Font bold = Font.getFont(plain.getFace(), Font.STYLE_BOLD, plain.getSize());
    int width = textWidth();
    String prefix = sender == null ? null : sender + ": ";
    // Only the first line loses the width of the prefix. room is reset to the full width after the
    // first line is added.
    int room = width - (prefix == null ? 0 : bold.stringWidth(prefix));
    int n = text.length();
    int start = 0;
    boolean first = true;
    // Greedy wrap: the longest piece that fits, broken at its last space when there is one, and
    // at a newline always. A word wider than a whole line is cut.
    do {
      // end advances while start..end still fits. space remembers the last space seen, for a break
      // between words.
      int end = start, space = -1;
      while (end < n && text.charAt(end) != '\n'
          && plain.substringWidth(text, start, end + 1 - start) <= room) {
        if (text.charAt(end) == ' ')
          space = end;
        end++;
      }
      int next;
      if (end == n) {
        next = n;
      } else if (text.charAt(end) == '\n' || text.charAt(end) == ' ') {
        // A newline or space at the break point is used up, so the next line does not start with
        // it.
        next = end + 1;
      } else if (space >= start) {
        // Example: "hello world" where only "hello wor" fits. end stops at 9 and space is 5, so
        // the line is "hello" and the next one starts at "world"; the space itself is dropped.
        end = space;
        next = space + 1;
      } else if (first && prefix != null) {
        // the sender stands alone and the word starts the next line
        end = start;
        // next stays at start, so the next pass retries the same word with the full width. This
        // can happen only once, because first is then false.
        next = start;
      } else {
        // When not even one character fits, it is taken anyway. start then always advances and the
        // loop ends.
        if (end == start)
          end++;
        next = end;
      }
      lines.addElement(new Line(kind, first ? prefix : null, text.substring(start, end), first));
      first = false;
      room = width;
      start = next;
    } while (start < n);
    // drop the oldest messages
    if (++messages > MAX_MESSAGES) {
      // Drops at least one line, which is the oldest message's head. It then drops continuation
      // lines until the next head (first is true) or until the vector is empty.
      do {
        lines.removeElementAt(0);
      } while (lines.size() > 0 && !((Line) lines.elementAt(0)).first);
      // This brings the count back to MAX_MESSAGES, since exactly one message was removed.
      messages--;
    }
    // Every new message, own or incoming, jumps to the bottom, and a scrolled-up position is lost.
    top = maxTop();
    if (kind == 1) {
      ChatStarter chats = owner.chats;
      // indexOf gives -1 when this target is not among the tabs; that case counts as unread too.
      int i = chats.targets.indexOf(this);
      if (i == -1 || i != chats.selectedTarget)
        unread = true;
    }
  }

  // Scroll one line; true only when the view moved.
  public synchronized boolean canMoveUp() {
    if (top <= 0)
      return false;
    top--;
    return true;
  }
  public synchronized boolean canMoveDown() {
    // maxTop is worked out on every call, because lines grow and the screen metrics are static and
    // shared.
    if (top >= maxTop())
      return false;
    top++;
    return true;
  }

  //------------------------------------------------------------------------
  /**
   * Draws the visible lines inside the list panel. The sender is bold and coloured by kind (own
   * blue, incoming red); system lines are grey.
   */
  public synchronized void paint(Graphics g) {
    Font plain = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    Font bold = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    int px = MainCanvas.margin + 2;
    // Drawing starts below the header and the margin, with the same two pixels of padding that
    // textWidth takes off.
    int py = MainCanvas.headerHeight + MainCanvas.margin + 1;
    // end is capped both by the number of lines and by the window. A short conversation therefore
    // draws every line, starting at top, which is 0.
    int end = Math.min(lines.size(), top + visibleLines());
    for (int i = top; i < end; i++, py += lineHeight()) {
      Line line = (Line) lines.elementAt(i);
      int x = px;
      if (line.sender != null) {
        g.setFont(bold);
        if (line.kind == 0)
          g.setColor(51, 85, 153);
        else if (line.kind == 1)
          g.setColor(204, 51, 0);
        else
          g.setColor(110, 110, 110);
        g.drawString(line.sender, x, py, Graphics.LEFT | Graphics.TOP);
        // The text starts right after the sender's bold width, matching the room taken off in
        // addMessage.
        x += bold.stringWidth(line.sender);
      }
      g.setFont(plain);
      // A system line's text stays grey too, not only its sender.
      if (line.kind == 2)
        g.setColor(110, 110, 110);
      else
        g.setColor(0, 0, 0);
      g.drawString(line.text, x, py, Graphics.LEFT | Graphics.TOP);
    }
  }

  //------------------------------------------------------------------------
  // Two pixels of padding on each side of the panel.
  private static int textWidth() {
    // Example: screenWidth 176 and margin 2 give 176 - 4 - 4 = 168 pixels.
    return MainCanvas.screenWidth - 2 * MainCanvas.margin - 4;
  }
  private static int lineHeight() {
    return MainCanvas.measureGraphics.getFont().getHeight();
  }
  private static int visibleLines() {
    // Example: listHeight 100, margin 2 and line height 16 give (100 - 4 - 2) / 16 = 5. A list
    // shorter than one line still shows 1.
    int n = (MainCanvas.listHeight - 2 * MainCanvas.margin - 2) / lineHeight();
    return n < 1 ? 1 : n;
  }
  private int maxTop() {
    // Example: 30 lines with 5 visible give 25. When all lines fit, the result is 0.
    int n = lines.size() - visibleLines();
    return n < 0 ? 0 : n;
  }

  // One wrapped line. Only the first line of a message carries the sender.
  private static final class Line {
    int kind;
    String sender;
    String text;
    /**
     * Marks the head line of a message; addMessage trims whole messages by it.
     */
    boolean first;
    Line(int kind, String sender, String text, boolean first) {
      this.kind = kind;
      this.sender = sender;
      this.text = text;
      this.first = first;
    }
  }
}
