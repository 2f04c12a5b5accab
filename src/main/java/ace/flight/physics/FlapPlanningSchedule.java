/*
 * Decides when flap torque planning should run again, and tracks two conditions that shorten or
 * flag the planning cycle. advance adds elapsed time and reports whether a replan is due. consume
 * then restarts the clock, stores the torque just planned and clears the severe-residual flag, so
 * the two calls go together. observe sets that flag from an allocation result, which lets advance
 * replan after only MIN_PERIOD_SECONDS. observeLeveling separately counts, up to a cap, how long
 * torque along the forward axis has fallen short of what was demanded.
 */
package ace.flight.physics;

import org.joml.Vector3dc;

public final class FlapPlanningSchedule {
    public static final double PERIOD_SECONDS = 0.125;
    public static final double MIN_PERIOD_SECONDS = 0.05;
    public static final double RATE_DEGREES_PER_SECOND = 24.0;
    private static final double LEVELING_SHORTFALL_SECONDS = 0.25;
    /**
     * elapsed starts at a full period, so the first advance call reports that a replan is due.
     */
    private double elapsed=PERIOD_SECONDS; private double[] plannedTorque; private boolean severeResidual;
    private double levelingShortfallSeconds; private int levelingDirection;

    public void reset() { elapsed=PERIOD_SECONDS; plannedTorque=null; severeResidual=false; resetLeveling(); }
    public void resetLeveling() { levelingShortfallSeconds=0; levelingDirection=0; }
    public void observeLeveling(AllocationResult output,Vector3dc forward,double dt) {
        // A step that is zero, negative, NaN or longer than 0.1 s breaks continuity, so the
        // shortfall timer starts over.
        if(output==null||!(dt>0)||dt>0.1){resetLeveling();return;}
        double[] request=output.targetTorque(),torque=output.actualTorque();
        double demand=forward.dot(request[0],request[1],request[2]),achieved=forward.dot(torque[0],torque[1],torque[2]);
        int direction=demand>0?1:-1;
        // A shortfall counts only when demand exceeds 0.05 and the torque achieved in the demanded
        // sign is under half of it. For example, demand -2 and achieved -0.8 give 0.8 < 1, which
        // is a shortfall.
        if(Math.abs(demand)<=0.05||direction*achieved>=0.5*Math.abs(demand)
                ||!Double.isFinite(achieved)||!Double.isFinite(demand)){resetLeveling();return;}
        // A change of sign restarts the timer, so the shortfall must last in one direction.
        if(direction!=levelingDirection) levelingShortfallSeconds=0;
        levelingDirection=direction;
        levelingShortfallSeconds=Math.min(LEVELING_SHORTFALL_SECONDS,levelingShortfallSeconds+dt);
    }
    public boolean persistentLevelingShortfall(){
        // The epsilon lets a sum that was capped at the threshold still meet it despite rounding.
        return levelingShortfallSeconds+1.0e-9>=LEVELING_SHORTFALL_SECONDS;
    }

    public void observe(AllocationResult output) {
        if(output==null){severeResidual=false;return;}
        double requested=AllocationPriority.error(output.targetTorque(),new double[3]);
        double error=AllocationPriority.error(output.actualTorque(),output.targetTorque());
        severeResidual=Double.isFinite(error)&&(error>Math.max(10,0.5*requested)
                ||FlapWrenchSafety.opposition(output)>Math.max(2,0.1*requested));
    }
    public boolean severeResidual(){return severeResidual;}

    public boolean advance(double dt,double[] torque,boolean topologyChanged) {
        if(Double.isFinite(dt)&&dt>0) elapsed+=dt;
        boolean reversal=false;
        if(plannedTorque!=null){double dot=0,norm=0;for(int i=0;i<3;i++){dot+=plannedTorque[i]*torque[i];norm+=torque[i]*torque[i];}
            // A reversal is a new request that points against the last planned torque and whose
            // size exceeds four times its tolerance.
            reversal=dot<0&&Math.sqrt(norm)>4*AllocationPriority.torqueTolerance(torque);}
        return topologyChanged || elapsed+1.0e-9>=PERIOD_SECONDS
                || ((reversal||severeResidual)&&elapsed+1.0e-9>=MIN_PERIOD_SECONDS);
    }

    /**
     * The returned step is capped at one period, even when advance ran long past it.
     */
    public double consume(double[] torque) { double dt=Math.min(PERIOD_SECONDS,elapsed); elapsed=0;
        plannedTorque=torque.clone();severeResidual=false; return dt; }
}
