/*
 * Holds a plain id and text pair. The byte constructor stores the decimal text, so byte 7 becomes
 * "7" and -1 becomes "-1".
 */
package bdme.e;

/**
 * One numbered field of an AccountRecord. Every value travels as text, so a byte or a number is
 * kept as its decimal string.
 */
final public class RecordField {
  public int id;
  public String value;
  //------------------------------------------------------------------------

  public RecordField(int id, String value) {
    this.id = id;
    this.value = value;
  }
  public RecordField(int id, byte value) {
    this(id, String.valueOf(value));
  }
}
