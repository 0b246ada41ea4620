/*
 * Stand-in for the device's scaled video frames: Robolectric's ShadowMediaMetadataRetriever answers
 * getScaledFrameAtTime only without BitmapParams, which ThumbnailUtils passes for a video larger than
 * the thumbnail. This one answers it with the frame kept for that time, scaled down to fit as the device does.
 * Like the device's, it reads a video at whatever path it is given: where nothing is kept for that path, it
 * decodes the file with ShadowMediaScanner's decoding, so a renamed or moved video keeps its frame and metadata.
 * Register it with @Config(shadows = ShadowVideoRetriever.class), beside ShadowMediaScanner.
 */
package device;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Build;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;

@Implements(MediaMetadataRetriever.class)
public class ShadowVideoRetriever extends ShadowMediaMetadataRetriever {

    @Implementation
    @Override
    protected void setDataSource(String path) {
        super.setDataSource(path);
        if (extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION) == null) {
            ShadowMediaScanner.decode(new File(path), new ContentValues());
        }
    }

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
