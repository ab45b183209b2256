/*
 * Holds one row of a FormPanel: its type code, the label that is drawn, the text it stores, and
 * the checked and first-line flags that FormPanel sets for wrapped link rows.
 */
package bdme.ui;

public final class FormItem {
  public boolean firstLine;
  public boolean checked;
  public String  text;
  public String  label;
  public int     type;

  public FormItem(FormPanel owner, boolean firstLine, String text, int type, String label) {
    this.firstLine = firstLine;
    this.text  = text;
    this.type  = type;
    this.label = label;
  }

  public FormItem(FormPanel owner, boolean firstLine, boolean checked, String text, int type, String label) {
    this.firstLine = firstLine;
    this.text    = text;
    this.type    = type;
    this.label   = label;
    this.checked = checked;
  }
}
