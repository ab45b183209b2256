/*
 * Builds the list of rows for one numbered kind of screen when it is constructed, then lets the
 * user move a focus and a visible window over that list and paints it into a Graphics. The
 * constructor fills items, sums row heights below the title to set bottomIndex, and picks the
 * first focused row. selectNext, selectPrevious, scrollUp, scrollDown and selectItem then move
 * selectedIndex, topIndex and bottomIndex together, each holding this object's lock. measureItem
 * charges each row type the same height that its draw method returns, so the window sums and the
 * painting agree. paint draws downward from topIndex when scrollMode is 0, or upward from
 * bottomIndex when it is 1.
 */
package bdme.d;

import bdme.d.com.projectgoth.Roshan.Main;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FormScreen
{
	/**
	 * Row heights are static, so every screen shares them; the constructor recomputes them from
	 * the measuring font before any row is measured.
	 */
	public static int titleHeight;
    public static int buttonHeight;
    /**
     * Height in pixels of a BLANK row; measureItem and both paint loops use it directly.
     */
    public static int gapHeight = 3;
    public static int labelHeight;
    public static int fieldHeight;

    public static int rowHeight;
    /**
     * Left x of labels and fields; buttons and checkboxes are drawn 2 pixels further right.
     */
    public static int indent = 4;

    /**
     * Wrap width for label text, taken from the screen width when the screen is built, with field
     * frames 20 pixels narrower; a 176 pixel screen gives 170 and 150.
     */
    private int textWidth = MessengerCanvas.screenWidth - 6;
    private int fieldWidth = textWidth - 20;

    private MessengerCanvas canvas;
    /**
     * Rows in display order; every index held in selectedIndex, topIndex and bottomIndex, and
     * every index passed to the accessors, points into this Vector.
     */
    private Vector items = new Vector();

    public String title;

    public int screenType;
    public int selectedIndex = 0;
    /**
     * Inclusive indices of the first and last rows of the visible window; bottomIndex may name a
     * row that only partly fits.
     */
    private int topIndex = 0;
    private int bottomIndex = 0;

    /**
     * 0 paints rows down from topIndex under the title; 1 paints rows up from bottomIndex so that
     * the last row sits at the bottom of the screen.
     */
    private int scrollMode = 0;

    /**
     * argument is used differently by each screen type: as a prefilled field value, as a name
     * placed into a sentence, or as a multi-line body. The paragraph types and type 22 call
     * methods on it, so it must not be null for them.
     */
    public FormScreen(MessengerCanvas canvas, String title, int screenType, String argument)
    {
        this.canvas = canvas;
        this.title = title;
        this.screenType = screenType;

        // cache item heights from the font.
        labelHeight = MessengerCanvas.measureGraphics.getFont().getHeight() + 2;
        fieldHeight = labelHeight;
        titleHeight = labelHeight;
        rowHeight = labelHeight;
        buttonHeight = MessengerCanvas.measureGraphics.getFont().getHeight() + 4;

        // Each case appends rows from top to bottom; addLabeledField adds a label, a field and a
        // gap, and BLANK rows add only vertical space.
        switch (screenType)
        {
            case 1:

            	addWrappedLines("Ver: " + Main.version);
            	addWrappedLines("Web: www.messenger.example");
            	addWrappedLines("Wap: wap.messenger.example");
            	items.addElement(new FormItem(this, false, null, FormItem.BLANK, null));
            	addWrappedLines("Copyright 2006 Example Company Ltd.");

                break;

            case 3:

                // draw contact type buttons
                addWrappedLines("Type of Contact:");

                // A button's label is both the caption drawn and what getItemLabel returns, so
                // these strings are how a pressed button is told apart.
                items.addElement(new FormItem(this, false, null, FormItem.BUTTON, "mig33"));
                items.addElement(new FormItem(this, false, null, FormItem.BLANK, null));
				items.addElement(new FormItem(this, false, null, FormItem.BUTTON, "Number"));
                items.addElement(new FormItem(this, false, null, FormItem.BLANK, null));
                items.addElement(new FormItem(this, false, null, FormItem.BUTTON, "MSN"));
                items.addElement(new FormItem(this, false, null, FormItem.BLANK, null));
				items.addElement(new FormItem(this, false, null, FormItem.BUTTON, "Yahoo!"));
                items.addElement(new FormItem(this, false, null, FormItem.BLANK, null));
				items.addElement(new FormItem(this, false, null, FormItem.BUTTON, "AIM"));

                break;

			case 4:

				  addLabeledField("Username", argument);

                // The last argument becomes the text of every row of the checkbox, so getItemText
                // on any of its rows returns that name, not the caption.
                addWrappedCheckbox(".", false, "Share Mobile");
				 items.addElement(new FormItem(this, false, null, FormItem.BLANK, null));
				 items.addElement(new FormItem(this, false, null, FormItem.BUTTON, "Continue"));

			break;

            case 5:

                // draw username field
                addWrappedLines("Username");
                // The first stored username is shown as label rows, not as an editable field.
                addWrappedLines(ConnectionManager.usernames[0]);
                items.addElement(new FormItem(this, false, null, FormItem.BLANK, null));
                addWrappedLines("Current Password");
                items.addElement(new FormItem(this, false, null, FormItem.TEXT_FIELD, "Password"));
                items.addElement(new FormItem(this, false, null, FormItem.BLANK, null));
                addLabeledField("New", null);

                // draw update button
                items.addElement(new FormItem(this, false, null, FormItem.BUTTON, "Update"));

                break;

            case 8:

                addWrappedLines(argument + " has added you to his/her contact list.");
                items.addElement(new FormItem(this, false, null, FormItem.BLANK, null));
                // draw allow/reject buttons
                items.addElement(new FormItem(this, false, null, FormItem.BUTTON, "Allow"));
                items.addElement(new FormItem(this, false, null, FormItem.BLANK, null));
                items.addElement(new FormItem(this, false, null, FormItem.BUTTON, "Reject"));
                items.addElement(new FormItem(this, false, null, FormItem.BLANK, null));
                addWrappedCheckbox("Add " + argument +  " to my contact list", true, "Add");
                addWrappedCheckbox("." + argument, false, "Share Mobile");

                break;

            case 9:

               addLabeledField("Display", null);
               addLabeledField("Username", null);

               addLabeledField("Number", null);
               addLabeledField("Username", null);

               addLabeledField("Yahoo! ID", null);
               addLabeledField("Username", null);

               items.addElement(new FormItem(this, false, null, FormItem.BUTTON, "Update"));

                break;

            case 11:

                addLabeledField("New", null);
                items.addElement(new FormItem(this, false, null, FormItem.BUTTON, "Create"));
                items.addElement(new FormItem(this, false, null, FormItem.BUTTON, "Help?"));

                break;

			case 12:
			case 18:
            case 26:
            case 28:
            case 35:
            case 36:
            case 37:
            case 39:

            	// one wrapped paragraph per line of the argument, blank lines become gaps.
            	int lineEnd = 0;
            	int i =0;
            	String line = "";
            	while(i < argument.length())
            	{

                	// With no further newline, the rest of the string is the last paragraph and
                	// the loop ends.
                	if ((lineEnd = argument.indexOf("\n",i))==-1){
                		addWrappedLines(argument.substring(i, argument.length()));
                		break;
                	}
                	line = argument.substring(i, lineEnd);
                	if (line==null || line.length() == 0)
                		items.addElement(new FormItem(this, false, null, FormItem.BLANK, null));
                	else
                	  	addWrappedLines(argument.substring(i, lineEnd));
                	// Continue after the newline character itself.
                	i=lineEnd+1;
            	}

                break;

            case 13:

                // The fields start filled with the current server settings so that they can be
                // edited.
                addLabeledField("Server", ServerConfig.host);
                addLabeledField("Port", ServerConfig.port);
                items.addElement(new FormItem(this, false, null, FormItem.BLANK, null));
                items.addElement(new FormItem(this, false, null, FormItem.BUTTON, "Connect"));

                break;

            case 14:

                addWrappedLines(".");
                items.addElement(new FormItem(this, false, null, FormItem.BLANK, null));
                addLabeledField("Number", MessengerCanvas.mobileNumber);
                items.addElement(new FormItem(this, false, null, FormItem.BUTTON, "Continue"));

                break;

            case 15:
				addLabeledField("Username", null);
				// The label and a masked PASSWORD_FIELD are added directly, instead of through
				// addLabeledField, so the password shows as stars.
				items.addElement(new FormItem(this, false, null, FormItem.LABEL, "Password"));
				items.addElement(new FormItem(this, false, null, FormItem.PASSWORD_FIELD, "Password"));

				// The checkbox starts ticked only when the stored setting equals 1; the options
				// further down use the same test.
				addWrappedCheckbox("Save", MessengerCanvas.getSetting(1) == 1, "Save");

				 items.addElement(new FormItem(this, false, null, FormItem.BLANK, null));
				 items.addElement(new FormItem(this, false, null, FormItem.BUTTON, "Login"));

				 items.addElement(new FormItem(this, false, null, FormItem.BLANK, null));
				items.addElement(new FormItem(this, false, null, FormItem.BUTTON, "Register"));

				 items.addElement(new FormItem(this, false, null, FormItem.BLANK, null));
				 items.addElement(new FormItem(this, false, null, FormItem.BUTTON, "Forgot"));

				 items.addElement(new FormItem(this, false, null, FormItem.BLANK, null));
				 items.addElement(new FormItem(this, false, null, FormItem.BUTTON, "Connection Type"));

				 items.addElement(new FormItem(this, false, null, FormItem.BLANK, null));
			 	 addWrappedLines("Connect to:");
				 addWrappedCheckbox("MSN", MessengerCanvas.getSetting(4) == 1, "MSN");
				 addWrappedCheckbox("Yahoo!", MessengerCanvas.getSetting(5) == 1, "Yahoo!");
			    addWrappedCheckbox("AIM", MessengerCanvas.getSetting(7) == 1, "AIM");

				items.addElement(new FormItem(this, false, null, FormItem.BLANK, null));

				items.addElement(new FormItem(this, false, null, FormItem.BLANK, null));

				addWrappedCheckbox("Show offline", MessengerCanvas.getSetting(6) == 1, "Show offline");

				 break;

            case 17:

                // label and field for callee number
                addLabeledField("Destination Number", null);

                // label and field for caller number
               addLabeledField("Origin Number", null);

                // draw callout button
                items.addElement(new FormItem(this, false, null, FormItem.BUTTON, "Call"));

                items.addElement(new FormItem(this, false, null, FormItem.BUTTON, "Help?"));

                break;

            case 20:

                addWrappedLines(MessengerCanvas.infoText);
                // draw buttons
                items.addElement(new FormItem(this, false, null, FormItem.BUTTON, "Recharge"));
                items.addElement(new FormItem(this, false, null, FormItem.BUTTON, "Transfer"));

                break;

            case 22:

                items.addElement(new FormItem(this, false, null, FormItem.LABEL, "Username"));
                // For one argument value, an extra text line is placed between the label and the
                // field.
                if (argument.equals("MSN"))
                	addWrappedLines(".");
                items.addElement(new FormItem(this, false, null, FormItem.TEXT_FIELD, "Username"));

                items.addElement(new FormItem(this, false, null, FormItem.BLANK, null));

				items.addElement(new FormItem(this, false, null, FormItem.LABEL, "Password"));
				items.addElement(new FormItem(this, false, null, FormItem.PASSWORD_FIELD, "Password"));
				items.addElement(new FormItem(this, false, null, FormItem.BLANK, null));

				 items.addElement(new FormItem(this, false, null, FormItem.BUTTON, "Save"));
				 break;

            case 23:

                addWrappedLines("Invite");

              items.addElement(new FormItem(this, false, null, FormItem.BLANK, null));

                addLabeledField("Number", null);

                addLabeledField("Your name", null);

                items.addElement(new FormItem(this, false, null, FormItem.BUTTON, "Invite"));

                break;

            case 25:

                addWrappedLines("Recharge by:");

                // draw buttons
                items.addElement(new FormItem(this, false, null, FormItem.BUTTON, "."));
                items.addElement(new FormItem(this, false, null, FormItem.BUTTON, "Voucher/Prepaid Card"));
                items.addElement(new FormItem(this, false, null, FormItem.BUTTON, "Send"));

                break;

            case 27:

                addLabeledField("Number", null);
                items.addElement(new FormItem(this, false, null, FormItem.BUTTON, "Recharge"));
                items.addElement(new FormItem(this, false, null, FormItem.BUTTON, "Help?"));

                break;

            case 29:

                addLabeledField("Name on Card", null);
                addLabeledField(".", null);
                addLabeledField("Expiry Date (MMYY)", null);
                addLabeledField("Verification N0. (CVN)", null);

                items.addElement(new FormItem(this, false, null, FormItem.BUTTON, "."));
                items.addElement(new FormItem(this, false, null, FormItem.BUTTON, "."));
                items.addElement(new FormItem(this, false, null, FormItem.BUTTON, "."));
                // The notice is shown only when one has been set.
                if (MessengerCanvas.noticeText!=null)
                {
                	addWrappedLines(MessengerCanvas.noticeText);
                }
                items.addElement(new FormItem(this, false, null, FormItem.BUTTON, "Help?"));

                break;

            case 30:

                addLabeledField("Username", null);
                addLabeledField("Password", null);
                items.addElement(new FormItem(this, false, null, FormItem.LABEL, "Number"));
                items.addElement(new FormItem(this, false, null, FormItem.LABEL, "."));
                items.addElement(new FormItem(this, false, null, FormItem.TEXT_FIELD, "Number"));
                items.addElement(new FormItem(this, false, null, FormItem.BLANK, null));
                addWrappedCheckbox(".", true, "TC");
                items.addElement(new FormItem(this, false, null, FormItem.BLANK, null));
                items.addElement(new FormItem(this, false, null, FormItem.BUTTON, "Submit"));
                items.addElement(new FormItem(this, false, null, FormItem.BUTTON, "Help?"));

                break;

            case 34:

               addLabeledField("Room", argument);
               items.addElement(new FormItem(this, false, null, FormItem.BUTTON, "Search"));
               items.addElement(new FormItem(this, false, null, FormItem.BUTTON, "Help?"));
                break;

            case 38:

                addLabeledField("username", null);
                addLabeledField(MessengerCanvas.forgotFieldLabel, null);
                if (MessengerCanvas.noticeText!=null)
                {
                	addWrappedLines(MessengerCanvas.noticeText);
                }
                items.addElement(new FormItem(this, false, null, FormItem.BUTTON, "Submit"));
                items.addElement(new FormItem(this, false, null, FormItem.BUTTON, "Help?"));

                break;

            case 40:

                addWrappedLines("your mobile number.");
                items.addElement(new FormItem(this, false, null, FormItem.BLANK, null));
                addLabeledField("Number", MessengerCanvas.mobileNumber);
                items.addElement(new FormItem(this, false, null, FormItem.BUTTON, "Continue"));

                break;

            case 41:

                 addWrappedLines("Enter your activation code ");
                 items.addElement(new FormItem(this, false, null, FormItem.BLANK, null));
                 items.addElement(new FormItem(this, false, null, FormItem.BUTTON, "Code"));
                 items.addElement(new FormItem(this, false, null, FormItem.BLANK, null));
                 items.addElement(new FormItem(this, false, null, FormItem.BUTTON, "Resend"));

				  items.addElement(new FormItem(this, false, null, FormItem.BLANK, null));

				 items.addElement(new FormItem(this, false, null, FormItem.BUTTON, "Remind me later"));
				 break;

				 case 42:
				 addWrappedLines("try TCP first");
	             items.addElement(new FormItem(this, false, null, FormItem.BUTTON, "TCP"));
	              items.addElement(new FormItem(this, false, null, FormItem.BLANK, null));

	              items.addElement(new FormItem(this, false, null, FormItem.BUTTON, "HTTP"));
	              items.addElement(new FormItem(this, false, null, FormItem.BLANK, null));
				  items.addElement(new FormItem(this, false, null, FormItem.BUTTON, "Manual"));
	             		 break;

			case 43:
				// The message names the transport currently held in Main.transport.
				addWrappedLines("test..." + (Main.transport == Main.tcpTransport? "TCP" : "HTTP" )+ " is successful. Please select:");
                 items.addElement(new FormItem(this, false, null, FormItem.BUTTON, "Login"));

				 addWrappedLines("Or") ;
				 items.addElement(new FormItem(this, false, null, FormItem.BUTTON, "Registration"));

				  items.addElement(new FormItem(this, false, null, FormItem.BLANK, null));
				  break;

            default:
                break;
        }

        // The window starts at the first row; bottomIndex is found by summing row heights below.
        topIndex = 0;

        // traverse each screen object to determine the last item which can fit onto the screen.
        int remainingHeight = MessengerCanvas.screenHeight - titleHeight;

        int i = 0;

        // Each pass subtracts one row's height, and the loop stops at the first row that does not
        // fully fit.
        for (i = 0; i < items.size(); i++)
        {
            remainingHeight = measureItem(i, remainingHeight);

            if (remainingHeight < 0)
                break;
        }

        // A row that overflowed still counts as the bottom row; otherwise every row fit and
        // bottomIndex is the last index. Example: 192 pixels below the title, with labels costing
        // 17, fields 18 and gaps 3, take five label-field-gap groups (190 pixels), so the next
        // label, index 15, overflows and becomes bottomIndex. An empty list gives -1.
        bottomIndex = (remainingHeight < 0) ? i : i - 1;

        // pick the initially selected item.
        int initialIndex = 0;
        switch (screenType)
        {
            case 1:
            case 12:
            case 18:
            case 26:
            case 28:
            case 35:
            case 36:
            case 37:
            case 39:
            	// Text-only screens focus the top row, since they have no field or button to pick.
            	initialIndex = topIndex;
                break;

            case 15:
            case 40:
            	// These types start on their first button and pass over the fields above it; both
            	// add a button, which ends the search.
            	while (getItemType(initialIndex)!= FormItem.BUTTON )
                		initialIndex++;
            	break;

            default:

            	// Otherwise the first field or button gets focus; if there is none, initialIndex
            	// ends at items.size().
            	while (initialIndex < items.size() && getItemType(initialIndex) != FormItem.BUTTON && getItemType(initialIndex) != FormItem.TEXT_FIELD && getItemType(initialIndex) != FormItem.PASSWORD_FIELD)
            		++initialIndex;
            	break;
        }
        // selectItem may also move the window when initialIndex lies past bottomIndex.
        selectItem(initialIndex);
    }

    /**
     * The same label goes on the LABEL row and on the field, so setCredentials and getItemLabel
     * can find the field by that caption. value may be null, which draws an empty frame.
     */
    private void addLabeledField(String label, String value)
    {
        // add the label
        items.addElement(new FormItem(this, false, null, FormItem.LABEL, label));
        items.addElement(new FormItem(this, false, value, FormItem.TEXT_FIELD, label));
        items.addElement(new FormItem(this, false, null, FormItem.BLANK, null));
    }

    /**
     * Moves the window down one row when the list is longer than the screen, and switches painting
     * to bottom-anchored mode.
     */
    public final void scrollDown()
    {
        synchronized(this)
        {
            // if the current bottom of the list is not already the end, try to scroll down.
            if (bottomIndex <= itemCount() - 1)
            {
                // The list length is estimated as if every row were a label costing labelHeight
                // plus 1; 20 rows of 17 pixels make 340, which against 192 available pixels gives
                // a negative value.
                int height = MessengerCanvas.screenHeight - titleHeight - (itemCount()) * (labelHeight + 1);

                if (height < 0)
                {
                    // The window never moves past the last row, but scrollMode still changes.
                    if (bottomIndex != itemCount() - 1)
                    {
                        bottomIndex ++;
                        topIndex ++;
                    }

                    scrollMode = 1;
                }
            }
        }
    }

    /**
     * Moves focus to the next row that can take it: a field, a password field, a button, or the
     * first row of a checkbox. If that row lies at or below bottomIndex, the window is rebuilt so
     * that it ends on that row.
     */
    public final void selectNext()
    {
        synchronized(this)
        {
            // if still in the last page after scrolling down.
            if (selectedIndex < itemCount() - 1)
            {
                int i = selectedIndex + 1;

                // advance to next focusable item.
                while (i <= itemCount() - 1 && getItemType(i) != FormItem.TEXT_FIELD && getItemType(i) != FormItem.PASSWORD_FIELD && getItemType(i) != FormItem.BUTTON && (getItemType(i) != FormItem.TOGGLE_BOX || (getItemType(i) == FormItem.TOGGLE_BOX && !isFirstWrapLine(i))))
                    i++;

                // if no more controls then abort
                if (i > itemCount() - 1)
                    return;

                // if at the bottom item, scroll down.
                if (i >= bottomIndex)
                {
                    // selectItem sets selectedIndex; the window it adjusts is then replaced by the
                    // recalculation below.
                    selectItem(i);

                    // skip additional wrap lines of the wrapped item.
                    if (getItemType(i) == FormItem.TOGGLE_BOX)
                        for (; i + 1 <= itemCount() - 1 && getItemType(i + 1) == FormItem.TOGGLE_BOX && !isFirstWrapLine(i + 1); i++) { }

                    // remember the new bottom index for recalculating the top index.
                    bottomIndex = i;

                    // recalculate top index by walking back until the screen is full.
                    int remainingHeight = MessengerCanvas.screenHeight - titleHeight;
                    // Walk upward from the new bottom, subtracting heights, until a row no longer
                    // fits or index -1 is reached.
                    int j = bottomIndex;

                    while (j >= 0)
                    {
                        remainingHeight = measureItem(j, remainingHeight);

                        if (remainingHeight < 0)
                            break;

                        j--;
                    }

                    // Room left means every row from j+1 down fits with the top anchored.
                    // Otherwise row j only partly fits, so it becomes topIndex and painting
                    // anchors to the bottom edge, which clips that row at the top.
                    if (remainingHeight > 0)
                    {
                        topIndex = j + 1;
                        scrollMode = 0;
                    }
                    else
                    {
                        topIndex = j;
                        scrollMode = 1;
                    }
                }
                else
                    selectItem(i);
            }
        }
    }

    /**
     * Moves the window up one row when the list is taller than the screen, and returns painting to
     * top-anchored mode.
     */
    public final void scrollUp()
    {
        synchronized(this)
        {
            int i=0;
            if (topIndex >= 0)
            {
                int remainingHeight = MessengerCanvas.screenHeight - titleHeight;

                // Heights are summed from the first row, not from topIndex, so this only checks
                // whether the whole list overflows the screen.
                for (i = 0; i < itemCount(); i++)
                {
                    remainingHeight = measureItem(i, remainingHeight);

                    if (remainingHeight < 0)
                        break;
                }

                if (remainingHeight < 0)
                {
                    // At the first row the window stays put.
                    if (topIndex > 0)
                    {
                        bottomIndex--;
                        topIndex--;
                    }

                    scrollMode = 0;
                }
            }
        }
    }

    /**
     * Moves focus to the previous focusable row and, when needed, makes the window start at that
     * row's leading labels and gaps.
     */
    public final void selectPrevious()
    {
        synchronized(this)
        {
            if (selectedIndex > 0)
            {
                // try to select the previous item.
                int i = selectedIndex - 1;

                // advance to previous focusable item.
                while (i > 0 && (getItemType(i) == FormItem.BLANK || getItemType(i) == FormItem.LABEL || (getItemType(i) == FormItem.TOGGLE_BOX && !isFirstWrapLine(i))))
                    i--;

                if (i > 0)
                {
                    selectItem(i);

                    // Extend i upward over the labels and gaps just above the focused row, so that
                    // its caption comes into view with it.
                    while (i - 1 >= 0 && (getItemType(i - 1) == FormItem.BLANK || getItemType(i - 1) == FormItem.LABEL))
                        i--;

                    // If that start is at or above the window top, it becomes the new top and
                    // bottomIndex is recomputed forward from it.
                    if (i <= topIndex)
                    {
                        topIndex = i;

                        // recalculate bottom index
                        int remainingHeight = MessengerCanvas.screenHeight - titleHeight;
                        int j = topIndex;

                        while (j < itemCount())
                        {
                            remainingHeight = measureItem(j, remainingHeight);

                            if (remainingHeight < 0)
                                break;

                            j++;
                        }

                        // j is the first row that overflowed, or itemCount() when every row from
                        // the top fits.
                        bottomIndex = j;

                        scrollMode = 0;
                    }
                }
            }
        }
    }

    /**
     * Subtracts one row's pixel height, spacing included, from remainingHeight; the amounts match
     * what the draw methods return. Called with 0 it yields the negative height, as
     * paintItemsFromBottom uses it: a button with an 18 pixel height gives -20.
     */
    private int measureItem(int itemIndex, int remainingHeight)
    {
         switch (getItemType(itemIndex))
         {
            case FormItem.LABEL:

                remainingHeight -= (labelHeight + 1);

                break;

             case FormItem.BLANK:

                 remainingHeight -= gapHeight;

                 break;

            case FormItem.TEXT_FIELD:
            case FormItem.PASSWORD_FIELD:

                remainingHeight -= (fieldHeight + 2);

                break;

            case FormItem.BUTTON:

                remainingHeight -= (buttonHeight + 2);

                break;

            case FormItem.TOGGLE_BOX:

                remainingHeight -= (rowHeight + 2);

                break;

            default:

                // A type not listed yields 0 whatever remainingHeight was.
                return 0;
        }

        return remainingHeight;
    }

    /**
     * Writes the given values into every field labelled Username or Password, rebuilding the item
     * so that Username becomes a TEXT_FIELD and Password a masked PASSWORD_FIELD. An empty or null
     * username marks its field for focus; an empty password does so only if no field is marked
     * yet. The mark is applied with selectItem at each button found after it, so focus moves only
     * when a button follows the fields.
     */
    public final synchronized void setCredentials(String username, String password)
    {
    	int index, loginSelectedIndex;
    	for(index = 0,loginSelectedIndex=-1; index<itemCount(); ++index)
    	{
    		if ((getItemType(index) == FormItem.TEXT_FIELD || getItemType(index) == FormItem.PASSWORD_FIELD ))
    		{
				if (getItemLabel(index).equals("Username"))
				{
					 items.setElementAt(new FormItem(this, false, username, FormItem.TEXT_FIELD, "Username"), index);

					 // This check is not guarded by the earlier mark, so a later empty Username
					 // field replaces an earlier mark.
					 if (username==null || username.length()==0)
					 	loginSelectedIndex = index;
				}
				else if (getItemLabel(index).equals("Password"))
				{
					items.setElementAt(new FormItem(this, false, password, FormItem.PASSWORD_FIELD, "Password"), index);
					if ((password==null || password.length()==0) && loginSelectedIndex==-1)
						loginSelectedIndex = index;
				}
    		}
    		else if (getItemType(index) == FormItem.BUTTON)
    		{
    			if (loginSelectedIndex != -1)
    				selectItem(loginSelectedIndex);
    		}
    	}
    }


    /**
     * All accessors take this object's lock, the same lock that the navigation and paint methods
     * hold.
     */
    public final synchronized int itemCount()
    {
        return items.size();
    }

    /**
     * An index outside the list makes Vector.elementAt throw ArrayIndexOutOfBoundsException.
     */
    public final synchronized int getItemType(int index)
    {
        return ((FormItem)items.elementAt(index)).type;
    }

    /**
     * True only for the first row of a wrapped checkbox; navigation uses it to skip the
     * continuation rows.
     */
    private synchronized boolean isFirstWrapLine(int index)
    {
        return ((FormItem)items.elementAt(index)).wrapStart;
    }

    /**
     * Each row of a wrapped checkbox is its own FormItem with its own checked flag, so this method
     * and setChecked touch only the row at index.
     */
    public final synchronized boolean isChecked(int index)
    {
        return ((FormItem)items.elementAt(index)).checked;
    }

    public final synchronized void setChecked(int index, boolean checked)
    {
        ((FormItem)items.elementAt(index)).checked = checked;
    }

    /**
     * Stores the entered value; for a password field, paint shows it masked.
     */
    public final synchronized void setItemText(int index, String text)
    {
        ((FormItem)items.elementAt(index)).text = text;
    }

    public final synchronized String getItemText(int index)
    {
        return ((FormItem)items.elementAt(index)).text;
    }

    public final synchronized String getItemLabel(int index)
    {
        return ((FormItem)items.elementAt(index)).label;
    }

    /**
     * Font and background are reset first, and the title bar is painted after the rows so that it
     * covers anything drawn over the title area.
     */
    public final synchronized void paint(Graphics g)
    {
        // paint the background.
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, MessengerCanvas.screenWidth, MessengerCanvas.screenHeight);

        // Screen type 42 draws an icon behind its rows.
        if(screenType == 42)
        {
            // paint the centred icon before the list is painted.
            Image icon = MessengerCanvas.getIcon(40);
            // The icon is centred across the width and within the area below the title; with a 208
            // pixel screen, a 16 pixel title and a 40 pixel icon, y is 17 + (193 - 40) / 2 = 93.
            g.drawImage(icon, (MessengerCanvas.screenWidth - icon.getWidth()) / 2, titleHeight + 1 + ((MessengerCanvas.screenHeight - titleHeight + 1 - icon.getHeight()) / 2), Graphics.LEFT | Graphics.TOP);
        }

        if (scrollMode==0)
            paintItems(g);
        else
            paintItemsFromBottom(g);
    }

    /**
     * Draws rows from topIndex downward, advancing nextY by the height each draw method returns,
     * and stops once nextY passes the bottom of the screen.
     */
    private void paintItems(Graphics g)
    {
        int nextY = titleHeight;

        for (int i = topIndex; nextY <= MessengerCanvas.screenHeight && i <= itemCount() - 1; i++)
        {
            g.setStrokeStyle(Graphics.SOLID);
            // go through each form item and draw it
            switch (((FormItem)items.elementAt(i)).type)
            {
                case FormItem.BUTTON:

                    nextY += drawButton(g, ((FormItem)items.elementAt(i)).label, indent + 2, nextY, i == selectedIndex);

                    break;

                case FormItem.TEXT_FIELD:
                case FormItem.PASSWORD_FIELD:

                    nextY += drawTextField(g, ((FormItem)items.elementAt(i)).text, nextY, i == selectedIndex, ((FormItem)items.elementAt(i)).type == FormItem.PASSWORD_FIELD);

                    break;

                case FormItem.LABEL:

                    nextY += drawLabel(g, ((FormItem)items.elementAt(i)).label, nextY);

                    break;

                case FormItem.TOGGLE_BOX:

                    nextY += drawCheckbox(g, ((FormItem)items.elementAt(i)).label, indent + 2, nextY, i == selectedIndex, ((FormItem)items.elementAt(i)).wrapStart, ((FormItem)items.elementAt(i)).checked);

                    break;

                case FormItem.BLANK:

                    nextY += gapHeight;
                    break;

            }
        }

        paintTitleBar(g);

        // A marker at the top right shows that rows exist above the window.
        if (topIndex > 0)
            MessengerCanvas.drawArrowLeft(g, MessengerCanvas.screenWidth - 7, titleHeight + 4);

        // nextY past the bottom means the last row drawn was clipped or rows remain below, so a
        // marker is drawn at the bottom right.
        if (nextY > MessengerCanvas.screenHeight)
            MessengerCanvas.drawArrowRight(g, MessengerCanvas.screenWidth - 10, MessengerCanvas.screenHeight - 7);
    }

    /**
     * Paints from bottomIndex upward. nextY is the top of the item drawn last, and each item is
     * drawn its own height above it.
     */
    private void paintItemsFromBottom(Graphics g)
    {
        // Example: screen 208 starts at 206, so a 16 px button with its 2 px gap is drawn at 188
        // and ends at 204, inside the frame.
        int nextY = MessengerCanvas.screenHeight - 2;

        // Stops once the rows reach above the top edge or the first row has been drawn.
        for (int i = bottomIndex; nextY >= 0 && i >= 0; i--)
        {
            // measureItem with 0 gives minus the row's height, so top is where the row must start
            // in order to end at nextY.
            int top = nextY + measureItem(i, 0);
            // go through each form item and draw it
            switch (((FormItem)items.elementAt(i)).type)
            {
                case FormItem.BUTTON:

                    nextY -= drawButton(g, ((FormItem)items.elementAt(i)).label, indent + 2, top, i == selectedIndex);

                    break;

                case FormItem.TEXT_FIELD:
                case FormItem.PASSWORD_FIELD:

                    nextY -= drawTextField(g, ((FormItem)items.elementAt(i)).text, top, i == selectedIndex, ((FormItem)items.elementAt(i)).type == FormItem.PASSWORD_FIELD);

                    break;

                case FormItem.LABEL:

                    nextY -= drawLabel(g, ((FormItem)items.elementAt(i)).label, top);

                    break;

                case FormItem.TOGGLE_BOX:

                    nextY -= drawCheckbox(g, ((FormItem)items.elementAt(i)).label, indent + 2, top, i == selectedIndex, ((FormItem)items.elementAt(i)).wrapStart, ((FormItem)items.elementAt(i)).checked);

                    break;

                case FormItem.BLANK:

                  nextY -= gapHeight;
                  break;
            }
        }

        paintTitleBar(g);

        // Markers are drawn only when the rows reached above the top edge; the lower marker also
        // needs rows left after bottomIndex.
        if (nextY < 0)
        {
             if (topIndex >= 0)
				MessengerCanvas.drawArrowLeft(g, MessengerCanvas.screenWidth - 7, titleHeight + 4);
            if (bottomIndex != itemCount() - 1)
                MessengerCanvas.drawArrowRight(g, MessengerCanvas.screenWidth - 10, MessengerCanvas.screenHeight - 7);
        }
    }

	/**
	 * Draws one checkbox row at y and returns rowHeight + 2, matching measureItem. The icon is
	 * chosen from four by focus and checked state, and it appears only when needsIcon is set, so
	 * continuation rows show text alone, aligned with the first row's text.
	 */
	private static int drawCheckbox(Graphics g, String text, int x, int y, boolean isSelected, boolean needsIcon, boolean isChecked)
    {
        Image image;
        g.setColor(0, 0, 0);

        // only the first line of a wrapped item gets the checkbox icon.
        if (needsIcon)
        {
            if (isSelected)
                image = MessengerCanvas.getIcon(isChecked ? 4 : 3);
            else
                image = MessengerCanvas.getIcon(isChecked ? 2 : 1);

            // draw the image at specified point with stated alignment.
            g.drawImage(image, x, y + 2, Graphics.LEFT | Graphics.TOP);
        }

        // draw the text vertically centred in the row.
        g.drawString(text, x + indent + 12, y + (rowHeight / 2) - (MessengerCanvas.textHeight(g) / 2), Graphics.LEFT | Graphics.TOP);

        // return the size of this item.
        return rowHeight + 2;
    }


    /**
     * Fills the title band, centres the title in it, and outlines both the band and the whole
     * screen.
     */
    private void paintTitleBar(Graphics g)
    {
        g.setColor(170, 204, 238);
        g.fillRect(2, 2, MessengerCanvas.screenWidth - 3, titleHeight - 1);
        g.setColor(0, 0, 0);
        g.drawString(title, MessengerCanvas.screenWidth / 2, ((titleHeight + 2) / 2) - (MessengerCanvas.textHeight(g) / 2), Graphics.HCENTER | Graphics.TOP);
        g.drawRect(0, 0, MessengerCanvas.screenWidth - 1, titleHeight + 1);
        g.drawRect(0, 0, MessengerCanvas.screenWidth - 1, MessengerCanvas.screenHeight - 1);
    }

    /**
     * Draws a caption at indent, centred in a label-high row, and returns labelHeight + 1, as
     * measureItem counts it.
     */
    private static int drawLabel(Graphics g, String text, int y)
    {
        g.setColor(0, 0, 0);
        g.drawString(text, indent  , y + (labelHeight / 2) - (MessengerCanvas.textHeight(g) / 2), Graphics.LEFT | Graphics.TOP);

        return labelHeight + 1;
    }

    /**
     * Draws a field frame fieldWidth wide at indent, with a coloured inner highlight when focused,
     * then the text; returns fieldHeight + 2, as measureItem counts it.
     */
    private int drawTextField(Graphics g, String text, int y, boolean isSelected, boolean masked)
    {
        if (isSelected)
        {
            // draw the highlighted frame
            g.setColor(0, 0, 0);
            g.drawRect(indent, y, fieldWidth, fieldHeight);
            g.setColor(229, 151, 0);
            g.drawLine(indent + 1, y + 1, indent + fieldWidth - 1, y + 1);
            g.setColor(248, 179, 48);
            g.drawLine(indent + 1, y + 2, indent + fieldWidth - 1, y + 2);
            g.setColor(251, 202, 106);
            g.drawRect(indent + 1, y + 2, 1, fieldHeight - 3);
            g.drawRect(indent + fieldWidth - 2, y + 2, 1, fieldHeight - 3);
            g.setColor(253, 216, 137);
            g.drawLine(indent + 1, y + fieldHeight - 2, indent + fieldWidth - 1, y + fieldHeight - 2);
            g.setColor(255, 240, 207);
            g.drawLine(indent + 1, y + fieldHeight - 1, indent + fieldWidth - 1, y + fieldHeight - 1);
        }
        else
        {
            g.setColor(60, 60, 60);
            g.drawRect(indent, y, fieldWidth, fieldHeight);
        }
        // Null or empty text draws only the frame.
        if (text != null && text.length() > 0)
        {
			if (masked)
			{
                // Masking keeps only the length: "abc" is drawn as "***".
                StringBuffer sb = new StringBuffer();

                for (int i = 0; i < text.length(); i++)
                    sb.append('*');

                text = sb.toString();
			}
			// draw the text
            g.setColor(0, 0, 0);
            // The text goes through fitText with the frame width less 6 pixels, and is drawn 4
            // pixels inside the frame, centred vertically.
            g.drawString(MessengerCanvas.fitText(text, fieldWidth - 6, g), indent + 4, y + (fieldHeight / 2) - (MessengerCanvas.textHeight(g) / 2), Graphics.LEFT | Graphics.TOP);
		}
        return fieldHeight + 2;
    }

	/**
	 * Draws a button whose width follows its caption, so a caption 40 pixels wide gives a 50 pixel
	 * button. The border is lighter on the top and left and darker on the bottom and right, the
	 * inside is a vertical gradient, and focus adds coloured inner lines. Returns buttonHeight +
	 * 2, as measureItem counts it.
	 */
	private int drawButton(Graphics g, String text, int x, int y, boolean isSelected)
    {
        // calculate the button size from the text width.
        int width = g.getFont().stringWidth(text) + 10;
        int bottom = y + buttonHeight;

        // draw the border.
        g.setColor(148, 149, 162);
        g.drawLine(x, bottom - 1, x, y + 1);
        g.drawLine(x + 1, y, x + width - 1, y);
        g.setColor(90, 91, 100);
        g.drawLine(x + width, y + 1, x + width, bottom - 1);
        g.drawLine(x + width - 1, bottom, x + 1, bottom);

        // draw the gradient background.
        int[] rgb;

        // Each inner row takes its own colour from ColorUtil.interpolate, given the two end
        // colours and the row's position between y + 1 and bottom - 1.
        for (int i = y + 1; i <= bottom - 1; i++)
        {
            rgb = ColorUtil.interpolate(255, 255, 255, 188, 212, 246, i, y + 1, bottom - 1);

            g.setColor(rgb[0], rgb[1], rgb[2]);
            g.drawLine(x + 1, i, x + width - 1, i);
        }

        // the button is focused.
        if (isSelected)
        {

            // Focus lines are drawn over the gradient, inside the border.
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

        // set the colour and font for the text.
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(0, 0, 0);

        // draw the text vertically centred in the button.
        g.drawString(text, x  + 6, y + (((bottom - y) - MessengerCanvas.textHeight(g)) / 2), Graphics.LEFT | Graphics.TOP);

        // return the height of this item.
        return buttonHeight + 2;
    }

    /**
     * Sets focus and nudges the window. A row past bottomIndex becomes the new bottom and the top
     * moves down one; a row before topIndex becomes the new top and the bottom moves up one.
     * Example: with a window of 0 to 8, selecting 10 gives 1 to 10. selectNext recomputes the
     * window afterwards when it needs an exact fit.
     */
    public final synchronized void selectItem(int selection)
    {
        if (selection>bottomIndex)
        {
            bottomIndex = selection;
            ++topIndex;
        }
        else if (selection<topIndex)
        {
            topIndex = selection;
            bottomIndex = bottomIndex - 1;
        }
        selectedIndex = selection;
    }

    /**
     * Splits text at single spaces and packs the words greedily into lines no wider than textWidth
     * in the measuring font, adding one LABEL row per line. Empty text adds no rows.
     */
    private synchronized void addWrappedLines(String text)
    {
        int count = 0;
        int position = 0;

        String word = null;
        String line = "";

        // count the words
        if (text.length() > 0)
        {
            do
            {
                count++;
                // indexOf returns -1 after the last space, which makes position 0 and ends the
                // loop, so the count is the number of spaces plus one; "Ver: 1" counts 2. Two
                // spaces in a row give an empty word.
                position = text.indexOf(" ", position) + 1;
            } while (position > 0);
        }

        // traverse each word in the input String.
        position = 0;

        for (int i = 0; i < count; i++)
        {
            // Every word but the last ends at the next space; the last takes the rest of the
            // string.
            if (i < count - 1)
            {
                // copy the first/next word from the input.
                word = text.substring(position, text.indexOf(" ", position));
                position = text.indexOf(" ", position) + 1;
            }
            else
                word = text.substring(position, text.length());

            // word will fit.
            if (line.length() > 0 && MessengerCanvas.measureGraphics.getFont().stringWidth(line + " " + word) <= textWidth)
                line += " " + word;

            // first word of the line fits.
            else if (line.length() == 0 && MessengerCanvas.measureGraphics.getFont().stringWidth(word) <= textWidth)
                line += word;

            // word will not fit, so store the current line and start the next line.
            else
            {
                // A first word wider than the line also lands here. It emits no empty line, and
                // keeps the word on its own line whatever its width.
                if (line.length() > 0)
                    items.addElement(new FormItem(this, false, null, FormItem.LABEL, line));
                line = word;
            }

            // add final line
            if (i + 1 == count)
            {
                items.addElement(new FormItem(this, false, null, FormItem.LABEL, line));
            }
        }
    }

    /**
     * Wraps like addWrappedLines, but to textWidth less 19 pixels and indent, leaving room for the
     * icon; with textWidth 170 and indent 4 that is 147. Every row is a TOGGLE_BOX whose text is
     * name and whose checked value is the same, and only the first row has wrapStart set.
     */
    private synchronized void addWrappedCheckbox(String label, boolean checked, String name)
    {
        int count = 0;
        int position = 0;
        String word = null;
        String line = "";
        boolean first = true;

        // count the words
        if (label.length() > 0)
        {
            do
            {
                count++;
                position = label.indexOf(" ", position) + 1;
            } while (position > 0);
        }

        // traverse each word in the input String.
        position = 0;

        for (int i = 0; i < count; i++)
        {
            if (i < count - 1)
            {
                // copy the first/next word from the input.
                word = label.substring(position, label.indexOf(" ", position));
                position = label.indexOf(" ", position) + 1;
            }
            else
                word = label.substring(position, label.length());

            // word will fit.
            if (line.length() > 0 && MessengerCanvas.measureGraphics.getFont().stringWidth(line + " " + word) <= textWidth - 19 - indent)
                line += " " + word;

            // first word of the line fits.
            else if (line.length() == 0 && MessengerCanvas.measureGraphics.getFont().stringWidth(word) <= textWidth - 19 - indent)
                line += word;

            // word will not fit, so store the current line and start the next line.
            else
            {
                if (line.length() > 0)
                {
                    items.addElement(new FormItem(this, first, checked, name, FormItem.TOGGLE_BOX, line));
                    // Later rows are continuation rows, which navigation skips and paint draws
                    // without the icon.
                    first = false;
                }
                line = word;
            }

            // add final line
            if (i + 1 == count)
            {
                items.addElement(new FormItem(this, first, checked, name, FormItem.TOGGLE_BOX, line));
                first = false;
            }
        }
    }
}
