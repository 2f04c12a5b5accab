/*
 * A plain holder with public fields and no behaviour; callers read and write the fields directly.
 */
package ace.flight.control;

/**
 * Mutable attitude-target state of a flight controller: the body axis that counts as forward and
 * the held target orientation with its mode flags. The target quaternion means nothing while
 * hasTargetOrientation is false.
 */
public class FlightControllerState {
    /** Body forward, NORTH (-Z) until configured. */
    public double bodyForwardX;
    public double bodyForwardY;
    /**
     * X and Y left at 0 with Z at -1 give the default unit forward vector.
     */
    public double bodyForwardZ = -1.0;

    public double targetQx;
    public double targetQy;
    public double targetQz;
    /**
     * w = 1 with x, y and z at 0 is the identity quaternion, so the default target is no rotation.
     */
    public double targetQw = 1.0;
    public boolean hasTargetOrientation;
    public boolean levelHold;
    public String attitudeTargetMode = "none";
    public boolean attitudeIgnoreYawError;
}
