package database;

/**
 * One phone number of a contact, with its type label and whether calls to it are free (1).
 */
public class PhoneNumberEntry {
    public String number;
    public String type;
    public int callFree;
}
