/*
 * Holds one row of the contact list and folds the server's numbered contact fields into it.
 * setField stores each field by id and, after every field, recomputes chatStatus from the own
 * presence and the three network presences, so chatStatus is current whatever order the fields
 * arrive in. isOnline then decides reachability from the ids, the presences and the network flags
 * on MainCanvas.
 */
package bdme.e;

/**
 * One row of the contact list: a group (kind 0), a contact (kind 1) or the chat rooms row
 * (kind 3). The server describes a contact as numbered fields, which setField takes by id.
 */
final public class Contact {
  // protocol field ids of a contact or group
  public static final int CONTACT_ID = 50, GROUP_ID = 51, DISPLAY_NAME = 52, MOBILE = 53,
      MSN_ID = 54, YAHOO_ID = 55, AIM_ID = 56, USERNAME = 57, STATUS = 58, MSN_STATUS = 59,
      YAHOO_STATUS = 60, AIM_STATUS = 61, GROUP_NAME = 62;
  // presence 99 is offline
  public static final int OFFLINE = 99;

  public int kind;
  public String displayName;
  public String username;
  public String mobile;
  public String msnId, yahooId, aimId;
  /**
   * Every presence starts at OFFLINE, so a contact whose fields carry no status reads as offline.
   */
  public int status = OFFLINE;
  public int msnStatus = OFFLINE, yahooStatus = OFFLINE, aimStatus = OFFLINE;
  public int chatStatus = OFFLINE;
  // -1 is a user who is not on the list
  public int contactId = -1;
  public int groupId;
  public String groupName;
  // group rows only
  public int childCount;
  public boolean collapsed;
  //------------------------------------------------------------------------

  /**
   * A row of the given kind. For a group, name is also the group name. status is the presence
   * of the user (1 online, 99 offline), and groupId the group the row belongs to.
   */
  public Contact(String name, int kind, int status, int groupId) {
    this.displayName = name;
    this.kind = kind;
    this.groupId = groupId;
    if (kind == 0)
      this.groupName = name;
    setStatus(status);
  }

  public void setField(int id, String value) {
    switch (id) {
      // parseInt throws NumberFormatException on a value that is not a number; the field then
      // keeps its old value and the exception reaches the caller.
      case CONTACT_ID: contactId = Integer.parseInt(value); break;
      case GROUP_ID: groupId = Integer.parseInt(value); break;
      case DISPLAY_NAME: displayName = value; break;
      case MOBILE: mobile = value; break;
      case MSN_ID: msnId = value; break;
      case YAHOO_ID: yahooId = value; break;
      case AIM_ID: aimId = value; break;
      case USERNAME: username = value; break;
      case STATUS: setStatus(Integer.parseInt(value)); break;
      case MSN_STATUS: msnStatus = Integer.parseInt(value); break;
      case YAHOO_STATUS: yahooStatus = Integer.parseInt(value); break;
      case AIM_STATUS: aimStatus = Integer.parseInt(value); break;
      case GROUP_NAME: groupName = value; break;
    }
    // Runs even for ids that change no presence, so a new MSN, Yahoo! or AIM presence reaches
    // chatStatus: status 99 with msnStatus then set to 4 gives chatStatus 4.
    setStatus(status);
  }

  // chatStatus is the first presence of the user that is not offline: its own, then MSN, Yahoo!
  // and AIM.
  private void setStatus(int status) {
    this.status = status;
    // With all four at 99 the chain ends on aimStatus, so chatStatus is 99 too.
    chatStatus = status != OFFLINE ? status : msnStatus != OFFLINE ? msnStatus
        : yahooStatus != OFFLINE ? yahooStatus : aimStatus;
  }

  /**
   * True when there is some way to chat with this contact now: the username while online, or an
   * IM id while that network is signed in and the contact is online there.
   */
  public boolean isOnline() {
    // A network counts only while its MainCanvas flag is set, so the result can change without any
    // field here changing.
    return (username != null && status != OFFLINE)
        || (msnId != null && msnStatus != OFFLINE && MainCanvas.msnEnabled)
        || (yahooId != null && yahooStatus != OFFLINE && MainCanvas.yahooEnabled)
        || (aimId != null && aimStatus != OFFLINE && MainCanvas.aimEnabled);
  }
}
