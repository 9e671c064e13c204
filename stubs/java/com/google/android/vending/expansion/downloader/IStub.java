// Stand-in for the APK expansion downloader library (not served here): a client's link to the
// downloader service.
package com.google.android.vending.expansion.downloader;

import android.content.Context;

public interface IStub
{
    void connect(Context context);

    void disconnect(Context context);
}
