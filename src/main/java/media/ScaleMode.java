/*
 * Lists the scale modes and computes per-axis scale factors that fit or crop a media frame within
 * a view. For 90 and 270 rotation both methods swap the media width and height. They start both
 * axes at 1.0, change only one of them, and return {scaleX, scaleY} relative to the view size.
 */
package media;

public enum ScaleMode {
    PRESERVE_ASPECT_FIT,
    PRESERVE_ASPECT_CROP,
    CUSTOM;

    /**
     * For example, 1920×1080 media in a 1080×1080 view: the media ratio of 1.778 is above the view
     * ratio of 1, so scaleY = (1080/1.778)/1080 ≈ 0.5625 and scaleX stays at 1. A zero height
     * gives Infinity or NaN instead of an exception.
     */
    public static float[] calculateFitScale(int rotation, int mediaWidth, int mediaHeight, int viewWidth, int viewHeight) {
        float scaleX = 1.0f;
        float scaleY = 1.0f;

        if (rotation == 90 || rotation == 270) {
            int tmp = mediaWidth;
            mediaWidth = mediaHeight;
            mediaHeight = tmp;
        }

        float mediaAspectRatio = mediaWidth / (float)mediaHeight;
        float viewAspectRatio = viewWidth / (float)viewHeight;

        if (mediaAspectRatio < viewAspectRatio) {
            scaleX = (viewHeight * mediaAspectRatio) / viewWidth;
        }
        else {
            scaleY = (viewWidth / mediaAspectRatio) / viewHeight;
        }

        return new float[] { scaleX, scaleY };
    }

    /**
     * Example: a 1920×1080 source in a 1080×1080 view gives 1080/1.778 ≈ 607.5, which is below
     * 1080, so the width grows instead: scaleX ≈ 1.778.
     */
    public static float[] calculateCropScale(int rotation, int mediaWidth, int mediaHeight, int viewWidth, int viewHeight) {
        float scaleX = 1.0f;
        float scaleY = 1.0f;

        if (rotation == 90 || rotation == 270) {
            int tmp = mediaWidth;
            mediaWidth = mediaHeight;
            mediaHeight = tmp;
        }

        float mediaAspectRatio = mediaWidth / (float)mediaHeight;

        // Scales up the axis that would otherwise fall short. For example, 1080×1920 media in a
        // 1080×1080 view: the ratio is 0.5625, 1080/0.5625 = 1920 > 1080, so scaleY ≈ 1.778.
        if (viewWidth / mediaAspectRatio > viewHeight) {
            scaleY = viewWidth / mediaAspectRatio / viewHeight;
        }
        else {
            scaleX = viewHeight * mediaAspectRatio / viewWidth;
        }

        return new float[] { scaleX, scaleY };
    }
}
