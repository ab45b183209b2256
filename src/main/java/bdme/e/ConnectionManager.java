/*
 * Runs the client side of the server session on its own thread. UI code calls request methods that
 * number a packet and queue it; run takes packets off the queue and writes them over TCP or posts
 * them over HTTP. Every received packet is handed to the UI thread through callSerially. There, a
 * packet carrying a sequence number is matched against the sent table and handled by answer, which
 * mostly closes the progress box and sets canvas screen or menu state; anything else goes to push,
 * which updates contacts, groups, conversations and the collected list items. The items vector is
 * filled by push and emptied after each answer, so a list answer must arrive after its items.
 */
package bdme.e;

import bdme.e.com.projectgoth.Roshan.Main;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

/**
 * The link to the messenger server. Request methods are called on the UI thread and return at
 * once: they queue a packet, and this thread does the I/O and handles what comes back.
 *
 * Wire format. Every message either way is a packet (an AccountRecord): a short type, a short
 * field count, then per field a short id and its value as a UTF string (DataOutputStream.writeUTF).
 * Numbers and flags travel as decimal text, and a null value is left out. Over TCP the packets
 * follow each other on a socket to ServerConfig.host:port. Over HTTP each POST to
 * http://host:port/?s=KEY (KEY: a random session key of this run) carries zero or more packets in
 * its body, and the answer's body holds every packet the server has queued for that key; while a
 * session lives, the thread posts an empty body every two seconds to collect them.
 *
 * A request carries its arguments as fields 1, 2, 3..., in the order of its method's parameters
 * (the 906 packet keeps its fields 15-23), and field 100, a sequence number. The server answers with
 * a packet of the same type and the same field 100; field 101 holds the reason when it refused,
 * field 102 a text to show. Before that answer it may send the items of a list, without field 100:
 * rooms (type 700: 1 name, 3 size, 4 users) and user names (type 701: field 57).
 * Requests: 2 connection test; 200 login, answered with 1 activated (1/0), 2 mobile number,
 * 3 announcement, 4 amount label, 58 own presence and 15/18/21 the MSN/Yahoo!/AIM ids on file, after
 * the groups (602), contacts (600) and unanswered contact requests (605); 201 register; 202 forgot
 * details; 203 change password; 204 activate; 205 resend the code; 206/302 IM sign in/out (network
 * 2 MSN, 4 Yahoo!, 3 AIM); 300 logout; 400 add contact; 401 update contact; 402 move contact;
 * 403 add group; 404 rename group; 405 allow a contact request; 406 delete contact; 407 blocked
 * users (701 items); 408 block or unblock; 409 delete group; 410 presence (1 online, 3 busy, 4 away,
 * 99 offline); 414 reject a contact request; 500 message (protocol 1 user, 2 SMS, 4 MSN, 5 AIM,
 * 6 Yahoo!); 501 room or group chat message; 700 rooms (700 items; answer: 2 page, 3 pages);
 * 703 join and 705 create a room (answer: 1 the room); 704 leave a room; 706 kick; 707 room users
 * and 754 group chat users (701 items); 750 invite (answer: 3 the group chat); 753 leave a group
 * chat; 800 call (stage 1 quote, 0 call); 801 invite a friend; 901 balance; 902 transfer credit
 * (stage 1 confirmation, 2 transfer); 903 recharge; 904 help topic; 905 IM details (answer: fields
 * 15-23); 906 save IM details.
 * Packets the server sends unprompted: 600 a contact or its change (the Contact field ids 50-62),
 * 601 a contact removed (50), 602 a group (51, 62), 603 a group removed (51), 605 a contact request
 * (57), 606 a message (1 protocol, 2 sender, left out for a line about the conversation, 3 room or
 * group chat, 4 role 3 room or 2 group chat, 102 text), 607 a notice (102) and 608 the end of the
 * session (102).
 */
public class ConnectionManager extends Thread {
  // [0] user name, [1] password of the saved login
  public static String[] accounts = new String[2];

  // field ids of the packets (see the top)
  static final int SEQ = 100, ERROR = 101, TEXT = 102;
  // the poll interval of an HTTP session
  private static final int POLL = 2000;

  private MainCanvas canvas;
  private Main midlet;
  private ContactList contacts;
  private ChatStarter chats;

  /**
   * Holds packets waiting to be sent, oldest first. Both send and run lock it, and send's notify
   * wakes run's wait early.
   */
  private Vector queue = new Vector();
  // requests waiting for their answer, by sequence number
  private Hashtable sent = new Hashtable();
  // the list items that came before the answer
  private Vector items = new Vector();
  /**
   * It is incremented under the queue lock, so every queued packet gets a distinct field 100; it
   * starts at 0, so the first number is 1.
   */
  private int sequence;
  /**
   * This is the sequence number that answer must not act on. Its start value of -1 matches
   * nothing, since numbers start at 1.
   */
  private int cancelled = -1;
  /**
   * It is set by a successful login answer and cleared by sessionLost. It decides whether HTTP
   * polling runs and whether a broken link is reported.
   */
  private boolean loggedIn;
  /**
   * A random long in base 36, where masking with Long.MAX_VALUE clears the sign bit so no minus
   * sign reaches the URL.
   */
  private String sessionKey = Long.toString(new Random().nextLong() & Long.MAX_VALUE, 36);

