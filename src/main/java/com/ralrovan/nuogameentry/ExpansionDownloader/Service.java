/*
 * Configures the library's download service with the public key from app resources, the salt from
 * GoogleConfig, and Receiver as the class its alarms target.
 */
package com.ralrovan.nuogameentry.ExpansionDownloader;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;
import com.ralrovan.nuogameentry.NuoActivityResources;
import com.ralrovan.nuogameentry.google.GoogleConfig;

public class Service extends DownloaderService {

    @Override
    public String getPublicKey() {
        return NuoActivityResources.getString("PUBLIC_KEY");
    }

    @Override
    public byte[] getSALT() {
        return GoogleConfig.SALT;
    }

    @Override
    public String getAlarmReceiverClassName() {
        return Receiver.class.getName();
    }
}
