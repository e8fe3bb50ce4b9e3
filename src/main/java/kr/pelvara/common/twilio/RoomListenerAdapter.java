/*
 * Supplies no-op bodies for four Room.Listener callbacks: connect failure, disconnect, recording
 * start and recording stop. Those events are ignored unless a subclass overrides them.
 */
package kr.pelvara.common.twilio;

import com.twilio.video.Room;
import com.twilio.video.TwilioException;

// Empty listener so subclasses only override the callbacks they need.
public abstract class RoomListenerAdapter implements Room.Listener {
    /**
     * The TwilioException that explains the failed connection is discarded here.
     */
    @Override
    public void onConnectFailure(Room room, TwilioException twilioException) {

    }

    @Override
    public void onDisconnected(Room room, TwilioException twilioException) {

    }

    @Override
    public void onRecordingStarted(Room room) {

    }

    @Override
    public void onRecordingStopped(Room room) {

    }
}
