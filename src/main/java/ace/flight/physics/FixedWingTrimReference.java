/*
 * Holds a verified fixed-wing trim solution with a key describing the craft it was verified for,
 * the tick of verification and state for a pending minimum search. revalidate re-checks the cached
 * solution when the key still matches and time has not gone back. revalidateForFlight adds
 * fallbacks that build a new trim from the previous takeoff speeds, raised slightly during the
 * takeoff roll or scaled to a speed the craft is actually flying. Each fallback result is marked
 * as needing a minimum search, while plain revalidation carries the flag and altitude over
 * unchanged.
 */
package ace.flight.physics;

import java.util.List;

import org.joml.Vector3d;

public record FixedWingTrimReference(FixedWingPerformance.Solution solution,Key key,long verifiedTick,
        boolean minimumSearchRequired,double minimumSearchAltitude){
    // Descent below the last search altitude that calls for a new minimum search.
    private static final double MINIMUM_SEARCH_DESCENT=16;
    // Margin applied to the previous takeoff speeds during the takeoff roll.
    private static final double TAKEOFF_REFERENCE_FACTOR=1.01;
    /**
     * These defaults give no required search and a NaN search altitude, which makes
     * minimumSearchRequiredAt true at any finite altitude.
     */
    public FixedWingTrimReference(FixedWingPerformance.Solution solution,Key key,long verifiedTick){
        this(solution,key,verifiedTick,false);
    }
    public FixedWingTrimReference(FixedWingPerformance.Solution solution,Key key,long verifiedTick,
            boolean minimumSearchRequired){this(solution,key,verifiedTick,minimumSearchRequired,Double.NaN);}
    // Reading the requirement does not clear it.
    public boolean minimumSearchRequiredAt(double altitude){
        // With a search altitude of 100, an altitude of 84 requires a search but 85 does not; a
        // non-finite altitude leaves only the stored flag.
        return minimumSearchRequired
                ||Double.isFinite(altitude)&&(!Double.isFinite(minimumSearchAltitude)
                ||altitude<=minimumSearchAltitude-MINIMUM_SEARCH_DESCENT);
    }
    public record Key(long revision,long sailRevision,long topology,long session,double mass,double gravity,
            Vector3d forward,List<String> effectors){
        /**
         * Copies forward and effectors so later changes to the caller's objects cannot alter the
         * key, and the accessor hands out a copy too.
         */
        public Key{forward=new Vector3d(forward);effectors=List.copyOf(effectors);}
        public Vector3d forward(){return new Vector3d(forward);}
        public boolean compatible(Key current){
            // Revisions, topology, session and effector list must match exactly, and forward must
            // agree within 1e-9.
            return current!=null&&revision==current.revision&&sailRevision==current.sailRevision
                    &&topology==current.topology&&session==current.session&&effectors.equals(current.effectors)
                    &&forward.distance(current.forward)<1e-9&&close(mass,current.mass)
                    &&close(gravity,current.gravity);
        }
        private static boolean close(double a,double b){
            // Relative tolerance is 1e-4 with a floor of 1e-6, so a mass of 1000 allows a
            // difference of 0.1; NaN or infinite values never match.
            return Double.isFinite(a)&&Double.isFinite(b)&&Math.abs(a-b)<=Math.max(1e-6,Math.abs(a)*1e-4);
        }
    }
    // Re-checks the cached solution when the key still matches and the tick has not gone back.
    public FixedWingTrimReference revalidate(Key current,long tick,List<FixedWingPerformance.Wing> wings,
            List<FixedWingPerformance.AngleRange> ranges,FixedWingPerformance.FlapModel model,
            double weight,FixedWingPerformance.PassiveModel passive){
        // A tick earlier than verification or a changed key discards the reference without
        // re-checking.
        if(tick<verifiedTick||!key.compatible(current))return null;
        FixedWingPerformance.Refresh checked=FixedWingPerformance.revalidate(solution,wings,ranges,
                model,current.forward(),weight,passive);
        return checked==null?null:new FixedWingTrimReference(checked.solution(),current,tick,
                minimumSearchRequired,minimumSearchAltitude);
    }
    // Like revalidate, but falls back to a trim at the current flight speed when the cached one fails.
    public FixedWingTrimReference revalidateForFlight(Key current,long tick,List<FixedWingPerformance.Wing> wings,
            List<FixedWingPerformance.AngleRange> ranges,FixedWingPerformance.FlapModel model,double weight,
            FixedWingPerformance.PassiveModel passive,double forwardSpeed){
        return revalidateForFlight(current,tick,wings,ranges,model,weight,passive,forwardSpeed,false);
    }
    public FixedWingTrimReference revalidateForFlight(Key current,long tick,List<FixedWingPerformance.Wing> wings,
            List<FixedWingPerformance.AngleRange> ranges,FixedWingPerformance.FlapModel model,double weight,
            FixedWingPerformance.PassiveModel passive,double forwardSpeed,boolean airborneRecovery){
        return revalidateForFlight(current,tick,wings,ranges,model,weight,passive,forwardSpeed,
                airborneRecovery,false);
    }
    public FixedWingTrimReference revalidateForFlight(Key current,long tick,List<FixedWingPerformance.Wing> wings,
            List<FixedWingPerformance.AngleRange> ranges,FixedWingPerformance.FlapModel model,double weight,
            FixedWingPerformance.PassiveModel passive,double forwardSpeed,boolean airborneRecovery,
            boolean takeoffRoll){
        if(tick<verifiedTick||!key.compatible(current))return null;
        FixedWingTrimReference checked=revalidate(current,tick,wings,ranges,model,weight,passive);
        if(checked!=null)return checked;
        // The fallbacks need a usable previous estimate: ready, finite positive v1, vr between
        // 1.2×v1 and 512, and a finite non-negative current speed.
        FixedWingPerformance.Estimate previous=solution.estimate();
        if(!previous.ready()||!Double.isFinite(previous.v1())||previous.v1()<=0
                ||!Double.isFinite(previous.vr())||previous.vr()<previous.v1()*1.2
                ||previous.vr()>512||!Double.isFinite(forwardSpeed)||forwardSpeed<0)return null;
        // During the takeoff roll, retrim at slightly raised takeoff speeds.
        if(takeoffRoll&&!airborneRecovery&&forwardSpeed>0){
            double v1=previous.v1()*TAKEOFF_REFERENCE_FACTOR;
            // With v1 40 and vr 50 this gives 40.4 and max(50.5, 48.48)=50.5, which keeps vr at
            // least 1.2×v1 as required above.
            double vr=Math.max(previous.vr()*TAKEOFF_REFERENCE_FACTOR,v1*1.2);
            FixedWingPerformance.Solution roll=FixedWingPerformance.trimAtSpeeds(v1,vr,wings,ranges,
                    model,current.forward(),weight,passive);
            if(roll!=null){
                FixedWingPerformance.Solution certified=new FixedWingPerformance.Solution(roll.estimate(),
                        roll.v1Controls(),roll.vrControls(),"takeoff_roll_reference",v1,vr);
                return new FixedWingTrimReference(certified,current,tick,true,minimumSearchAltitude);
            }
        }
        // Check at the current speed; during airborne recovery at least 5% above Vr+5%.
        double checkSpeed=airborneRecovery?Math.max(forwardSpeed,previous.vr()*1.05*1.05):forwardSpeed;
        // The ceiling keeps the rotation speed 5% below the check speed and at most 512, and it
        // must exceed the old vr.
        double ceiling=Math.min(512,checkSpeed/1.05);
        if(ceiling<=previous.vr()||!FixedWingPerformance.trimsAtFlightSpeed(checkSpeed,wings,ranges,
                model,current.forward(),weight,passive))return null;
        double first=Math.min(ceiling,previous.vr()*1.05);
        for(double rotation:new double[]{first,ceiling}){
            // v1 keeps its ratio to vr: with v1 40, vr 50 and a speed of 63, the ceiling is 60, so
            // 52.5 is tried with v1 42 and then 60 with v1 48.
            double v1=previous.v1()*(rotation/previous.vr());
            FixedWingPerformance.Solution flight=FixedWingPerformance.trimAtSpeeds(v1,Math.max(rotation,v1*1.2),
                    wings,ranges,model,current.forward(),weight,passive);
            if(flight!=null)return new FixedWingTrimReference(flight,current,tick,true,minimumSearchAltitude);
            // Both candidate speeds are equal; do not retry the same one.
            if(first==ceiling)break;
        }
        return null;
    }
    /**
     * Pairs the solution's estimate with the tick at which it was last verified.
     */
    public FixedWingPerformance.CachedEstimate cached(){return new FixedWingPerformance.CachedEstimate(solution.estimate(),verifiedTick);}
}
