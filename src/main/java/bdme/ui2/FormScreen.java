/*
 * Builds and draws a scrollable screen of form rows chosen by formType. The constructor fills an
 * ordered list of Item rows (captions, input fields, spacers, buttons and checkboxes that may wrap
 * over several rows), works out which rows fit below the header and picks the row that starts
 * focused. focusNext and focusPrevious move focus across the rows that can take it and keep the
 * visible window, topIndex to bottomIndex, around it, while scrollDown and scrollUp shift that
 * window by one row. paint draws the window downward from the header or upward from the screen
 * bottom, as drawFromBottom says, then draws the header over it. Row heights live in static fields
 * that every instance shares, and each constructor resets them from the measuring font.
 */
package bdme.ui2;

import bdme.ui2.com.projectgoth.Roshan.Main;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FormScreen
{
    /**
     * Index into items of the row painted as focused; paint compares it with each row index, so a
     * focused row outside the window shows no focus.
     */
    public int focusIndex = 0;
    public String title;
    public int formType;

    /**
     * These row heights are shared by every instance and are overwritten by each constructor from
     * the measuring font; the subtractItemHeight javadoc gives the total height each row type
     * takes.
     */
    public static int headerHeight;
    public static int buttonHeight;
    /**
     * Fixed height of a spacer row, which paints nothing but still takes this space.
     */
    public static int spacerHeight = 3;
    public static int labelHeight;
    public static int fieldHeight;
    public static int itemHeight;
    /**
     * Left inset for captions and field boxes; buttons and checkboxes start at margin + 2, which
     * is 6.
     */
    public static int margin = 4;

    /**
     * Both widths are fixed when the form is built, from the screen width at that moment: with a
     * 128-pixel screen, text wraps at 122 pixels and field boxes are 102 wide.
     */
    private int textWidth = MainScreen.screenWidth - 6;
    private int fieldWidth = textWidth - 20;
    private MainScreen owner;
    /**
     * Rows in display order; every index used by the accessors, the navigation methods and the
     * painting refers to this vector.
     */
    private Vector items = new Vector();
    /**
     * First and last row indexes of the visible window; bottomIndex may be a row that only partly
     * fits, and painting stops at the screen edge whichever index it reaches.
     */
    private int topIndex = 0;
    private int bottomIndex = 0;
    /**
     * 0 paints the window downward from topIndex; 1 paints it upward from bottomIndex, so the last
     * row sits at the screen bottom.
     */
    private int drawFromBottom = 0;

    /**
     * Adds a caption row, then an edit row holding text under the same caption (getCaption and
     * setCredentials find fields by that caption), then a spacer.
     */
    private void addLabeledField(String label, String text)
    {
        items.addElement(new Item(
            this, false, null, Item.LABEL_TYPE, label));

        items.addElement(new Item(
            this, false, text, Item.EDIT_TYPE, label));

        items.addElement(new Item(
            this, false, null, Item.SPACER_TYPE, null));
    }

    /**
     * extraText is used by some form types only, as a prefilled field, as a name inside a sentence
     * or as a multi-line message; the types that call a method on it need it to be non-null.
     */
    public FormScreen(MainScreen owner, String title, int formType, String extraText)
    {
        int i;

        this.owner = owner;
        this.title = title;
        this.formType = formType;

        // Each plain row height is the measuring font height plus 2, and buttons get 2 more, so a
        // 12-pixel font gives 14 and 16 before the gaps the painters add.
        itemHeight = labelHeight = fieldHeight = headerHeight =
            MainScreen.measureGraphics.getFont().getHeight() + 2;

        buttonHeight =
            MainScreen.measureGraphics.getFont().getHeight() + 4;

        // Each case appends rows from top to bottom; a formType with no case leaves the list
        // empty.
        switch(formType)
        {
        case 13:
            addLabeledField("Server", ServerConfig.server);
            addLabeledField("Port", ServerConfig.port);

            items.addElement(new Item(this, false, null, Item.SPACER_TYPE, null));

            items.addElement(new Item(this, false, null, Item.BUTTON_TYPE, "Connect"));
            break;

        // Saved settings 1, 4, 5, 7 and 6 decide which checkboxes start checked; a setting counts
        // as on only when it equals 1.
        case 15:
            addLabeledField("Username", null);

            // The caption and the field are added one by one, so the field is a PASSWORD_TYPE row,
            // which paints masked, and no spacer separates it from the checkbox.
            items.addElement(new Item(this, false, null, Item.LABEL_TYPE, "Password"));

            items.addElement(new Item(
                this, false, null, Item.PASSWORD_TYPE, "Password"));

            addWrappedCheckbox("Save", (MainScreen.loadIntSetting(1) == 1),
                "Save");

            items.addElement(new Item(
                this, false, null, Item.SPACER_TYPE, null));

            items.addElement(new Item(
                this, false, null, Item.BUTTON_TYPE, "Login"));

            items.addElement(new Item(
                this, false, null, Item.SPACER_TYPE, null));

            items.addElement(new Item(
                this, false, null, Item.BUTTON_TYPE, "Register"));

            items.addElement(new Item(
                this, false, null, Item.SPACER_TYPE, null));

            items.addElement(new Item(
                this, false, null, Item.BUTTON_TYPE, "Forgot"));

            items.addElement(new Item(
                this, false, null, Item.SPACER_TYPE, null));

            items.addElement(new Item(
                this, false, null, Item.BUTTON_TYPE, "Connection Type"));

            items.addElement(new Item(
                this, false, null, Item.SPACER_TYPE, null));

            addWrappedText("Connect to:");

            addWrappedCheckbox("MSN", (MainScreen.loadIntSetting(4) == 1),
                "MSN");

            addWrappedCheckbox("Yahoo!", (MainScreen.loadIntSetting(5) == 1),
                "Yahoo!");

            addWrappedCheckbox("AIM", (MainScreen.loadIntSetting(7) == 1),
                "AIM");

            items.addElement(new Item(
                this, false, null, Item.SPACER_TYPE, null));

            items.addElement(new Item(
                this, false, null, Item.SPACER_TYPE, null));

            addWrappedCheckbox("Show offline", (MainScreen.loadIntSetting(6) == 1),
                "Show offline");

            break;

        case 4:
            addLabeledField("Username", extraText);

            addWrappedCheckbox(".", false, "Share Mobile");

            items.addElement(new Item(
                this, false, null, Item.SPACER_TYPE, null));

            items.addElement(new Item(
                this, false, null, Item.BUTTON_TYPE, "Continue"));

            break;

        case 5:
            addWrappedText("Username");

            // The username from ConnectionManager.loginInfo[0] is shown as wrapped caption rows,
            // not as an editable field.
            addWrappedText(ConnectionManager.loginInfo[0]);

            items.addElement(new Item(this, false, null, Item.SPACER_TYPE, null));

            addWrappedText("Current Password");

            // This field is an EDIT_TYPE row captioned Password, so it paints unmasked;
            // setCredentials, which matches by caption, would replace it with a PASSWORD_TYPE row.
            items.addElement(new Item(
                this, false, null, Item.EDIT_TYPE, "Password"));

            items.addElement(new Item(this, false, null, Item.SPACER_TYPE, null));

            addLabeledField("New", null);

            items.addElement(new Item(
                this, false, null, Item.BUTTON_TYPE, "Update"));

            break;

        case 1:
            addWrappedText("Ver: " + Main.version);
            addWrappedText("Web: www.chatterly.example");
            addWrappedText("Wap: wap.chatterly.example");
            items.addElement(new Item(
                this, false, null, Item.SPACER_TYPE, null));
            addWrappedText("Copyright 2006 Chatterly Pty Ltd.");
            break;

        case 8:
        {
            // extraText goes into the sentence and into both checkbox captions; wrapping may split
            // the sentence over several caption rows.
            addWrappedText(extraText +
                " has added you to his/her contact list.");

            items.addElement(new Item(this, false, null, Item.SPACER_TYPE, null));
            items.addElement(new Item(this, false, null, Item.BUTTON_TYPE, "Allow"));
            items.addElement(new Item(this, false, null, Item.SPACER_TYPE, null));
            items.addElement(new Item(this, false, null, Item.BUTTON_TYPE, "Reject"));
            items.addElement(new Item(this, false, null, Item.SPACER_TYPE, null));
            addWrappedCheckbox("Add " + extraText + " to my contact list", true, "Add");
            addWrappedCheckbox("." + extraText, false, "Share Mobile");
            break;
        }

        case 9:
            // Several fields share the caption Username, so a lookup by caption reaches only the
            // first of them, while setCredentials rewrites every one.
            addLabeledField("Display", null);
            addLabeledField("Username", null);
            addLabeledField("Number", null);
            addLabeledField("Username", null);
            addLabeledField("Yahoo! ID", null);
            addLabeledField("Username", null);

            items.addElement(new Item(this, false, null, Item.BUTTON_TYPE, "Update"));
            break;

        case 3:
            addWrappedText("Type of Contact:");
            items.addElement(new Item(this, false, null, Item.BUTTON_TYPE, "chatterly"));
            items.addElement(new Item(this, false, null, Item.SPACER_TYPE, null));
            items.addElement(new Item(this, false, null, Item.BUTTON_TYPE, "Number"));
            items.addElement(new Item(this, false, null, Item.SPACER_TYPE, null));
            items.addElement(new Item(this, false, null, Item.BUTTON_TYPE, "MSN"));
            items.addElement(new Item(this, false, null, Item.SPACER_TYPE, null));
            items.addElement(new Item(this, false, null, Item.BUTTON_TYPE, "Yahoo!"));
            items.addElement(new Item(this, false, null, Item.SPACER_TYPE, null));
            items.addElement(new Item(this, false, null, Item.BUTTON_TYPE, "AIM"));
            break;

        case 42:
            addWrappedText("try TCP first");
            items.addElement(new Item(this, false, null, Item.BUTTON_TYPE, "TCP"));
            items.addElement(new Item(this, false, null, Item.SPACER_TYPE, null));
            items.addElement(new Item(this, false, null, Item.BUTTON_TYPE, "HTTP"));
            items.addElement(new Item(this, false, null, Item.SPACER_TYPE, null));
            items.addElement(new Item(this, false, null, Item.BUTTON_TYPE, "Manual"));

            break;

        case 43:
            // Main.connectionType picks which of the two words appears in the sentence.
            addWrappedText("test..." + (Main.connectionType == Main.CONNECTION_TCP ? "TCP" : "HTTP") + " is successful. Please select:");
            items.addElement(new Item(this, false, null, Item.BUTTON_TYPE, "Login"));
            addWrappedText("Or");
            items.addElement(new Item(this, false, null, Item.BUTTON_TYPE, "Registration"));
            items.addElement(new Item(this, false, null, Item.SPACER_TYPE, null));
            break;

        case 34:
            addLabeledField("Room", extraText);

            items.addElement(new Item(
                this, false, null, Item.BUTTON_TYPE, "Search"));

            items.addElement(new Item(
                this, false, null, Item.BUTTON_TYPE, "Help?"));
            break;

        case 11:
            addLabeledField("New", null);

            items.addElement(new Item(
                this, false, null, Item.BUTTON_TYPE, "Create"));

            items.addElement(new Item(
                this, false, null, Item.BUTTON_TYPE, "Help?"));

            break;

        // These types show extraText as a message: each line split on '\n' becomes wrapped caption
        // rows, and each empty line becomes a spacer. For "a\n\nb" the loop adds rows for a, then
        // a spacer, then rows for b; a trailing '\n' ends the loop without an extra row.
        case 12:
        case 18:
        case 26:
        case 28:
        case 35:
        case 36:
        case 37:
        case 39:
        {
            int lineEnd = 0;
            i = 0;

            // The update moves i just past the next '\n'; when none is left, the branch below
            // breaks before the update would run.
            for(i = 0; i < extraText.length(); i = extraText.indexOf("\n", i)+1)
            {
                if((lineEnd = extraText.indexOf("\n", i)) == -1)
                {
                    addWrappedText(extraText.substring(i, extraText.length()));
                    break;
                }

                if(extraText.substring(i, lineEnd) == null ||
                    extraText.substring(i, lineEnd).length() == 0)
                    items.addElement(new Item(
                        this, false, null, Item.SPACER_TYPE, null));
                else
                    addWrappedText(extraText.substring(i, lineEnd));
            }

            break;
        }

        case 14:
            addWrappedText(".");

            items.addElement(new Item(
                this, false, null, Item.SPACER_TYPE, null));

            // Prefilled from MainScreen.originNumber as it stands when the form is built.
            addLabeledField("Number", MainScreen.originNumber);
            items.addElement(new Item(
                this, false, null, Item.BUTTON_TYPE, "Continue"));

            break;

        case 20:
            // Uses the static MainScreen.extraText, not the extraText argument.
            addWrappedText(MainScreen.extraText);
            items.addElement(new Item(this, false, null, Item.BUTTON_TYPE, "Recharge"));
            items.addElement(new Item(this, false, null, Item.BUTTON_TYPE, "Transfer"));

            break;

        case 22:
            items.addElement(new Item(
                this, false, null, Item.LABEL_TYPE, "Username"));

            // extraText must be non-null for this type; it only decides whether one extra caption
            // row sits between the caption and the field.
            if(extraText.equals("MSN"))
                addWrappedText(".");

            items.addElement(new Item(
                this, false, null, Item.EDIT_TYPE, "Username"));

            items.addElement(new Item(
                this, false, null, Item.SPACER_TYPE, null));

            items.addElement(new Item(
                this, false, null, Item.LABEL_TYPE, "Password"));

            items.addElement(new Item(
                this, false, null, Item.PASSWORD_TYPE, "Password"));

            items.addElement(new Item(
                this, false, null, Item.SPACER_TYPE, null));

            items.addElement(new Item(
                this, false, null, Item.BUTTON_TYPE, "Save"));

            break;

        case 30:
            addLabeledField("Username", null);
            addLabeledField("Password", null);

            items.addElement(new Item(
                this, false, null, Item.LABEL_TYPE, "Number"));

            items.addElement(new Item(
                this, false, null, Item.LABEL_TYPE, "."));

            items.addElement(new Item(
                this, false, null, Item.EDIT_TYPE, "Number"));

            items.addElement(new Item(
                this, false, null, Item.SPACER_TYPE, null));

            addWrappedCheckbox(".", true, "TC");

            items.addElement(new Item(
                this, false, null, Item.SPACER_TYPE, null));

            items.addElement(new Item(
                this, false, null, Item.BUTTON_TYPE, "Submit"));

            items.addElement(new Item(
                this, false, null, Item.BUTTON_TYPE, "Help?"));

            break;

        case 25:
            addWrappedText("Recharge by:");
            items.addElement(new Item(this, false, null, Item.BUTTON_TYPE, "."));
            items.addElement(new Item(this, false, null, Item.BUTTON_TYPE, "Voucher/Prepaid Card"));
            items.addElement(new Item(this, false, null, Item.BUTTON_TYPE, "Send"));

            break;

        case 27:
            addLabeledField("Number", null);
            items.addElement(new Item(this, false, null, Item.BUTTON_TYPE, "Recharge"));
            items.addElement(new Item(this, false, null, Item.BUTTON_TYPE, "Help?"));

            break;

        case 23:
            addWrappedText("Invite");
            items.addElement(new Item(this, false, null, Item.SPACER_TYPE, null));
            addLabeledField("Number", null);
            addLabeledField("Your name", null);
            items.addElement(new Item(this, false, null, Item.BUTTON_TYPE, "Invite"));

            break;

        case 29:
            addLabeledField("Name on Card", null);
            addLabeledField(".", null);
            addLabeledField("Expiry Date (MMYY)", null);
            addLabeledField("Verification N0. (CVN)", null);

            items.addElement(new Item(this, false, null, Item.BUTTON_TYPE, "."));
            items.addElement(new Item(this, false, null, Item.BUTTON_TYPE, "."));
            items.addElement(new Item(this, false, null, Item.BUTTON_TYPE, "."));

            // An optional message from MainScreen.tempText is wrapped into rows before the last
            // button, when one is set.
            if(MainScreen.tempText != null)
                addWrappedText(MainScreen.tempText);

            items.addElement(new Item(this, false, null, Item.BUTTON_TYPE, "Help?"));

            break;

        case 38:
        {
            addLabeledField("username", null);
            // The caption comes from MainScreen.amountLabel, so getCaption returns that same text
            // for this field.
            addLabeledField(MainScreen.amountLabel, null);
            if(MainScreen.tempText != null)
                addWrappedText(MainScreen.tempText);

            items.addElement(new Item(this, false, null, Item.BUTTON_TYPE, "Submit"));
            items.addElement(new Item(this, false, null, Item.BUTTON_TYPE, "Help?"));

            break;
        }

        case 17:
        {
            addLabeledField("Destination Number", null);
            addLabeledField("Origin Number", null);
            items.addElement(new Item(this, false, null, Item.BUTTON_TYPE, "Call"));
            items.addElement(new Item(this, false, null, Item.BUTTON_TYPE, "Help?"));

            break;
        }

        case 40:
        {
            addWrappedText("your mobile number.");
            items.addElement(new Item(this, false, null, Item.SPACER_TYPE, null));
            addLabeledField("Number", MainScreen.originNumber);
            items.addElement(new Item(this, false, null, Item.BUTTON_TYPE, "Continue"));
            break;
        }

        case 41:
        {
            addWrappedText("Enter your activation code ");
            items.addElement(new Item(this, false, null, Item.SPACER_TYPE, null));
            items.addElement(new Item(this, false, null, Item.BUTTON_TYPE, "Code"));
            items.addElement(new Item(this, false, null, Item.SPACER_TYPE, null));
            items.addElement(new Item(this, false, null, Item.BUTTON_TYPE, "Resend"));
            items.addElement(new Item(this, false, null, Item.SPACER_TYPE, null));
            items.addElement(new Item(this, false, null, Item.BUTTON_TYPE, "Remind me later"));
            break;
        }
        }

        // Fill the page from row 0: after the loop, i is the first row that drives the remaining
        // height below zero, or itemCount when all rows fit.
        this.topIndex = 0;
        int totalHeight = MainScreen.screenHeight - headerHeight;

        for (i = 0; i < itemCount(); i++)
            if ((totalHeight = subtractItemHeight(i, totalHeight)) < 0)
                break;

        // A row that overflows still counts as visible and is partly cut off; when everything
        // fits, the last row is the bottom. With a 160-pixel screen and a 14-pixel header, 146
        // pixels remain; ten 16-pixel fields reach -14 at i = 9, so bottomIndex is 9.
        bottomIndex = (totalHeight < 0) ? i : i - 1;

        int first = 0;

        // Choose the row that starts focused.
        switch(formType)
        {
            case 12:
            case 18:
            case 26:
            case 28:
            case 35:
            case 36:
            case 37:
            case 1:
            case 39:  // must set to top of screen
                first = topIndex;
                break;

            case 15:
            case 40:  // first button
                while (itemType(first) != Item.BUTTON_TYPE)
                    first++;

                break;

            // The bound is checked first, so a form with no field or button (or no rows at all)
            // ends the scan at itemCount.
            default:
                while (first < itemCount() &&
                    itemType(first) != Item.BUTTON_TYPE &&
                    itemType(first) != Item.EDIT_TYPE &&
                    itemType(first) != Item.PASSWORD_TYPE)
                    first++;
        }

        // If the chosen row lies past bottomIndex, focusItem makes it the new bottom and moves the
        // top down by one.
        focusItem(first);
    }

    /**
     * Moves the window one row down without changing focus. It judges whether the form overflows
     * from itemCount times the caption row height (15 per row with a 12-pixel font), not from the
     * real row heights. When the form overflows, drawFromBottom becomes 1 even if the window
     * already ends at the last row.
     */
    public final void scrollDown()
    {
        // Synchronized on the form, like paint and the accessors, so paint never sees topIndex and
        // bottomIndex halfway through an update.
        synchronized(this)
        {
            if (bottomIndex <= (itemCount() - 1))
            {
                int totalHeight = MainScreen.screenHeight - headerHeight - (itemCount() * (labelHeight + 1));

                if (totalHeight < 0)
                {
                    if (bottomIndex != itemCount() - 1)
                    {
                        bottomIndex++;
                        topIndex++;
                    }

                    drawFromBottom = 1;
                }
            }
        }
    }

    /**
     * Moves focus to the next input field, button or first checkbox row after focusIndex, passing
     * over the continuation rows of wrapped checkboxes. Nothing changes when no such row follows.
     */
    public final void focusNext()
    {
        synchronized(this)
        {
            if (focusIndex < itemCount() - 1)
            {
                int nextIndex = focusIndex + 1;

                while (nextIndex <= itemCount() - 1 &&
                    itemType(nextIndex) != Item.EDIT_TYPE &&
                    itemType(nextIndex) != Item.PASSWORD_TYPE &&
                    itemType(nextIndex) != Item.BUTTON_TYPE &&
                    (itemType(nextIndex) != Item.CHECKBOX_TYPE ||
                        (itemType(nextIndex) == Item.CHECKBOX_TYPE &&
                        !isFirstLine(nextIndex))))
                {
                    nextIndex++;
                }

                if (nextIndex > itemCount() - 1)
                {
                    return;
                }
                else if (nextIndex >= bottomIndex)
                {
                    // The target is at or past the last visible row, so the window is rebuilt with
                    // that row, and any continuation rows of its checkbox, at the bottom.
                    focusItem(nextIndex);

                    if (itemType(nextIndex) == Item.CHECKBOX_TYPE)
                        while (nextIndex + 1 <= itemCount() - 1 &&
                            itemType(nextIndex + 1) == Item.CHECKBOX_TYPE &&
                            !isFirstLine(nextIndex + 1))
                        {
                            nextIndex++;
                        }

                    // bottomIndex now ends on the last row of a focused checkbox, so all of its
                    // lines show.
                    bottomIndex = nextIndex;

                    int pageHeight = MainScreen.screenHeight - headerHeight;

                    int i;

                    // Walk upward from the new bottom, subtracting each row's height, until the
                    // page is used up.
                    for (i = bottomIndex; i >= 0; i--)
                    {
                        if ((pageHeight = subtractItemHeight(i, pageHeight)) < 0)
                        {
                            break;
                        }
                    }

                    // A positive remainder means the rows from 0 to bottomIndex all fit and i has
                    // reached -1, so the window starts at row 0 and paints downward. Otherwise row
                    // i overflowed; it becomes the partly hidden top, and painting goes upward so
                    // that bottomIndex sits whole at the screen bottom.
                    if (pageHeight > 0)
                    {
                        topIndex = i + 1;
                        drawFromBottom = 0;
                    }
                    else
                    {
                        topIndex = i;
                        drawFromBottom = 1;
                    }
                }
                else
                {
                    // The target is already inside the window, so only the focus moves.
                    focusItem(nextIndex);
                }
            }
        }
    }

    /**
     * Moves the window one row up without changing focus. It first checks, using the real row
     * heights, whether the rows from 0 onward overflow the page; if so, and the window does not
     * start at row 0, both ends move up by one. Painting then goes downward from topIndex.
     */
    public final void scrollUp()
    {
        synchronized(this)
        {
            if (topIndex >= 0)
            {
                int totalHeight = MainScreen.screenHeight - headerHeight;

                int i;

                for (i = 0; i < itemCount(); i++)
                {
                    if ((totalHeight = subtractItemHeight(i, totalHeight)) < 0)
                    {
                        break;
                    }
                }

                if (totalHeight < 0)
                {
                    if (topIndex > 0)
                    {
                        bottomIndex--;
                        topIndex--;
                    }

                    drawFromBottom = 0;
                }
            }
        }
    }

    /**
     * Moves focus back to the previous input field, button or first checkbox row, passing over
     * spacers, captions and checkbox continuation rows. The scan stops at index 1 and focus moves
     * only to an index above 0, so when nothing but row 0 lies before, focus stays where it is.
     */
    public final void focusPrevious()
    {
        synchronized(this)
        {
            if (focusIndex > 0)
            {
                int prevIndex = focusIndex - 1;

                while (prevIndex > 0 &&
                    (itemType(prevIndex) == Item.SPACER_TYPE ||
                    itemType(prevIndex) == Item.LABEL_TYPE ||
                    (itemType(prevIndex) == Item.CHECKBOX_TYPE &&
                    !isFirstLine(prevIndex))))
                {
                    prevIndex--;
                }

                if (prevIndex > 0)
                {
                    focusItem(prevIndex);

                    // Extend the view upward over the spacers and captions just above the new
                    // focus, so a field's caption scrolls into sight with it.
                    while (prevIndex - 1 >= 0 &&
                        (itemType(prevIndex - 1) == Item.SPACER_TYPE ||
                        itemType(prevIndex - 1) == Item.LABEL_TYPE))
                    {
                        prevIndex--;
                    }

                    // When that start is at or above the window top, the window is rebuilt
                    // downward from it; bottomIndex becomes the first row that overflows, or
                    // itemCount if all the remaining rows fit.
                    if (prevIndex <= topIndex)
                    {
                        topIndex = prevIndex;

                        int totalHeight = MainScreen.screenHeight - headerHeight;

                        int i;

                        for (i = topIndex; i < itemCount(); i++)
                        {
                            if ((totalHeight = subtractItemHeight(
                                i, totalHeight)) < 0)
                            {
                                break;
                            }
                        }

                        bottomIndex = i;
                        drawFromBottom = 0;
                    }
                }
            }
        }
    }

    /**
     * Returns what remains of total after the item at index. For every item type the amounts
     * equal what the paint methods advance y by. With a 12-pixel font a field takes 16, a label
     * 15, a checkbox row 16 and a button 18.
     */
    private int subtractItemHeight(int index, int total)
    {
        switch (itemType(index))
        {
        case Item.EDIT_TYPE:
        case Item.PASSWORD_TYPE:
            return total - (fieldHeight + 2);

        case Item.LABEL_TYPE:
            return total - (labelHeight + 1);

        case Item.SPACER_TYPE:
            return total - spacerHeight;

        case Item.BUTTON_TYPE:
            return total - (buttonHeight + 2);

        case Item.CHECKBOX_TYPE:
            return total - (itemHeight + 2);
        }

        return 0;
    }

    /**
     * Writes username and password into every edit or password row captioned Username or Password,
     * replacing each with a new Item, so a row captioned Password always comes back as
     * PASSWORD_TYPE. newFocusIndex holds the last empty Username row seen, or else the first empty
     * Password row, and focus moves there at each button row reached after it is set. A form with
     * no button after its fields keeps its focus. For a username of "bob" and an empty password,
     * focus lands on the password field when the loop reaches the first button.
     */
    public final synchronized void setCredentials(String username, String password)
    {
        int newFocusIndex = -1;

        for (int i = 0; i < itemCount(); i++)
        {
            if (itemType(i) == Item.EDIT_TYPE || itemType(i) == Item.PASSWORD_TYPE)
            {
                if (getCaption(i).equals("Username"))
                {
                    items.setElementAt(new Item(
                        this, false, username, Item.EDIT_TYPE, "Username"), i);

                    if(username == null || username.length() == 0)
                        newFocusIndex = i;
                }
                else if (getCaption(i).equals("Password"))
                {
                    items.setElementAt(new Item(
                        this, false,  password , Item.PASSWORD_TYPE, "Password"), i);

                    if(newFocusIndex == -1 &&
                        (password == null ||
                         password.length() == 0))
                        newFocusIndex = i;
                }
            }
            else if (itemType(i) == Item.BUTTON_TYPE)
            {
                if (newFocusIndex != -1)
                {
                    focusItem(newFocusIndex);
                }
            }
        }
    }

    /**
     * These accessors take indexes into items; an index outside 0 to itemCount - 1 makes
     * Vector.elementAt throw ArrayIndexOutOfBoundsException.
     */
    public final synchronized int itemCount()
    {
        return items.size();
    }

    public final synchronized int itemType(int index)
    {
        return ((Item)items.elementAt(index)).type;
    }

    private synchronized boolean isFirstLine(int index)
    {
        return ((Item)items.elementAt(index)).firstLine;
    }

    public final synchronized boolean isChecked(int index)
    {
        return ((Item)items.elementAt(index)).checked;
    }

    public final synchronized void setChecked(int index, boolean isChecked)
    {
        ((Item)items.elementAt(index)).checked = isChecked;
    }

    /**
     * For field rows this is the content paint shows; checkbox rows keep their checkbox id in this
     * same field.
     */
    public final synchronized void setText(int index, String text)
    {
        ((Item)items.elementAt(index)).text = text;
    }

    public final synchronized String getText(int index)
    {
        return ((Item)items.elementAt(index)).text;
    }

    /**
     * For fields this is the caption they were built with; for captions, buttons and checkboxes it
     * is the text that is drawn.
     */
    public final synchronized String getCaption(int index)
    {
        return ((Item)items.elementAt(index)).label;
    }

    /**
     * Clears the screen to white, draws the optional centered image, then paints the rows in the
     * chosen direction. Each row painter draws the header after its rows, so rows that scroll
     * under the header are covered.
     */
    public final synchronized void paint(Graphics g)
    {
        g.setFont(Font.getFont(
            Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));

        g.setColor(255, 255, 255);
        g.fillRect(0, 0, MainScreen.screenWidth, MainScreen.screenHeight);

        if (formType == 42)
        {
            // For formType 42, icon 40 is centered across the screen and within the area below the
            // header, and the rows are drawn over it.
            Image image = MainScreen.getIcon(40);
            g.drawImage(
                image,
                (MainScreen.screenWidth - image.getWidth()) / 2,
                ((MainScreen.screenHeight - headerHeight + 1) - image.getHeight()) / 2 + headerHeight + 1,
                Graphics.TOP | Graphics.LEFT);
        }

        if(drawFromBottom == 0)
            paintItemsDown(g);
        else
            paintItemsUp(g);
    }

    /**
     * Paints rows from topIndex downward, starting just below the header, and stops once the next
     * row would start below the screen or the rows run out. Each painter returns the height it
     * used, so y is always the top of the next row.
     */
    private void paintItemsDown(Graphics g)
    {
        int y = headerHeight;
        
        for (int i = topIndex; y <= MainScreen.screenHeight && i <= itemCount() - 1; i++)
        {
            g.setStrokeStyle(Graphics.SOLID);
            
            switch (((Item)items.elementAt(i)).type)
            {
            case Item.LABEL_TYPE:
                y += paintLabel(g, ((Item)items.elementAt(i)).label, y);
                break;
                
            case Item.EDIT_TYPE:
                y += paintTextField(
                    g, ((Item)items.elementAt(i)).text,
                    y, i == this.focusIndex, false);
                break;
                
            case Item.PASSWORD_TYPE:
                y += paintTextField(
                    g, ((Item)items.elementAt(i)).text,
                    y, i == this.focusIndex, true);
                break;
                
            case Item.SPACER_TYPE:
                y += spacerHeight;
                break;
                
            case Item.BUTTON_TYPE:
                y += paintGradientButton(
                    g, ((Item)items.elementAt(i)).label,
                    margin + 2, y, i == this.focusIndex);
                break;
                
            case Item.CHECKBOX_TYPE:
                y += paintCheckbox(
                    g, ((Item)items.elementAt(i)).label,
                    margin + 2, y, i == this.focusIndex,
                    ((Item)items.elementAt(i)).firstLine,
                    ((Item)items.elementAt(i)).checked);
                break;
            }
        }
        
        paintHeader(g);
        
        // The upper marker shows when rows lie above the window; the lower one shows when the last
        // painted row ran past the screen bottom.
        if (topIndex > 0)
        {
            MainScreen.drawBubbleTailLeft(
                g, MainScreen.screenWidth - 4 - 3,
                headerHeight + 4);
        }
        
        if (y > MainScreen.screenHeight)
        {
            MainScreen.drawBubbleTailRight(
                g, MainScreen.screenWidth - 7 - 3,
                MainScreen.screenHeight - 3 - 4);
        }
    }
    
    /**
     * Paints from bottomIndex upward. The bottom row ends 2 pixels above the screen bottom, and
     * each row is drawn its own height above the row below it. The markers appear only when the
     * painting reached above the screen top.
     */
    private void paintItemsUp(Graphics g)
    {
        // y is the top of the row drawn last, so the next row ends there.
        int y = MainScreen.screenHeight - 2;
        
        for (int i = bottomIndex; y >= 0 && i >= 0; i--)
        {
            // subtractItemHeight with a total of 0 gives minus this row's height; with y at 158, a
            // 16-pixel field is drawn from 142.
            int top = y + subtractItemHeight(i, 0);
            
            switch (((Item)items.elementAt(i)).type)
            {
            case Item.LABEL_TYPE:
                y -= paintLabel(g, ((Item)items.elementAt(i)).label, top);
                break;
            case Item.EDIT_TYPE:
                y -= paintTextField(
                    g, ((Item)items.elementAt(i)).text, top,
                    i == this.focusIndex, false);
                break;
            case Item.PASSWORD_TYPE:
                y -= paintTextField(
                    g, ((Item)items.elementAt(i)).text, top,
                    i == this.focusIndex, true);
                break;
            // A spacer paints nothing but still takes its height.
            case Item.SPACER_TYPE:
                y -= spacerHeight;
                break;
            case Item.BUTTON_TYPE:
                y -= paintGradientButton(
                    g, ((Item)items.elementAt(i)).label, margin + 2, top,
                    i == this.focusIndex);
                break;
            case Item.CHECKBOX_TYPE:
                y -= paintCheckbox(
                    g, ((Item)items.elementAt(i)).label, margin + 2,
                    top, i == this.focusIndex,
                    ((Item)items.elementAt(i)).firstLine,
                    ((Item)items.elementAt(i)).checked);
                break;
            }
        }
        
        paintHeader(g);
        
        // Markers are drawn only when the rows filled past the screen top: the top one whenever
        // topIndex is not negative, the bottom one only when rows exist below bottomIndex.
        if (y < 0)
        {
            if (this.topIndex >= 0)
            {
                MainScreen.drawBubbleTailLeft(
                    g, MainScreen.screenWidth - 4 - 3,
                    headerHeight + 4);
            }
            
            if (this.bottomIndex != this.itemCount() - 1)
            {
                MainScreen.drawBubbleTailRight(
                    g,
                    MainScreen.screenWidth - 7 - 3,
                    MainScreen.screenHeight - 3 - 4);
            }
        }
    }
    
    /**
     * Draws one checkbox row. Only a first row gets an icon, picked from icons 1 to 4 by focus and
     * checked state, and every row's text starts past the icon column, at x + margin + 12 (22 for
     * the usual x of 6). Returns itemHeight + 2, matching subtractItemHeight.
     */
    private static int paintCheckbox(Graphics g, String str, int x,
        int y, boolean focus, boolean firstLine, boolean checked)
    {
        g.setColor(0x00000000);
        if (firstLine)
        {
            g.drawImage(
                focus ? (checked ? MainScreen.getIcon(4) :
                    MainScreen.getIcon(3)) :
                    (checked ? MainScreen.getIcon(2) :
                    MainScreen.getIcon(1)),
                x, y + 2,
                Graphics.TOP | Graphics.LEFT);
        }
        
        // The text is centered in itemHeight: with itemHeight 14 and a 12-pixel font it starts at
        // y + 1.
        g.drawString(
            str, x + margin + 12, y + (FormScreen.itemHeight / 2) -
            (MainScreen.measureFontHeight(g) / 2),
            Graphics.TOP | Graphics.LEFT);
        
        return FormScreen.itemHeight + 2;
    }

    /**
     * Fills the header band and centers the title in it, then outlines the header and the whole
     * screen.
     */
    private void paintHeader(Graphics g)
    {
        g.setColor(170, 204, 238);
        g.fillRect(0 + 2, 0 + 2, MainScreen.screenWidth - 2 - 1, headerHeight - 1);
        g.setColor(0, 0, 0);
        g.drawString(
            title, (MainScreen.screenWidth / 2),
            (headerHeight + 2)/ 2 - (MainScreen.measureFontHeight(g) / 2),
            Graphics.HCENTER | Graphics.TOP);
        g.drawRect(0, 0, MainScreen.screenWidth - 1, headerHeight + 1);
        g.drawRect(0, 0, MainScreen.screenWidth - 1, MainScreen.screenHeight - 1);
    }

    /**
     * Draws a caption at the left margin, centered in labelHeight, and returns labelHeight + 1,
     * the same amount subtractItemHeight uses.
     */
    private static int paintLabel(Graphics g, String str, int y)
    {
        g.setColor(0, 0, 0);
        g.drawString(
            str, margin,
            y + (FormScreen.labelHeight / 2) -
                (MainScreen.measureFontHeight(g) / 2),
            Graphics.TOP | Graphics.LEFT);

        return FormScreen.labelHeight + 1;
    }

    /**
     * Draws a field box fieldWidth wide and fieldHeight high at the margin; a focused box gets
     * colored bands inside its top, sides and bottom, an unfocused one only a gray outline.
     * Returns fieldHeight + 2, which leaves a 2-pixel gap below.
     */
    private int paintTextField(
        Graphics g, String str, int y, boolean focus, boolean password)
    {
        int width = fieldWidth;

        if (focus)
        {
            g.setColor(0, 0, 0);
            g.drawRect(margin, y, width, fieldHeight);

            g.setColor(229, 151, 0);
            g.drawLine(
                margin + 1,
                y + 1,
                margin + fieldWidth - 1,
                y + 1);

            g.setColor(248, 179, 48);
            g.drawLine(
                margin + 1,
                y + 2,
                margin + fieldWidth - 1,
                y + 2);

            g.setColor(251, 202, 106);
            g.drawRect(
                margin + 1,
                y + 2,
                1,
                fieldHeight - 3);
            g.drawRect(
                margin + fieldWidth - 2,
                y + 2,
                1,
                fieldHeight - 3);

            g.setColor(253, 216, 137);
            g.drawLine(
                margin + 1,
                y + fieldHeight - 2,
                margin + fieldWidth - 1,
                y + fieldHeight - 2);

            g.setColor(255, 240, 207);
            g.drawLine(
                margin + 1,
                y + fieldHeight - 1,
                margin + fieldWidth - 1,
                y + fieldHeight - 1);
        }
        else
        {
            g.setColor(60, 60, 60);
            g.drawRect(margin, y, width, fieldHeight);
        }

        if (str != null && str.length() > 0)
        {
            // A password shows one '*' per character, so its length shows but not its text.
            if (password)
            {
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < str.length(); i++)
                {
                    sb.append('*');
                }
                str = sb.toString();
            }

            g.setColor(0, 0, 0);
            // The text goes to MainScreen.truncateText with a width 6 pixels less than the box,
            // and is drawn 4 pixels inside the box, centered in fieldHeight.
            g.drawString(
                MainScreen.truncateText(str, width - 6, g), margin + 4,
                y + (fieldHeight / 2) -
                    (MainScreen.measureFontHeight(g) / 2),
                Graphics.LEFT | Graphics.TOP);
        }

        return fieldHeight + 2;
    }

    /**
     * right and bottom are the box's edge coordinates, not sizes. With x 6, a
     * 40-pixel label and a buttonHeight of 16 at y 50, the box spans 6..56 across and 50..66 down.
     */
    private int paintGradientButton(
        Graphics g, String label, int x, int y, boolean focus)
    {
        // The width follows the label: its string width plus 10, so the label sits 6 pixels in
        // with 4 pixels to spare on the right.
        int right = x + g.getFont().stringWidth(label) + 10;
        int bottom = y + buttonHeight;

        // The lighter top and left edges and the darker right and bottom edges stop short of the
        // corners, giving a beveled box with cut corners.
        g.setColor(148, 149, 162);
        g.drawLine(x, bottom - 1, x, y + 1);
        g.drawLine(x + 1, y, right - 1, y);

        g.setColor(90, 91, 100);
        g.drawLine(right, y + 1, right, bottom - 1);
        g.drawLine(right - 1, bottom, x + 1, bottom);

        int[] colors;

        // Each inner row from y + 1 to bottom - 1 gets its color from
        // ChatStarter.interpolateColor, which is given the two RGB end colors and where the row
        // lies between the first and last inner rows.
        for (int i = y + 1; i <= bottom - 1; i++)
        {
            colors = ChatStarter.interpolateColor(
                255, 255, 255, 188, 212, 246, i, y + 1, bottom - 1);

            g.setColor(colors[0], colors[1], colors[2]);
            g.drawLine(x + 1, i, right - 1, i);
        }

        // Focus adds colored bands inside the top, sides and bottom, using the same colors as a
        // focused field in reverse order.
        if (focus)
        {
            g.setColor(255, 240, 207);
            g.drawLine(
                x + 1,
                y + 1,
                right - 1,
                y + 1);

            g.setColor(253, 216, 137);
            g.drawLine(
                x + 1,
                y + 2,
                right - 1,
                y + 2);

            g.setColor(251, 202, 106);
            g.drawRect(
                x + 1,
                y + 2,
                1,
                bottom - y - 3);
            g.drawRect(
                right - 2,
                y + 2,
                1,
                bottom - y - 3);

            g.setColor(248, 179, 48);
            g.drawLine(
                x + 1,
                bottom - 2,
                right - 1,
                bottom - 2);

            g.setColor(229, 151, 0);
            g.drawLine(
                x + 1,
                bottom - 1,
                right - 1,
                bottom - 1);
        }

        // Resets g to the small proportional font that paint also sets, before the label is
        // measured and drawn.
        g.setFont(Font.getFont(
            Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));

        g.setColor(0, 0, 0);
        // The label starts 6 pixels in and is centered in buttonHeight.
        g.drawString(label, x + 6, y +
            (bottom - y - MainScreen.measureFontHeight(g)) / 2,
            Graphics.LEFT | Graphics.TOP);

        // Returns buttonHeight + 2, which leaves a 2-pixel gap below the box.
        return buttonHeight + 2;
    }

    /**
     * Sets focus and nudges the window. A row past bottomIndex becomes the new bottom while the
     * top moves down by only one; a row above topIndex becomes the new top while the bottom moves
     * up by only one. focusNext and focusPrevious recompute the ends themselves when a move
     * crosses an edge.
     */
    public final synchronized void focusItem(int index)
    {
        if(index > bottomIndex)
        {
            topIndex++;
            bottomIndex = index;
        }
        else if(index < topIndex)
        {
            topIndex = index;
            bottomIndex--;
        }

        focusIndex = index;
    }

    /**
     * Splits str on single spaces and packs the words greedily into caption rows no wider than
     * textWidth, measured with the measuring font. A word wider than textWidth is not split and
     * gets a row of its own. An empty string adds no row.
     */
    private synchronized void addWrappedText(String str)
    {
        int prev = 0, count = 0;
        int wordStart = 0;
        String word = null;
        String outStr = "";
        
        // count the space-separated words
        if (str.length() > 0)
        {
            // One word is counted up front and one more per space, so "a b c" gives 3; two spaces
            // in a row give an empty word. ++prev steps past the space found and is always
            // positive, so it only moves the search forward.
            do
            {
                count++;
            }
            while ((prev = str.indexOf(" ", prev)) >= 0 && ++prev > 0);
        }
        
        for (int x = 0; x < count; x++)
        {
            // Every word but the last ends at the next space; the last runs to the end of str.
            if (x < count - 1)
            {
                word = str.substring(wordStart, str.indexOf(" ", wordStart));
                wordStart = str.indexOf(" ", wordStart) + 1;
            }
            else
            {
                word = str.substring(wordStart, str.length());
            }
            
            // The word joins the current row when it still fits after a space: with textWidth 122
            // and a 100-pixel row, a word that adds 30 pixels with its space goes to the next row
            // instead.
            if (outStr.length() > 0 &&
                MainScreen.measureGraphics.getFont().stringWidth(outStr + " " + word) <= textWidth)
            {
                outStr += " " + word;
            }
            else
            {
                // An empty row takes the word if it fits; otherwise the current row, if there is
                // one, is closed and the word starts a new row even when it alone is too wide.
                if (outStr.length() == 0 &&
                    MainScreen.measureGraphics.getFont().stringWidth(word) <= textWidth)
                {
                    outStr += word;
                }
                else
                {
                    if (outStr.length() > 0)
                        items.addElement(new Item(
                            this, false, null, Item.LABEL_TYPE, outStr));
                    outStr = word;
                }
            }
            
            // The last word closes the final row, so each word ends up on exactly one row.
            if(x + 1 == count)
            {
                items.addElement(new Item(
                    this, false, null, Item.LABEL_TYPE, outStr));
            }
        }
    }
    
    /**
     * Wraps a checkbox caption the way addWrappedText wraps text, but into CHECKBOX rows that all
     * carry checked and checkboxID, the id going in the text field. Only the first row has
     * firstLine set, which is what icon painting and focus moves go by. The width limit leaves
     * room for the icon: with textWidth 122 and margin 4, a row holds up to 99 pixels.
     */
    private synchronized void addWrappedCheckbox(
        String str, boolean checked, String checkboxID)
    {
        int prev = 0, count = 0;
        int wordStart = 0;
        String word = null;
        String outStr = "";
        boolean firstLine = true;
        
        // count the space-separated words
        if (str.length() > 0)
        {
            do
            {
                count++;
            }
            while ((prev = str.indexOf(" ", prev)) >= 0 && ++prev > 0);
        }
        
        for (int x = 0; x < count; x++)
        {
            if (x < count - 1)
            {
                word = str.substring(wordStart, str.indexOf(" ", wordStart));
                wordStart = str.indexOf(" ", wordStart) + 1;
            }
            else
            {
                word = str.substring(wordStart, str.length());
            }
            
            if (outStr.length() > 0 &&
                MainScreen.measureGraphics.getFont().stringWidth(outStr + " " + word) <= (textWidth - 19 - margin))
            {
                outStr += " " + word;
            }
            else
            {
                if (outStr.length() == 0 &&
                    MainScreen.measureGraphics.getFont().stringWidth(word) <= (textWidth - 19 - margin))
                {
                    outStr += word;
                }
                else
                {
                    if (outStr.length() > 0)
                    {
                        items.addElement(new Item(
                            this, firstLine, checked, checkboxID, Item.CHECKBOX_TYPE, outStr));
                        
                        // Later rows are continuation rows: they get no icon and focus moves pass
                        // over them.
                        firstLine = false;
                    }
                    
                    outStr = word;
                }
            }
            
            if(x + 1 == count)
            {
                items.addElement(new Item(
                    this, firstLine, checked, checkboxID, Item.CHECKBOX_TYPE, outStr));
                
                firstLine = false;
            }
        }
    }
}
