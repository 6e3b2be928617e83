package uk.co.oblero.onelan.player.Service;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Callbacks around each downloadToStream call; onDownloadComplete runs on success and failure
 * alike.
 */
public interface DownloadListener {

    /**
     * Called once off prior to start of download
     */
    void prepareRequest(DefaultHttpClient httpClient, HttpGet request);

    /**
     * Called after download finished or on error to cleanup
     */
    void onDownloadComplete();
}
