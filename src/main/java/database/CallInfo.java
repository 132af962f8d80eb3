package database;

/**
 * One call for the call log. type: 0 outgoing, 1 incoming, 2 missed, 3 call-through (access
 * number). duration is in milliseconds; minInSec is the billing pulse in seconds.
 */
public class CallInfo {
    public String number;
    public long timestamp;
    public int type;
    public long duration;
    public int minInSec;
}
