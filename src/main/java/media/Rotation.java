/*
 * Names the four right-angle rotations and their degree values.
 */
package media;

public enum Rotation {
    NORMAL(0),
    ROTATION_90(90),
    ROTATION_180(180),
    ROTATION_270(270);

    private final int degrees;

    Rotation(int degrees) {
        this.degrees = degrees;
    }

    public int getDegrees() {
        return degrees;
    }

    public static Rotation fromDegrees(int degrees) {
        // 360 is subtracted only once, so 450 becomes 90. Exactly 360, negative values, 810 and
        // any other unmatched angle all give NORMAL.
        if (degrees > 360) {
            degrees -= 360;
        }

        for (Rotation val : Rotation.values()) {
            if (degrees == val.getDegrees()) {
                return val;
            }
        }

        return NORMAL;
    }
}
