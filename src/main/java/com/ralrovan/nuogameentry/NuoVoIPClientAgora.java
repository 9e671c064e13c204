/*
 * Wraps one RTC engine behind static calls for native game code. onCreate builds the singleton
 * with its channel config and event relay, startup creates and configures the engine, and
 * joinChannel, leaveChannel, mute, deafen and setVolume then act on it. When mute, muteUser or
 * setVolume is refused, the failure goes back to native code through the jni_ callbacks as a
 * VoipEventRelay error ordinal. The channel name in mConfig is the only record of membership. The
 * deaf and mute flags let onResume restore what onPause silenced, and shutdown destroys the engine
 * and clears the channel.
 */
package com.ralrovan.nuogameentry;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.util.Log;

import io.agora.rtc.RtcEngine;

public class NuoVoIPClientAgora {
	
	/// Statics
	public static NuoVoIPClientAgora mSingleton = null;
	
	/// Locals
	private Activity				mActivity	= null;
	private Context					mContext	= null;
	/**
	 * Null until startup and again after shutdown; isAvailable reports whether it is set, and
	 * deafen, joinChannel, leaveChannel, mute, muteUser and setVolume expect startup to have run.
	 */
	public RtcEngine				mRtcEngine	= null;

	/**
	 * Last state asked of deafen and last state granted by mute; onResume reapplies both after
	 * onPause forced every stream mute.
	 */
	private boolean					mWasDeaf	= false;
	private boolean					mWasMuted	= false;
	
	/**
	 * The same object is handed to the event relay, so both share it; channel marks membership
	 * here, and mute reports its localUid on failure.
	 */
	private final VoipChannelConfig		mConfig;
	private final VoipEventRelay	mEngineEventHandler;
	
	/// Methods
	public NuoVoIPClientAgora(Activity a, Context c) {
		mActivity = a;
		mContext = c;

		mConfig = new VoipChannelConfig();
		mEngineEventHandler	= new VoipEventRelay(mContext, mConfig);
	}
	
	/**
	 * The flag is stored whatever the engine returns, unlike mute, which keeps its flag only when
	 * the call succeeds.
	 */
	public static void deafen(boolean deaf) {
		if(mSingleton == null) {
			NuoLog.log("Agora Singleton is NULL");
			return;
		}

		mSingleton.mRtcEngine.muteAllRemoteAudioStreams(deaf);
		mSingleton.mWasDeaf = deaf;
	}
	
	public static String getChannelName() {
		if(mSingleton == null) {
			NuoLog.log("Agora Singleton is NULL");
			return null;
		}

		return mSingleton.mConfig.channel;
	}
	
	/**
	 * Needs no singleton: returns false only when RECORD_AUDIO is among the missing optional
	 * permissions, so other missing permissions do not count.
	 */
	public static boolean hasPermissions() {
		java.util.ArrayList<String> missing = NuoRuntimePermissions.checkMissingOptionalPermissions();
		for (String s:missing) {
			if (s.equals(Manifest.permission.RECORD_AUDIO)) {
				return false;
			}
		}
		
		return true;
	}
	
	public static boolean isAvailable() {
		if(mSingleton == null) {
			NuoLog.log("Agora Singleton is NULL");
			return false;
		}

		return mSingleton.mRtcEngine != null;
	}
	
	public static boolean isInChannel() {
		if(mSingleton == null) {
			NuoLog.log("Agora Singleton is NULL");
			return false;
		}
		
		// Reflects the last joinChannel or leaveChannel call, not any confirmation from the
		// engine.
		return mSingleton.mConfig.channel != null;
	}
	
	public static native void jni_OnError(int error);
	public static native void jni_OnErrorWithInt(int error, int value);
	public static native void jni_OnAudioReceived(int[] uids, int[] volumes);
	public static native void jni_OnJoinChannel(int uid);
	public static native void jni_OnLeaveChannel(int uid);
	
	public static void joinChannel(String channelToJoin, int uid, String token) {
		if(mSingleton == null) {
			NuoLog.log("Agora Singleton is NULL");
			return;
		}
		
		// Return values here are ignored, so mConfig.channel is set even if the join is refused.
		mSingleton.mRtcEngine.setAudioProfile(0, 5);
		mSingleton.mRtcEngine.joinChannel(token, channelToJoin, null, uid);
		mSingleton.mRtcEngine.enableAudio();

		mSingleton.mConfig.channel = channelToJoin;
	}
	
	public static void leaveChannel() {
		if(mSingleton == null) {
			NuoLog.log("Agora Singleton is NULL");
			return;
		}
		mSingleton.mRtcEngine.disableAudio();
		mSingleton.mRtcEngine.leaveChannel();
		
		mSingleton.mConfig.channel = null;
	}
	
