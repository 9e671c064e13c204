/*
 * Asks the install referrer service for the install referrer string and its click and
 * install-begin timestamps, and passes the outcome to a ReferrerCallback. fetch opens a connection
 * whose listener receives a response code. Code 0 reads the details and calls onReferrer, while 1,
 * 2 and 3 call onUnavailable. After the code is handled, the connection is ended if the client
 * reports ready.
 */
package app.support;

import android.content.Context;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

public class ReferrerFetcher {
    private static final Logger log = Logger.get(ReferrerFetcher.class.getSimpleName());

    /**
     * The base methods throw a NullPointerException, so a callback passed to fetch has to override
     * both.
     */
    public static class ReferrerCallback {
        public void onReferrer(String referrer, long clickTimeStampInSeconds, long installTimeStampInSeconds) {
            throw null;
        }

        public void onUnavailable() {
            throw null;
        }
    }

    public static void fetch(final Context context, final ReferrerCallback callback) {
        final InstallReferrerClient client = InstallReferrerClient.newBuilder(context).build();
        client.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                log.info("onInstallReferrerSetupFinished: responseCode=" + responseCode);

                // The codes match the library's response constants, as the log messages name them.
                // Any other code calls neither callback method.
                if (responseCode == 0) {
                    // Connection established.
                    try {
                        // If reading the details throws, the failure is only logged, and the
                        // callback receives neither onReferrer nor onUnavailable.
                        final ReferrerDetails response = client.getInstallReferrer();

                        // Get referrer details.
                        final String referrer = response.getInstallReferrer();
                        final long clickTs = response.getReferrerClickTimestampSeconds();
                        final long installTs = response.getInstallBeginTimestampSeconds();

                        if (callback != null) {
                            callback.onReferrer(referrer, clickTs, installTs);
                        }

                    } catch (Exception e) {
                        log.warn("onInstallReferrerSetupFinished: failed to get referrer value");
                    }

                } else if (responseCode == 1) {
                    // Connection could not be established.
                    if (callback != null) callback.onUnavailable();
                    log.info("onInstallReferrerSetupFinished: SERVICE_UNAVAILABLE");

                } else if (responseCode == 2) {
                    // API not available.
                    if (callback != null) callback.onUnavailable();
                    log.info("onInstallReferrerSetupFinished: FEATURE_NOT_SUPPORTED");

                } else if (responseCode == 3) {
                    if (callback != null) callback.onUnavailable();
                    log.warn("onInstallReferrerSetupFinished: DEVELOPER_ERROR");
                }

                // Ends the connection and releases the service binding once the single response
                // has been handled.
                if (client.isReady()) {
                    client.endConnection();
                }
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {
                // Service disconnected; nothing to do.
            }
        });
    }
}
