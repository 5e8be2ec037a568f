/* Stand-in for the native WebRTC layer (outside SDK, not served by any registry): no real media. */
package com.webrtc;

public class SessionDescription {
    public enum Type { OFFER, PRANSWER, ANSWER }

    /** The type. */
    public final Type when;
    /** The SDP text. */
    public final String sep;
    public String password;
    public String port;

    public SessionDescription(Type type, String description) {
        this.when = type;
        this.sep = description;
    }

    /** Sets the RTL credentials carried beside the SDP. */
    public void wa(String password, String port) {
        this.password = password;
        this.port = port;
    }
}
