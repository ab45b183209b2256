package bdme.e;

import javax.microedition.lcdui.Graphics;

// SKELETON: to be written
final public class ProtocolTarget {
  public int role, protocol;
  public String targetId;
  public Contact contact;
  public int slot() { return contact.contactId; }
  public String username() { return contact.username; }
  public String msnId() { return contact.msnId; }
  public String yahooId() { return contact.yahooId; }
  public String aimId() { return contact.aimId; }
  public void addMessage(int kind, String sender, String text) {}
  public boolean canMoveUp() { return false; }
  public boolean canMoveDown() { return false; }
  public void paint(Graphics g) {}
}
