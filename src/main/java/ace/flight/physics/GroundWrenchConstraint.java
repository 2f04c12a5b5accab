/*
 * Keeps an orthonormal up, forward and side frame for a grounded craft and measures allocation
 * errors in it. actuator derives the constraint seen by one actuator group by removing external
 * and baseline normal force and dividing by scale. With supportTilt set, torque comparisons keep
 * only the component about up. maySupportTilt decides when that mode applies: support near level,
 * forward nearly in the ground plane, and little rotation off the up axis. transverseError
 * combines sideways deviation with any normal force above the ceiling.
 */
package ace.flight.physics;

import org.joml.Vector3d;

/**
 * Ground support frame with a ceiling on the force along the support normal.
 */
public record GroundWrenchConstraint(Vector3d up, Vector3d forward,double normalCeiling,
        boolean supportTilt) {
    public GroundWrenchConstraint(Vector3d up, Vector3d forward,double normalCeiling) {
        this(up,forward,normalCeiling,false); }
    public GroundWrenchConstraint(Vector3d up, Vector3d forward,double normalCeiling,
            boolean supportTilt) {
        // Forward is made orthogonal to the support normal.
        up=new Vector3d(up).normalize(); forward=new Vector3d(forward)
                .fma(-forward.dot(up),up).normalize();
        // A zero up, or a forward parallel to up, normalizes to NaN and is rejected here.
        if(!up.isFinite()||!forward.isFinite()||!Double.isFinite(normalCeiling))
            throw new IllegalArgumentException("ground_wrench_frame");
        this.up=up; this.forward=forward; this.normalCeiling=normalCeiling;
        this.supportTilt=supportTilt;
    }
    /**
     * The accessors return copies, so callers cannot change the stored frame.
     */
    public Vector3d up(){return new Vector3d(up);}
    public Vector3d forward(){return new Vector3d(forward);}
    /**
     * Computed as up × forward; both are unit and orthogonal, so normalize only trims rounding.
     */
    public Vector3d side(){return new Vector3d(up).cross(forward).normalize();}

    public static boolean maySupportTilt(Vector3d up,Vector3d forward,Vector3d omega) {
        if(up==null||forward==null||omega==null||!up.isFinite()||!forward.isFinite()
                ||!omega.isFinite()||up.lengthSquared()<1e-12||forward.lengthSquared()<1e-12) return false;
        Vector3d u=new Vector3d(up).normalize(),f=new Vector3d(forward).normalize();
        // The thresholds are a tilt under 20 degrees, forward within 15 degrees of the ground
        // plane, and the part of omega off the up axis at most 5 degrees expressed in radians.
        return u.y>Math.cos(Math.toRadians(20))&&Math.abs(f.dot(u))<Math.sin(Math.toRadians(15))
                &&new Vector3d(omega).fma(-omega.dot(u),u).length()<=Math.toRadians(5);
    }

    public Vector3d protectedTorque(double[] torque){
        Vector3d tau=new Vector3d(torque);
        // This is a projection onto up, so torque about axes perpendicular to up is ignored in
        // both error and tolerance.
        return supportTilt?new Vector3d(up).mul(tau.dot(up)):tau;
    }
    public double torqueError(double[] actual,double[] requested){
        return protectedTorque(actual).distance(protectedTorque(requested));
    }
    public double torqueTolerance(double[] requested){
        Vector3d protectedTarget=protectedTorque(requested);
        return AllocationPriority.torqueTolerance(new double[]{
                protectedTarget.x,protectedTarget.y,protectedTarget.z});
    }
    public GroundWrenchConstraint actuator(double[] external,double[] baseline,double scale) {
        if(scale<=0||!Double.isFinite(scale))
            throw new IllegalArgumentException("ground_wrench_scale");
        // For example, ceiling 100, external 20 along up, scale 2 and baseline 10 give
        // (100-20)/2-10 = 30.
        double ceiling=(normalCeiling-new Vector3d(external).dot(up))/scale
                -new Vector3d(baseline).dot(up);
        return new GroundWrenchConstraint(up,forward,ceiling,supportTilt);
    }
    public double transverseError(double[] actual, double[] reference) {
        double side=new Vector3d(actual).sub(new Vector3d(reference)).dot(side());
        double verticalExcess=new Vector3d(actual).dot(up)-normalCeiling;
        // Only sideways deviation and normal force above the ceiling count; forward error and
        // force below the ceiling are ignored.
        return Math.hypot(side,Math.max(0,verticalExcess));
    }
    public double transverseTolerance(double[] reference) {
        // The tolerance is 0.05 plus a very small share of the reference force along the side
        // axis.
        return 0.05+0.00001*Math.abs(new Vector3d(reference).dot(side()));
    }
}
