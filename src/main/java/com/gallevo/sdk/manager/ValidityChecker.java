package com.gallevo.sdk.manager;

import android.os.Handler;
import android.os.Looper;

import com.gallevo.sdk.Gallevo;
import com.gallevo.sdk.GallevoUtils;
import com.gallevo.sdk.utilities.IndexedValue;

/**
 * Checks the application key's validity and tears down the SDK if it is rejected.
 */
public final class ValidityChecker implements Runnable {
    private String appKey;

    public ValidityChecker(String appKey) {
        this.appKey = appKey;
    }

    @Override
    public final void run() {
        IndexedValue validity = GallevoUtils.authenticateSdk(appKey);
        // Only a 401 tears the SDK down; any other non-200 result leaves it running.
        if (validity.index == 401) {
            // Invalid App Key
            // Tear down the SDK
            final Handler handler = new Handler(Looper.getMainLooper());
            // Teardown is posted to the main looper because this runnable may execute on a
            // background thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Gallevo.teardown();
                }
            });
        } else if (validity.index != 200) {
            new StringBuilder()
                    .append(validity.index).append(" error checking application validity");
            
        }
    }
}
