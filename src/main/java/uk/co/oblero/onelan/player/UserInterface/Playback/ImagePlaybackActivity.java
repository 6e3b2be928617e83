/*
 * Shows image playlist items full screen. Each image is decoded from its local file, scaled by
 * DrawSizeCalculator, centred on a screen-sized bitmap over a background colour and then faded in.
 * The entry that ChannelManager reports as current drives everything, so callers advance the
 * playlist before loading, and decodeScaledBitmap always reads that entry rather than an argument.
 * After an item loads, scheduleFadeOut may post a fade-out. Moving on to the next image either
 * crossfades through a TransitionDrawable or reloads the image with loadItem. Three static
 * handlers hold the delayed fade-out, post-crossfade reload and mark-started tasks, and
 * onPlaybackPaused clears all three.
 */
package uk.co.oblero.onelan.player.UserInterface.Playback;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import uk.co.oblero.onelan.player.App;
import uk.co.oblero.onelan.player.R;
import uk.co.oblero.onelan.player.Service.ChannelManager;
import uk.co.oblero.onelan.player.Service.DisplayUtils;
import uk.co.oblero.onelan.player.model.Channel;
import uk.co.oblero.onelan.player.model.ChannelTag;
import uk.co.oblero.onelan.player.model.Result;
import uk.co.oblero.onelan.player.model.playlist.ImageItem;
import uk.co.oblero.onelan.player.model.playlist.PlaylistEntry;
import uk.co.oblero.onelan.playercommons.common.LogCategories;