  private StreamConnection socket;
  private DataOutputStream out;
  /**
   * Holds the address the socket was opened to; write compares it with the current ServerConfig so
   * a changed server gets a fresh socket.
   */
  private String socketAddress;
  // the thread that reads the open socket, and the input stream of each reader thread
  private Thread reader;
  private Hashtable inputs = new Hashtable();
  //------------------------------------------------------------------------

  public ConnectionManager(MainCanvas canvas, Main midlet, ContactList contacts, ChatStarter chats) {
    this.canvas = canvas;
    this.midlet = midlet;
    this.contacts = contacts;
    this.chats = chats;
  }

  /**
   * Loads the saved login into accounts; true when a user name is saved. The "Login" store holds
   * the user name in record 1 and the password in record 2.
   */
  public static boolean hasAccounts() {
    // The array is reset first so a missing store or record leaves both entries null and the
    // result false.
    accounts = new String[2];
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore("Login", false);
      // openRecordStore with false throws when the store does not exist, and the empty catch turns
      // that into no saved login.
      accounts[0] = new String(store.getRecord(1), "UTF-8");
      accounts[1] = new String(store.getRecord(2), "UTF-8");
    } catch (Exception e) {
    } finally {
      MainCanvas.closeStore(store);
    }
    return accounts[0] != null;
  }

  // Saves the login; the password only while the Save setting is on.
  private static void saveAccount(String username, String password) {
    accounts = new String[] {username, password};
    RecordStore store = null;
    try {
      store = RecordStore.openRecordStore("Login", true);
      byte[] name = username.getBytes("UTF-8");
      // With saving off the password record is still written, as empty bytes, so the record ids
      // stay fixed.
      byte[] pass = (MainCanvas.loadSetting(1) == 1 && password != null ? password : "").getBytes("UTF-8");
      // The first save adds the records in order, so they get ids 1 and 2, which is where
      // hasAccounts reads them back; later saves overwrite those ids.
      if (store.getNumRecords() == 0) {
        store.addRecord(name, 0, name.length);
        store.addRecord(pass, 0, pass.length);
      } else {
        store.setRecord(1, name, 0, name.length);
        store.setRecord(2, pass, 0, pass.length);
      }
    } catch (Exception e) {
    } finally {
      MainCanvas.closeStore(store);
    }
  }

  //------------------------------------------------------------------------
  // requests

  // Queues a request with its arguments as fields 1, 2, 3...
  private void request(int type, String[] args) {
    AccountRecord packet = new AccountRecord((short) type);
    // A null args gives a packet holding only the sequence field. A null element is kept here and
    // later skipped by writePacket.
    for (int i = 0; args != null && i < args.length; i++)
      packet.add(new RecordField(i + 1, args[i]));
    send(packet);
  }

  private void send(AccountRecord packet) {
    synchronized (queue) {
      // The number is taken and the packet queued under one lock, so queue order matches sequence
      // order.
      packet.add(new RecordField(SEQ, String.valueOf(++sequence)));
      queue.addElement(packet);
      queue.notify();
    }
  }

  private static String text(int n) {
    return String.valueOf(n);
  }

  private static String flag(boolean b) {
    return b ? "1" : "0";
  }

  // The answer to the request behind the progress box is dropped.
  public void cancelRequest() {
    // Only the latest sequence is remembered. A request queued after this call is not affected,
    // and a second cancel replaces the first.
    cancelled = sequence;
  }

  public void sendSimpleRequest(short code) {
    request(code, null);
  }

  public void sendStringRequest(short code, String value) {
    request(code, new String[] {value});
  }

  public void login(String username, String password) {
    synchronized (contacts) {
      ContactList.resetSelection();
    }
    // the server sends the unanswered contact requests again at login
    synchronized (canvas.pendingRequests) {
      canvas.pendingRequests.removeAllElements();
    }
    // nothing of an earlier session's IM networks is kept
    canvas.account = null;
    MainCanvas.msnEnabled = MainCanvas.yahooEnabled = MainCanvas.aimEnabled = false;
    request(200, new String[] {username, password, flag(MainCanvas.showOffline)});
  }

  public void register(String username, String password, String mobile) {
    request(201, new String[] {username, password, mobile});
  }

  public void forgotDetails(String mobile) {
    request(202, new String[] {mobile});
  }

  public void changePassword(String oldPassword, String newPassword) {
    request(203, new String[] {oldPassword, newPassword});
  }

  public void sendImRequest(short code, int network, int state, boolean showOffline) {
    // The sign-in chain at login may skip a network: serviceType names the one tried, which the
    // error box's Back turns off.
    if (code == 206)
      canvas.serviceType = network == 2 ? 85 : network == 4 ? 86 : 87;
    request(code, new String[] {text(network), text(state), flag(showOffline)});
  }

  // The IM details of canvas.account go out as a 906 packet, whatever record they came in.
  public void saveImDetails() {
    AccountRecord packet = new AccountRecord((short) 906);
    // canvas.account must hold a record here, since getString is called on it; any of fields 15 to
    // 23 it lacks are null and so left off the wire.
    for (int id = 15; id <= 23; id++)
      packet.add(new RecordField(id, canvas.account.getString(id)));
    send(packet);
  }

  public void addContact(String displayName, String mobile, String username, String aimId, String msnId, String yahooId, int groupId, boolean shareMobile) {
    request(400, new String[] {displayName, mobile, username, aimId, msnId, yahooId, text(groupId), flag(shareMobile)});
  }

  public void updateContact(String displayName, String mobile, String username, String msnId, String yahooId, String aimId, int contactId, int groupId) {
    request(401, new String[] {displayName, mobile, username, msnId, yahooId, aimId, text(contactId), text(groupId)});
  }

  public void moveContact(int contactId, int groupId) {
    request(402, new String[] {text(contactId), text(groupId)});
  }

  public void deleteById(short code, int id) {
    request(code, new String[] {text(id)});
  }

  public void addGroup(String name) {
    request(403, new String[] {name});
  }

  public void renameGroup(String name, int groupId) {
    request(404, new String[] {name, text(groupId)});
  }

  public void acceptContact(String username, boolean addToList, boolean shareMobile, int groupId) {
    request(405, new String[] {username, flag(addToList), flag(shareMobile), text(groupId)});
  }

  public void requestBlockedList() {
    request(407, null);
  }

  public void setBlocked(String username, boolean block) {
    request(408, new String[] {username, flag(block)});
  }

  public void setPresence(int presence) {
    request(410, new String[] {text(presence)});
  }

  public void requestRooms(String search, int page, String recentRooms) {
    request(700, new String[] {search, text(page), recentRooms});
  }

  public void kickUser(String username, String targetId) {
    request(706, new String[] {username, targetId});
  }

  public void inviteUser(String partner, String invitee, String targetId) {
    request(750, new String[] {partner, invitee, targetId});
  }

  public void sendMessage(short protocol, String recipient, int contactId, String text) {
    request(500, new String[] {text(protocol), recipient, text(contactId), text});
  }

  public void sendRoomMessage(short protocol, String targetId, String text, int role) {
    request(501, new String[] {text(protocol), targetId, text, text(role)});
  }

  public void makeCall(String origin, String destination, int stage) {
    request(800, new String[] {origin, destination, text(stage)});
  }

  public void transferCredit(String recipient, int amount, int stage) {
    request(902, new String[] {recipient, text(amount), text(stage)});
  }

  public void requestRecharge(int method, String cardNumber, String expiry, String amount, String cvn, String nameOnCard, String unused, String receipt) {
    request(903, new String[] {text(method), cardNumber, expiry, amount, cvn, nameOnCard, unused, receipt});
  }

  public void requestHelp(int topic) {
    request(904, new String[] {text(topic)});
  }

  public void inviteFriend(String mobile, String name) {
    request(801, new String[] {mobile, name});
  }

  //------------------------------------------------------------------------
  // the thread

  public void run() {
    // The same Runnable serves as the socket reader, because write starts new Thread(this); run
    // therefore first checks which thread it is on.
    if (Thread.currentThread() == reader) {
      readSocket();
      return;
    }
    while (true) {
      AccountRecord packet = null;
      synchronized (queue) {
        // An empty queue waits up to POLL ms or until send notifies, and the wait releases the
        // lock so send can queue meanwhile.
        if (queue.isEmpty()) {
          try {
            queue.wait(POLL);
          } catch (InterruptedException e) {
          }
        }
        if (!queue.isEmpty()) {
          packet = (AccountRecord) queue.elementAt(0);
          queue.removeElementAt(0);
        }
      }
      // With nothing queued, the loop goes on to the network only when an HTTP session needs its
      // poll; TCP has no poll because its reader thread receives.
      if (packet == null && !(loggedIn && Main.connectionMode == Main.HTTP))
        continue;
      if (packet != null)
        sent.put(packet.getString(SEQ), packet);
      try {
        if (Main.connectionMode == Main.HTTP)
          post(packet);
        else
          write(packet);
      } catch (Exception e) {
        closeSocket();
        if (packet != null)
          failed(packet, "Could not reach the server.");
        else if (loggedIn)
          lost();
      }
    }
  }

  // TCP: opens the socket when there is none to the configured server, then writes.
  private void write(AccountRecord packet) throws IOException {
    String address = "socket://" + ServerConfig.host + ":" + ServerConfig.port;
    // A socket opened to an older host or port is closed and replaced, along with its reader
    // thread.
    if (socket == null || !address.equals(socketAddress)) {
      closeSocket();
      canvas.showBusy();
      try {
        socket = (StreamConnection) Connector.open(address);
      } finally {
        canvas.hideBusy();
      }
      socketAddress = address;
      out = socket.openDataOutputStream();
      final DataInputStream in = socket.openDataInputStream();
      // Each socket gets its own reader thread, and its input stream is filed under that thread in
      // inputs, so a reader still blocked on an old socket keeps reading its own stream.
      reader = new Thread(this);
      inputs.put(reader, in);
      reader.start();
    }
    // Writing under the stream's lock keeps one packet's bytes together.
    synchronized (out) {
      writePacket(out, packet);
      out.flush();
    }
  }

  private void readSocket() {
    Thread me = Thread.currentThread();
    DataInputStream in = (DataInputStream) inputs.get(me);
    try {
      // Reads until the stream fails or ends; readShort throws EOFException at the end, which also
      // stops the loop.
      while (true)
        handle(readPacket(in));
    } catch (Exception e) {
      inputs.remove(me);
      // Only the reader of the open socket reports the loss.
      if (me == reader) {
        closeSocket();
        if (loggedIn)
          lost();
      }
    }
  }

  private void closeSocket() {
    // Clearing reader first means the old reader thread, when its read fails after close, no
    // longer equals reader and reports no loss.
    reader = null;
    try {
      if (socket != null)
        socket.close();
    } catch (Exception e) {
    }
    socket = null;
    socketAddress = null;
  }

  // HTTP: one POST with the packet (or none, to poll); the answer holds the queued packets.
  private void post(AccountRecord packet) throws IOException {
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    // A null packet gives an empty body, which is the poll.
    if (packet != null)
      writePacket(new DataOutputStream(body), packet);
    byte[] bytes = body.toByteArray();
    HttpConnection http = null;
    InputStream in = null;
    Vector answer = new Vector();
    // Only a real request shows the busy mark, so the polls every two seconds stay silent.
    if (packet != null)
      canvas.showBusy();
    try {
      http = (HttpConnection) Connector.open("http://" + ServerConfig.host + ":" + ServerConfig.port + "/?s=" + sessionKey);
      http.setRequestMethod(HttpConnection.POST);
      http.setRequestProperty("Content-Type", "application/octet-stream");
      http.setRequestProperty("Content-Length", String.valueOf(bytes.length));
      DataOutputStream os = http.openDataOutputStream();
      os.write(bytes);
      os.close();
      // Any status other than 200 is raised as an IOException, so run treats it like a network
      // failure.
      if (http.getResponseCode() != HttpConnection.HTTP_OK)
        throw new IOException("HTTP " + http.getResponseCode());
      in = http.openInputStream();
      DataInputStream data = new DataInputStream(in);
      // The answer is a run of packets with no count, and EOFException from readPacket ends it
      // whether the body ran out between packets or inside one.
      while (true) {
        try {
          answer.addElement(readPacket(data));
        } catch (EOFException e) {
          break;
        }
      }
    } finally {
      if (packet != null)
        canvas.hideBusy();
      try {
        if (in != null)
          in.close();
        if (http != null)
          http.close();
      } catch (Exception e) {
      }
    }
    // Packets are handled only after the connection is closed, in the order they arrived.
    for (int i = 0; i < answer.size(); i++)
      handle((AccountRecord) answer.elementAt(i));
  }

  private static void writePacket(DataOutputStream out, AccountRecord packet) throws IOException {
    // Null values are filtered first because the count written before the fields must equal the
    // number that follow, and writeUTF cannot take null. For example, a login with a null password
    // holds four fields but writes a count of 3.
    Vector fields = new Vector();
    for (int i = 0; i < packet.fields.size(); i++) {
      if (((RecordField) packet.fields.elementAt(i)).value != null)
        fields.addElement(packet.fields.elementAt(i));
    }
    out.writeShort(packet.type);
    out.writeShort(fields.size());
    for (int i = 0; i < fields.size(); i++) {
      RecordField field = (RecordField) fields.elementAt(i);
      out.writeShort(field.id);
      out.writeUTF(field.value);
    }
  }

  private static AccountRecord readPacket(DataInputStream in) throws IOException {
    // This mirrors writePacket; duplicate ids in the input collapse to the last value because add
    // replaces.
    AccountRecord packet = new AccountRecord(in.readShort());
    for (int n = in.readShort(); n > 0; n--) {
      int id = in.readShort();
      packet.add(new RecordField(id, in.readUTF()));
    }
    return packet;
  }

  //------------------------------------------------------------------------
  // what the server sends

  // Each packet is handled on the UI thread, between key events and paints, so that a screen is
  // never painted half-changed.
  private void handle(final AccountRecord packet) {
    Display.getDisplay(midlet).callSerially(new Runnable() {
      public void run() {
        // Locking canvas keeps these changes apart from any canvas code that takes the same lock.
        synchronized (canvas) {
          // A packet with field 100 is an answer. Its request leaves sent whatever happens, and
          // the collected items are cleared even when the answer is ignored, so the next list
          // starts empty.
          if (packet.getString(SEQ) != null) {
            AccountRecord request = (AccountRecord) sent.remove(packet.getString(SEQ));
            // A reply whose request is unknown, or whose number is the cancelled one, changes
            // nothing.
            if (request != null && packet.getNumber(SEQ) != cancelled)
              answer(request, packet);
            items.removeAllElements();
          } else {
            push(packet);
          }
        }
        canvas.repaint();
      }
    });
  }

  // A request that could not be sent is answered here as refused.
  private void failed(AccountRecord request, String reason) {
    // The built reply reuses the request's type and number, so handle finds the request in sent
    // and answer reports the reason through the usual refusal path.
    AccountRecord packet = new AccountRecord(request.type);
    packet.add(new RecordField(SEQ, request.getString(SEQ)));
    packet.add(new RecordField(ERROR, reason));
    handle(packet);
  }

  // The session is over (608): an error box whose Back goes to the login form.
  private void sessionLost(String reason) {
    // Returns early when no session is active, so a loss before login shows nothing and repeated
    // losses show only one box.
    if (!loggedIn)
      return;
    loggedIn = false;
    synchronized (chats) {
      chats.clear();
    }
    if (canvas.inviteMenu != null)
      canvas.inviteMenu.close();
    canvas.showInfoScreen(reason, 16, "Error", -1, MainCanvas.screenState, 21);
  }

  // The connection broke: handled as the server's 608.
  private void lost() {
    AccountRecord packet = new AccountRecord((short) 608);
    packet.add(new RecordField(TEXT, "The connection to the server was lost."));
    handle(packet);
  }

  // Takes the progress box down.
  private void done() {
    if (canvas.inviteMenu != null)
      canvas.inviteMenu.close();
    canvas.menuState = 0;
  }

  // The error box over the current screen; Back returns to where the progress box would.
  private void error(String reason) {
    // The progress box's result is read before done closes it.
    int result = canvas.inviteMenu != null ? canvas.inviteMenu.result : 0;
    done();
    canvas.showInfoScreen(reason, 16, "Error", result, MainCanvas.screenState, 21);
  }

  // A confirm box with the server's text; Continue does what pendingAction says.
  private void confirm(String title, AccountRecord reply) {
    done();
    canvas.confirmMenu = new MenuPanel(canvas, 22, title, 0);
    canvas.confirmMenu.setText(reply.getString(TEXT));
    canvas.menuState = 22;
  }

  // An info box with the server's text over screen; Continue does what action says.
  private void info(AccountRecord reply, int action, int screen) {
    done();
    canvas.showInfoScreen(reply.getString(TEXT), action, "Info", 0, screen, 20);
  }

  private void answer(AccountRecord request, AccountRecord reply) {
    // Every refusal is decided here, before the per-type success cases below; a refused logout
    // still exits.
    if (reply.getString(ERROR) != null) {
      if (request.type == 300) {
        midlet.exit();
        return;
      }
      // a refused chat message: a line in its conversation instead of a box
      if (request.type == 500 && request.getNumber(1) != 2) {
        synchronized (chats) {
          // Request fields 1 and 2 are the protocol and the recipient, so partner finds or makes
          // the contact and open finds the same tab without switching to it.
          chats.open(partner(request.getNumber(1), request.getString(2)), request.getNumber(1), 1, null, false)
              .addMessage(2, null, reply.getString(ERROR));
        }
        return;
      }
      // a refused room or group chat message: a line in that conversation
      if (request.type == 501) {
        synchronized (chats) {
          // Field 4 of a 501 request is the role, so a refused room message goes to the room tab
          // (3) and a group chat one to its group chat tab (2).
          chats.open(null, request.getNumber(1), request.getNumber(4), request.getString(2), false)
              .addMessage(2, null, reply.getString(ERROR));
        }
        return;
      }
      error(reply.getString(ERROR));
      return;
    }
    switch (request.type) {
      case 2:
        // the connection test: a manual server (screen 13) is saved, then the welcome screen
        if (MainCanvas.screenState == 13) {
          MainCanvas.saveServerConfig(1, ServerConfig.host);
          MainCanvas.saveServerConfig(2, ServerConfig.port);
        }
        done();
        MainCanvas.screenState = 43;
        break;
      case 200:
        // loggedIn is set first, so the next loop of run starts the HTTP poll.
        loggedIn = true;
        // The request, not the reply, holds the typed name and password.
        saveAccount(request.getString(1), request.getString(2));
        MainCanvas.connected = "1".equals(reply.getString(1));
        MainCanvas.originNumber = reply.getString(2);
        MainCanvas.announcement = reply.getString(3);
        MainCanvas.amountLabel = reply.getString(4);
        // The presence of an id field, not its value, marks each network as configured.
        MainCanvas.msnSetting = reply.getString(15) != null;
        MainCanvas.yahooSetting = reply.getString(18) != null;
        MainCanvas.aimSetting = reply.getString(21) != null;
        synchronized (contacts) {
          ContactList.account.displayName = request.getString(1);
          ContactList.account.status = reply.getNumber(Contact.STATUS);
          ContactList.refresh(true);
        }
        done();
        canvas.handleLoginResult(0);
        break;
      case 201:
        saveAccount(request.getString(1), request.getString(2));
        info(reply, 12, MainCanvas.screenState);
        break;
      case 202:
        info(reply, 12, MainCanvas.screenState);
        break;
      case 204:
        MainCanvas.connected = true;
        info(reply, 18, 41);
        break;
      case 205:
        info(reply, 16, 41);
        break;
      case 300:
        midlet.exit();
        break;
      case 203:
        // the new password replaces the saved one; Continue opens My Account
        saveAccount(accounts[0], request.getString(2));
        info(reply, 34, 10);
        break;
      case 800:
        if (request.getNumber(3) == 1) {
          // the quote: Continue (pendingAction 29) places the call with the same two numbers
          MainCanvas.destination = request.getString(1);
          MainCanvas.origin = request.getString(2);
          MainCanvas.pendingAction = 29;
          confirm("Make Call", reply);
          break;
        }
        info(reply, 16, 10);
        break;
      case 801:
        info(reply, 16, 10);
        break;
      case 901:
        // the balance on the My Account form (20), which paint builds anew
        MainCanvas.message = reply.getString(TEXT);
        canvas.currentForm = null;
        done();
        MainCanvas.screenState = 20;
        break;
      case 902:
        if (request.getNumber(3) == 1) {
          // pendingAction stays 46, so Continue submits form 38 again as stage 2
          confirm("Transfer credit", reply);
          break;
        }
        info(reply, 34, 10);
        break;
      case 903:
        info(reply, 34, 10);
        break;
      case 904: {
        // the topic on the read-only screen whose Close returns to the asking form (pairs of form
        // and screen; 18 goes back to the current form, as from Make Call)
        int[] screens = {11, 12, 30, 36, 34, 35, 27, 28, 29, 26, 38, 39, 25, 37};
        int screen = 18;
        // Every pair is scanned, so the last match wins. For example, asking from screen 30 shows
        // the topic on screen 36, and an unlisted screen falls back to 18.
        for (int i = 0; i < screens.length; i += 2) {
          if (screens[i] == MainCanvas.screenState)
            screen = screens[i + 1];
        }
        canvas.requestForm = new FormPanel(canvas, "Help", screen, reply.getString(TEXT));
        done();
        MainCanvas.screenState = screen;
        break;
      }
      case 400:
      case 401:
        // add or update a contact (forms 3, 4 and 9, also opened from a chat); the row came as 600
        if (reply.getString(TEXT) != null) {
          // selectedTarget picks the return screen: the contact list when no tab is shown,
          // otherwise the chat.
          info(reply, 16, chats.selectedTarget == -1 ? 10 : 6);
          break;
        }
        done();
        MainCanvas.screenState = chats.selectedTarget == -1 ? 10 : 6;
        break;
      case 405:
      case 414:
        // the request shown on screen 8 is answered
        synchronized (canvas.pendingRequests) {
          // The answered request must still be first in pendingRequests, since index 0 is what
          // gets removed.
          canvas.pendingRequests.removeElementAt(0);
        }
        done();
        MainCanvas.screenState = chats.selectedTarget == -1 ? 10 : 6;
        break;
      case 407:
        // An empty blocked list shows the server's text instead of an empty menu.
        if (items.isEmpty()) {
          info(reply, 19, MainCanvas.screenState);
          break;
        }
        done();
        canvas.activeMenu = new MenuPanel(canvas, 34, "Blocked", 3);
        for (int i = 0; i < items.size(); i++)
          canvas.activeMenu.addItem(-1, ((AccountRecord) items.elementAt(i)).getString(Contact.USERNAME), (byte) 1, null, -1);
        canvas.menuState = 34;
        break;
      case 408: {
        if ("1".equals(request.getString(2))) {
          info(reply, 16, MainCanvas.screenState);
          break;
        }
        // unblocked: menu 34 loses the name; with none left, an info box that returns to Settings
        MenuPanel blocked = new MenuPanel(canvas, 34, "Blocked", 3);
        // canvas.activeMenu must be the blocked menu here. It is rebuilt without the unblocked
        // name rather than edited, so the other names keep their order.
        for (int i = 0; i < canvas.activeMenu.size(); i++) {
          if (!canvas.activeMenu.itemText(i).equals(request.getString(1)))
            blocked.addItem(-1, canvas.activeMenu.itemText(i), (byte) 1, null, -1);
        }
        done();
        canvas.activeMenu = blocked;
        if (blocked.size() > 0)
          canvas.menuState = 34;
        else
          canvas.showInfoScreen(request.getString(1) + " is unblocked.", 19, "Info", 0, MainCanvas.screenState, 20);
        break;
      }
      case 410:
        synchronized (contacts) {
          // The status comes from the request's field 1, the presence that was asked for.
          ContactList.account.status = request.getNumber(1);
          ContactList.refresh(true);
        }
        done();
        break;
      case 500:
        // an SMS is confirmed; a chat message has no progress box
        if (request.getNumber(1) == 2)
          info(reply, 16, MainCanvas.screenState);
        break;
      case 206:
      case 302: {
        // Signed in (206) or out: that network's contacts show or hide with its flag. In the
        // sign-in chain at login (mode 1, progress box result 0) the next network follows.
        boolean on = request.type == 206;
        int network = request.getNumber(1);
        synchronized (contacts) {
          if (network == 2)
            MainCanvas.msnEnabled = on;
          else if (network == 4)
            MainCanvas.yahooEnabled = on;
          else
            MainCanvas.aimEnabled = on;
          ContactList.refresh(true);
        }
        // canvas.inviteMenu must be open here, and its result is read before done. In the login
        // chain, network 2 sets 86, which is sendImRequest's value for network 4, and network 4
        // sets 87, its value for network 3, so the chain runs 2, then 4, then 3.
        int result = canvas.inviteMenu.result;
        done();
        if (on && canvas.mode == 1 && result == 0) {
          canvas.serviceType = network == 2 ? 86 : network == 4 ? 87 : 88;
          canvas.connectToServer();
        } else {
          canvas.menuState = result;
        }
        break;
      }
      case 905: {
        // The IM details (fields 15-23): the Add/Edit IM that asked for them goes on to the setup
        // form of serviceType's network.
        int type = canvas.serviceType, id = type == 85 ? 15 : type == 86 ? 18 : 21;
        canvas.account = reply;
        done();
        canvas.currentForm = new FormPanel(canvas, type == 86 ? "Yahoo! Setup" : "Setup", 22,
            type == 85 ? "MSN" : type == 86 ? "Yahoo!" : "AIM");
        canvas.currentForm.setCredentials(reply.getString(id) != null ? reply.getString(id) : "",
            reply.getString(id + 1) != null ? reply.getString(id + 1) : "");
        MainCanvas.screenState = 22;
        break;
      }
      case 906: {
        // serviceType's details are saved (mode 0: the setup form at login, which then goes on;
        // mode 2: from the IM menu) or removed (mode 3, which also signs out of that network).
        boolean saved = canvas.mode != 3;
        synchronized (contacts) {
          if (canvas.serviceType == 85) {
            MainCanvas.msnSetting = saved;
            // The &= keeps a network enabled only while its details are saved, so removing them
            // turns it off.
            MainCanvas.msnEnabled &= saved;
          } else if (canvas.serviceType == 86) {
            MainCanvas.yahooSetting = saved;
            MainCanvas.yahooEnabled &= saved;
          } else {
            MainCanvas.aimSetting = saved;
            MainCanvas.aimEnabled &= saved;
          }
          ContactList.refresh(true);
        }
        done();
        // the next Add/Edit IM fetches every network's details anew (905)
        canvas.account = null;
        // Mode 0 hands control back to the login flow with result 3; other modes return to the
        // contact list with the IM menu rebuilt.
        if (canvas.mode == 0) {
          canvas.handleLoginResult(3);
        } else {
          canvas.mode = 4;
          MainCanvas.screenState = 10;
          canvas.buildIMMenu();
        }
        break;
      }
      case 700: {
        // Rooms. The first list (recent rooms sent) goes into canvas.rooms and is shown as
        // buildRoomList shows it; a page of More Rooms or a search links to the next page (4) and
        // the previous one (5), so its last item is a room or a link and Back rebuilds the first.
        done();
        // Only the first request carries recent rooms in field 3, which marks it and makes its
        // rooms accumulate in canvas.rooms.
        boolean first = request.getString(3) != null;
        canvas.activeMenu = new MenuPanel(canvas, 7, first || request.getString(1) == null ? "Rooms" : "Search", 0);
        for (int i = 0; i < items.size(); i++) {
          AccountRecord room = (AccountRecord) items.elementAt(i);
          if (first)
            canvas.rooms.addElement(room);
          // Each row shows users over size, so 4 users in a room of 25 read (4/25).
          canvas.activeMenu.addItem(0, room.getString(1), (byte) 1, "(" + room.getNumber(4) + "/" + room.getNumber(3) + ")", -1);
        }
        if (first) {
          canvas.roomPage = 1;
          canvas.activeMenu.addItem(-1, null, (byte) 1, null, -1);
          canvas.activeMenu.addItem(-1, "More Rooms", (byte) 1, null, 1);
          canvas.activeMenu.addItem(-1, "Search", (byte) 1, null, 2);
          canvas.activeMenu.addItem(-1, "Create", (byte) 1, null, 3);
        } else {
          // Reply field 2 is the page and field 3 the page count, so page 1 of 3 gets only Next
          // Page and page 3 of 3 only Previous Page.
          if (reply.getNumber(2) < reply.getNumber(3))
            canvas.activeMenu.addItem(-1, "Next Page", (byte) 1, null, 4);
          if (reply.getNumber(2) > 1)
            canvas.activeMenu.addItem(-1, "Previous Page", (byte) 1, null, 5);
        }
        MainCanvas.screenState = 10;
        canvas.menuState = 7;
        break;
      }
      case 703:
      case 705:
        // joined (or created and joined) the room in field 1: its tab opens
        done();
        synchronized (chats) {
          // Protocol 1 and role 3 make a room tab keyed by the room in the reply's field 1.
          chats.open(null, 1, 3, reply.getString(1), true);
        }
        break;
      case 704:
      case 753:
        // left the room (704) or group chat: its tab closes
        done();
        synchronized (chats) {
          // The loop walks backwards so removing a tab does not skip the one after it.
          for (int i = chats.targets.size() - 1; i >= 0; i--) {
            ProtocolTarget t = chats.targetFor(i);
            if (t.role == (request.type == 704 ? 3 : 2) && t.targetId.equals(request.getString(1)))
              chats.remove(t);
          }
        }
        break;
      case 707:
      case 754: {
        // A room's users to see (pendingAction 40), to chat with (41; item 0 asks for a name) or
        // to kick (39); a group chat's participants (754) to add to the contacts. Back rebuilds
        // the chat menu.
        int kind = request.type == 754 ? 35 : MainCanvas.pendingAction == 41 ? 31 : MainCanvas.pendingAction == 39 ? 30 : 33;
        done();
        canvas.activeMenu = new MenuPanel(canvas, kind, kind == 35 ? "Group Chat" : kind == 31 ? "Private" : kind == 30 ? "Kick User" : "List Users", 29);
        if (kind == 31)
          canvas.activeMenu.addItem(-1, "Enter Username", (byte) 1, null, -1);
        for (int i = 0; i < items.size(); i++)
          canvas.activeMenu.addItem(-1, ((AccountRecord) items.elementAt(i)).getString(Contact.USERNAME), (byte) 1, null, -1);
        canvas.menuState = kind;
        break;
      }
      case 750:
        // from a private chat: that chat becomes the group chat whose id is in field 3
        done();
        synchronized (chats) {
          // The loop runs only when the invite carried no group chat id, that is, when it came
          // from a private chat, and the matching one-to-one tab (no targetId) is converted in
          // place.
          for (int i = 0; request.getString(3) == null && i < chats.targets.size(); i++) {
            ProtocolTarget t = chats.targetFor(i);
            if (t.targetId == null && request.getString(1).equals(t.username())) {
              // With role 2 and the reply's field 3 as targetId, open matches this tab as that
              // group chat from now on.
              t.role = 2;
              t.targetId = reply.getString(3);
              t.contact = null;
              break;
            }
          }
        }
        break;
      case 501:
        // a room or group chat message has no progress box
        break;
      default:
        if (reply.getString(TEXT) != null)
          info(reply, 16, MainCanvas.screenState);
        else
          done();
    }
  }

  private void push(AccountRecord packet) {
    switch (packet.type) {
      case 700:
      case 701:
        // Room and user items are kept until the answer carrying field 100 arrives, and are used
        // there.
        items.addElement(packet);
        break;
      case 600:
      case 602: {
        synchronized (contacts) {
          boolean group = packet.type == 602;
          Vector list = group ? ContactList.groups : ContactList.contacts;
          // Groups match by group id and contacts by contact id, and an unknown id creates a blank
          // entry that setField then fills from every field, so one packet type serves both add
          // and change.
          Contact entry = find(list, group ? packet.getNumber(Contact.GROUP_ID) : packet.getNumber(Contact.CONTACT_ID), group);
          if (entry == null) {
            entry = new Contact(null, group ? 0 : 1, Contact.OFFLINE, 0);
            list.addElement(entry);
          }
          for (int i = 0; i < packet.fields.size(); i++) {
            RecordField field = (RecordField) packet.fields.elementAt(i);
            entry.setField(field.id, field.value);
          }
          ContactList.refresh(true);
        }
        break;
      }
      case 601:
      case 603: {
        synchronized (contacts) {
          boolean group = packet.type == 603;
          Vector list = group ? ContactList.groups : ContactList.contacts;
          // An unknown id makes find return null, and removeElement(null) then removes nothing.
          list.removeElement(find(list, packet.getNumber(group ? Contact.GROUP_ID : Contact.CONTACT_ID), group));
          ContactList.refresh(true);
        }
        break;
      }
      case 605:
        synchronized (canvas.pendingRequests) {
          canvas.pendingRequests.addElement(packet.getString(Contact.USERNAME));
        }
        break;
      case 606: {
        // Opens or updates the conversation, without switching to it.
        int protocol = packet.getNumber(1);
        String sender = packet.getString(2);
        synchronized (chats) {
          ProtocolTarget target;
          // Field 3 marks a room or group chat line; otherwise the tab is the one-to-one chat with
          // the sender's contact.
          if (packet.getString(3) != null) {
            target = chats.open(null, protocol, packet.getNumber(4), packet.getString(3), false);
          } else {
            target = chats.open(partner(protocol, sender), protocol, 1, null, false);
          }
          // A missing sender makes the line kind 2, a line about the conversation, the same kind
          // used for refused messages.
          target.addMessage(sender == null ? 2 : 1, sender, packet.getString(TEXT));
        }
        // Sound is on only when its setting is 1.
        if (sender != null && MainCanvas.loadSetting(2) == 1)
          AlertType.INFO.playSound(Display.getDisplay(midlet));
        break;
      }
      case 607:
        // The text is only stored in MainCanvas.info, without changing the screen or menu.
        MainCanvas.info = packet.getString(TEXT);
        break;
      case 608:
        sessionLost(packet.getString(TEXT));
        break;
    }
  }

  // The listed contact with this address on the protocol's network, else a contact not on the list,
  // whose username is the address too: the canvas sends to a contact with no slot by username.
  private Contact partner(int protocol, String address) {
    synchronized (contacts) {
      // Matching is on the protocol's address, not a contact id, since a message carries only the
      // address.
      for (int i = 0; i < ContactList.contacts.size(); i++) {
        Contact c = (Contact) ContactList.contacts.elementAt(i);
        if (address != null && address.equals(ProtocolTarget.address(c, protocol)))
          return c;
      }
    }
    // The new contact is not added to ContactList, so each call for an unlisted address makes a
    // fresh one; ChatStarter.open then matches its tab by address.
    Contact partner = new Contact(address, 1, 1, 0);
    partner.username = address;
    // Protocols 4, 5 and 6 store the address as the MSN, AIM or Yahoo! id, and any other protocol
    // stores it as the username.
    partner.setField(protocol == 4 ? Contact.MSN_ID : protocol == 5 ? Contact.AIM_ID
        : protocol == 6 ? Contact.YAHOO_ID : Contact.USERNAME, address);
    return partner;
  }

  // The group or contact with the given id, or null.
  private static Contact find(Vector list, int id, boolean group) {
    for (int i = 0; i < list.size(); i++) {
      Contact entry = (Contact) list.elementAt(i);
      // Only the id for the list's kind is compared, and the first entry with that id wins.
      if ((group ? entry.groupId : entry.contactId) == id)
        return entry;
    }
    return null;
  }
}
