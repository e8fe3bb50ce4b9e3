// Stand-in for Twilio Video's Room, with no media server: connections made in this app process to
// the same room name see each other as remote participants and each other's published tracks; no
// audio or video flows. Every listener call is made on the main thread.
package com.twilio.video;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Room {

    /**
     * This stub never calls onReconnecting, onReconnected, onRecordingStarted or
     * onRecordingStopped, as it has no network to lose and no recording to start. Twilio Video
     * calls them on those events.
     */
    public interface Listener {
        void onConnected(Room room);

        void onConnectFailure(Room room, TwilioException twilioException);

        void onReconnecting(Room room, TwilioException twilioException);

        void onReconnected(Room room);

        /** The exception is null when the room was left through {@link Room#disconnect()}. */
        void onDisconnected(Room room, TwilioException twilioException);

        void onParticipantConnected(Room room, RemoteParticipant remoteParticipant);

        void onParticipantDisconnected(Room room, RemoteParticipant remoteParticipant);

        void onRecordingStarted(Room room);

        void onRecordingStopped(Room room);
    }

    // Connected rooms, by application (so separate app runs in one JVM never meet) and room name.
    // Only touched on the main thread.
    private static final Map<Context, Map<String, List<Room>>> CONNECTED = new HashMap<>();

    private final Context application;
    private final String name;
    private final String accessToken;
    private final Listener listener;
    private final List<LocalAudioTrack> audioTracks;
    private final List<LocalVideoTrack> videoTracks;
    private final List<RemoteParticipant> remoteParticipants = new ArrayList<>();
    private boolean connected;
    private boolean failed;
    private boolean disconnectRequested;

    Room(Context context, ConnectOptions options, Listener listener) {
        Context applicationContext = context.getApplicationContext();
        this.application = applicationContext != null ? applicationContext : context;
        this.name = options.roomName() != null ? options.roomName() : UUID.randomUUID().toString();
        this.accessToken = options.accessToken();
        this.listener = listener;
        this.audioTracks = options.audioTracks();
        this.videoTracks = options.videoTracks();
    }

    /** The other participants currently in the room. */
    public List<RemoteParticipant> getRemoteParticipants() {
        return Collections.unmodifiableList(new ArrayList<>(remoteParticipants));
    }

    /** Leaves the room; the listener then hears onDisconnected and every peer onParticipantDisconnected. */
    public void disconnect() {
        if (disconnectRequested) {
            return;
        }
        disconnectRequested = true;
        Video.onMainThread(new Runnable() {
            @Override
            public void run() {
                leave();
            }
        });
    }

    List<LocalAudioTrack> publishedAudioTracks() {
        return audioTracks;
    }

    List<LocalVideoTrack> publishedVideoTracks() {
        return videoTracks;
    }

    void connect() {
        Video.onMainThread(new Runnable() {
            @Override
            public void run() {
                join();
            }
        });
    }

    private void join() {
        if (disconnectRequested) {
            return;
        }
        // Only a null or blank token fails here, and any other string connects. Twilio Video
        // rejects a token its server cannot verify.
        if (accessToken == null || accessToken.trim().isEmpty()) {
            failed = true;
            listener.onConnectFailure(this, new TwilioException("Invalid access token"));
            return;
        }
        List<Room> peers = roomsNamed(name);
        List<Room> others = new ArrayList<>(peers);
        for (Room peer : others) {
            remoteParticipants.add(new RemoteParticipant(peer));
        }
        peers.add(this);
        connected = true;
        listener.onConnected(this);
        for (Room peer : others) {
            RemoteParticipant newcomer = new RemoteParticipant(this);
            peer.remoteParticipants.add(newcomer);
            peer.listener.onParticipantConnected(peer, newcomer);
        }
    }

    private void leave() {
        if (failed) {
            return;
        }
        if (connected) {
            connected = false;
            List<Room> peers = roomsNamed(name);
            peers.remove(this);
            if (peers.isEmpty()) {
                Map<String, List<Room>> byName = CONNECTED.get(application);
                byName.remove(name);
                if (byName.isEmpty()) {
                    CONNECTED.remove(application);
                }
            }
            for (Room peer : new ArrayList<>(peers)) {
                RemoteParticipant gone = peer.participantFor(this);
                if (gone != null) {
                    peer.remoteParticipants.remove(gone);
                    gone.disconnected();
                    peer.listener.onParticipantDisconnected(peer, gone);
                }
            }
        }
        for (RemoteParticipant participant : remoteParticipants) {
            participant.disconnected();
        }
        remoteParticipants.clear();
        listener.onDisconnected(this, null);
    }

    private RemoteParticipant participantFor(Room peer) {
        for (RemoteParticipant participant : remoteParticipants) {
            if (participant.isFrom(peer)) {
                return participant;
            }
        }
        return null;
    }

    private List<Room> roomsNamed(String roomName) {
        Map<String, List<Room>> byName = CONNECTED.get(application);
        if (byName == null) {
            byName = new HashMap<>();
            CONNECTED.put(application, byName);
        }
        List<Room> rooms = byName.get(roomName);
        if (rooms == null) {
            rooms = new ArrayList<>();
            byName.put(roomName, rooms);
        }
        return rooms;
    }
}
