package database;

/**
 * The result of one top-up, as stored in the top-up log.
 */
public class TopUpRequest {
    public int status;
    public String mobileNumber;
    public String amount;
    public int referenceId;
    public long time;
}
