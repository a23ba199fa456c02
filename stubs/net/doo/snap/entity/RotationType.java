/*
 * Stand-in for the maker's rotation type (net.doo.snap.entity), which is not served.
 */
package net.doo.snap.entity;

public enum RotationType {
    ROTATION_0(0), ROTATION_90(90), ROTATION_180(180), ROTATION_270(270);

    private final int degrees;

    RotationType(int degrees) {
        this.degrees = degrees;
    }

    public int getDegrees() {
        return degrees;
    }

    public static RotationType rotateClockwise(RotationType rotation) {
        return values()[(rotation.ordinal() + 1) % values().length];
    }
}
