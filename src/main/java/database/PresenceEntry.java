package database;

/**
 * A contact known to use the service: its phone contact id and number.
 */
public class PresenceEntry {
    public int id;
    public String number;
}
