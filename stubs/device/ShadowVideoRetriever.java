/*
 * Stand-in for the device's scaled video frames: Robolectric's ShadowMediaMetadataRetriever answers
 * getScaledFrameAtTime only without BitmapParams, which ThumbnailUtils passes for a video larger than
 * the thumbnail. This one answers it with the frame kept for that time, scaled down to fit as the device does.
 * Register it with @Config(shadows = ShadowVideoRetriever.class), beside ShadowMediaScanner.
 */
package device;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Build;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@Implements(MediaMetadataRetriever.class)
public class ShadowVideoRetriever extends ShadowMediaMetadataRetriever {

    @Implementation(minSdk = Build.VERSION_CODES.R)
    protected Bitmap getScaledFrameAtTime(long timeUs, int option, int dstWidth, int dstHeight,
            MediaMetadataRetriever.BitmapParams params) {
        Bitmap frame = getFrameAtTime(timeUs, option);
        if (frame == null) {
            return null;
        }
        float scale = Math.min(1f, Math.min((float) dstWidth / frame.getWidth(), (float) dstHeight / frame.getHeight()));
        return Bitmap.createScaledBitmap(frame, Math.round(frame.getWidth() * scale), Math.round(frame.getHeight() * scale), true);
    }
}
