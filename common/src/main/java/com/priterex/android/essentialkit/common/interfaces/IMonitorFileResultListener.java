package com.priterex.android.essentialkit.common.interfaces;

import java.io.File;

/**
 * Told once a monitored file is complete (isSuccess true) or the wait for it ran out.
 */
public interface IMonitorFileResultListener {
    void onResult(boolean isSuccess, File file);
}
