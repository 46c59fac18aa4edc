/*
 * Checks small media helpers with fixed numbers: rotation from degrees, fit and crop scales, and
 * codec MIME types.
 */
package media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MediaTest {
    @Test
    public void rotationFromDegreesSubtractsOneTurnOnly() {
        // 450 minus one full turn is 90, and 360 gives the normal rotation.
        assertEquals(Rotation.ROTATION_90, Rotation.fromDegrees(450));
        assertEquals(Rotation.NORMAL, Rotation.fromDegrees(360));
    }

    @Test
    public void fitScaleSwapsTheSidesOfATurnedSourceAndShrinksTheHeightOfAWideOne() {
        // Turned 90 degrees, 1920x1080 counts as 1080x1920 and fills the output; unturned into a
        // square, the height shrinks to 1080/1920 = 0.5625.
        assertArrayEquals(new float[]{1f, 1f}, ScaleMode.calculateFitScale(90, 1920, 1080, 1080, 1920), 0f);
        assertArrayEquals(new float[]{1f, 0.5625f}, ScaleMode.calculateFitScale(0, 1920, 1080, 1080, 1080), 1e-6f);
    }

    @Test
    public void cropScaleWidensAWideSource() {
        // Crop keeps the height and widens the width by 1920/1080.
        assertArrayEquals(new float[]{1920f / 1080f, 1f}, ScaleMode.calculateCropScale(0, 1920, 1080, 1080, 1080), 1e-6f);
    }

    @Test
    public void videoCodecMimeTypes() {
        assertEquals("video/avc", VideoCodec.AVC.getMimeType());
        assertEquals("", VideoCodec.AUTO.getMimeType());
    }
}