	public static void mute(boolean muted) {
		if(mSingleton == null) {
			NuoLog.log("Agora Singleton is NULL");
			return;
		}

		// A negative result is an engine failure: the error carries the local uid from mConfig and
		// mWasMuted keeps its old value, so onResume restores the last state that took effect.
		if(mSingleton.mRtcEngine.muteLocalAudioStream(muted) < 0) {
			jni_OnErrorWithInt(VoipEventRelay.ErrorCode.VOIP_ERROR_FAILED_ACTION_MUTE_USER.ordinal(), mSingleton.mConfig.localUid);
		}
		else {
			mSingleton.mWasMuted = muted;
		}
	}
	
	public static void muteUser(int uid, boolean muted) {
		if(mSingleton == null) {
			NuoLog.log("Agora Singleton is NULL");
			return;
		}
		
		// Only reports failure; no per-user state is kept, so onResume does not restore these
		// mutes.
		if(mSingleton.mRtcEngine.muteRemoteAudioStream(uid, muted) < 0) {
			jni_OnErrorWithInt(VoipEventRelay.ErrorCode.VOIP_ERROR_FAILED_ACTION_MUTE_USER.ordinal(), uid);
		}
	}
	
	/**
	 * Must run before startup, which reads mContext from the singleton; the engine gets the
	 * application context, not the activity.
	 */
	public static void onCreate(Activity a) {
		mSingleton = new NuoVoIPClientAgora(a, a.getApplicationContext());
	}
		
	public static void onPause() {
		if(mSingleton == null) {
			NuoLog.log("Agora Singleton is NULL");
			return;
		}

		// Mutes both directions without touching mWasDeaf or mWasMuted, so onResume can put the
		// earlier choice back.
		if(mSingleton.mRtcEngine != null) {
			mSingleton.mRtcEngine.muteAllRemoteAudioStreams(true);
			mSingleton.mRtcEngine.muteLocalAudioStream(true);
		}
	}
	
	public static void onResume() {
		if(mSingleton == null) {
			NuoLog.log("Agora Singleton is NULL");
			return;
		}

		if(mSingleton.mRtcEngine != null){
			mSingleton.mRtcEngine.muteAllRemoteAudioStreams(mSingleton.mWasDeaf);
			mSingleton.mRtcEngine.muteLocalAudioStream(mSingleton.mWasMuted);
		}
	}
	
	public static void setVolume(float volume) {
		if(mSingleton == null) {
			NuoLog.log("Agora Singleton is NULL");
			return;
		}

		// Scales 0..1 to a percentage and clamps it to 0..400: 1.5f gives 150, 5.0f gives 500 and
		// is cut to 400, and -0.2f gives -20 and is raised to 0.
		int vol = (int)(volume * 100);
		if(vol < 0) {
			vol = 0;
		}
		else if(vol > 400) {
			vol = 400;
		}

		if(mSingleton.mRtcEngine.adjustPlaybackSignalVolume(vol) < 0) {
			jni_OnError(VoipEventRelay.ErrorCode.VOIP_ERROR_FAILED_ACTION_SET_VOLUME.ordinal());
		}
	}
	
	public static void shutdown() {
		if(mSingleton == null) {
			NuoLog.log("Agora Singleton is NULL");
		}
		else {
			RtcEngine.destroy();
			// After this, isAvailable and isInChannel return false and onPause and onResume skip
			// the engine.
			mSingleton.mRtcEngine = null;
			mSingleton.mConfig.channel = null;
		}
	}
	
	public static void startup(String appId) {
		try {
			// Needs onCreate to have run; any exception from creating or configuring the engine, a
			// missing singleton included, is rethrown unchecked with its stack trace in the
			// message.
			mSingleton.mRtcEngine = RtcEngine.create(mSingleton.mContext, appId, mSingleton.mEngineEventHandler.eventHandler);
			
			mSingleton.mRtcEngine.setChannelProfile(1);
			mSingleton.mRtcEngine.setClientRole(1);
			mSingleton.mRtcEngine.setAudioProfile(1, 5);
			mSingleton.mRtcEngine.enableAudioVolumeIndication(200, 3, false); // reports volumes every 200ms
			// Voice only: video is turned off and output goes to the speakerphone by default.
			mSingleton.mRtcEngine.disableVideo();
			mSingleton.mRtcEngine.setDefaultAudioRoutetoSpeakerphone(true);
		}
		catch(Exception e) {
			throw new RuntimeException("NuoVoIPClientAgora::FAIL" + Log.getStackTraceString(e));
		}
	}
	
	/**
	 * Only logs when the singleton is missing; otherwise it does nothing.
	 */
	public static void update() {
		if(mSingleton == null) {
			NuoLog.log("Agora Singleton is NULL");
		}
	}
}
