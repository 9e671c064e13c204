// Stand-in for the APK expansion downloader library's service (not served here). Before any
// download it asks Google Play licensing (the stand-in, whose server always refuses) with
// getPublicKey(); so a started download reports STATE_CONNECTING, then STATE_FAILED_UNLICENSED, to
// the bound client. Nothing is fetched, so no retry alarm is set (getAlarmReceiverClassName) and
// no licence answer is cached (getSALT); both stay as the abstract members subclasses supply.
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.StrictPolicy;

public abstract class DownloaderService extends Service
{
    private static final String TAG = "Stub.Downloader";

    public abstract String getPublicKey();

    public abstract byte[] getSALT();

    public abstract String getAlarmReceiverClassName();

    private Messenger mClient = null;
    private int mState = IDownloaderClient.STATE_IDLE;
    private boolean mChecking = false;

    // A client registers itself with MSG_REQUEST_CLIENT_UPDATE, replyTo being its messenger.
    private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper())
    {
        @Override
        public void handleMessage(Message msg)
        {
            if (msg.what != DownloaderClientMarshaller.MSG_REQUEST_CLIENT_UPDATE)
                return;
            mClient = msg.replyTo;
            if (mChecking)
                sendState();
            else
                startLicenseCheck();
        }
    });

    @Override
    public IBinder onBind(Intent intent)
    {
        return mMessenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        startLicenseCheck();
        return START_NOT_STICKY;
    }

    private void startLicenseCheck()
    {
        if (mChecking)
            return;
        mChecking = true;
        setState(IDownloaderClient.STATE_CONNECTING);
        new LicenseChecker(this, new StrictPolicy(), getPublicKey()).checkAccess(new LicenseCheckerCallback()
        {
            // A licensed answer would name the files to fetch; the stand-in server names none.
            @Override
            public void allow(int reason)
            {
                setState(IDownloaderClient.STATE_FAILED_FETCHING_URL);
            }

            @Override
            public void dontAllow(int reason)
            {
                setState(IDownloaderClient.STATE_FAILED_UNLICENSED);
            }
        });
    }

    private void setState(int state)
    {
        Log.i(TAG, "state " + mState + " -> " + state);
        mState = state;
        sendState();
    }

    private void sendState()
    {
        if (mClient == null)
            return;
        try
        {
            mClient.send(Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, mState, 0));
        }
        catch (RemoteException e)
        {
            Log.e(TAG, "client gone", e);
            mClient = null;
        }
    }
}
