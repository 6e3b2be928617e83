package uk.co.oblero.onelan.player.UserInterface.Playback;

import android.graphics.Point;

import uk.co.oblero.onelan.player.model.playlist.ImageItem;

public class DrawSizeCalculator {
    
    /**
     * Returns only the size to draw at, not a position. The caption selects the mode
     * case-insensitively, and any other caption throws.
     */
    static Point calculateDrawSize(final ImageItem imageItem, final Point viewSize, final int mediaWidth, final int mediaHeight)
    {
        // this is the area where the picture will be drawn
        final Point drawSize = new Point();

        // aspect ratios of the view and the media
        final float viewRatio = ((float)viewSize.x / (float)viewSize.y);
        final float mediaRatio = ((float)mediaWidth / (float)mediaHeight);

        switch (imageItem.getCaption().toLowerCase())
        {
        // stretching the picture, distorting the original proportions, so it fits into the rectangle
            case "stretch":
                drawSize.x = viewSize.x;
                drawSize.y = viewSize.y;
                break;
                // letterboxing the picture, so that the whole image fits the window
            case "letterbox":
            {
                // Letterbox scales by the tighter side so nothing is cut off. A 1920x1080 view
                // (ratio 1.78) and 1000x1000 media (1.0) give ratio 1.08 and a 1080x1080 size.
                final float ratio;
                if (viewRatio > mediaRatio)
                    ratio = (float) viewSize.y / (float) mediaHeight;
                else
                    ratio = (float) viewSize.x / (float) mediaWidth;

                drawSize.y = (int) ((float) mediaHeight * ratio);
                drawSize.x = (int) ((float) mediaWidth * ratio);

                break;
            }
            // cropping the picture, scaling so both dimensions are larger than the drawable area, cutting away the excess parts
            case "crop":
            {
                final float ratio;
                // Crop scales by the looser side so the view is fully covered. The same inputs
                // give ratio 1.92 and a 1920x1920 size, overflowing vertically.
                if (viewRatio < mediaRatio)
                    ratio = (float) viewSize.y / (float) mediaHeight;
                else
                    ratio = (float) viewSize.x / (float) mediaWidth;

                drawSize.x = (int) ((float) mediaWidth * ratio);
                drawSize.y = (int) ((float) mediaHeight * ratio);

                break;
            }
            default:
                throw new RuntimeException("Unsupported draw mode: " + imageItem.getCaption());
        }

        return drawSize;
    }
}
