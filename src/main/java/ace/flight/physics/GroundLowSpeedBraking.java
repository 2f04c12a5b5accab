/*
 * Builds a thruster allocation that only brakes along a forward axis while the craft moves slowly
 * on the ground. lowSpeedMotion tests horizontal speed in x and z against EXIT_SPEED, and vertical
 * speed against 0.5. allocate keeps thrusters that are engines, have enabled capacity and can push
 * against the forward axis. It asks the reversible allocator for a pure force opposite forward
 * with a zero torque target. It then drops forces that are below their minimum or push forward,
 * and scales the rest so braking never exceeds the request. Torque is recomputed from the arms but
 * is not a target.
 */
package ace.flight.physics;

import ace.flight.api.FCCThrustCapacity;

import java.util.Arrays;
import java.util.List;

import org.joml.Vector3d;

public final class GroundLowSpeedBraking {
    public static final double ENTER_SPEED=2, EXIT_SPEED=3;
    private GroundLowSpeedBraking(){}

    public static boolean lowSpeedMotion(Vector3d worldVelocity) {
        return worldVelocity.isFinite()&&Math.hypot(worldVelocity.x,worldVelocity.z)<EXIT_SPEED
                &&Math.abs(worldVelocity.y)<=0.5;
    }

    public static AllocationResult allocate(double[][] arms, double[][] directions, double[] maxima,
            double[] cones, boolean[] engines, List<? extends ReversibleThrusterAllocator.Slot> slots,
            Vector3d forward,double requestedForwardForce,ReversibleThrusterAllocator allocator,
            int linkedCount) {
        // Minimum forces default to zero.
        return allocate(arms,directions,maxima,new double[maxima.length],cones,engines,slots,forward,
                requestedForwardForce,allocator,linkedCount);
    }

    public static AllocationResult allocate(double[][] arms, double[][] directions, double[] maxima,
            double[] minima,
            double[] cones, boolean[] engines, List<? extends ReversibleThrusterAllocator.Slot> slots,
            Vector3d forward,double requestedForwardForce,ReversibleThrusterAllocator allocator,
            int linkedCount) {
        int n=maxima.length;
        // Every per-thruster array and the slot list must match maxima in length.
        if(minima.length!=n||arms.length!=n||directions.length!=n||cones.length!=n||engines.length!=n||slots.size()!=n) throw new IllegalArgumentException("ground_braking_slot_count");
        // Requested longitudinal force is positive forward, so braking is its negative.
        if(!forward.isFinite()||forward.lengthSquared()<1.0e-12||!Double.isFinite(requestedForwardForce)) throw new IllegalArgumentException("ground_braking_request");
        Vector3d axis=new Vector3d(forward).normalize();
        // Only a backward request counts. For example, -50 gives 50, while any forward request
        // gives zero.
        double request=Math.max(0,-requestedForwardForce);
        // Only engines able to push against the forward axis take part.
        double[] effective=new double[n];
        boolean enabled=false;
        for(int i=0;i<n;i++){
            // This is the angle between the thrust direction and the backward axis, reduced by the
            // cone in degrees and floored at zero, so a direction within its cone gives a reach of
            // 1.
            double angle=Math.max(0,Math.acos(Math.max(-1,Math.min(1,
                    -axis.dot(new Vector3d(directions[i])))))-Math.toRadians(cones[i]));
            double available=Math.cos(angle);
            // A thruster limited to a plane takes its reach from ForcePlaneConstraint.support
            // instead.
            if(slots.get(i).forcePlaneNormal()!=null) available=ForcePlaneConstraint.support(
                    slots.get(i).forcePlaneNormal(),axis.x,axis.y,axis.z);
            if(engines[i]&&FCCThrustCapacity.enabled(maxima[i])
                    &&available>1.0e-6){effective[i]=maxima[i];enabled=true;}
        }
        double[] target={-request*axis.x,-request*axis.y,-request*axis.z};
        // With no usable thruster or no braking request, all forces are zero but the braking
        // target is still reported.
        if(!enabled||request<=1.0e-9) return new AllocationResult(new double[n][3],new double[3],new double[3],target,new double[3]);
        // Thrusters that were not selected enter the solve with zero capacity.
        AllocationResult exact=allocator.solve(new double[n][3],directions,effective,cones,target,new double[3],0.01,0,slots,true,linkedCount);
        // Rows are cloned so the edits below leave the solver result unchanged.
        double[][] force=Arrays.stream(exact.thrusterForces()).map(row -> row.clone()).toArray(double[][]::new);
        Vector3d total=new Vector3d(),moment=new Vector3d();
        // Forces with any forward component or below the thruster minimum are discarded.
        for(int i=0;i<n;i++){if(!FCCThrustCapacity.enabled(effective[i])||!engines[i]||new Vector3d(force[i]).length()<minima[i]-1.0e-9||new Vector3d(force[i]).dot(axis)>1.0e-9) force[i]=new double[3];
            total.add(new Vector3d(force[i]));}
        double braking=Math.max(0,-total.dot(axis));
        // For example, a request of 50 against 80 of braking gives a scale of 0.625.
        double scale=braking>request?request/braking:1;
        total.zero();
        // Scaling can push a force back under its minimum, so it is zeroed again, and the total
        // and moment are rebuilt from the final forces.
        for(int i=0;i<n;i++){Vector3d full=new Vector3d(force[i]).mul(scale);if(full.length()<minima[i]-1e-9)full.zero();
            force[i]=new double[]{full.x,full.y,full.z};total.add(full);moment.add(new Vector3d(arms[i]).cross(full));}
        return new AllocationResult(force,new double[]{total.x,total.y,total.z},new double[]{moment.x,moment.y,moment.z},target,new double[3]);
    }
}
