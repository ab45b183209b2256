package bdme.e;

import bdme.e.com.projectgoth.Roshan.Main;

// SKELETON: to be written
public class ConnectionManager extends Thread {
  public static String[] accounts = new String[2];
  public ConnectionManager(MainCanvas canvas, Main midlet, ContactList contacts, ChatStarter chats) {}
  public static boolean hasAccounts() { return false; }
  public void run() {}
  public void cancelRequest() {}
  public void sendSimpleRequest(short code) {}
  public void sendStringRequest(short code, String value) {}
  public void login(String username, String password) {}
  public void register(String username, String password, String mobile) {}
  public void forgotDetails(String mobile) {}
  public void changePassword(String oldPassword, String newPassword) {}
  public void sendImRequest(short code, int network, int state, boolean showOffline) {}
  public void saveImDetails() {}
  public void addContact(String displayName, String mobile, String username, String aimId, String msnId, String yahooId, int groupId, boolean shareMobile) {}
  public void updateContact(String displayName, String mobile, String username, String msnId, String yahooId, String aimId, int contactId, int groupId) {}
  public void moveContact(int contactId, int groupId) {}
  public void deleteById(short code, int id) {}
  public void addGroup(String name) {}
  public void renameGroup(String name, int groupId) {}
  public void acceptContact(String username, boolean addToList, boolean shareMobile, int groupId) {}
  public void requestBlockedList() {}
  public void setBlocked(String username, boolean block) {}
  public void setPresence(int presence) {}
  public void requestRooms(String search, int page, String recentRooms) {}
  public void kickUser(String username, String targetId) {}
  public void inviteUser(String partner, String invitee, String targetId) {}
  public void sendMessage(short protocol, String recipient, int contactId, String text) {}
  public void sendRoomMessage(short protocol, String targetId, String text, int role) {}
  public void makeCall(String origin, String destination, int stage) {}
  public void transferCredit(String recipient, int amount, int stage) {}
  public void requestRecharge(int method, String cardNumber, String expiry, String amount, String cvn, String nameOnCard, String unused, String receipt) {}
  public void requestHelp(int topic) {}
  public void inviteFriend(String mobile, String name) {}
}
