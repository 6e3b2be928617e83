/*
 * Downloads an HTTP resource, either into a file (download) or into any output stream
 * (downloadToStream), and reports the outcome as a ChannelStatus or a ServiceErrorException.
 * download wraps downloadToStream, and it deletes the partial file whenever the result is an
 * error. The listener is called twice on each transfer. prepareRequest runs just before the
 * request is sent, and onDownloadComplete runs in the cleanup step. While bytes are copied,
 * progress intents go out through LocalBroadcastManager at most about every half second. Messages
 * use placeholders that formatMessage fills with labels for the channel category given at
 * construction.
 */
package uk.co.oblero.onelan.player.Service;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.common.base.Strings;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

import uk.co.oblero.onelan.player.PlayerConfig;
import uk.co.oblero.onelan.player.Service.exceptions.ServiceErrorException;
import uk.co.oblero.onelan.player.model.ChannelStatus;
import uk.co.oblero.onelan.player.model.ChannelStatus.ConnectionState;
import uk.co.oblero.onelan.playercommons.common.LogCategories.LogCategory;
import uk.co.oblero.onelan.playercommons.logging.PlayerLogger;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Download file from URL Used by Channel or Update download processes
 */
public class FileDownloader {
    /**
     * Broadcast actions for progress intents; buildProgressIntent picks one by channel category,
     * falling back to GENERAL_DOWNLOAD.
     */
    public static final String CHANNEL_DOWNLOAD = "ChannelDownloadStatus";
    public static final String GENERAL_DOWNLOAD = "UpdateDownloadStatus";
    public static final String UPDATE_DOWNLOAD = "UpdateDownloadStatus";

    /**
     * Chunk size for copying; a chunk shorter than this marks end of stream in isDownloadComplete.
     */
    private static final int BUFFER_SIZE = 1024;

    /**
     * Placeholders in message templates, filled by formatMessage with the short and full service
     * labels.
     */
    private static final String SHORT_WORD = "${TYPE}";
    private static final String FULL_WORD = "${LOGTYPE}";

    /**
     * Checked before each chunk so that a cancel stops the copy between chunks.
     */
    private final NetworkTaskService.CancelToken throttle;
    private final LogCategory channelType;
    private final String username;
    private final Context context;
    private final DownloadListener listener;
    private static final PlayerLogger logger = PlayerLogger.getInstance();

    private final String password;

    /**
     * Uptime of the last progress broadcast; it starts at 0 and is kept across calls on the same
     * instance.
     */
    private long lastProgressTime;

    public FileDownloader(DownloadListener listener, String username, String password, Context context,
                          NetworkTaskService.CancelToken throttle, String channelTypeString) {
        super();

        this.listener = listener;
        this.username = username;
        this.password = password;
        this.context = context;
        this.throttle = throttle;
        // Enum valueOf, so a name that matches no LogCategory constant throws
        // IllegalArgumentException here.
        channelType = LogCategory.valueOf(channelTypeString);
    }

    /**
     * Returns only a non-error status: every error path deletes destFile and ends in an exception,
     * so a caller never sees a partial file after a failure.
     */
    public ChannelStatus download(String downloadUrl, File destFile, Long downloadLimit) throws ServiceErrorException, InterruptedException {
        ensureParentDirectory(destFile);

        FileOutputStream dest = null;
        ChannelStatus status;
        try {
            dest = new FileOutputStream(destFile);
            status = downloadToStream(downloadUrl, dest, downloadLimit);
        } catch (ServiceErrorException | InterruptedException e2) {
            destFile.delete();
            throw e2;
        } catch (IOException e1) {
            String message = formatMessage("Failed to download " + FULL_WORD + " file "
                    + destFile.getName() + " - " + e1.getMessage());
            logger.logException(channelType.toString(), message, e1);
            status = new ChannelStatus(ConnectionState.ERROR, message);
        } finally {
            if (dest != null) {
                try {
                    dest.close();
                } catch (IOException e) {
                    String message = "Failed to close file output stream - " + e.getMessage();
                    logger.logException(channelType.toString(), message, e);
                    status = new ChannelStatus(ConnectionState.ERROR, message);
                }
            }
        }

        // Turns any ERROR status, from opening, copying or closing, into an exception whose text
        // is the status name.
        if (status.getConnection() == ConnectionState.ERROR) {
            destFile.delete();
            throw new ServiceErrorException(status.getName());
        }
        return status;
    }

