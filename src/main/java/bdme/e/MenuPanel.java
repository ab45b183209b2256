package bdme.e;

import javax.microedition.lcdui.Graphics;

// SKELETON: to be written
final public class MenuPanel {
  public int result, selected, width = 60, height = 40;
  public MenuPanel(MainCanvas owner, int kind, String title, int result) { this.result = result; }
  public void addItem(int code, String text, byte type, String suffix, int value) {}
  public void updateItem(int index, int code, String text, byte type, String suffix, int value) {}
  public String itemText(int i) { return null; }
  public int itemCode(int i) { return 0; }
  public int itemValue(int i) { return 0; }
  public boolean isItemDisabled(int i) { return true; }
  public int size() { return 0; }
  public void setText(String text) {}
  public void setMessage(String text) {}
  public void open() {}
  public void close() {}
  public void show() {}
  public void next() {}
  public void previous() {}
  public void paint(Graphics g) {}
}
