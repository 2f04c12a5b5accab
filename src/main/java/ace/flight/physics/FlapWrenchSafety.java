/*
 * Picks a blend between a normal and a torque-priority actuator allocation, so that the combined
 * wrench, including the flap contribution, reduces torque opposition without giving up support,
 * braking or accuracy. choose tries 24 blend fractions and composes each one with the caller's
 * function. It keeps a blend only when prefer favours it over the best so far, judged against the
 * composed normal allocation as a fixed anchor. prefer first requires admissible, then ranks
 * candidates in one of three ways depending on Limits: by recovery cost, by support-axis errors,
 * or by opposition and torque error. Limits holds the normalized frame, margins derived from
 * weight, and the optional recovery, ground-roll and support-axis modes.
 */
package ace.flight.physics;

import java.util.List;
import java.util.function.Function;

import org.joml.Vector3d;

public final class FlapWrenchSafety {
    private FlapWrenchSafety() {}
    public record Limits(Vector3d up, Vector3d forward, double weight, AttitudeRecovery recovery,
            boolean groundRoll, double forwardNeutralForce, Vector3d supportAxis) {
        public Limits(Vector3d up, Vector3d forward, double weight) { this(up, forward, weight, null); }
        public Limits(Vector3d up, Vector3d forward, double weight, AttitudeRecovery recovery) {
            this(up, forward, weight, recovery, false); }
        public Limits(Vector3d up, Vector3d forward, double weight, AttitudeRecovery recovery,
                boolean groundRoll) { this(up, forward, weight, recovery, groundRoll, 0.0); }
        public Limits(Vector3d up, Vector3d forward, double weight, AttitudeRecovery recovery,
                boolean groundRoll,double forwardNeutralForce) {
            this(up, forward, weight, recovery, groundRoll, forwardNeutralForce, null); }
        /**
         * Degenerate or non-finite axes become zero vectors and weight is clamped to zero or more,
         * so later dot products do not see NaN from these fields.
         */
        public Limits { up = unit(up); forward = unit(forward); weight = Double.isFinite(weight) ? Math.max(0.0, weight) : 0.0;
            if(!Double.isFinite(forwardNeutralForce)) throw new IllegalArgumentException("Invalid forward force frame");
            if(supportAxis!=null){supportAxis=unit(supportAxis);
                // After normalizing, a squared length under 0.5 means the given axis was unusable
                // and became zero.
                if(supportAxis.lengthSquared()<0.5) throw new IllegalArgumentException("Invalid support axis");}
        }
        public Limits withForwardNeutralForce(double force) {
            return new Limits(up, forward, weight, recovery, groundRoll, force, supportAxis); }
        public boolean supportPriority(){return supportAxis!=null;}
        public Limits withSupportPriority(){return withSupportPriority(up);}
        public Limits withSupportPriority(Vector3d axis) {
            return new Limits(up, forward, weight, recovery, groundRoll, forwardNeutralForce,axis); }
        /**
         * This is forward force minus the neutral offset, so negative values mean braking.
         */
        public double netForward(double[] force) { return new Vector3d(force).dot(forward)-forwardNeutralForce; }
        private static Vector3d unit(Vector3d v) { return v==null||!v.isFinite()||v.lengthSquared()<=1.0e-12 ? new Vector3d() : new Vector3d(v).normalize();}
        /**
         * Force slack is 10% of weight with a minimum of 1, and support slack is 2% with a minimum
         * of 0.5. For example, weight 200 gives 20 and 4.
         */
        double forceMargin() { return Math.max(1.0, weight * 0.10); }
        double supportMargin() { return Math.max(0.5, weight * 0.02); }
    }
    public record Choice(AllocationResult variable, AllocationResult composed,double fraction,
            boolean unresolvedOpposition) {}

    /**
     * Over axes whose requested torque exceeds 0.5 in magnitude, sums the square of how far actual
     * torque pushes against the request beyond 0.05. For example, request 3 with actual -0.4 adds
     * 0.35 squared. Any non-finite component makes the result infinite.
     */
    public static double opposition(AllocationResult r) {double s=0;for(int k=0;k<3;k++){double q=r.targetTorque()[k],a=r.actualTorque()[k];
        if(!Double.isFinite(q)||!Double.isFinite(a)) return Double.POSITIVE_INFINITY;
        if(Math.abs(q)<=0.5) continue; double f=Math.max(0,-Math.signum(q)*a-0.05);s+=f*f;}return Math.sqrt(s);}
    public static boolean needsCorrection(AllocationResult r) {return opposition(r)>1.0e-6;}

