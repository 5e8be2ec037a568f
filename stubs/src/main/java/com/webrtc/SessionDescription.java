/* Stand-in for the native WebRTC layer (outside SDK, not served by any registry): no real media. */
package com.webrtc;

public class SessionDescription {
    public enum Type { OFFER, PRANSWER, ANSWER }

    /** The type. */
    public final Type type;
    /** The SDP text. */
    public final String description;
    public String password;
    public String port;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }

    /** Sets the RTL credentials carried beside the SDP. */
    public void setRtlCredentials(String password, String port) {
        this.password = password;
        this.port = port;
    }
}
