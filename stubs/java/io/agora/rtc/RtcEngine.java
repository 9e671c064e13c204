// Stand-in for the Agora voice SDK's engine (io.agora.rtc, not served here): a plain local channel
// with no voice server. It logs each call (tag "Stub.Agora") and reports join and leave back
// through the event handler. Engines of this process that join the same channel name meet there:
// each is told of the others' joins and leaves (onUserJoined, onUserOffline). Every call returns 0
// (success), except muting a uid that is not in the channel (-2, invalid argument).
package io.agora.rtc;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class RtcEngine {

    private static final String TAG = "Stub.Agora";
    private static final int ERR_INVALID_ARGUMENT = -2;
    private static final int USER_OFFLINE_QUIT = 0;

    // The engines in each channel, by channel name
    private static final Map<String, List<RtcEngine>> sChannels = new HashMap<>();

    private final IRtcEngineEventHandler mHandler;

    private String mChannel;
    private int mUid;

    private RtcEngine(IRtcEngineEventHandler handler) {
        mHandler = handler;
    }

    /** Each call makes a fresh engine that reports to the given handler. */
    public static RtcEngine create(Context context, String appId, IRtcEngineEventHandler handler) {
        log("create(" + appId + ")");
        return new RtcEngine(handler);
    }

    /** The engines of this process are gone: they drop out of their channels, unannounced. */
    public static void destroy() {
        log("destroy()");
        synchronized (sChannels) {
            sChannels.clear();
        }
    }

    public int setChannelProfile(int profile) {
        return log("setChannelProfile(" + profile + ")");
    }

    public int setClientRole(int role) {
        return log("setClientRole(" + role + ")");
    }

    public int setAudioProfile(int profile, int scenario) {
        return log("setAudioProfile(" + profile + ", " + scenario + ")");
    }

    public int enableAudioVolumeIndication(int interval, int smooth, boolean reportVad) {
        return log("enableAudioVolumeIndication(" + interval + ", " + smooth + ", " + reportVad + ")");
    }

    public int enableAudio() {
        return log("enableAudio()");
    }

    public int disableAudio() {
        return log("disableAudio()");
    }

    public int disableVideo() {
        return log("disableVideo()");
    }

    public int setDefaultAudioRoutetoSpeakerphone(boolean defaultToSpeaker) {
        return log("setDefaultAudioRoutetoSpeakerphone(" + defaultToSpeaker + ")");
    }

    public int setEnableSpeakerphone(boolean enabled) {
        return log("setEnableSpeakerphone(" + enabled + ")");
    }

    /**
     * Joins the local channel and reports onJoinChannelSuccess at once (elapsed 0 ms), then the
     * users already there; they are told of the new one. A uid of 0 asks for one to be assigned: a
     * random nonzero one is given.
     */
    public int joinChannel(String token, String channelName, String optionalInfo, int optionalUid) {
        int uid = optionalUid != 0 ? optionalUid : 1 + new Random().nextInt(Integer.MAX_VALUE - 1);
        mChannel = channelName;
        mUid = uid;
        log("joinChannel(" + token + ", " + channelName + ", " + optionalInfo + ", " + optionalUid + ") -> uid " + uid);
        List<RtcEngine> others;
        synchronized (sChannels) {
            List<RtcEngine> members = sChannels.computeIfAbsent(channelName, name -> new ArrayList<>());
            others = new ArrayList<>(members);
            members.add(this);
        }
        mHandler.onJoinChannelSuccess(channelName, uid, 0);
        for (RtcEngine other : others) {
            mHandler.onUserJoined(other.mUid, 0);
            other.mHandler.onUserJoined(uid, 0);
        }
        return 0;
    }

    /** Leaves the local channel and reports onLeaveChannel at once; the users left are told. */
    public int leaveChannel() {
        log("leaveChannel() from " + mChannel + " as uid " + mUid);
        List<RtcEngine> others = members();
        synchronized (sChannels) {
            if (mChannel != null && sChannels.containsKey(mChannel)) {
                sChannels.get(mChannel).remove(this);
            }
        }
        mChannel = null;
        mHandler.onLeaveChannel(new IRtcEngineEventHandler.RtcStats());
        for (RtcEngine other : others) {
            other.mHandler.onUserOffline(mUid, USER_OFFLINE_QUIT);
        }
        return 0;
    }

    // The other engines in this engine's channel
    private List<RtcEngine> members() {
        List<RtcEngine> others = new ArrayList<>();
        synchronized (sChannels) {
            List<RtcEngine> members = mChannel == null ? null : sChannels.get(mChannel);
            if (members != null && members.contains(this)) {
                others.addAll(members);
                others.remove(this);
            }
        }
        return others;
    }

    public int muteLocalAudioStream(boolean muted) {
        return log("muteLocalAudioStream(" + muted + ")");
    }

    public int muteAllRemoteAudioStreams(boolean muted) {
        return log("muteAllRemoteAudioStreams(" + muted + ")");
    }

    public int muteRemoteAudioStream(int uid, boolean muted) {
        boolean present = false;
        for (RtcEngine other : members()) {
            present |= other.mUid == uid;
        }
        if (!present) {
            Log.i(TAG, "muteRemoteAudioStream(" + uid + ", " + muted + "): no such user in the channel");
            return ERR_INVALID_ARGUMENT;
        }
        return log("muteRemoteAudioStream(" + uid + ", " + muted + ")");
    }

    public int adjustPlaybackSignalVolume(int volume) {
        return log("adjustPlaybackSignalVolume(" + volume + ")");
    }

    private static int log(String call) {
        Log.i(TAG, call);
        return 0;
    }
}