    /**
     * Failure to create the folders is only logged; opening the file afterwards then fails and is
     * reported as an error status.
     */
    protected void ensureParentDirectory(File destFile) {
        File parentFolder = destFile.getParentFile();
        if (!parentFolder.exists()) {
            if (!parentFolder.mkdirs()) {
                logger.logError(channelType.toString(), "Unable to create directory "
                        + parentFolder.getAbsolutePath());
            }
        }
    }

    /**
     * Always closes dest, calls onDownloadComplete and shuts down the client's connection manager
     * in the finally block, whatever the outcome, so the caller must not reuse dest. Malformed
     * URLs, IO errors and illegal arguments come back as ERROR statuses. Non-200 responses and
     * size-limit breaches raise ServiceErrorException.
     */
    public ChannelStatus downloadToStream(String downloadUrl, OutputStream dest, Long downloadLimit) throws ServiceErrorException, InterruptedException {
        long bytesRead = 0;
        HttpGet request;
        HttpHost targetHost;
        HttpContext httpContext;

        DefaultHttpClient httpClient = PlayerConfig.createHttpClient(context);

        ChannelStatus status;
        try {
            // The sanitized URL is what is requested and what appears in log and error messages.
            downloadUrl = sanitizeUrl(downloadUrl);
            // Get target host:
            URL url = new URL(downloadUrl);
            // With no explicit port in the URL, getPort gives -1, which HttpHost treats as the
            // scheme's default and AuthScope as any port.
            targetHost = new HttpHost(url.getHost(), url.getPort(), url.getProtocol());

            // Get credentials for host:
            AuthScope authScope = new AuthScope(url.getHost(), url.getPort());

            // Credentials are attached only for a non-blank username; the password may still be
            // null.
            UsernamePasswordCredentials credentials = null;
            if ((username != null) && !username.trim().isEmpty()) {
                credentials = new UsernamePasswordCredentials(username, password);
            }

            CredentialsProvider credentialsProvier = new BasicCredentialsProvider();
            if (credentials != null) {
                credentialsProvier.setCredentials(authScope, credentials);
            }

            // Create HTTP context holding the credentials provider:
            httpContext = new BasicHttpContext();
            // The credentials provider travels in the per-request context and is not set on the
            // client.
            httpContext.setAttribute(ClientContext.CREDS_PROVIDER, credentialsProvier);

            if (credentials != null) {
                logger.logDebug(channelType.toString(), "Attempting to download URL : " + downloadUrl
                        + " using credentials...");
            } else {
                logger.logDebug(channelType.toString(), "Attempting to download URL : " + downloadUrl + "...");
            }

            // Built before the listener call so that prepareRequest can add headers to this exact
            // request.
            request = new HttpGet(downloadUrl);

            // Allow for callbacks to handle service specific headers
            listener.prepareRequest(httpClient, request);

            HttpResponse httpResponse = httpClient.execute(targetHost, request, httpContext);
            int statusCode = httpResponse.getStatusLine().getStatusCode();
            if (statusCode == HttpURLConnection.HTTP_OK) {
                if (downloadLimit != null) {
                    // When a limit is set, the server must declare a length no larger than it. An
                    // unknown length (-1) is rejected too; for example, limit 1000 with length -1
                    // fails before any byte is read.
                    if (httpResponse.getEntity().getContentLength() > downloadLimit
                            || httpResponse.getEntity().getContentLength() < 0) {

                        String message = "The URL file '" + downloadUrl + "' was larger than acceptable.";
                        logger.logError(channelType.toString(), message);
                        throw new ServiceErrorException(message);
                    }
                }

                InputStream input = httpResponse.getEntity().getContent();

                LocalBroadcastManager broadCastManager = LocalBroadcastManager.getInstance(context);

                // Stops once the bytes read exceed the limit; with no limit, only
                // isDownloadComplete ends the loop.
                while (!isOverLimit(downloadLimit, bytesRead)) {
                    throttle.throwIfCancelled();

                    byte[] buffer = new byte[BUFFER_SIZE];

                    // IOUtils.read keeps reading until the buffer is full or the stream ends, so a
                    // count below BUFFER_SIZE (including 0) means end of stream.
                    int bytesInChunk = IOUtils.read(input, buffer, 0, BUFFER_SIZE);
                    dest.write(buffer, 0, bytesInChunk);
                    bytesRead += bytesInChunk;

                    // Update the on screen progress every half second to avoid overwhelming the GUI.
                    long currentTime = SystemClock.uptimeMillis();
                    // Broadcasts only if more than 500 ms of uptime have passed. Because
                    // lastProgressTime starts at 0, the first chunk normally broadcasts.
                    if (currentTime - lastProgressTime > 500) {
                        broadCastManager.sendBroadcast(buildProgressIntent(downloadUrl, bytesRead, downloadLimit));
                        lastProgressTime = currentTime;
                    }

                    // With a 2048 limit and a 3000-byte body, the reads give 1024, 2048, then a
                    // short 952-byte chunk. bytesRead reaches 3000, the loop breaks and the check
                    // below rejects the file.
                    if (isDownloadComplete(downloadLimit, bytesRead, bytesInChunk)) {
                        dest.flush();
                        break;
                    }
                }
                // Guards against bodies longer than the declared length, which the header check
                // above cannot catch.
                if (downloadLimit != null && bytesRead > downloadLimit) {
                    String message = "The URL file '" + downloadUrl + "' was larger than acceptable.";
                    logger.logError(channelType.toString(), message);
                    throw new ServiceErrorException(message);
                }

                String message = formatMessage("Successfully downloaded " + FULL_WORD
                        + " from URL: " + downloadUrl);
                logger.logDebug(channelType.toString(), message);
                status = new ChannelStatus(ConnectionState.CONNECTED, "Success");
            } else if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                String message = formatMessage("Unable to download " + FULL_WORD
                        + " file as the " + SHORT_WORD + " username and / or password was incorrect.");
                throw new ServiceErrorException(message);
            } else if (statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
                String message = formatMessage("Unable to download " + FULL_WORD
                        + ".  Please confirm the " + SHORT_WORD + " Server URL is correct.");
                throw new ServiceErrorException(message);

            } else {
                String message = formatMessage("Unable to download "
                        + FULL_WORD + ". " + " Response code : " + statusCode + " - "
                        + httpResponse.getStatusLine().getReasonPhrase());

                throw new ServiceErrorException(message);
            }
        } catch (MalformedURLException e1) {
            String message = formatMessage("Unable to download " + FULL_WORD + " URL: "
                    + downloadUrl + " due to malformed URL - " + e1.getMessage());
            logger.logException(channelType.toString(), message, e1);
            status = new ChannelStatus(ConnectionState.ERROR, message);
        } catch (FileNotFoundException e1) {
            String message = formatMessage("Unable to download " + FULL_WORD + " URL: "
                    + downloadUrl + " as source file not found - " + e1.getMessage());
            logger.logException(channelType.toString(), message, e1);
            status = new ChannelStatus(ConnectionState.ERROR, message);
        } catch (IOException e1) {
            String message = null;
            // An IO error without a message gets a hint about self-signed certificates. A "No peer
            // certificate" message is matched case-insensitively.
            if (Strings.isNullOrEmpty(e1.getMessage())) {
                message = formatMessage("Unable to download " + FULL_WORD + " URL: "
                        + downloadUrl + " as IO problem - No message found! "
                        + "(Likely SSL error - Please enable "
                        + "'Accept all self signed certificates' "
                        + "in application Player configuration"
                        + "Also screen)");
            } else if (e1.getMessage().toUpperCase().contains("No peer certificate".toUpperCase())) {
                message = formatMessage("Unable to download " + FULL_WORD + " URL - No peer certificate found. Please enable 'Accept all self signed certificates' in application Player configuration screen.");
            } else {
                message = formatMessage("Unable to download " + FULL_WORD + " URL: " + downloadUrl + " as IO problem - " + e1.getMessage());
            }

            logger.logException(channelType.toString(), message, e1);
            status = new ChannelStatus(ConnectionState.ERROR, message);
        } catch (IllegalArgumentException e1) {
            String message = formatMessage("Unable to download " + FULL_WORD + " URL: "
                    + downloadUrl + " as it is an illegal argument - " + e1.getMessage());
            logger.logException(channelType.toString(), message, e1);
            status = new ChannelStatus(ConnectionState.ERROR, message);
        } finally {
            try {
                // Runs even when an exception is propagating; a close failure replaces the status
                // with ERROR.
                dest.close();
            } catch (IOException e) {
                String message = "Failed to close file:" + e.getMessage();
                logger.logException(channelType.toString(), message, e);
                status = new ChannelStatus(ConnectionState.ERROR, message);
            }
            // Let the listener clean up after the download
            listener.onDownloadComplete();
            // Shut down after the listener runs, so the listener cleans up while the client still
            // exists.
            httpClient.getConnectionManager().shutdown();
        }