public class ImagePlaybackActivity extends AbstractPlaybackActivity {
    /**
     * These handlers are static, so every instance of this activity shares their queues;
     * removeCallbacksAndMessages(null) on one of them drops the pending work of all instances.
     */
    private static final Handler fadeHandler = new Handler(Looper.myLooper());
    private static final Handler crossfadeHandler = new Handler(Looper.myLooper());
    private static final Handler nextHandler = new Handler(Looper.myLooper());
    private final String logTag = LogCategories.LogCategory.UI.toString();
    /**
     * Item last loaded or crossfaded in; showItem reads its limit to decide on a crossfade, and
     * scheduleFadeOut reads its timings.
     */
    private ImageItem currentItem;
    /**
     * Orientation saved when playback starts and on every configuration change, so that a rotation
     * can be detected and the image re-rendered.
     */
    private int lastOrientation;
    /**
     * Fades the view from full alpha to almost transparent over the current item's end time; it
     * only animates and does not advance the playlist. If the current entry is no longer an image,
     * control goes back to PlaybackDecider instead.
     */
    private Runnable fadeOutTask =
            new Runnable() {
                @Override
                public void run() {

                    if (!ChannelManager.getInstance().isPlaylistEmpty()) {
                        PlaylistEntry playlistEntry = ChannelManager.getInstance().getPlaylist().getCurrent();
                        if (playlistEntry instanceof ImageItem) {
                            ImageItem imageItem = (ImageItem) playlistEntry;
                            ObjectAnimator fadeOut = ObjectAnimator.ofFloat((ImageView) findViewById(R.id.imageView),
                                    "alpha", 1F, .01F);
                            fadeOut.setDuration(imageItem.getEndMillis());
                            AnimatorSet animatorSet = new AnimatorSet();
                            animatorSet.play(fadeOut);
                            animatorSet.start();
                            return;
                        }
                    }
                    PlaybackDecider.decideAndPlay();
                }
            };
    /**
     * Re-renders the current entry into the view as a plain bitmap. After a crossfade this
     * replaces the finished TransitionDrawable, and after a rotation it redraws at the new screen
     * size. A decode failure shows the error screen for 30 seconds.
     */
    private Runnable imageLoadTask = new Runnable() {
        @Override
        public void run() {
            if (!ChannelManager.getInstance().isPlaylistEmpty() && ChannelManager.getInstance().getPlaylist().getCurrent() instanceof ImageItem) {
                ImageItem imageItem = (ImageItem) ChannelManager.getInstance().getPlaylist().getCurrent();
                String localPath = imageItem.getLocalUrl();
                logger.debug(logTag, String.format("Loading media content [Image]: '%s'", localPath));

                ImageView imageView = findViewById(R.id.imageView);
                try {
                    Bitmap bitmap = decodeScaledBitmap();
                    imageView.setImageBitmap(bitmap);
                } catch (RuntimeException re) {
                    String filename = new File(imageItem.getLocalUrl()).getName();
                    logger.error(logTag, "Error playing image " + filename, re);
                    ErrorPlaybackActivity.startWithDuration(ImagePlaybackActivity.this, "Could not play image " + filename,
                            TimeUnit.SECONDS.toMillis(30));

                }
            } else {
                PlaybackDecider.decideAndPlay();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_layout_image);
    }

    @Override
    protected void onPlaybackPaused() {
        logger.info(logTag, "Image Playback activity paused");
        fadeHandler.removeCallbacksAndMessages(null);
        crossfadeHandler.removeCallbacksAndMessages(null);
        nextHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onBeginActivation() {
    }

    @Override
    protected void onEndActivation() {
    }

    /**
     * Returns true only when the current entry is an image and loadItem reports no failure;
     * loadItem returns true on failure, hence the negation. An empty playlist or a non-image entry
     * clears the ready flag, hands control to PlaybackDecider and returns false.
     */
    @Override
    protected boolean startPlayback() {
        boolean started = false;
        if (!ChannelManager.getInstance().isPlaylistEmpty()) {
            PlaylistEntry playlistEntry = ChannelManager.getInstance().getPlaylist().getCurrent();
            if (playlistEntry instanceof ImageItem) {
                logger.info(logTag, "Image Playback activity resumed");
                if (!loadItem((ImageItem) playlistEntry)) {
                    lastOrientation = getResources().getConfiguration().orientation;
                    started = true;
                }

            } else {
                App.clearReady();
                PlaybackDecider.decideAndPlay();
            }
        } else {
            App.clearReady();
            PlaybackDecider.decideAndPlay();
        }
        return started;
    }

    /**
     * Returns false on success and true on failure, after starting the error screen. The item must
     * already be the playlist's current entry, because the bitmap is decoded from that entry, not
     * from the argument. A non-null start time fades in from 0.01 alpha over that many
     * milliseconds; otherwise alpha is set back to 1, which also undoes an earlier fade-out.
     */
    private boolean loadItem(ImageItem imageItem) {
        currentItem = imageItem;

            String localPath = currentItem.getLocalUrl();
            logger.debug(logTag, String.format("Loading media content [Image]: '%s'", localPath));

        try {
            Bitmap bitmap = decodeScaledBitmap();

            ImageView imageView = findViewById(R.id.imageView);
            imageView.setImageBitmap(bitmap);

            if (currentItem.getStartMillis() != null) {
                ObjectAnimator fadeInImage = ObjectAnimator.ofFloat(imageView, "alpha", 0.01F, 1F);
                fadeInImage.setDuration(currentItem.getStartMillis());
                AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.play(fadeInImage);
                animatorSet.start();
            } else {
                imageView.setAlpha(1F);
            }

            scheduleFadeOut();
            return false;
        } catch (RuntimeException re) {
            String filename = new File(currentItem.getLocalUrl()).getName();
            logger.error(logTag, "Failed to play media item " + filename, re);
            ErrorPlaybackActivity.startWithDuration(this, "Could not play image " + filename,
                    TimeUnit.SECONDS.toMillis(30));
            return true;
        }
    }

    /**
     * Returns black unless the item names a background colour, the channel loaded and has an
     * override tag of that name, ignoring case. The first match wins. A value that Color.parseColor
     * rejects throws, and callers catch that as a RuntimeException.
     */
    private int backgroundColor(ImageItem imageItem) {
        int result = Color.BLACK;
        String backgroundColorName = imageItem.getAlternateUrl();
        Result<Channel> channelResult = ChannelManager.getInstance().getChannelResult();
        if (backgroundColorName != null && channelResult.isSuccess()) {
            Channel channel = channelResult.getObject();
            for (ChannelTag overrideTag : channel.getOverrides()) {
                if (backgroundColorName.equalsIgnoreCase(overrideTag.getName())) {
                    result = Color.parseColor(overrideTag.getValue());
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Moves straight to the next entry when it is an image, without going through PlaybackDecider.
     * An empty playlist, a current or next entry that is not an image, or no next entry falls back
     * to the superclass.
     */
    @Override
    protected void skipToNext() {
        if (ChannelManager.getInstance().isPlaylistEmpty()) {
            super.skipToNext();
            return;
        }

        ImageView imageView = findViewById(R.id.imageView);
        if (!(ChannelManager.getInstance().getPlaylist().getCurrent() instanceof ImageItem)) {
            super.skipToNext();
            return;
        }
        PlaylistEntry playlistEntry = ChannelManager.getInstance().getPlaylist().getNext();
        if (playlistEntry == null) {
            super.skipToNext();
            return;
        }
        if (playlistEntry instanceof ImageItem) {
            // Steps the playlist with next() until the entry from getNext is current, so that
            // decodeScaledBitmap in showItem decodes the new image.
            while (!ChannelManager.getInstance().getPlaylist().getCurrent().equals(playlistEntry)) {
                ChannelManager.getInstance().getPlaylist().next();
            }
            ImageItem nextItem = (ImageItem) playlistEntry;
            showItem(imageView, nextItem);
        } else {
            super.skipToNext();
        }

    }

    /**
     * When the current entry is an image it is shown in place, then marked started 500 ms later on
     * nextHandler, which onPlaybackPaused can cancel.
     */
    @Override
    protected void showLanding() {
        if (ChannelManager.getInstance().isPlaylistEmpty()) {
            super.showLanding();
            return;
        }

        if (ChannelManager.getInstance().getPlaylist().getCurrent() instanceof ImageItem) {
            final ImageView imageView = findViewById(R.id.imageView);
            final ImageItem nextItem = (ImageItem) ChannelManager.getInstance().getPlaylist().getCurrent();
            showItem(imageView, nextItem);

            nextHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ChannelManager.getInstance().getPlaylist().markCurrentStarted();
                }
            }, 500);
        } else {
            super.showLanding();
        }
    }

    /**
     * Crossfades only when the next item is fullscreen and both it and the current item have a
     * limit time; for example, a fullscreen next item with limit 1500 crossfades over 1500 ms.
     * Otherwise the playlist is brought to nextItem, a no-op when skipToNext already did this, and
     * the item is loaded fresh on the UI thread.
     */
    private void showItem(ImageView imageView, final ImageItem nextItem) {
        if (nextItem.isFullscreen()
                && nextItem.getLimitMillis() != null
                && currentItem.getLimitMillis() != null) {
            logger.debug(logTag, "This is a crossfade item");
            recordPlaybackTime();
            crossFade(imageView, nextItem);
            // Must be set before scheduleFadeOut, which takes the fade-out timing from
            // currentItem.
            currentItem = nextItem;
            scheduleFadeOut();

        } else {
            while (!ChannelManager.getInstance().getPlaylist().getCurrent().equals(nextItem)) {
                ChannelManager.getInstance().getPlaylist().next();
            }
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    recordPlaybackTime();
                    loadItem(nextItem);
                    updateMediaDuration();
                }
            });
        }
    }

