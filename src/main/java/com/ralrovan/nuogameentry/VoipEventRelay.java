/*
 * Handles Agora RTC callbacks by passing speaker volumes, errors, and joins or leaves to static
 * jni_ methods of NuoVoIPClientAgora. Callbacks with empty bodies drop their events. The local
 * user id is written into the shared channel config when the join succeeds and read back when the
 * channel is left.
 */
package com.ralrovan.nuogameentry;

import android.content.Context;

import io.agora.rtc.IRtcEngineEventHandler;

/**
 *  Relays Agora RTC engine events to the Nuo engine.
 */
class VoipEventRelay
{
    enum ErrorCode {
        VOIP_ERROR_NO_ERROR,
        VOIP_ERROR_SYSTEM_FAILED_INITIALIZATION,
        VOIP_ERROR_INVALID_PERMISSIONS,
        VOIP_ERROR_INVALID_CHANNEL_NAME,
        VOIP_ERROR_FAILED_ACTION_JOIN_CHANNEL,
        VOIP_ERROR_FAILED_ACTION_MUTE_USER,
        VOIP_ERROR_FAILED_ACTION_MUTE_ALL,
        VOIP_ERROR_FAILED_ACTION_SET_VOLUME,
        VOIP_ERROR_CONNECTION_LOST,
        VOIP_ERROR_UNKNOWN,

        // Number of error types.
        NUM_VOIP_ERROR_TYPES,
    }


    // Properties ///////////////////////////////////////////////////////////////////////////////
    private final VoipChannelConfig config;

    final IRtcEngineEventHandler eventHandler = new IRtcEngineEventHandler() {
        @Override
        public void onAudioVolumeIndication(AudioVolumeInfo[] speakers, int totalVolume) {
            // Splits the speaker list into two parallel arrays where index i pairs a uid with its
            // volume; an empty list sends two empty arrays.
            int size = speakers.length;
            int[] ids = new int[size];
            int[] volumes = new int[size];
            for (int i = 0; i < size; ++i) {
                ids[i] = speakers[i].uid;
                volumes[i] = speakers[i].volume;
            }
            NuoVoIPClientAgora.jni_OnAudioReceived(ids, volumes);
        }

        @Override
        public void onClientRoleChanged(int oldRole, int newRole) {
        }

        @Override
        public void onConnectionInterrupted() {
        }

        @Override
        public void onConnectionLost() {
        }

        @Override
        public void onError(int err) {
            // An error code of 0 is not passed on.
            if (err != 0) {
                NuoVoIPClientAgora.jni_OnError(err);
            }
        }

        @Override
        public void onJoinChannelSuccess(String channel, final int userId, int elapsed) {
            // Reaches the engine through the NuoVoIPClientAgora singleton, so that singleton and
            // its engine must already exist when the join succeeds.
            NuoVoIPClientAgora.mSingleton.mRtcEngine.setEnableSpeakerphone(true);
            config.localUid = userId; // Remember the local user id
            NuoVoIPClientAgora.jni_OnJoinChannel(userId);
        }

        @Override
        public void onLeaveChannel(RtcStats stats) {
            // The leave callback carries only stats, so the id stored at join is reported; before
            // any join it is whatever value the config already held.
            NuoVoIPClientAgora.jni_OnLeaveChannel(config.localUid);
        }

        @Override
        public void onRtcStats(RtcStats stats) {
        }

        @Override
        public void onUserJoined(int uid, int elapsed) {

            // Remote users go through the same native join and leave calls as the local user,
            // keyed by their uid.
            NuoVoIPClientAgora.jni_OnJoinChannel(uid);
        }

        @Override
        public void onUserOffline(int uid, int reason) {

            NuoVoIPClientAgora.jni_OnLeaveChannel(uid);
        }

        @Override
        public void onWarning(int warn) {
        }
    };


    // Constructor //////////////////////////////////////////////////////////////////////////////
    public VoipEventRelay(Context context, VoipChannelConfig config)
    {
        this.config = config;
    }
}
