// Stand-in for the APK expansion downloader library (not served here). startDownloadServiceIfRequired
// starts the downloader service when the expansion file (main.<versionCode>.<package>.obb in the
// OBB dir) is missing; a client stub binds to the service and gets its state changes and progress
// on the main looper.
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.io.File;

public class DownloaderClientMarshaller
{
    public static final int NO_DOWNLOAD_REQUIRED = 0;
    public static final int DOWNLOAD_REQUIRED = 2;

    // Messages between the service and its clients
    public static final int MSG_REQUEST_CLIENT_UPDATE = 6;
    public static final int MSG_ONDOWNLOADSTATE_CHANGED = 10;
    public static final int MSG_ONDOWNLOADPROGRESS = 11;

    public static final String EXTRA_PENDING_INTENT = "EPI";

    /**
     * notificationClient is the intent the download notification opens; the service gets it as
     * EXTRA_PENDING_INTENT.
     */
    public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient, Class<?> serviceClass)
            throws PackageManager.NameNotFoundException
    {
        String packageName = context.getPackageName();
        long versionCode = context.getPackageManager().getPackageInfo(packageName, 0).getLongVersionCode();
        File obb = new File(context.getObbDir(), "main." + versionCode + "." + packageName + ".obb");
        if (obb.exists())
            return NO_DOWNLOAD_REQUIRED;
        Log.i("Stub.Downloader", "no " + obb + ": starting " + serviceClass.getName());
        context.startService(new Intent(context, serviceClass).putExtra(EXTRA_PENDING_INTENT, notificationClient));
        return DOWNLOAD_REQUIRED;
    }

    // The service's alarm hands back the intent it was given.
    public static int startDownloadServiceIfRequired(Context context, Intent notificationClient, Class<?> serviceClass)
            throws PackageManager.NameNotFoundException
    {
        PendingIntent pendingIntent = notificationClient.getParcelableExtra(EXTRA_PENDING_INTENT, PendingIntent.class);
        return startDownloadServiceIfRequired(context, pendingIntent, serviceClass);
    }

    public static IStub CreateStub(IDownloaderClient client, Class<?> downloaderService)
    {
        return new Stub(client, downloaderService);
    }

    private static class Stub implements IStub, ServiceConnection
    {
        private final IDownloaderClient mClient;
        private final Class<?> mServiceClass;
        private final Messenger mMessenger;
        private boolean mBound = false;

        Stub(IDownloaderClient client, Class<?> serviceClass)
        {
            mClient = client;
            mServiceClass = serviceClass;
            mMessenger = new Messenger(new Handler(Looper.getMainLooper())
            {
                @Override
                public void handleMessage(Message msg)
                {
                    if (msg.what == MSG_ONDOWNLOADSTATE_CHANGED)
                        mClient.onDownloadStateChanged(msg.arg1);
                    else if (msg.what == MSG_ONDOWNLOADPROGRESS)
                        mClient.onDownloadProgress((DownloadProgressInfo) msg.obj);
                }
            });
        }

        @Override
        public void connect(Context context)
        {
            if (mBound)
                return;
            mBound = context.bindService(new Intent(context, mServiceClass), this, Context.BIND_AUTO_CREATE);
        }

        @Override
        public void disconnect(Context context)
        {
            if (!mBound)
                return;
            context.unbindService(this);
            mBound = false;
        }

        // Registers this client with the service, which answers with its state.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // A host that binds without running the service gives no binder: nothing to talk to.
            if (service == null)
                return;
            Message msg = Message.obtain(null, MSG_REQUEST_CLIENT_UPDATE);
            msg.replyTo = mMessenger;
            try
            {
                new Messenger(service).send(msg);
            }
            catch (RemoteException e)
            {
                Log.e("Stub.Downloader", "service gone", e);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
        }
    }
}
