package bdme.e;

import java.util.Vector;
import javax.microedition.lcdui.Graphics;

// SKELETON: to be written
final public class ContactList {
  public static Vector groups = new Vector();
  public static Vector contacts = new Vector();
  public static Contact account = new Contact(null, 3, 1, 0);
  public int count;
  public ContactList(MainCanvas owner) {}
  public static Contact groupAt(int row) { return null; }
  public static int selectedPosition() { return 0; }
  public static void refresh(boolean changed) {}
  public static void resetSelection() {}
  public Vector groupList() { return groups; }
  public void setCollapsed(boolean collapsed, int row) {}
  public void moveUp() {}
  public void moveDown() {}
  public void prevGroup() {}
  public void nextGroup() {}
  public void firstItem() {}
  public void lastItem() {}
  public void paint(Graphics g) {}
}