    /**
     * Crossfades from the image now shown to the decoded current entry over the next item's limit
     * time. It then posts imageLoadTask for the same delay, which swaps the finished transition
     * for a single bitmap.
     */
    private void crossFade(ImageView imageView, ImageItem nextItem) {
        try {
            Bitmap bitmap = decodeScaledBitmap();

            BitmapDrawable nextDrawable = new BitmapDrawable(getResources(), bitmap);

            Drawable currentImage = imageView.getDrawable();
            BitmapDrawable currentBitmap = null;
            // After an earlier crossfade the view holds a TransitionDrawable; its layer 1 is the
            // image that faded in and is now visible, so it becomes the starting layer.
            if (currentImage instanceof TransitionDrawable) {
                TransitionDrawable transitionDrawable = (TransitionDrawable) currentImage;
                currentBitmap = (BitmapDrawable) transitionDrawable.getDrawable(1);
            } else if (currentImage instanceof BitmapDrawable) {
                currentBitmap = (BitmapDrawable) currentImage;
            }
            TransitionDrawable transitionDrawable = new TransitionDrawable(new Drawable[]{currentBitmap, nextDrawable});

            imageView.setImageDrawable(transitionDrawable);
            long crossFadeDuration = nextItem.getLimitMillis();
            logger.debug(logTag, "Cross fade duration: " + crossFadeDuration);
            transitionDrawable.startTransition((int) crossFadeDuration);
            updateMediaDuration();
            crossfadeHandler.postDelayed(imageLoadTask, nextItem.getLimitMillis());
        } catch (RuntimeException re) {
            String filename = new File(nextItem.getLocalUrl()).getName();
            logger.error(logTag, "Failed to play file " + filename, re);
            ErrorPlaybackActivity.startWithDuration(this, "Could not play image "
                    + new File(nextItem.getLocalUrl()).getName(), TimeUnit.SECONDS.toMillis(30));
        }
    }


