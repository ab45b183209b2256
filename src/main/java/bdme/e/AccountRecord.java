/*
 * Holds one packet as a type and an ordered list of fields that are unique by id and found by a
 * linear scan. Every access to the list locks the Vector, so the network and UI threads can both
 * touch a record.
 */
package bdme.e;

import java.util.Vector;

/**
 * A protocol packet: a short type and a set of numbered fields (see ConnectionManager for the
 * wire format). Adding a field with an id that is already there replaces the old value, so one
 * record can be edited and sent again.
 */
final public class AccountRecord {
  public short type;
  public Vector fields = new Vector();
  //------------------------------------------------------------------------

  public AccountRecord(short type) {
    this.type = type;
  }

  public void add(RecordField field) {
    synchronized (fields) {
      // A field keeps its first position: re-adding id 5 overwrites the old entry where it stands.
      for (int i = 0; i < fields.size(); i++) {
        if (((RecordField) fields.elementAt(i)).id == field.id) {
          fields.setElementAt(field, i);
          return;
        }
      }
      fields.addElement(field);
    }
  }

  // The value of field id, or null when the record has none.
  public String getString(int id) {
    synchronized (fields) {
      for (int i = 0; i < fields.size(); i++) {
        if (((RecordField) fields.elementAt(i)).id == id)
          return ((RecordField) fields.elementAt(i)).value;
      }
    }
    return null;
  }

  // The value of field id as a number; 0 when it is missing or not a number.
  public int getNumber(int id) {
    try {
      // A missing field gives null, which parseInt rejects, so that case also ends as 0.
      return Integer.parseInt(getString(id));
    } catch (Exception e) {
      return 0;
    }
  }
}