    /**
     * The checks run in order: braking during ground roll, then full delegation to an active
     * recovery, then the support axis and finiteness. Otherwise support, force error, braking,
     * forward error and per-axis torque follow, and each may worsen only by its margin relative to
     * the anchor.
     */
    public static boolean admissible(AllocationResult candidate, AllocationResult anchor, Limits limits) {
        if(limits.groundRoll()&&!preservesBraking(candidate,anchor,limits)) return false;
        if(limits.recovery()!=null&&limits.recovery().active(anchor))
            return limits.recovery().admissible(candidate,anchor,limits);
        if(limits.supportPriority()&&!TorquePriorityAllocation.preservesSupportPrimary(
                candidate,anchor,limits.supportAxis())) return false;
        for(double v:candidate.actualForce()) if(!Double.isFinite(v)) return false;
        for(double v:candidate.actualTorque()) if(!Double.isFinite(v)) return false;
        // With a support axis, the primary-support check above replaces the remaining force and
        // torque checks.
        if(limits.supportPriority()) return true;
        Vector3d f=new Vector3d(candidate.actualForce()), before=new Vector3d(anchor.actualForce()),
                q=new Vector3d(anchor.targetForce());
        // Force along up may fall at most supportMargin below the smaller of the achieved and the
        // requested support.
        double support=Math.min(before.dot(limits.up()),q.dot(limits.up()))-limits.supportMargin();
        if(f.dot(limits.up())<support-1.0e-8) return false;
        if(AllocationPriority.error(candidate.actualForce(),anchor.targetForce())
                >AllocationPriority.error(anchor.actualForce(),anchor.targetForce())+limits.forceMargin()+1.0e-8)
            return false;
        if(!preservesBraking(candidate,anchor,limits)) return false;
        if(Math.abs(new Vector3d(f).sub(q).dot(limits.forward()))
                >Math.abs(new Vector3d(before).sub(q).dot(limits.forward()))+limits.forceMargin()+1.0e-8)
            return false;
        // Each torque axis may stray from its target by 0.05 plus 1% of the target more than the
        // anchor did.
        for(int k=0;k<3;k++){double target=anchor.targetTorque()[k],tolerance=0.05+0.01*Math.abs(target);
        if(Math.abs(candidate.actualTorque()[k]-target)>Math.abs(anchor.actualTorque()[k]-target)+tolerance+1.0e-8)
            return false;}
        return true;
    }

    private static boolean preservesBraking(AllocationResult candidate,AllocationResult anchor,Limits limits){
        double requested=limits.netForward(anchor.targetForce()),before=limits.netForward(anchor.actualForce()),
                after=limits.netForward(candidate.actualForce());
        // The ceiling is the weaker of the requested and the earlier braking, and never above
        // zero. For example, requested -10 and before -6 give -6, so after must stay at or below
        // -6.
        double ceiling=Math.min(0,Math.max(requested,before));
        // Only a request that asks for braking can fail this test.
        return !(requested<-1.0e-8&&after>ceiling+1.0e-8);
    }