    /**
     * Cancels any pending fade-out, then posts a new one only when the item has an end time and
     * either has no limit or is followed by an image with no limit; in both cases showItem will
     * not crossfade. The delay is duration plus end time: duration 10000 and end 1500 post
     * fadeOutTask at 11500 ms, and it then fades over 1500 ms.
     */
    private void scheduleFadeOut() {
        fadeHandler.removeCallbacksAndMessages(null);
        PlaylistEntry nextItem = ChannelManager.getInstance().getPlaylist().getNext();
        if (currentItem.getEndMillis() != null
                && (
                currentItem.getLimitMillis() == null
                        || (currentItem.getLimitMillis() != null
                        && nextItem instanceof ImageItem
                        && ((ImageItem) nextItem).getLimitMillis() == null))) {
            long fadeOutTime = currentItem.getDurationMillis() + currentItem.getEndMillis();
            logger.debug(logTag, "IFade out time: " + fadeOutTime);
            fadeHandler.postDelayed(fadeOutTask, fadeOutTime);
        }
    }


    /**
     * Paints the background view and a screen-sized ARGB_8888 canvas with backgroundColor, then
     * draws the scaled image on top. BitmapFactory.decodeFile returns null for a file it cannot
     * decode, so getWidth then throws a NullPointerException, which callers catch as a
     * RuntimeException.
     */
    private Bitmap decodeScaledBitmap() {
        ImageItem imageItem = (ImageItem) ChannelManager.getInstance().getPlaylist().getCurrent();
        Point screenSize = DisplayUtils.getScreenSize(this);
        int backgroundColor = backgroundColor(imageItem);
        findViewById(R.id.bg).setBackgroundColor(backgroundColor);
        Bitmap destinationBitmap = Bitmap.createBitmap(screenSize.x, screenSize.y, Bitmap.Config.ARGB_8888);

        Bitmap sourceBitmap;
        sourceBitmap = BitmapFactory.decodeFile(imageItem.getLocalUrl().replace("file://", ""));
        logger.debug(logTag, imageItem.getCaption());
        logger.debug(logTag, String.format(Locale.UK, "iw: '%d' ih: '%d' sw: '%d' " + "sh: '%d'", sourceBitmap.getWidth(),
                sourceBitmap.getHeight(), screenSize.x, screenSize.y));
        Point drawSize = DrawSizeCalculator.calculateDrawSize(imageItem, screenSize, sourceBitmap.getWidth(),
                sourceBitmap.getHeight());
        logger.debug(logTag, String.format(Locale.UK, "width: '%d' height: '%d'", drawSize.x, drawSize.y));
        Bitmap newBitmap = Bitmap.createScaledBitmap(sourceBitmap, drawSize.x, drawSize.y, true);

        // centre the scaled image on the screen-sized canvas
        int x = (screenSize.x - newBitmap.getWidth()) / 2;
        // With a 1920x1080 screen and a 1440x1080 draw size, x is 240 and y is 0. A draw size
        // larger than the screen gives negative offsets, which crop both sides equally.
        int y = (screenSize.y - newBitmap.getHeight()) / 2;
        logger.debug(logTag, "nw: " + newBitmap.getWidth() + ",nh:" + newBitmap.getHeight());
        logger.debug(logTag, "x: " + x + "," + "y:" + y);

        Canvas canvas = new Canvas(destinationBitmap);
        canvas.drawColor(backgroundColor);
        canvas.drawBitmap(newBitmap, x, y, null);
        // Only the intermediate bitmaps are recycled; the returned destination bitmap stays live
        // because the caller puts it into the view or into a drawable.
        newBitmap.recycle();
        sourceBitmap.recycle();
        return destinationBitmap;
    }


    /**
     * A change of orientation posts imageLoadTask on the main looper so that the image is
     * re-decoded at the new screen size; other configuration changes only update lastOrientation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int orientation = getResources().getConfiguration().orientation;
        if (lastOrientation != orientation) {
            logger.debug("ConfigChange", "Orientation change detected, restarting activity to reapply ");
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(imageLoadTask);
        }
        lastOrientation = orientation;
    }


}