        return status;
    }

    /**
     * Decodes the URL and then re-escapes unsafe characters so that already-encoded and raw URLs
     * give the same result. A literal "+" survives because it is turned into %2B first; for
     * example, "a+b%20c" decodes to "a+b c" and comes out as "a+b%20c". If decoding fails, the
     * error is only logged and the undecoded text is escaped as is.
     */
    public static String sanitizeUrl(String downloadUrl) {
        // replace "+" by "%2B" before decoding,
        // as decoding turns "+" into ' '
        String newUrl = downloadUrl.replaceAll("\\+", "%2B");
        try {
            newUrl = URLDecoder.decode(newUrl, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e(LogCategory.PLAYER.toString(), "Failed to decode to charset UTF-8: " + e.getMessage());
        }
        // re-encode characters that are not allowed in a URL
        newUrl = newUrl.replace("%", "%25");
        newUrl = newUrl.replace(" ", "%20");
        newUrl = newUrl.replaceAll("\\[", "%5B");
        newUrl = newUrl.replaceAll("]", "%5D");
        newUrl = newUrl.replaceAll("\\{", "%7B");
        newUrl = newUrl.replaceAll("\\}", "%7D");
        newUrl = newUrl.replaceAll("\\|", "%7C");
        newUrl = newUrl.replaceAll("\\\\", "%5C");
        newUrl = newUrl.replaceAll("\\^", "%5E");
        newUrl = newUrl.replaceAll("~", "%7E");
        newUrl = newUrl.replaceAll("<", "%3C");
        newUrl = newUrl.replaceAll(">", "%3E");
        newUrl = newUrl.replaceAll("`", "%60");
        return newUrl;
    }

    /**
     * Indicate if download is complete and there are no further bytes to write to the output.
     */
    private boolean isDownloadComplete(Long downloadLimit, long bytesRead, int bytesInChunk) {
        // True on a short chunk (end of stream) or once the limit is passed, so the loop ends
        // without waiting for another empty read.
        boolean downloadGreaterThanLimit = downloadLimit != null && bytesRead > downloadLimit;
        return bytesInChunk < BUFFER_SIZE || downloadGreaterThanLimit;
    }

    /**
     * Return whether current bytes read have exceeded any download limit set.
     */
    private boolean isOverLimit(Long downloadLimit, long bytesRead) {
        // A null limit means no limit, so this is then always false.
        return downloadLimit != null && bytesRead > downloadLimit;
    }

    /**
     * The full label (true) replaces FULL_WORD and the short label (false) replaces SHORT_WORD.
     */
    protected String formatMessage(String message) {
        String fullMessage = StringUtils.replace(message, FULL_WORD, PlayerConfig.getServiceLabel(channelType, true));
        fullMessage = StringUtils.replace(fullMessage, SHORT_WORD, PlayerConfig.getServiceLabel(channelType, false));
        return fullMessage;
    }

    /**
     * The "file" extra is the last path segment of the URL, "current" the bytes so far, and "max"
     * the download limit, which is null when no limit is set.
     */
    private Intent buildProgressIntent(String urlFilePath, long currentBytes, Long totalBytes) {
        String androidIntentName = GENERAL_DOWNLOAD;
        if (channelType.equals(LogCategory.CHANNEL)) {
            androidIntentName = CHANNEL_DOWNLOAD;
        } else if (channelType.equals(LogCategory.UPDATE)) {
            androidIntentName = UPDATE_DOWNLOAD;
        }

        Intent intent = new Intent(androidIntentName);
        intent.putExtra("file", FilenameUtils.getName(urlFilePath));
        intent.putExtra("current", currentBytes);
        intent.putExtra("max", totalBytes);
        return intent;
    }
}
