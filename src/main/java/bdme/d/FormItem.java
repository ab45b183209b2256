/*
 * Holds one row of a form as plain public fields: a type code from the constants below, the label
 * that is drawn or used to find the row, a text value, a checked flag, and wrapStart, which marks
 * the first row of a wrapped item. The two constructors differ only in whether checked is given.
 */
package bdme.d;

public final class FormItem
{
    // types of form item.
    public static final int TEXT_FIELD  = 0;
    public static final int PASSWORD_FIELD = 1; // masked (password) field
    public static final int LABEL       = 2;
    public static final int BLANK       = 4;
    public static final int BUTTON      = 5;
    public static final int TOGGLE_BOX  = 6;

    public String label;
    public int type;
    public String text;
    public boolean wrapStart;
    public boolean checked;

    public FormItem(FormScreen owner, boolean wrapStart, String text, int type, String label)
    {
        this.wrapStart = wrapStart;
        this.text = text;
        this.type = type;
        this.label = label;
    }


	  /**
	   * When the shorter constructor is used, checked is never assigned and keeps Java's default
	   * of false.
	   */
	  public FormItem(FormScreen owner, boolean wrapStart, boolean checked, String text, int type, String label)
    {
        this.wrapStart = wrapStart;
        this.text = text;
        this.type = type;
        this.label = label;
        this.checked = checked;
    }


}
