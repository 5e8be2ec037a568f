/*
 * Holds uplink and downlink state codes, both starting at -1; the connection counts as up only
 * when both equal 3.
 */
package agent2;

public class ConnectionState {
    public int uplinkState = -1;
    public int downlinkState = -1;
    public int pendingState = -1;

    public boolean isConnected() {
        return uplinkState == 3
                && downlinkState == 3;
    }

    @Override
    public String toString() {
        return "{ ConnectionState, uplinkState:" + uplinkState + ", downLinState:"
                + downlinkState + "}";
    }
}