    public static boolean prefer(AllocationResult candidate, AllocationResult previous, AllocationResult anchor, Limits limits) {
        if(!admissible(candidate, anchor, limits)) return false;
        if(limits.recovery()!=null&&limits.recovery().active(anchor)){
            double c=limits.recovery().cost(candidate),p=limits.recovery().cost(previous);
            // Under active recovery, the lower recovery cost wins and force error only breaks
            // ties.
            if(Math.abs(c-p)>1.0e-8) return c<p;
            return AllocationPriority.error(candidate.actualForce(),anchor.targetForce())
                    <AllocationPriority.error(previous.actualForce(),anchor.targetForce())-1.0e-8;
        }
        if(limits.supportPriority()){
            // When each result passes the primary-support test against the other, the secondary
            // support error decides; otherwise the lower primary error wins.
            boolean keepsPrevious=TorquePriorityAllocation.preservesSupportPrimary(candidate,previous,limits.supportAxis()),
                    keepsCandidate=TorquePriorityAllocation.preservesSupportPrimary(previous,candidate,
                            limits.supportAxis());
            if(keepsPrevious&&keepsCandidate) return TorquePriorityAllocation.supportSecondaryError(
                    candidate,limits.supportAxis())<TorquePriorityAllocation.supportSecondaryError(
                            previous,limits.supportAxis())-1.0e-8;
            return TorquePriorityAllocation.supportPrimaryError(candidate,limits.supportAxis())
                    <TorquePriorityAllocation.supportPrimaryError(previous,limits.supportAxis())-1.0e-8;
        }
        // Otherwise lower opposition wins, and torque error against the anchor target breaks ties
        // within 1e-6.
        double c=opposition(candidate), p=opposition(previous);
        if(c<p-1.0e-6) return true; if(c>p+1.0e-6) return false;
        return AllocationPriority.error(candidate.actualTorque(), anchor.targetTorque())
                < AllocationPriority.error(previous.actualTorque(), anchor.targetTorque()) - 1.0e-6;
    }

    public static Choice choose(AllocationResult normal, AllocationResult torque, List<IntegratedSailAerodynamics.Sample> samples,
            double[][] arms, Function<AllocationResult, AllocationResult> compose, Limits limits) {
        // The composed normal allocation is both the starting choice at fraction zero and the
        // fixed anchor that every candidate is judged against.
        AllocationResult anchor = compose.apply(normal); Choice best = new Choice(normal, anchor, 0.0, needsCorrection(anchor));
        // No blending is tried when the normal result has no opposition and no recovery is active.
        if(!needsCorrection(anchor)&&(limits.recovery()==null||!limits.recovery().active(anchor))) return best;
        // Fine steps close to the normal allocation first, then coarse steps up to the torque allocation.
        for(int step=1;step<=24;step++) {
            // Steps 1 to 8 give 1/128 to 8/128, and steps 9 to 24 give 2/17 to 17/17, ending at
            // the pure torque allocation.
            double f=step<=8?step/128.0:(step-7)/17.0;
            double[][] force=new double[arms.length][3]; Vector3d thrust=new Vector3d(), moment=new Vector3d();
            for(int i=0;i<arms.length;i++) {
                IntegratedSailAerodynamics.Sample sample=samples.get(i); Vector3d chosen;
                // Without an aerodynamic sample the thruster force is interpolated linearly. With
                // one, the sail coefficient is interpolated instead and the force is recomputed
                // from it.
                if(sample==null) chosen=new Vector3d(normal.thrusterForces()[i]).lerp(new Vector3d(torque.thrusterForces()[i]),f);
                else {double un=sample.coefficientForForce(new Vector3d(normal.thrusterForces()[i]));
                    double uj=sample.coefficientForForce(new Vector3d(torque.thrusterForces()[i])); chosen=sample.force(un+(uj-un)*f);}
                // Total thrust and the moment (arm crossed with force) are rebuilt from the
                // blended forces.
                force[i]=new double[]{chosen.x,chosen.y,chosen.z}; thrust.add(chosen); moment.add(new Vector3d(arms[i]).cross(chosen));
            }
            // Targets stay those of the normal allocation.
            AllocationResult partial=new AllocationResult(force,array(thrust),array(moment),normal.targetForce(),normal.targetTorque());
            AllocationResult composed=compose.apply(partial);
            if(prefer(composed,best.composed(),anchor,limits)) best=new Choice(partial,composed,f,needsCorrection(composed));
        }
        return best;
    }

    /**
     * Adds the flaps' predicted wrench to the actuators' achieved force and torque, and keeps the
     * actuator thruster forces and the given targets.
     */
    public static AllocationResult composed(JointAerodynamicAllocation.Evaluation e,
            double[] force, double[] torque) {
        Vector3d f=new Vector3d(e.actuators().actualForce()).add(e.flaps().predictedWrench().force());
        Vector3d t=new Vector3d(e.actuators().actualTorque()).add(e.flaps().predictedWrench().torque());
        return new AllocationResult(e.actuators().thrusterForces(),array(f),array(t),force,torque);
    }
    private static double[] array(Vector3d v){return new double[]{v.x,v.y,v.z};}
}
