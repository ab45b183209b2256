/*
 * Holds one row of a form: its kind, the text shown or typed, and, for checkbox lines, the tick
 * state.
 */
package bdme.form;

public final class FormItem {
	public String value;
	public String label;
	public boolean checked;
	// 0 text field, 1 password field, 2 label, 4 spacer, 5 button, 6 checkbox line
	public int kind;
	/**
	 * Set only on the first line of a wrapped checkbox; that line gets the box icon and the focus.
	 */
	public boolean firstLine;
	
	public FormItem(FormScreen formScreen, boolean first, boolean checked, String value, int kind, String label) {
		this.firstLine = first;
		this.value = value;
		this.kind = kind;
		this.label = label;
		this.checked = checked;
	}
	
	public FormItem(FormScreen formScreen, boolean first, String value, int kind, String label) {
		this.firstLine = first;
		this.value = value;
		this.kind = kind;
		this.label = label;
	}
}
