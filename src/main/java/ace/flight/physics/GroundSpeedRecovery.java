/*
 * Works out an extra forward acceleration that holds a ground speed target against resistance.
 * request expects one call per tick with the same identity. It learns the opposing load by
 * comparing the acceleration last reported through delivered with the observed change in speed. It
 * then rate-limits a correction toward that load plus a speed-error term. acceptVelocityTargets
 * fills a target vector from navigation commands.
 */
package ace.flight.physics;

import ace.flight.navigation.NavigationControlCommand;
import ace.flight.navigation.NavigationControlDomain;

import java.util.Map;
import java.util.Objects;

public final class GroundSpeedRecovery {
    private Object scope; private double time=Double.NaN, speed, applied, load, correction;
    /**
     * Copies values only for body velocity axes in TRACK mode; other entries leave target
     * unchanged.
     */
    public static void acceptVelocityTargets(double[] target, Map<NavigationControlDomain.SemanticAxis,
            NavigationControlCommand.Axis> commands) {
        for(var entry: commands.entrySet()) {int axis=switch(entry.getKey()){case BODY_VELOCITY_X->0;case BODY_VELOCITY_Y->1;case BODY_VELOCITY_Z->2;default->-1;};
            if(axis>=0&&entry.getValue().mode()==NavigationControlCommand.Axis.Mode.TRACK) target[axis]=entry.getValue().target();}
    }
    public void reset(){scope=null;time=Double.NaN;correction=0;load=0;applied=0;speed=0;}
    public double request(Object identity,double now,double target,double actual,double response,
            double accelerationRate,double brakingRate,boolean eligible){
        double dt=now-time;
        if(!eligible||!Double.isFinite(now)||!Double.isFinite(actual)||!Double.isFinite(target)
                ||!Objects.equals(scope,identity)||dt<0||dt>.25) reset();
        // After a reset, time is NaN, so the first tick has dt zero and only records speed.
        dt=Double.isFinite(time)?now-time:0; scope=identity; time=now;
        double tau=Math.max(.25,Double.isFinite(response)?response:0);
        if(eligible&&target>0&&dt>0){
            double observed=(actual-speed)/dt;
            // Load estimate: observed opposing deceleration plus stopping-rate demand.
            double opposing=Math.max(0,Math.min(applied,applied-observed));
            // This is a first-order filter with time constant tau of at least 0.25.
            load+=(opposing-load)*-Math.expm1(-dt/tau);
            double demand=Math.max(0,load+Math.min(0,target-actual)/tau);
            double rate=demand>correction?Math.max(0,accelerationRate):Math.max(0,brakingRate);
            // The correction moves at most rate times dt per tick, using the acceleration rate
            // when rising and the braking rate when falling.
            correction+=Math.max(-rate*dt,Math.min(rate*dt,demand-correction));}
        // Overspeed by more than 0.1, or a target of zero or less, drops the correction to zero at
        // once.
        if(!eligible||target<=0||actual>target+.1) correction=0;
        speed=actual; return correction;
    }
    public void delivered(double netAxialAcceleration){applied=Double.isFinite(netAxialAcceleration)?Math.max(0,netAxialAcceleration):0;}
}
