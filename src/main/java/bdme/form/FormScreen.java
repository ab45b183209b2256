/*
 * Builds a form as a flat list of rows chosen by a type code, then scrolls, focuses and paints it.
 * The constructor fills the list, word wrapping text and checkbox captions into one row per line.
 * It then measures from the top how many rows fit, to set the visible window, and picks the first
 * focusable row. The window runs from scrollIndex to bottomIndex. scrollUp, scrollDown, selectNext
 * and selectPrevious move it and may set drawUpward, which tells paint whether to lay rows
 * downward from the top or upward from the bottom. fitItem and the draw methods use the same row
 * heights, so measuring and painting agree.
 */
package bdme.form;

import bdme.form.com.projectgoth.Roshan.Main;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FormScreen {
	private MainScreen mainScreen;
	/**
	 * FormItem rows in display order; selectedIndex, scrollIndex and bottomIndex are positions in
	 * this list.
	 */
	private Vector items = new Vector();
	/**
	 * Widest a wrapped text row may be, 3 pixels in from each side; read from the screen width
	 * once, when the form is built.
	 */
	private int wrapWidth = MainScreen.screenWidth - 6;
	public int type;
	/**
	 * Row with focus; the draw methods get i == selectedIndex and highlight that row.
	 */
	public int selectedIndex = 0;
	public String title;
	/**
	 * First row of the window when painting downward.
	 */
	private int scrollIndex = 0;
	/**
	 * Last row of the window, where upward painting starts; it may be only partly on screen.
	 */
	private int bottomIndex = 0;
	/**
	 * 0 paints downward from scrollIndex; 1 paints upward from bottomIndex so that row sits on the
	 * bottom edge.
	 */
	private int drawUpward = 0;
	
	/**
	 * Left inset of labels and fields in pixels, also added to the gap between a checkbox icon and
	 * its caption.
	 */
	public static int margin = 4;
	
	public static int headerHeight;
	public static int buttonHeight;
	public static int spacerHeight = 3;
	
	public static int labelHeight;
	public static int fieldHeight;
	public static int itemHeight;
	
	/**
	 * Input box width, 20 pixels under the wrap width; drawField clips the value to this width
	 * less 6.
	 */
	private int fieldWidth = wrapWidth - 20;
	
	public FormScreen(MainScreen mainScreen, String title, int type, String data) {
		this.mainScreen = mainScreen;
		this.title = title;
		this.type = type;
		
		// These heights are static, so every construction resets them for all forms from the
		// current canvas font. A 14 pixel font gives 16 for rows and 18 for buttons.
		fieldHeight = itemHeight = labelHeight = headerHeight = MainScreen.canvas.getFont().getHeight() + 2;
		buttonHeight = MainScreen.canvas.getFont().getHeight() + 4;
		
		// Each case adds its rows top to bottom, with spacers (kind 4) for 3 pixels of air; a type
		// with no case leaves the list empty.
		switch(type) {
		case 1:
			addWrappedText("Ver: " + Main.version);
			addWrappedText("Web: www.chatapp.example");
			addWrappedText("Wap: wap.chatapp.example");
			items.addElement(new FormItem(this, false, null, 4, null));
			addWrappedText("Copyright 2006 Example Software Ltd.");
			break;
		case 5:
			addWrappedText("Username");
			addWrappedText(ConnectionManager.usernames[0]);
			items.addElement(new FormItem(this, false, null, 4, null));
			addWrappedText("Current Password");
			items.addElement(new FormItem(this, false, null, 0, "Password"));
			items.addElement(new FormItem(this, false, null, 4, null));
			addInputField("New", null);
			items.addElement(new FormItem(this, false, null, 5, "Update"));
			break;
		case 9:
			addInputField("Display", null);
			addInputField("Username", null);
			addInputField("Number", null);
			addInputField("Username", null);
			addInputField("Yahoo! ID", null);
			addInputField("Username", null);
			items.addElement(new FormItem(this, false, null, 5, "Update"));
			break;
		case 3:
			addWrappedText("Type of Contact:");
			items.addElement(new FormItem(this, false, null, 5, "mig33"));
			items.addElement(new FormItem(this, false, null, 4, null));
			items.addElement(new FormItem(this, false, null, 5, "Number"));
			items.addElement(new FormItem(this, false, null, 4, null));
			items.addElement(new FormItem(this, false, null, 5, "MSN"));
			items.addElement(new FormItem(this, false, null, 4, null));
			items.addElement(new FormItem(this, false, null, 5, "Yahoo!"));
			items.addElement(new FormItem(this, false, null, 4, null));
			items.addElement(new FormItem(this, false, null, 5, "AIM"));
			break;
		case 15:
			items.addElement(new FormItem(this, false, null, 2, "Username"));
			items.addElement(new FormItem(this, false, null, 0, "Username"));
			items.addElement(new FormItem(this, false, null, 4, null));
			items.addElement(new FormItem(this, false, null, 2, "Password"));
			items.addElement(new FormItem(this, false, null, 1, "Password"));
			// Checkbox states come from stored settings, ticked when the setting reads 1.
			addWrappedCheckItem("Save", MainScreen.readSettingInt(1) == 1, "Save");
			items.addElement(new FormItem(this, false, null, 4, null));
			items.addElement(new FormItem(this, false, null, 5, "Login"));
			items.addElement(new FormItem(this, false, null, 4, null));
			items.addElement(new FormItem(this, false, null, 5, "Register"));
			items.addElement(new FormItem(this, false, null, 4, null));
			items.addElement(new FormItem(this, false, null, 5, "Forgot"));
			items.addElement(new FormItem(this, false, null, 4, null));
			items.addElement(new FormItem(this, false, null, 5, "Connection Type"));
			items.addElement(new FormItem(this, false, null, 4, null));
			addWrappedText("Connect to:");
			addWrappedCheckItem("MSN", MainScreen.readSettingInt(4) == 1, "MSN");
			addWrappedCheckItem("Yahoo!", MainScreen.readSettingInt(5) == 1, "Yahoo!");
			addWrappedCheckItem("AIM", MainScreen.readSettingInt(7) == 1, "AIM");
			items.addElement(new FormItem(this, false, null, 4, null));
			items.addElement(new FormItem(this, false, null, 4, null));
			addWrappedCheckItem("Show offline", MainScreen.readSettingInt(6) == 1, "Show offline");
			break;
		case 20:
			addWrappedText(MainScreen.rechargeText);
			items.addElement(new FormItem(this, false, null, 5, "Recharge"));
			items.addElement(new FormItem(this, false, null, 5, "Transfer"));
			break;
		case 27:
			addInputField("Number", null);
			items.addElement(new FormItem(this, false, null, 5, "Recharge"));
			items.addElement(new FormItem(this, false, null, 5, "Help?"));
			break;
		case 23:
			addWrappedText("Invite");
			items.addElement(new FormItem(this, false, null, 4, null));
			addInputField("Number", null);
			addInputField("Your name", null);
			items.addElement(new FormItem(this, false, null, 5, "Invite"));
			break;
		case 29:
			addInputField("Name on Card", null);
			addInputField(".", null);
			addInputField("Expiry Date (MMYY)", null);
			addInputField("Verification N0. (CVN)", null);
			items.addElement(new FormItem(this, false, null, 5, "."));
			items.addElement(new FormItem(this, false, null, 5, "."));
			items.addElement(new FormItem(this, false, null, 5, "."));
			if(MainScreen.notice != null) {
				addWrappedText(MainScreen.notice);
			}
			items.addElement(new FormItem(this, false, null, 5, "Help?"));
			break;
		case 25:
			addWrappedText("Recharge by:");
			items.addElement(new FormItem(this, false, null, 5, "."));
			items.addElement(new FormItem(this, false, null, 5, "Voucher/Prepaid Card"));
			items.addElement(new FormItem(this, false, null, 5, "Send"));
			break;
		case 11:
			addInputField("New", null);
			items.addElement(new FormItem(this, false, null, 5, "Create"));
			items.addElement(new FormItem(this, false, null, 5, "Help?"));
			break;
		case 12:
		case 18:
		case 26:
		case 28:
		case 35:
		case 36:
		case 37:
		case 39: {
			// Splits data on newlines, wrapping each non-empty line into labels and turning each
			// empty line into a spacer. For "ab\n\ncd" this gives ab, a spacer, then cd; a
			// trailing newline adds nothing, and data must not be null.
			int pos = 0;
			int lastPos = -1;
			while(pos < data.length()) {
				lastPos = pos;
				pos = data.indexOf("\n", pos);
				
				// No newline left, so the rest of the text is the last line.
				if(pos == -1) {
					addWrappedText(data.substring(lastPos, data.length()));
					break;
				}
				
				if(data.substring(lastPos, pos) != null && data.substring(lastPos, pos).length() != 0) {
					addWrappedText(data.substring(lastPos, pos));
				}
				else {
					items.addElement(new FormItem(this, false, null, 4, null));
				}
				
				// Step past the newline so the next search starts on the following line.
				pos ++;
			}
			break;
		}
		case 8:
			addWrappedText(data + " has added you to his/her contact list.");
			items.addElement(new FormItem(this, false, null, 4, null));
			items.addElement(new FormItem(this, false, null, 5, "Allow"));
			items.addElement(new FormItem(this, false, null, 4, null));
			items.addElement(new FormItem(this, false, null, 5, "Reject"));
			items.addElement(new FormItem(this, false, null, 4, null));
			// Both captions embed data; the third argument is a tag stored as each line's value
			// and never drawn.
			addWrappedCheckItem("Add " + data + " to my contact list", true, "Add");
			addWrappedCheckItem("." + data, false, "Share Mobile");
			break;
		case 34:
			addInputField("Room", data);
			items.addElement(new FormItem(this, false, null, 5, "Search"));
			items.addElement(new FormItem(this, false, null, 5, "Help?"));
			break;
		case 30:
			addInputField("Username", null);
			addInputField("Password", null);
			items.addElement(new FormItem(this, false, null, 2, "Number"));
			items.addElement(new FormItem(this, false, null, 2, "."));
			items.addElement(new FormItem(this, false, null, 0, "Number"));
			items.addElement(new FormItem(this, false, null, 4, null));
			addWrappedCheckItem(".", true, "TC");
			items.addElement(new FormItem(this, false, null, 4, null));
			items.addElement(new FormItem(this, false, null, 5, "Submit"));
			items.addElement(new FormItem(this, false, null, 5, "Help?"));
			break;
		case 38:
			addInputField("username", null);
			addInputField(MainScreen.usernameLabel, null);
			if(MainScreen.notice != null) {
				addWrappedText(MainScreen.notice);
			}
			items.addElement(new FormItem(this, false, null, 5, "Submit"));
			items.addElement(new FormItem(this, false, null, 5, "Help?"));
			break;
		case 40:
			addWrappedText("your mobile number.");
			
			items.addElement(new FormItem(this, false, null, 4, null));
			
			addInputField("Number", MainScreen.phoneNumber);
			items.addElement(new FormItem(this, false, null, 5, "Continue"));
			break;
		case 41:
			addWrappedText("Enter your activation code ");
			items.addElement(new FormItem(this, false, null, 4, null));
			items.addElement(new FormItem(this, false, null, 5, "Code"));
			items.addElement(new FormItem(this, false, null, 4, null));
			items.addElement(new FormItem(this, false, null, 5, "Resend"));
			items.addElement(new FormItem(this, false, null, 4, null));
			items.addElement(new FormItem(this, false, null, 5, "Remind me later"));
			break;
		case 14:
			addWrappedText(".");
			items.addElement(new FormItem(this, false, null, 4, null));
			addInputField("Number", MainScreen.phoneNumber);
			items.addElement(new FormItem(this, false, null, 5, "Continue"));
			break;
		case 42:
			addWrappedText("try TCP first");
			items.addElement(new FormItem(this, false, null, 5, "TCP"));
			items.addElement(new FormItem(this, false, null, 4, null));
			items.addElement(new FormItem(this, false, null, 5, "HTTP"));
			items.addElement(new FormItem(this, false, null, 4, null));
			items.addElement(new FormItem(this, false, null, 5, "Manual"));
			break;
		case 43:
			addWrappedText("test..." + (Main.connectionMethod == Main.METHOD_TCP_SOCKET ? "TCP" : "HTTP") + " is successful. Please select:");
			items.addElement(new FormItem(this, false, null, 5, "Login"));
			addWrappedText("Or");
			items.addElement(new FormItem(this, false, null, 5, "Registration"));
			items.addElement(new FormItem(this, false, null, 4, null));
			break;
		case 13:
			addInputField("Server", ServerConfig.serverHost);
			addInputField("Port", ServerConfig.serverPort);
			items.addElement(new FormItem(this, false, null, 4, null));
			items.addElement(new FormItem(this, false, null, 5, "Connect"));
			break;
		case 4:
			addInputField("Username", data);
			addWrappedCheckItem(".", false, "Share Mobile");
			items.addElement(new FormItem(this, false, null, 4, null));
			items.addElement(new FormItem(this, false, null, 5, "Continue"));
			break;
		case 17:
			addInputField("Destination Number", null);
			addInputField("Origin Number", null);
			items.addElement(new FormItem(this, false, null, 5, "Call"));
			items.addElement(new FormItem(this, false, null, 5, "Help?"));
			break;
		case 22:
			items.addElement(new FormItem(this, false, null, 2, "Username"));
			// data names the service here and must not be null.
			if(data.equals("MSN")) {
				addWrappedText(".");
			}
			items.addElement(new FormItem(this, false, null, 0, "Username"));
			items.addElement(new FormItem(this, false, null, 4, null));
			items.addElement(new FormItem(this, false, null, 2, "Password"));
			items.addElement(new FormItem(this, false, null, 1, "Password"));
			items.addElement(new FormItem(this, false, null, 4, null));
			items.addElement(new FormItem(this, false, null, 5, "Save"));
			break;
		}
		
		scrollIndex = 0;
		int remainingHeight = MainScreen.screenHeight - headerHeight;
		
		// Lay out from the top, walking rows while fitItem leaves a non-negative height. With 16
		// pixel rows on a 160 pixel screen, 144 pixels remain, and a label plus a field leave 144
		// - 17 - 18 = 109. The loop stops on the first row that overruns, which becomes
		// bottomIndex though only partly visible.
		int index = 0;
		while(index < items.size() && (remainingHeight = fitItem(index, remainingHeight)) >= 0) {
			index ++;
		}

		// when every item fits, the last one is the bottom item
		if(remainingHeight >= 0) {
			index --;
		}
		
		bottomIndex = index;
		
		index = 0;
		// Initial focus: text-only forms start at row 0, types 15 and 40 on their first button
		// (the loop has no bound, so a button must exist), and the rest on the first field or
		// button, or at itemCount if there is none.
		switch(type) {
		case 1:
		case 12:
		case 18:
		case 26:
		case 28:
		case 35:
		case 36:
		case 37:
		case 39:
			index = 0;
			break;
		case 15:
		case 40:
			while(getKind(index) != 5) {
				index ++;
			}
			break;
		default:
			while(index < items.size() && getKind(index) != 5 && getKind(index) != 0
					&& getKind(index) != 1) {
				index ++;
			}
			break;
		}
		
		// selectIndex may shift the window by one row when the chosen row lies outside it.
		selectIndex(index);
	}
	
	/**
	 * Adds three rows: a caption label, an entry box that keeps the same label (which
	 * setCredentials matches on) with value as its start text, and a spacer.
	 */
	private void addInputField(String label, String value) {
		items.addElement(new FormItem(this, false, null, 2, label));
		items.addElement(new FormItem(this, false, value, 0, label));
		items.addElement(new FormItem(this, false, null, 4, null));
	}

	/**
	 * Moves the window one row down when the form is too tall for the screen, then paints upward
	 * so the new bottom row sits on the bottom edge.
	 */
	public final void scrollDown() {
		synchronized(this) {
			// bottomIndex equals itemCount after selectPrevious finds that every row below
			// scrollIndex fits, so there is nothing left to reveal.
			if(bottomIndex > itemCount() - 1) {
				return;
			}
			
			// Rough overflow test that counts every row as a label of labelHeight + 1 pixels. With
			// a 160 pixel screen, 16 pixel rows and 10 rows, 144 - 170 is negative, so scrolling
			// goes ahead.
			if((MainScreen.screenHeight - headerHeight - itemCount() * (labelHeight + 1)) < 0) {
				if(bottomIndex != itemCount() - 1) {
					bottomIndex ++;
					scrollIndex ++;
				}
				drawUpward = 1;
			}
		}
	}
	
	/**
	 * Moves focus to the next field, button or first checkbox line and scrolls so all of it is
	 * visible. Nothing happens when the focused row is last or no such row follows.
	 */
	public final void selectNext() {
		synchronized(this) {
			if(selectedIndex < itemCount() - 1) {
				int index = selectedIndex + 1;
				// The kind 6 test reduces to a checkbox line that starts its caption; labels,
				// spacers and continuation lines are skipped.
				while(!(index > itemCount() - 1 || getKind(index) == 0 ||
						getKind(index) == 1 ||
						getKind(index) == 5 ||
						(getKind(index) == 6 && (getKind(index) != 6 || isFirstLine(index))))) {
					index ++;
				}
				
				if(index > itemCount() - 1) {
					return;
				}
				
				// The row is at or past the window's bottom, so the window is rebuilt upward from
				// it.
				if(index >= bottomIndex) {
					selectIndex(index);
					// skip the following lines of a wrapped checkbox
					if(getKind(index) == 6) {
						while(index + 1 <= itemCount() - 1 && getKind(index + 1) == 6 && !isFirstLine(index + 1)) {
							index ++;
						}
					}
				
					// The window now ends on the last line of the focused item.
					bottomIndex = index;
					int remainingHeight = MainScreen.screenHeight - headerHeight;
					
					// Walk up from bottomIndex, spending screen height, until a row fails to fit
					// or row 0 is passed.
					index = bottomIndex;
					while(index >= 0 && (remainingHeight = fitItem(index, remainingHeight)) >= 0) {
						index --;
					}
					
					// Height left over means every row up to row 0 fits, so painting runs down
					// from row 0. Otherwise scrollIndex is the row that overran, only partly
					// visible, and painting runs upward so the focused row sits on the bottom
					// edge.
					if(remainingHeight > 0) {
						scrollIndex = index + 1;
						drawUpward = 0;
					} else {
						scrollIndex = index;
						drawUpward = 1;
					}
				} else {
					// The row is already inside the window, so only the focus moves.
					selectIndex(index);
				}
			}
		}
	}
	
	/**
	 * Moves the window one row up, but only when the whole form overflows the screen, and paints
	 * downward from the new top row.
	 */
	public final void scrollUp() {
		synchronized(this) {
			if(scrollIndex < 0) {
				return;
			}
			
			int remainingHeight = MainScreen.screenHeight - headerHeight;
			
			int index = 0;
			// Measure the whole form from row 0; if every row fits there is nothing to scroll.
			while(index < itemCount() && (remainingHeight = fitItem(index, remainingHeight)) >= 0) {
				index ++;
			}
			
			if(remainingHeight < 0 ) {
				if(scrollIndex > 0) {
					bottomIndex --;
					scrollIndex --;
				}
				drawUpward = 0;
			}
		}
	}
	
	/**
	 * Moves focus back to the previous focusable row and brings its caption rows into view. The
	 * walk stops at row 0 and never focuses it, so focus stays put when nothing focusable lies
	 * between row 0 and the current row.
	 */
	public final void selectPrevious() {
		synchronized(this) {
			if(selectedIndex > 0) {
				int index = selectedIndex - 1;
				// Focusable here means anything but a spacer, a label or a checkbox continuation
				// line.
				while(!(index <= 0 || (getKind(index) != 4 &&
						getKind(index) != 2 &&
						(getKind(index) != 6 || isFirstLine(index))))) {
					index --;
				}
				
				if(index > 0) {
					selectIndex(index);
					// Extend upward over the labels and spacers just above, so a field's caption
					// scrolls in with it.
					while(index - 1 >= 0 && (getKind(index - 1) == 4 ||
							getKind(index - 1) == 2)) {
						index --;
					}
					
					// If the caption reaches above the window, it becomes the top row, and the
					// walk down finds the new bottom row. bottomIndex lands on the first row that
					// overruns, or on itemCount when all remaining rows fit.
					if(index <= scrollIndex) {
						scrollIndex = index;
						int remainingHeight = MainScreen.screenHeight - headerHeight;
						
						index = scrollIndex;
						while(index < itemCount() && (remainingHeight = fitItem(index, remainingHeight)) >= 0) {
							index ++;
						}
						
						bottomIndex = index;
						
						drawUpward = 0;
					}
				}
			}
		}
	}
	
	// item kinds: 0 text field, 1 password field, 2 label, 4 spacer, 5 button, 6 checkbox line
	private int fitItem(int index, int remainingHeight) {
		switch(getKind(index)) {
		case 2:
			return remainingHeight - labelHeight - 1;
		case 0:
		case 1:
			return remainingHeight - fieldHeight - 2;
		case 6:
			return remainingHeight - itemHeight - 2;
		case 5:
			return remainingHeight - buttonHeight - 2;
		case 4:
			return remainingHeight - spacerHeight;
		}
		
		// Other kinds return 0 whatever height was left.
		return 0;
	}
	
	/**
	 * Writes username and password into each field labelled Username or Password. Each one is
	 * rebuilt as a new row, so a Password field is always masked and a Username field never is. On
	 * reaching a button after an empty field, focus goes to the first empty field; with both
	 * filled, focus is unchanged.
	 */
	public final synchronized void setCredentials(String username, String password) {
		int firstEmptyFieldIndex = -1;
		
		for(int i = 0; i < itemCount(); i ++) {
			if((getKind(i) == 0 || getKind(i) == 1) && getLabel(i).equals("Username")) {
				items.setElementAt(new FormItem(this, false, username, 0, "Username"), i);
				
				// An empty string counts as missing, the same as null.
				if((username == null || username.length() == 0) && firstEmptyFieldIndex == -1) {
					firstEmptyFieldIndex = i;
				}
			}
			else if((getKind(i) == 0 || getKind(i) == 1) && getLabel(i).equals("Password")) {
				items.setElementAt(new FormItem(this, false, password, 1, "Password"), i);
				
				if(password == null || password.length() == 0) {
					if(firstEmptyFieldIndex == -1) {
						firstEmptyFieldIndex = i;
					}
				}
			}
			else if(getKind(i) == 5) {
				// Checked at each button, so focus goes to the first empty field found before any
				// button that follows it.
				if(firstEmptyFieldIndex != -1) {
					selectIndex(firstEmptyFieldIndex);
				}
			}
		}
	}
	
	public final synchronized int itemCount() {
		return items.size();
	}

	/**
	 * Like the other accessors, throws ArrayIndexOutOfBoundsException for an index outside 0 to
	 * itemCount() - 1, as Vector.elementAt does.
	 */
	public final synchronized int getKind(int index) {
		return ((FormItem )items.elementAt(index)).kind;
	}
	
	private synchronized boolean isFirstLine(int index) {
		return ((FormItem )items.elementAt(index)).firstLine;
	}
	
	public final synchronized boolean isChecked(int index) {
		return ((FormItem )items.elementAt(index)).checked;
	}
	
	/**
	 * Changes only the given row; other lines of the same wrapped checkbox keep their own state.
	 */
	public final synchronized void setChecked(int index, boolean checked) {
		((FormItem )items.elementAt(index)).checked = checked;
	}
	
	public final synchronized void setValue(int index, String value) {
		((FormItem )items.elementAt(index)).value = value;
	}
	
	public final synchronized String getValue(int index) {
		return ((FormItem )items.elementAt(index)).value;
	}
	
	public final synchronized String getLabel(int index) {
		return ((FormItem )items.elementAt(index)).label;
	}
	
	/**
	 * Clears to white and selects the small proportional font, which drawButton also uses to
	 * measure its labels.
	 */
	public final synchronized void paint(Graphics g) {
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		
		g.setColor(255, 255, 255);
		g.fillRect(0, 0, MainScreen.screenWidth, MainScreen.screenHeight);
		
		// Form 42 draws icon 40 centred in the area below the header before the rows, so the rows
		// paint over it.
		if(type == 42) {
			Image image = MainScreen.getIcon(40);
			g.drawImage(image, (MainScreen.screenWidth - image.getWidth()) / 2, headerHeight + 1
					+ (MainScreen.screenHeight - headerHeight + 1 - image.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
		}
		
		if(drawUpward == 0) {
			paintForward(g);
		} else {
			paintBackward(g);
		}
	}

	/**
	 * Draws rows from scrollIndex downward, each draw method returning the height it used, until
	 * the screen bottom is passed or the rows run out.
	 */
	private void paintForward(Graphics g) {
		int y = headerHeight;
		for(int i = scrollIndex; y <= MainScreen.screenHeight && i <= itemCount() - 1; i ++) {
			g.setStrokeStyle(Graphics.SOLID);
			
			switch(((FormItem )items.elementAt(i)).kind) {
			case 2:
				y += drawLabel(g, ((FormItem )items.elementAt(i)).label, y);
				break;
			case 1:
			case 0:
				y += drawField(g, ((FormItem )items.elementAt(i)).value, y, i == selectedIndex, ((FormItem )items.elementAt(i)).kind == 1);
				break;
			case 6:
				y += drawCheckItem(g, ((FormItem )items.elementAt(i)).label, margin + 2, y, i == selectedIndex, ((FormItem )items.elementAt(i)).firstLine, ((FormItem )items.elementAt(i)).checked);
				break;
			case 5:
				y += drawButton(g, ((FormItem )items.elementAt(i)).label, margin + 2, y, i == selectedIndex);
				break;
			case 4:
				y += spacerHeight;
				break;
			}
		}
		
		// Drawn after the rows so the header and frame stay on top.
		drawHeader(g);
		
		// Up marker when rows lie above the window.
		if(scrollIndex > 0) {
			MainScreen.drawArrowLeft(g, MainScreen.screenWidth - 7, headerHeight + 4);
		}
		
		// Down marker when the last row drawn runs past the bottom edge.
		if(y > MainScreen.screenHeight) {
			MainScreen.drawArrowRight(g, MainScreen.screenWidth - 10, MainScreen.screenHeight - 7);
		}
	}
	
	/**
	 * Starts 2 pixels above the bottom edge, where a button's gap ends. Each row is drawn its own
	 * height above y, then y moves up to that row's top, until rows pass the top.
	 */
	private void paintBackward(Graphics g) {
		int y = MainScreen.screenHeight - 2;
		for(int i = bottomIndex; y >= 0 && i >= 0; i --) {
			// fitItem with 0 gives minus the row height, so top is the row's upper edge. For an 18
			// pixel buttonHeight and y of 158, top is 138.
			int top = y + fitItem(i, 0);
			switch(((FormItem )items.elementAt(i)).kind) {
			case 2:
				y -= drawLabel(g, ((FormItem )items.elementAt(i)).label, top);
				break;
			case 0:
			case 1:
				y -= drawField(g, ((FormItem )items.elementAt(i)).value, top, i == selectedIndex, ((FormItem )items.elementAt(i)).kind == 1);
				break;
			case 6:
				y -= drawCheckItem(g, ((FormItem )items.elementAt(i)).label, margin + 2, top, i == selectedIndex, ((FormItem )items.elementAt(i)).firstLine, ((FormItem )items.elementAt(i)).checked);
				break;
			case 5:
				y -= drawButton(g, ((FormItem )items.elementAt(i)).label, margin + 2, top, i == selectedIndex);
				break;
			case 4:
				y -= spacerHeight;
				break;
			}
		}
		
		// Rows that climb into the header area are covered here.
		drawHeader(g);
		
		// Markers appear only when the rows overran the top edge.
		if(y < 0) {
			if(scrollIndex >= 0) {
				MainScreen.drawArrowLeft(g, MainScreen.screenWidth - 7, headerHeight + 4);
			}
			
			if(bottomIndex != itemCount() - 1) {
				MainScreen.drawArrowRight(g, MainScreen.screenWidth - 10, MainScreen.screenHeight - 7);
			}
		}
	}

	/**
	 * Draws one checkbox line and returns itemHeight plus a 2 pixel gap. Only the first line of a
	 * caption gets the icon, number 1 or 2 by tick state, plus 2 when focused. The text starts 12
	 * pixels plus margin right of x, centred in itemHeight.
	 */
	private static int drawCheckItem(Graphics g, String item, int x, int y, boolean selected, boolean first, boolean checked) {
		g.setColor(0, 0, 0);
		
		if(first) {
			g.drawImage(MainScreen.getIcon(selected ? (checked ? 4 : 3)
					: (checked ? 2 : 1)), x, y + 2, Graphics.LEFT | Graphics.TOP);
		}
		
		g.drawString(item, x + margin + 12, y + itemHeight / 2 - MainScreen.fontHeight(g) / 2, Graphics.LEFT | Graphics.TOP);
		
		return itemHeight + 2;
	}
	
	/**
	 * Fills the header strip, centres the title in it, and outlines both the header and the whole
	 * screen.
	 */
	private void drawHeader(Graphics g) {
		// draw header
		g.setColor(170, 204, 238);
		g.fillRect(2, 2, MainScreen.screenWidth - 3, headerHeight - 1);
		g.setColor(0, 0, 0);
		g.drawString(title, MainScreen.screenWidth / 2, (headerHeight + 2) / 2 - MainScreen.fontHeight(g) / 2, Graphics.HCENTER | Graphics.TOP);
		g.drawRect(0, 0, MainScreen.screenWidth - 1, headerHeight + 1);

		g.drawRect(0, 0, MainScreen.screenWidth - 1, MainScreen.screenHeight - 1);
	}
	
	/**
	 * Draws text at the left margin, centred in labelHeight, and returns labelHeight plus the 1
	 * pixel gap fitItem counts.
	 */
	private static int drawLabel(Graphics g, String label, int y) {
		g.setColor(0, 0, 0);
		
		g.drawString(label, margin, y + labelHeight / 2 - MainScreen.fontHeight(g) / 2, Graphics.LEFT | Graphics.TOP);
		
		return labelHeight + 1;
	}
	
	/**
	 * Draws a fieldWidth box at the left margin, with a black outline and bands of shading when
	 * focused or a grey outline otherwise. When masked, the value is drawn as one asterisk per
	 * character. The text is cut to fit within the box, less 6 pixels. Returns fieldHeight plus a
	 * 2 pixel gap.
	 */
	private int drawField(Graphics g, String value, int y, boolean selected, boolean masked) {
		if(selected) {
			g.setColor(0, 0, 0);
			g.drawRect(margin, y, fieldWidth, fieldHeight);
			
			g.setColor(229, 151, 0);
			g.drawLine(margin + 1, y + 1, margin + fieldWidth - 1, y + 1);
			g.setColor(248, 179, 48);
			g.drawLine(margin + 1, y + 2, margin + fieldWidth - 1, y + 2);
			g.setColor(251, 202, 106);
			g.drawRect(margin + 1, y + 2, 1, fieldHeight - 3);
			g.drawRect(margin + fieldWidth - 2, y + 2, 1, fieldHeight - 3);
			g.setColor(253, 216, 137);
			g.drawLine(margin + 1, y + fieldHeight - 2, margin + fieldWidth - 1, y + fieldHeight - 2);
			g.setColor(255, 240, 207);
			g.drawLine(margin + 1, y + fieldHeight - 1, margin + fieldWidth - 1, y + fieldHeight - 1);
		} else {
			g.setColor(60, 60, 60);
			g.drawRect(margin, y, fieldWidth, fieldHeight);
		}
		
		// A null or empty value leaves the box blank.
		if(value != null && value.length() > 0) {
			if(masked) {
				StringBuffer buffer = new StringBuffer();
				
				int i = 0;
				while(i < value.length()) {
					buffer.append('*');
					i ++;
				}
				
				value = buffer.toString();
			}
			
			g.setColor(0, 0, 0);
			value = MainScreen.fitText(value, fieldWidth - 6, g);
			g.drawString(value, margin + 4, y + fieldHeight / 2 - MainScreen.fontHeight(g) / 2, Graphics.LEFT | Graphics.TOP);
		}
		
		return fieldHeight + 2;
	}
	
	/**
	 * Draws a bevelled button as wide as its text plus 10 pixels, starting at x, and returns
	 * buttonHeight plus a 2 pixel gap. For text 40 pixels wide the button spans x to x + 50 and
	 * the label starts at x + 6.
	 */
	private int drawButton(Graphics g, String text, int x, int y, boolean selected) {
		int width = g.getFont().stringWidth(text) + 10;
		
		int i = 0;
		int bottom = y + buttonHeight;
		
		// Lighter edges at top and left, darker at right and bottom.
		g.setColor(148, 149, 162);
		g.drawLine(x, bottom - 1, x, y + 1);
		g.drawLine(x + 1, y, x + width - 1, y);
		g.setColor(90, 91, 100);
		g.drawLine(x + width, y + 1, x + width, bottom - 1);
		g.drawLine(x + width - 1, bottom, x + 1, bottom);
		
		// One line per pixel row, shaded by ChatStarter.gradientColor from row y + 1 to row bottom
		// - 1.
		for(i = y + 1; i <= bottom - 1; i ++) {
			int colors[] = ChatStarter.gradientColor(255, 255, 255, 188, 212, 246, i, y + 1, bottom - 1);
			g.setColor(colors[0], colors[1], colors[2]);
			g.drawLine(x + 1, i, x + width - 1, i);
		}
		
		// Focus adds bands of shading, lightest at the top and darkest at the bottom, the reverse
		// of a focused field.
		if(selected) {
			g.setColor(255, 240, 207);
			g.drawLine(x + 1, y + 1, x + width - 1, y + 1);
			g.setColor(253, 216, 137);
			g.drawLine(x + 1, y + 2, x + width - 1, y + 2);
			g.setColor(251, 202, 106);
			g.drawRect(x + 1, y + 2, 1, bottom - y - 3);
			g.drawRect(x + width - 2, y + 2, 1, bottom - y - 3);
			g.setColor(248, 179, 48);
			g.drawLine(x + 1, bottom - 2, x + width - 1, bottom - 2);
			g.setColor(229, 151, 0);
			g.drawLine(x + 1, bottom - 1, x + width - 1, bottom - 1);
		}
		
		// Resets the small font so the label matches the font the width was measured with.
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		g.setColor(0, 0, 0);
		g.drawString(text, x + 6, y + (bottom - y - MainScreen.fontHeight(g)) / 2, Graphics.LEFT | Graphics.TOP);
		
		return buttonHeight + 2;
	}
	
	/**
	 * Sets focus and shifts the window by at most one row. A row past bottomIndex becomes the new
	 * bottom and scrollIndex moves down one; a row above scrollIndex becomes the new top and
	 * bottomIndex moves up one. When the row was outside the window, selectNext and selectPrevious
	 * recompute both ends afterwards.
	 */
	public final synchronized void selectIndex(int index) {
		if(index > bottomIndex) {
			scrollIndex ++;
			bottomIndex = index;
		} else if(index < scrollIndex) {
			scrollIndex = index;
			bottomIndex --;
		}
		
		selectedIndex = index;
	}
	
	/**
	 * Splits text on single spaces and packs the words greedily into lines no wider than wrapWidth
	 * in the canvas font, adding each line as a label row. A word wider than wrapWidth gets a line
	 * of its own, unbroken; empty text adds nothing.
	 */
	private synchronized void addWrappedText(String text) {
		int space = 0;
		int i = 0;
		int lastPos = 0;
		int words = 0;
		
		String line = "";
		String item = null;
		
		// Counts words as spaces plus one: for "a b c" the spaces sit at 1 and 3, so words is 3.
		// Adjacent spaces yield empty words.
		if(text.length() > 0) {
			do {
				words ++;
			}
			while((space = text.indexOf(" ", space)+ 1) > 0);
		}
		
		while(i < words) {
			// Each word but the last ends at the next space; the last runs to the end of the text.
			if(i < words - 1) {
				item = text.substring(lastPos, text.indexOf(" ", lastPos));
				lastPos = text.indexOf(" ", lastPos) + 1;
			} else {
				item = text.substring(lastPos, text.length());
			}
			
			if(line.length() > 0 && MainScreen.canvas.getFont().stringWidth(line + " " + item) <= wrapWidth) {
				line += " " + item;
			} else if(line.length() == 0 && MainScreen.canvas.getFont().stringWidth(item) <= wrapWidth) {
				line += item;
			} else {
				// The word does not fit, so the line in progress, if any, is emitted and the word
				// starts a new line.
				if(line.length() > 0) {
					items.addElement(new FormItem(this, false, null, 2, line));
				}
				line = item;
			}
			
			i ++;
			
			// After the last word, the line in progress is emitted.
			if(i == words) {
				items.addElement(new FormItem(this, false, null, 2, line));
			}
		}
	}
	
	/**
	 * Wraps a checkbox caption like addWrappedText, but into kind 6 rows within a width 19 pixels
	 * plus margin narrower, so the text clears the icon. Every line gets the same tick state and
	 * value; only the first is marked firstLine, the line that selection stops on.
	 */
	private synchronized void addWrappedCheckItem(String data, boolean checked, String value) {
		int space = 0;
		int i = 0;
		int lastPos = 0;
		int words = 0;
		
		String line = "";
		String item = null;
		
		boolean firstLine = true;
		
		if(data.length() > 0) {
			do {
				words ++;
			}
			while((space = data.indexOf(" ", space) + 1) > 0);
		}
		
		while(i < words) {
			if(i < words - 1) {
				item = data.substring(lastPos, data.indexOf(" ", lastPos));
				lastPos = data.indexOf(" ", lastPos) + 1;
			} else {
				item = data.substring(lastPos, data.length());
			}
			
			if(line.length() > 0 && MainScreen.canvas.getFont().stringWidth(line + " " + item) <= wrapWidth - 19 - margin) {
				line += " " + item;
			} else if(line.length() == 0 && MainScreen.canvas.getFont().stringWidth(item) <= wrapWidth - 19 - margin) {
				line += item;
			} else {
				if(line.length() > 0) {
					items.addElement(new FormItem(this, firstLine, checked, value, 6, line));
					firstLine = false;
				}
				line = item;
			}
			
			i ++;
			
			if(i == words) {
				items.addElement(new FormItem(this, firstLine, checked, value, 6, line));
				firstLine = false;
			}
		}
	}
}
