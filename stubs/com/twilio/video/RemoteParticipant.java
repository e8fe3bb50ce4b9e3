// Stand-in for Twilio Video's RemoteParticipant: another connection to the same room, whose published
// tracks are reported subscribed (without media) to the listener once one is set.
package com.twilio.video;

import java.util.ArrayList;
import java.util.List;

public class RemoteParticipant {

    /**
     * This stub calls only onAudioTrackSubscribed and onVideoTrackSubscribed, from setListener.
     * Twilio Video also reports tracks being published, unpublished, unsubscribed, failing to
     * subscribe, and enabled or disabled.
     */
    public interface Listener {
        void onAudioTrackPublished(RemoteParticipant remoteParticipant, RemoteAudioTrackPublication remoteAudioTrackPublication);

        void onAudioTrackUnpublished(RemoteParticipant remoteParticipant, RemoteAudioTrackPublication remoteAudioTrackPublication);

        void onAudioTrackSubscribed(RemoteParticipant remoteParticipant, RemoteAudioTrackPublication remoteAudioTrackPublication, RemoteAudioTrack remoteAudioTrack);

        void onAudioTrackSubscriptionFailed(RemoteParticipant remoteParticipant, RemoteAudioTrackPublication remoteAudioTrackPublication, TwilioException twilioException);

        void onAudioTrackUnsubscribed(RemoteParticipant remoteParticipant, RemoteAudioTrackPublication remoteAudioTrackPublication, RemoteAudioTrack remoteAudioTrack);

        void onAudioTrackEnabled(RemoteParticipant remoteParticipant, RemoteAudioTrackPublication remoteAudioTrackPublication);

        void onAudioTrackDisabled(RemoteParticipant remoteParticipant, RemoteAudioTrackPublication remoteAudioTrackPublication);

        void onVideoTrackPublished(RemoteParticipant remoteParticipant, RemoteVideoTrackPublication remoteVideoTrackPublication);

        void onVideoTrackUnpublished(RemoteParticipant remoteParticipant, RemoteVideoTrackPublication remoteVideoTrackPublication);

        void onVideoTrackSubscribed(RemoteParticipant remoteParticipant, RemoteVideoTrackPublication remoteVideoTrackPublication, RemoteVideoTrack remoteVideoTrack);

        void onVideoTrackSubscriptionFailed(RemoteParticipant remoteParticipant, RemoteVideoTrackPublication remoteVideoTrackPublication, TwilioException twilioException);

        void onVideoTrackUnsubscribed(RemoteParticipant remoteParticipant, RemoteVideoTrackPublication remoteVideoTrackPublication, RemoteVideoTrack remoteVideoTrack);

        void onVideoTrackEnabled(RemoteParticipant remoteParticipant, RemoteVideoTrackPublication remoteVideoTrackPublication);

        void onVideoTrackDisabled(RemoteParticipant remoteParticipant, RemoteVideoTrackPublication remoteVideoTrackPublication);

        void onDataTrackPublished(RemoteParticipant remoteParticipant, RemoteDataTrackPublication remoteDataTrackPublication);

        void onDataTrackUnpublished(RemoteParticipant remoteParticipant, RemoteDataTrackPublication remoteDataTrackPublication);

        void onDataTrackSubscribed(RemoteParticipant remoteParticipant, RemoteDataTrackPublication remoteDataTrackPublication, RemoteDataTrack remoteDataTrack);

        void onDataTrackSubscriptionFailed(RemoteParticipant remoteParticipant, RemoteDataTrackPublication remoteDataTrackPublication, TwilioException twilioException);

        void onDataTrackUnsubscribed(RemoteParticipant remoteParticipant, RemoteDataTrackPublication remoteDataTrackPublication, RemoteDataTrack remoteDataTrack);
    }

    private final Room source;
    private final List<RemoteAudioTrackPublication> audioTrackPublications = new ArrayList<>();
    private final List<RemoteVideoTrackPublication> videoTrackPublications = new ArrayList<>();
    private Listener listener;
    private boolean connected = true;

    /** The participant that {@code source}, another connection to the room, appears as. */
    RemoteParticipant(Room source) {
        this.source = source;
        for (int i = 0; i < source.publishedAudioTracks().size(); i++) {
            audioTrackPublications.add(new RemoteAudioTrackPublication(new RemoteAudioTrack()));
        }
        for (int i = 0; i < source.publishedVideoTracks().size(); i++) {
            videoTrackPublications.add(new RemoteVideoTrackPublication(new RemoteVideoTrack()));
        }
    }

    /**
     * Sets the listener; it then hears, on the main thread, that each track this participant
     * publishes was subscribed.
     */
    public void setListener(final Listener listener) {
        this.listener = listener;
        if (listener == null) {
            return;
        }
        Video.onMainThread(new Runnable() {
            @Override
            public void run() {
                if (!connected || RemoteParticipant.this.listener != listener) {
                    return;
                }
                for (RemoteAudioTrackPublication publication : audioTrackPublications) {
                    listener.onAudioTrackSubscribed(RemoteParticipant.this, publication, publication.track());
                }
                for (RemoteVideoTrackPublication publication : videoTrackPublications) {
                    listener.onVideoTrackSubscribed(RemoteParticipant.this, publication, publication.track());
                }
            }
        });
    }

    boolean isFrom(Room room) {
        return source == room;
    }

    void disconnected() {
        connected = false;
    }
}
