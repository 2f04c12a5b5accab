/*
 * Finds level-flight controls for a fixed-wing craft at a given speed by treating engines and wing
 * control forces as slots of one reversible thruster allocation. The constructor builds the slot
 * tables once, with engines first and then one slot per wing, and sums the engine baseline wrench
 * that every target later subtracts. controls() first tries the purely aerodynamic trim, cached by
 * speed. Failing that, it solves flap angles and slot forces jointly and then refines the flaps
 * with a bounded search. Every answer must pass supports(), which asks whether the engines can
 * cover what the aerodynamic wrench leaves over, with forces and torques compared per unit mass
 * throughout.
 */
package ace.flight.physics;

import ace.flight.api.FCCThrustCapacity;
import ace.flight.navigation.NavigationThrustSnapshot;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import org.joml.Vector3d;

public final class FixedWingLevelTrim {
    private final List<FixedWingPerformance.Wing> wings;
    private final List<FixedWingPerformance.AngleRange> ranges;
    private final FixedWingPerformance.FlapModel flaps;
    private final FixedWingPerformance.PassiveModel passive;
    /**
     * Allocator slot whose linkedIndex is a dense id shared by every thruster that has the same
     * engine linked index.
     */
    private record Slot(int linkedIndex,boolean reverse,double[] forcePlaneNormal,
            boolean bypassReversalSwitchThreshold) implements ReversibleThrusterAllocator.Slot {
        Slot(int linkedIndex,boolean reverse){this(linkedIndex,reverse,null,false);}
    }
    private final List<Slot> slots = new ArrayList<>();
    private final double[][] arms;
    private final double[][] directions;
    /**
     * Holds engine capacities only: wing entries stay zero, so allocating with it uses engines
     * alone, while controls() fills wing capacities into a copy.
     */
    private final double[] maxima;
    private final double[] cones;
    private final boolean[] engineSlots;
    private final int engineCount;
    private final double mass;
    private final double weight;
    private final double drag;
    private final Vector3d forward;
    private final Vector3d baselineForce = new Vector3d();
    private final Vector3d baselineTorque = new Vector3d();
    /**
     * Speed of the cached aerodynamic trim, NaN until it is first computed.
     */
    private double aerodynamicSpeed = Double.NaN;
    private double[] aerodynamicControls;
    public FixedWingLevelTrim(List<FixedWingPerformance.Wing> wings,List<FixedWingPerformance.AngleRange> ranges,
            FixedWingPerformance.FlapModel flaps,FixedWingPerformance.PassiveModel passive,
            Vector3d forward,double weight,double mass,
            NavigationThrustSnapshot thrust,Set<Integer> aerodynamicSlots,double drag,
            List<FixedWingCruise.EngineBaseline> baselines){
        this.wings=List.copyOf(wings);this.ranges=List.copyOf(ranges);this.flaps=flaps;this.passive=passive;this.forward=new Vector3d(forward);
        this.weight=weight;this.mass=mass;
        this.drag=drag;
        List<NavigationThrustSnapshot.Thruster> engines=thrust.thrusters().stream().filter(t->!aerodynamicSlots.contains(t.linkedIndex())).toList();
        engineCount=engines.size();int count=engineCount+wings.size();arms=new double[count][3];directions=new double[count][3];
        maxima=new double[count];cones=new double[count];engineSlots=new boolean[count];
        HashMap<Integer,Integer> identities=new HashMap<>();
        // computeIfAbsent numbers linked indices in first-seen order, so linked indices 7, 7, 3
        // get ids 0, 0, 1 and both thrusters of engine 7 share one identity.
        for(int i=0;i<engineCount;i++){NavigationThrustSnapshot.Thruster t=engines.get(i);int id=identities.computeIfAbsent(t.linkedIndex(),key->identities.size());slots.add(new Slot(id,t.reverse(),t.forcePlaneNormal(),t.bypassReversalSwitchThreshold()));engineSlots[i]=true;
            arms[i]=new double[]{t.armX(),t.armY(),t.armZ()};directions[i]=new double[]{t.directionX(),t.directionY(),t.directionZ()};
            maxima[i]=t.maximum();cones[i]=t.halfAngle();}
        // Wing slots follow the engine slots; their directions and maxima are set per speed in controls().
        for(int i=0;i<wings.size();i++){slots.add(new Slot(identities.size()+i,false));arms[engineCount+i]=array(wings.get(i).arm());}
        // Only engine baselines count, so those on aerodynamic slots are skipped; a non-finite one
        // aborts construction rather than corrupting every later target.
        for(FixedWingCruise.EngineBaseline baseline:baselines){if(aerodynamicSlots.contains(baseline.linkedIndex()))continue;if(!baseline.force().isFinite()||!baseline.torque().isFinite())throw new IllegalArgumentException("Invalid engine baseline");baselineForce.add(baseline.force());baselineTorque.add(baseline.torque());}
    }
    /// Solves level-flight controls at the requested speed, or returns null when no trim supports it.
    public double[] controls(double speed,Vector3d desiredTorque){
        // With no wings and no flap ranges there is nothing to solve, so the empty control vector
        // is returned only if the engines alone hold level flight.
        if(wings.isEmpty()&&ranges.isEmpty())return supports(speed,new double[0],desiredTorque)?new double[0]:null;
        // Exact bit comparison recomputes the aerodynamic trim only when the speed changes, so
        // repeated calls at one speed reuse it.
        if(Double.doubleToLongBits(speed)!=Double.doubleToLongBits(aerodynamicSpeed)){
            aerodynamicControls=FixedWingPerformance.levelControls(wings,ranges,flaps,forward,weight,speed,passive);
            aerodynamicSpeed=speed;
        }
        double[] initial=aerodynamicControls;
        if(initial!=null&&supports(speed,initial,desiredTorque))return initial;
        ArrayList<IntegratedSailAerodynamics.Sample> samples=new ArrayList<>();
        for(int i=0;i<engineCount;i++)samples.add(null);
        // Wing capacities go only into this copy, which keeps maxima as the engine-only capacity
        // set.
        double[] combinedMaxima=maxima.clone();
        for(int i=0;i<wings.size();i++){
            FixedWingPerformance.Wing wing=wings.get(i);
            IntegratedSailAerodynamics.Sample raw=IntegratedSailAerodynamics.sample(
                    new Vector3d(forward).mul(speed),forward,wing.normal(),wing.density(),wing.tier(),wing.mode());
            // Scales the wing sample to per-unit-mass quantities so it matches the targets and the
            // engine slots.
            IntegratedSailAerodynamics.Sample sample=new IntegratedSailAerodynamics.Sample(
                    new Vector3d(raw.maxLift()).div(mass),new Vector3d(raw.baseDrag()).div(mass),
                    new Vector3d(raw.dragDirection()),raw.q()/mass,raw.mode(),
                    new Vector3d(raw.controlDrag()).div(mass));
            samples.add(sample);
            Vector3d axis=sample.controlForce();
            double maximum=axis.length();
            // A wing with a vanishing control force gets a placeholder up direction with zero
            // capacity, so the allocator cannot draw on it.
            directions[engineCount+i]=maximum>1e-12?array(axis.div(maximum)):new double[]{0,1,0};
            combinedMaxima[engineCount+i]=maximum;
        }
        SymmetricSailFlapAllocation.Wrench fixed=passive.predict(speed);
        // Remove the passive wrench so the controls only have to supply the rest.
        Vector3d targetForce=requiredForce(speed).fma(-1/mass,fixed.force());
        Vector3d targetTorque=requiredTorque(desiredTorque).fma(-1/mass,fixed.torque());
        int flapControls=ranges.size()+flaps.sailControls().size();
        double[] lower=new double[flapControls],upper=new double[flapControls],angles=new double[flapControls];
        // Range angles are clipped to ±30 degrees and sail controls run from 0 to 1, and an empty
        // interval makes trim impossible. Starting angles come from the aerodynamic trim, which
        // stores them after the wing coefficients; without one, zero is clamped into the bounds,
        // so a range of 5..20 starts at 5.
        for(int i=0;i<flapControls;i++){lower[i]=i<ranges.size()?Math.max(-30,ranges.get(i).min()):0;
            upper[i]=i<ranges.size()?Math.min(30,ranges.get(i).max()):1;
            if(lower[i]>upper[i])return null;angles[i]=initial==null?Math.max(lower[i],Math.min(upper[i],0)):initial[wings.size()+i];}
        // Splits a candidate vector into range angles and sail controls and returns their wrench
        // per unit mass, as the joint solver expects.
        Function<double[],SymmetricSailFlapAllocation.Wrench> predict=candidateAngles->{
            SymmetricSailFlapAllocation.Wrench total=FixedWingPerformance.flapWrench(flaps,
                    Arrays.copyOf(candidateAngles,ranges.size()),
                    Arrays.copyOfRange(candidateAngles,ranges.size(),candidateAngles.length),speed);
            return new SymmetricSailFlapAllocation.Wrench(total.force().div(mass),total.torque().div(mass));
        };
        // Seed the wing allocation with a combined engine+wing allocation; engines alone cover the remainder.
        JointAerodynamicAllocation.ActuatorSolver actuators=(clampedForce,clampedTorque)->{
            AllocationResult seed=allocate(combinedMaxima,clampedForce,clampedTorque);
            return IntegratedSailAllocation.solve(samples,arms,clampedForce,clampedTorque,seed,
                    (force,torque)->allocate(maxima,force,torque));
        };
        JointAerodynamicAllocation.Result result=JointAerodynamicAllocation.solve(array(targetForce),
                array(targetTorque),angles,lower,upper,0,engineSlots,predict,actuators);
        JointAerodynamicAllocation.Evaluation best=new JointAerodynamicAllocation.Evaluation(
                result.flaps(),result.actuators(),result.error(),result.engineEffort());
        // Local refinement of the flap angles, capped at 32 evaluations.
        int evaluations=0;
        // The threshold is the square of the 0.5% tolerance used in supports(): with a weight/mass
        // of 9.8 that is 0.049 squared, about 0.0024.
        double threshold=Math.pow(weight/mass*0.005,2);
        for(int pass=4;pass<7&&evaluations<32&&best.error()>threshold;pass++)
            for(int axis=0;axis<angles.length&&evaluations<32;axis++){
                // The anchor is re-read from best for each axis, so an improvement on one axis
                // carries into the next.
                double[] anchor=best.flaps().targetAnglesDeg();
                // The radius shrinks fourfold each pass: a 60-degree span gives 60/256≈0.23 at
                // pass 4, and the four trials move ±0.12 and ±0.23 degrees, clamped to the bounds.
                double radius=(upper[axis]-lower[axis])/Math.pow(4,pass);
                for(int step=-2;step<=2&&evaluations<32;step++){
                    if(step==0)continue;
                    double[] trial=anchor.clone();
                    trial[axis]=Math.max(lower[axis],Math.min(upper[axis],anchor[axis]+step*radius/2));
                    JointAerodynamicAllocation.Evaluation candidate=JointAerodynamicAllocation.evaluate(
                            array(targetForce),array(targetTorque),trial,engineSlots,predict,actuators);
                    evaluations++;
                    if(JointAerodynamicAllocation.prefer(candidate,best))best=candidate;
                }
            }
        double[] controls=new double[FixedWingPerformance.controlCount(wings,ranges,flaps)];
        // Converts each wing slot's allocated force back into that wing's control coefficient;
        // these fill the front of the vector and the flap angles follow.
        for(int i=0;i<wings.size();i++)controls[i]=samples.get(engineCount+i)
                .coefficientForForce(new Vector3d(best.actuators().thrusterForces()[engineCount+i]));
        System.arraycopy(best.flaps().targetAnglesDeg(),0,controls,wings.size(),flapControls);
        // The refined result must pass the same check as the aerodynamic trim, or no trim is
        // reported.
        return supports(speed,controls,desiredTorque)?controls:null;
    }
    /// Checks whether the given controls, with the engines' help, hold level flight at the given speed.
    public boolean supports(double speed,double[] controls,Vector3d desiredTorque){
        SymmetricSailFlapAllocation.Wrench aero=FixedWingPerformance.wrenchAt(controls,wings,ranges,
                flaps,forward,speed,passive);
        if(!aero.force().isFinite()||!aero.torque().isFinite())throw new IllegalArgumentException("Invalid trim wrench");
        // Residual force, per unit mass, that the engines must supply.
        Vector3d force=requiredForce(speed).fma(-1/mass,aero.force());
        Vector3d torque=requiredTorque(desiredTorque).fma(-1/mass,aero.torque());
        // The tolerance is 0.5% of weight per unit mass, for example 0.049 when weight/mass is
        // 9.8.
        double tolerance=weight/mass*0.005;
        if(engineCount==0)return force.length()<=tolerance&&torque.length()<=tolerance;
        HashMap<Integer,Double> upperByEngine=new HashMap<>();
        // Slots of one engine share its capacity, so each engine counts once at its largest slot
        // maximum rather than at their sum.
        for(int i=0;i<engineCount;i++)upperByEngine.merge(slots.get(i).linkedIndex(),maxima[i],Math::max);
        // The total-capacity check only applies when no engine is unbounded.
        if(!upperByEngine.values().stream().anyMatch(FCCThrustCapacity::isUnbounded)
                &&force.length()>upperByEngine.values().stream().mapToDouble(Double::doubleValue).sum()+tolerance)return false;
        // Uses engine-only capacities, so wing slots add nothing here.
        AllocationResult result=allocate(maxima,array(force),array(torque));
        return new Vector3d(result.actualForce()).sub(force).length()<=tolerance
                &&new Vector3d(result.actualTorque()).sub(torque).length()<=tolerance;
    }
    private Vector3d requiredForce(double speed){
        // The forward term grows linearly with speed and the vertical term cancels weight per unit
        // mass; the engines' baseline force is already acting, so it is subtracted.
        return new Vector3d(forward).mul(drag*speed).add(0,weight/mass,0).fma(-1/mass,baselineForce);
    }
    /**
     * The engines' baseline torque is already acting, so only the remainder is requested, per unit
     * mass.
     */
    private Vector3d requiredTorque(Vector3d desired){return new Vector3d(desired).sub(baselineTorque).div(mass);}
    /**
     * A fresh allocator per call shares arms, directions, cones and slots; wing slot directions
     * are those set by the most recent controls() call.
     */
    private AllocationResult allocate(double[] capacities,double[] force,double[] torque){
        return new ReversibleThrusterAllocator().solve(arms,directions,capacities,cones,force,torque,
                0,0,slots,false,0);
    }
    private static double[] array(Vector3d vector){return new double[]{vector.x,vector.y,vector.z};}
}
