// Stand-in for the Agora voice SDK's engine (io.agora.rtc, not served here): a plain local channel
// with no voice server. It keeps the settings it is given, logs each call (tag "Stub.Agora") and
// reports join and leave back through the event handler; every call returns 0 (success).
package io.agora.rtc;

import android.content.Context;
import android.util.Log;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;

public class RtcEngine {

    private static final String TAG = "Stub.Agora";

    private final Context mContext;
    private final String mAppId;
    private final IRtcEngineEventHandler mHandler;

    private int mChannelProfile;
    private int mClientRole;
    private int mAudioProfile;
    private int mAudioScenario;
    private boolean mAudioEnabled = true;
    private boolean mVideoEnabled = true;
    private int mVolumeIndicationInterval;
    private boolean mDefaultToSpeakerphone;
    private boolean mSpeakerphone;
    private boolean mLocalAudioMuted;
    private boolean mAllRemoteAudioMuted;
    private final Set<Integer> mMutedRemoteUids = new HashSet<>();
    private int mPlaybackSignalVolume = 100;
    private String mChannel;
    private int mUid;

    private RtcEngine(Context context, String appId, IRtcEngineEventHandler handler) {
        mContext = context;
        mAppId = appId;
        mHandler = handler;
    }

    /** Each call makes a fresh engine that reports to the given handler. */
    public static RtcEngine create(Context context, String appId, IRtcEngineEventHandler handler) {
        log("create(" + appId + ")");
        return new RtcEngine(context, appId, handler);
    }

    /** Nothing is held beyond the engine object, which the caller drops. */
    public static void destroy() {
        log("destroy()");
    }

    public int setChannelProfile(int profile) {
        mChannelProfile = profile;
        return log("setChannelProfile(" + profile + ")");
    }

    public int setClientRole(int role) {
        mClientRole = role;
        return log("setClientRole(" + role + ")");
    }

    public int setAudioProfile(int profile, int scenario) {
        mAudioProfile = profile;
        mAudioScenario = scenario;
        return log("setAudioProfile(" + profile + ", " + scenario + ")");
    }

    public int enableAudioVolumeIndication(int interval, int smooth, boolean reportVad) {
        mVolumeIndicationInterval = interval;
        return log("enableAudioVolumeIndication(" + interval + ", " + smooth + ", " + reportVad + ")");
    }

    public int enableAudio() {
        mAudioEnabled = true;
        return log("enableAudio()");
    }

    public int disableAudio() {
        mAudioEnabled = false;
        return log("disableAudio()");
    }

    public int disableVideo() {
        mVideoEnabled = false;
        return log("disableVideo()");
    }

    public int setDefaultAudioRoutetoSpeakerphone(boolean defaultToSpeaker) {
        mDefaultToSpeakerphone = defaultToSpeaker;
        return log("setDefaultAudioRoutetoSpeakerphone(" + defaultToSpeaker + ")");
    }

    public int setEnableSpeakerphone(boolean enabled) {
        mSpeakerphone = enabled;
        return log("setEnableSpeakerphone(" + enabled + ")");
    }

    /**
     * Joins the local channel and reports onJoinChannelSuccess at once (elapsed 0 ms). A uid of 0
     * asks for one to be assigned: a random nonzero one is given.
     */
    public int joinChannel(String token, String channelName, String optionalInfo, int optionalUid) {
        int uid = optionalUid != 0 ? optionalUid : 1 + new Random().nextInt(Integer.MAX_VALUE - 1);
        mChannel = channelName;
        mUid = uid;
        log("joinChannel(" + token + ", " + channelName + ", " + optionalInfo + ", " + optionalUid + ") -> uid " + uid);
        mHandler.onJoinChannelSuccess(channelName, uid, 0);
        return 0;
    }

    /** Leaves the local channel and reports onLeaveChannel at once. */
    public int leaveChannel() {
        log("leaveChannel() from " + mChannel + " as uid " + mUid);
        mChannel = null;
        mMutedRemoteUids.clear();
        mHandler.onLeaveChannel(new IRtcEngineEventHandler.RtcStats());
        return 0;
    }

    public int muteLocalAudioStream(boolean muted) {
        mLocalAudioMuted = muted;
        return log("muteLocalAudioStream(" + muted + ")");
    }

    public int muteAllRemoteAudioStreams(boolean muted) {
        mAllRemoteAudioMuted = muted;
        return log("muteAllRemoteAudioStreams(" + muted + ")");
    }

    public int muteRemoteAudioStream(int uid, boolean muted) {
        if (muted) {
            mMutedRemoteUids.add(uid);
        } else {
            mMutedRemoteUids.remove(uid);
        }
        return log("muteRemoteAudioStream(" + uid + ", " + muted + ")");
    }

    public int adjustPlaybackSignalVolume(int volume) {
        mPlaybackSignalVolume = volume;
        return log("adjustPlaybackSignalVolume(" + volume + ")");
    }

    private static int log(String call) {
        Log.i(TAG, call);
        return 0;
    }
}
