package bdme.e;

/**
 * One row of a FormPanel. For option rows, text holds the option's key and label holds the visible
 * line. For input rows, text is the typed value.
 */
final public class FormItem {
  public String label;
  public String text;
  // 0 text field, 1 password field, 2 label, 4 spacer, 5 button, 6 option line
  public int kind;
  // first line of a wrapped option
  public boolean first;
  public boolean checked;
  //------------------------------------------------------------------------

  public FormItem(FormPanel owner, boolean first, String text, int kind, String label) {
    // checked stays false with this constructor.
    this.first = first;
    this.text = text;
    this.kind = kind;
    this.label = label;
  }
  public FormItem(FormPanel owner, boolean first, boolean checked, String text, int kind, String label) {
    this.first = first;
    this.text = text;
    this.kind = kind;
    this.label = label;
    this.checked = checked;
  }
}
