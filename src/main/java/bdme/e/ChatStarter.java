package bdme.e;

import java.util.Vector;
import javax.microedition.lcdui.Graphics;

// SKELETON: to be written
final public class ChatStarter {
  public int selectedTarget = -1;
  public Vector targets = new Vector();
  public ChatStarter(MainCanvas owner, ContactList contacts) {}
  public ProtocolTarget targetFor(int index) { return (ProtocolTarget) targets.elementAt(index); }
  public void startChat(Contact contact, int protocol, int role) {}
  public void scrollBy(int direction) {}
  public void close() {}
  public void applySetting(int a, int b) {}
  public void paint(Graphics g) {}
  public static int[] interpolateColor(int r1, int g1, int b1, int r2, int g2, int b2, int pos, int start, int end) { return new int[] {r1, g1, b1}; }
}
