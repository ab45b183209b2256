/*
 * Holds one FormScreen row: a type code, the caption or drawn text in label, field contents or a
 * checkbox id in text, and for checkbox rows the checked state and whether it is the first wrapped
 * row.
 */
package bdme.ui2;

public final class Item
{
    /**
     * FormScreen uses these codes to pick each row's height, painter and focus rules.
     */
    public static final int LABEL_TYPE = 2;
    public static final int EDIT_TYPE = 0;
    public static final int PASSWORD_TYPE = 1;
    public static final int SPACER_TYPE = 4;
    public static final int BUTTON_TYPE = 5;
    public static final int CHECKBOX_TYPE = 6;

    public boolean firstLine;
    public String text;
    public int type;
    public String label;
    public boolean checked;

    public Item(FormScreen owner, boolean firstLine, String text, int type, String label)
    {
        this.firstLine = firstLine;
        this.text = text;
        this.type = type;
        this.label = label;
    }

    public Item(FormScreen owner, boolean firstLine, boolean checked, String text, int type, String label)
    {
        this.firstLine = firstLine;
        this.text = text;
        this.type = type;
        this.label = label;
        this.checked = checked;
    }
}
