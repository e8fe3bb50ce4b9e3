/*
 * Gives empty bodies to nineteen RemoteParticipant.Listener callbacks: seven for audio tracks,
 * five for data tracks and seven for video tracks. Together they cover publish, unpublish,
 * subscribe, unsubscribe and subscription failure, plus enable and disable for audio and video.
 * The class is abstract, so it is only used through a subclass registered on a remote participant.
 * Any of these callbacks that the subclass does not override is dropped silently.
 */
package kr.pelvara.common.twilio;

import com.twilio.video.RemoteAudioTrack;
import com.twilio.video.RemoteAudioTrackPublication;
import com.twilio.video.RemoteDataTrack;
import com.twilio.video.RemoteDataTrackPublication;
import com.twilio.video.RemoteParticipant;
import com.twilio.video.RemoteVideoTrack;
import com.twilio.video.RemoteVideoTrackPublication;
import com.twilio.video.TwilioException;

// Empty listener so subclasses only override the callbacks they need.
public abstract class RemoteParticipantAdapter implements RemoteParticipant.Listener {
    /**
     * Audio enable and disable changes are ignored here; a subclass that shows a muted state must
     * override both this and onAudioTrackEnabled.
     */
    @Override
    public void onAudioTrackDisabled(RemoteParticipant remoteParticipant, RemoteAudioTrackPublication remoteAudioTrackPublication) {

    }

    @Override
    public void onAudioTrackEnabled(RemoteParticipant remoteParticipant, RemoteAudioTrackPublication remoteAudioTrackPublication) {

    }

    @Override
    public void onAudioTrackPublished(RemoteParticipant remoteParticipant, RemoteAudioTrackPublication remoteAudioTrackPublication) {

    }

    /**
     * The playable RemoteAudioTrack arrives only through this callback, so nothing happens with it
     * unless a subclass overrides this.
     */
    @Override
    public void onAudioTrackSubscribed(RemoteParticipant remoteParticipant, RemoteAudioTrackPublication remoteAudioTrackPublication, RemoteAudioTrack remoteAudioTrack) {

    }

    /**
     * A failed audio subscription is swallowed here, and its TwilioException is lost unless a
     * subclass overrides this.
     */
    @Override
    public void onAudioTrackSubscriptionFailed(RemoteParticipant remoteParticipant, RemoteAudioTrackPublication remoteAudioTrackPublication, TwilioException twilioException) {

    }

    @Override
    public void onAudioTrackUnpublished(RemoteParticipant remoteParticipant, RemoteAudioTrackPublication remoteAudioTrackPublication) {

    }

    @Override
    public void onAudioTrackUnsubscribed(RemoteParticipant remoteParticipant, RemoteAudioTrackPublication remoteAudioTrackPublication, RemoteAudioTrack remoteAudioTrack) {

    }

    @Override
    public void onDataTrackPublished(RemoteParticipant remoteParticipant, RemoteDataTrackPublication remoteDataTrackPublication) {

    }

    /**
     * Incoming data tracks are ignored here; a subclass must override this to get the
     * RemoteDataTrack at all.
     */
    @Override
    public void onDataTrackSubscribed(RemoteParticipant remoteParticipant, RemoteDataTrackPublication remoteDataTrackPublication, RemoteDataTrack remoteDataTrack) {

    }

    @Override
    public void onDataTrackSubscriptionFailed(RemoteParticipant remoteParticipant, RemoteDataTrackPublication remoteDataTrackPublication, TwilioException twilioException) {

    }

    @Override
    public void onDataTrackUnpublished(RemoteParticipant remoteParticipant, RemoteDataTrackPublication remoteDataTrackPublication) {

    }

    @Override
    public void onDataTrackUnsubscribed(RemoteParticipant remoteParticipant, RemoteDataTrackPublication remoteDataTrackPublication, RemoteDataTrack remoteDataTrack) {

    }

    @Override
    public void onVideoTrackDisabled(RemoteParticipant remoteParticipant, RemoteVideoTrackPublication remoteVideoTrackPublication) {

    }

    @Override
    public void onVideoTrackEnabled(RemoteParticipant remoteParticipant, RemoteVideoTrackPublication remoteVideoTrackPublication) {

    }

    @Override
    public void onVideoTrackPublished(RemoteParticipant remoteParticipant, RemoteVideoTrackPublication remoteVideoTrackPublication) {

    }

    /**
     * The RemoteVideoTrack is not attached to any view here, so a subclass that shows remote video
     * has to override this.
     */
    @Override
    public void onVideoTrackSubscribed(RemoteParticipant remoteParticipant, RemoteVideoTrackPublication remoteVideoTrackPublication, RemoteVideoTrack remoteVideoTrack) {

    }

    /**
     * Video subscription failures are discarded, like the audio and data ones above.
     */
    @Override
    public void onVideoTrackSubscriptionFailed(RemoteParticipant remoteParticipant, RemoteVideoTrackPublication remoteVideoTrackPublication, TwilioException twilioException) {

    }

    @Override
    public void onVideoTrackUnpublished(RemoteParticipant remoteParticipant, RemoteVideoTrackPublication remoteVideoTrackPublication) {

    }

    /**
     * A subclass that attached the track in onVideoTrackSubscribed should override this to undo
     * that work, because this body does nothing.
     */
    @Override
    public void onVideoTrackUnsubscribed(RemoteParticipant remoteParticipant, RemoteVideoTrackPublication remoteVideoTrackPublication, RemoteVideoTrack remoteVideoTrack) {

    }
}
