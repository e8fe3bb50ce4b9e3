// Stand-in for Twilio Video's TwilioException: the error a room reports to its listener.
package com.twilio.video;

public class TwilioException extends Exception {

    private static final long serialVersionUID = 1L;

    TwilioException(String message) {
        // Message only; Twilio's exception also carries an error code.
        super(message);
    }
}
