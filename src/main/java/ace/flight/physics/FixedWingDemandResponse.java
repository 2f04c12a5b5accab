/*
 * Estimates how much axial acceleration and braking a fixed-wing vehicle really delivers by
 * comparing each accepted axial request with the velocity change measured along the nose axis
 * between physics samples. The observe methods are fed once per sample, and each interval between
 * the previous and current sample may open or extend a window for each direction. Once a window
 * has run past its actuator delay plus one second, the low-passed response becomes a capacity cap.
 * budget merges that cap with a probe model result into a Snapshot, while updatePlanning keeps a
 * published planning value that drops at once but rises at a limited rate. Changes of identity,
 * clock, wind or environment clear the gathered evidence, and index 0 of every two-element array
 * is acceleration and index 1 braking.
 */
package ace.flight.physics;

import ace.flight.navigation.FixedWingAxialDemand;
import ace.flight.navigation.NavigationVehicleStateSnapshot;

import java.util.Arrays;
import java.util.Objects;

import org.joml.Quaterniond;
import org.joml.Vector3d;

public final class FixedWingDemandResponse {
    /**
     * Fraction of the model's achieved value allowed for planning, and the share of min(request,
     * achieved) that a settled cap must reach to be CONFIRMED rather than SHORTFALL.
     */
    public static final double RESERVE = 0.9;
    /**
     * Lowest rate per second at which the published planning value may climb back toward the
     * certified value.
     */
    public static final double RECOVERY_RATE = 0.25;
    /**
     * The recovery rate is at least the request divided by this, so a request of 2.0 recovers at
     * 0.5 per second and climbs from zero to full in four seconds.
     */
    private static final double PLANNING_RECOVERY_SECONDS = 4.0;

    /**
     * Chosen in evidence: VERIFYING when the model is uncertified or has no positive output,
     * CONFIRMED or SHORTFALL when an in-regime cap exists, SETTLING while a window samples, and
     * MODEL otherwise; UNAVAILABLE appears only in Snapshot.UNAVAILABLE.
     */
    public enum State { UNAVAILABLE, VERIFYING, MODEL, SETTLING, CONFIRMED, SHORTFALL }

    /**
     * observed is the filtered response of the last settled window, or NaN when none has settled
     * since the last reset.
     */
    public record Evidence(double requested, double modelAchieved, double observed,
                           double planning, State state, String reason) {}

    public record Snapshot(Evidence acceleration, Evidence braking, double responseSeconds) {
        /**
         * Placeholder with requests of 2.0, zero planning and an "unavailable" reason in both
         * directions.
         */
        public static final Snapshot UNAVAILABLE = new Snapshot(empty(2.0), empty(2.0), 0.0);
        private static Evidence empty(double requested) {
            return new Evidence(requested, 0.0, Double.NaN, 0.0, State.UNAVAILABLE, "unavailable");
        }
    }

    /**
     * windowDelay is the actuator delay captured when the window opened, which must pass before
     * any response counts; windowLag is the latest delay seen, used to notice the delay growing.
     */
    private final double[] windowDelay = new double[2];
    private final double[] windowLag = new double[2];
    private final String[] windowReason = {"initial", "initial"};
    /**
     * Start point of the next measured interval; it is null before the first sample and after any
     * invalidation, which makes the next sample a fresh baseline.
     */
    private NavigationVehicleStateSnapshot previous;
    private Vector3d previousAxis;
    private Vector3d previousUp;
    /**
     * Wind captured at the first sample after evidence is cleared; a later wind more than 0.10
     * away from it clears the evidence.
     */
    private Vector3d windowWind;
    private Object environmentKey;
    private boolean previousActive;
    /**
     * Signed request from the previous sample: positive values drive acceleration and negative
     * ones braking.
     */
    private double previousRequest;
    /**
     * Clamped at zero, and infinite when the given delay is not finite, so a window opened under
     * it never settles.
     */
    private double previousDelay;
    private long topology = -1L;
    private long session = -1L;
    private long revision = -1L;
    private FixedWingAxialDemand demand;
    private final double[] seconds = new double[2];
    private final double[] filtered = new double[2];
    /**
     * Infinite means no settled evidence, which leaves certifiedPlanning bounded only by the
     * model.
     */
    private final double[] cap = {Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY};
    private final double[] observed = {Double.NaN, Double.NaN};
    private final boolean[] sampling = new boolean[2];
    /**
     * The request level that counts as exercising full capacity: min(requested, achieved) for a
     * certified model with positive output, NaN for any other model result so no window can open,
     * or the raw requested value while no model is known.
     */
    private final double[] excitation = {Double.NaN, Double.NaN};
    /**
     * Excitation as it stood at the previous sample, so each interval is judged against the level
     * in force when it began.
     */
    private final double[] previousExcitation = {Double.NaN, Double.NaN};
    private final double[] response = {Double.NaN, Double.NaN};
    /**
     * Smallest applied request in the window that last set the cap; sameRegime needs it to reach
     * 80 percent of excitation.
     */
    private final double[] testedRequest = {Double.NaN, Double.NaN};
    /**
     * Running minimum of the applied request in the open window, or NaN when no window is open.
     */
    private final double[] windowRequest = {Double.NaN, Double.NaN};
    private final double[] windowSpeed = {Double.NaN, Double.NaN};
    /**
     * World forward and up vectors at the moment the cap was last set, compared with the current
     * pose by sameRegime.
     */
    private final Vector3d[] evidenceAxis = new Vector3d[2];
    private final Vector3d[] evidenceUp = new Vector3d[2];
    private String intervalReason = "initial";
    private double intervalRequest = Double.NaN;
    private double intervalMeasured = Double.NaN;
    private final double[] evidenceTime = {Double.NaN, Double.NaN};
    private final double[] evidenceSpeed = {Double.NaN, Double.NaN};
    private boolean modelKnown;
    private FixedWingDemandProbe.Result planningModel;
    private final double[] publishedPlanning = {Double.NaN, Double.NaN};
    /**
     * Physics time when each direction last had positive certified planning, used to hold the
     * published value through short output losses.
     */
    private final double[] positivePlanningTime = {Double.NaN, Double.NaN};
    private double planningTime = Double.NaN;

    public record Observation(
        double excitation,
        double acceptedAxialRequest,
        double referenceSpeed,
        double ageSeconds,
        boolean revalidationRequired,
        double response,
        double testedRequest,
        double settledSeconds,
        double intervalRequest,
        double intervalMeasured,
        String intervalReason,
        boolean applicable,
        double settlingRemaining,
        String windowReason) {}

    private double currentSpeed() { return previous == null ? Double.NaN : previous.worldSpeed(); }

    /**
     * Decides whether the stored cap still fits present flight: the tested request reached 80
     * percent of excitation, the nose is within 5 degrees and the up vector within 10 degrees of
     * their pose at evidence time, and speed differs by at most max(2, 20 percent), so evidence
     * taken at 30 allows 24 to 36.
     */
    private boolean sameRegime(int i) {
        return previous != null && evidenceAxis[i] != null && previousAxis != null
            && Double.isFinite(excitation[i])
            && testedRequest[i] >= 0.8 * excitation[i]
            && previousAxis.dot(evidenceAxis[i]) >= Math.cos(Math.toRadians(5.0))
            && previousUp != null && evidenceUp[i] != null
            && previousUp.dot(evidenceUp[i]) >= Math.cos(Math.toRadians(10.0))
            && Math.abs(currentSpeed() - evidenceSpeed[i]) <= Math.max(2.0, evidenceSpeed[i] * 0.20);
    }

    /**
     * age is NaN with no sample or no evidence, and a NaN age never exceeds 5, so revalidation
     * then depends only on applicability.
     */
    public Observation observation(int i) {
        double age = previous != null && Double.isFinite(evidenceTime[i])
            ? previous.physicsTimeSeconds() - evidenceTime[i] : Double.NaN;
        boolean applicable = Double.isFinite(cap[i]) && sameRegime(i);
        return new Observation(
            excitation[i], previousRequest, evidenceSpeed[i], age,
            Double.isFinite(cap[i]) && (age > 5.0 || !applicable),
            response[i], testedRequest[i], seconds[i], intervalRequest, intervalMeasured, intervalReason, applicable,
            Math.max(0.0, windowDelay[i] - seconds[i]), windowReason[i]);
    }

    /**
     * Clears only the open window; cap, observed and the other evidence fields survive.
     */
    private void clearWindow(int i) {
        seconds[i] = filtered[i] = 0.0;
        windowSpeed[i] = windowRequest[i] = Double.NaN;
        sampling[i] = false;
        windowLag[i] = windowDelay[i] = 0.0;
    }

    /**
     * Example: a requested acceleration of 3.0 against a certified achieved 2.4 sets excitation to
     * 2.4, while an uncertified or zero output sets NaN, which blocks windows with
     * "model_unverified".
     */
    private void model(FixedWingAxialDemand requested, FixedWingDemandProbe.Result result) {
        modelKnown = true;
        planningModel = result;
        for (int i = 0; i < 2; i++) {
            FixedWingDemandProbe.Direction value = i == 0 ? result.acceleration() : result.braking();
            excitation[i] = value.certified() && value.achieved() > 0.0
                ? Math.min(i == 0 ? requested.acceleration() : requested.braking(), value.achieved()) : Double.NaN;
        }
    }

    /**
     * Environment reasons clear evidence but keep the published planning values and their time, so
     * planning resumes from where it stood; every other reason resets fully. The reason is written
     * after the reset so it replaces "reset".
     */
    private void invalidate(String reason) {
        if ("environment_changed".equals(reason) || "environment_unavailable".equals(reason))
            resetEvidence();
        else reset();
        intervalReason = reason;
        Arrays.fill(windowReason, reason);
    }

    public void reset() {
        resetEvidence();
        Arrays.fill(publishedPlanning, Double.NaN);
        planningTime = Double.NaN;
    }

    /**
     * Also nulls previous, so the next observe call becomes a new baseline rather than a measured
     * interval.
     */
    private void resetEvidence() {
        modelKnown = false; planningModel = null; intervalReason = "reset";
        intervalMeasured = intervalRequest = Double.NaN;
        Arrays.fill(positivePlanningTime, Double.NaN);
        previous = null; windowWind = null; previousUp = previousAxis = null;
        environmentKey = null; previousActive = false; demand = null;
        for (int i = 0; i < 2; i++) {
            seconds[i] = filtered[i] = 0.0; cap[i] = Double.POSITIVE_INFINITY; observed[i] = Double.NaN;
            sampling[i] = false; excitation[i] = previousExcitation[i] = evidenceTime[i] = evidenceSpeed[i] = Double.NaN;
            response[i] = testedRequest[i] = windowRequest[i] = windowSpeed[i] = Double.NaN; evidenceUp[i] = evidenceAxis[i] = null;
            windowLag[i] = windowDelay[i] = 0.0; windowReason[i] = "reset";
        }
    }

    /**
     * Assumes zero wind under a fixed environment key.
     */
    public void observe(NavigationVehicleStateSnapshot vehicle, Vector3d forwardBody, double acceptedAxialRequest,
                        boolean active, FixedWingAxialDemand requested, long currentTopology,
                        long currentSession, long currentRevision, double responseSeconds) {
        observe(vehicle, forwardBody, acceptedAxialRequest, active, requested, currentTopology, currentSession,
            currentRevision, responseSeconds, new Vector3d(), "declared_zero_wind");
    }

    /**
     * Without a fresh probe result, excitation keeps whatever the last model set.
     */
    public void observe(NavigationVehicleStateSnapshot vehicle, Vector3d forwardBody, double acceptedAxialRequest,
                        boolean active, FixedWingAxialDemand requested, long currentTopology,
                        long currentSession, long currentRevision, double responseSeconds,
                        Vector3d windWorld, Object currentEnvironmentKey) {
        observe(vehicle, forwardBody, acceptedAxialRequest, active, requested, currentTopology, currentSession,
            currentRevision, responseSeconds, windWorld, currentEnvironmentKey, null);
    }

    public void observe(NavigationVehicleStateSnapshot vehicle, Vector3d forwardBody, double acceptedAxialRequest,
                        boolean active, FixedWingAxialDemand requested, long currentTopology,
                        long currentSession, long currentRevision, double responseSeconds,
                        Vector3d windWorld, Object currentEnvironmentKey,
                        FixedWingDemandProbe.Result currentModel) {
        // The reason is not an environment one, so inactive or missing samples reset fully,
        // including published planning.
        if (!active || vehicle == null || !vehicle.available()) { invalidate("inactive_or_missing_sample"); return; }
        // A different demand or a different structure or dimension also counts, since gathered
        // evidence belongs to one vehicle and one request.
        boolean identityChanged = topology != currentTopology || session != currentSession
            || revision != currentRevision || demand != null && !requested.equals(demand)
            || previous != null && (!vehicle.structureId().equals(previous.structureId())
                || !vehicle.dimensionId().equals(previous.dimensionId()));
        double sampleDt = previous == null ? 0.0 : vehicle.physicsTimeSeconds() - previous.physicsTimeSeconds();
        // Gaps over 0.25 s, backward time or a non-finite step break the chain of intervals.
        boolean clockDiscontinuous = previous != null && (!Double.isFinite(sampleDt) || sampleDt < 0.0 || sampleDt > 0.25);
        // Either invalidation nulls previous, so this sample is stored below as the new baseline
        // instead of being measured.
        if (identityChanged) invalidate("identity_or_request_changed");
        else if (clockDiscontinuous) invalidate("physics_time_gap");
        // Body forward axis rotated into world space by the sample's orientation quaternion.
        Vector3d axis = new Quaterniond(vehicle.quaternionX(), vehicle.quaternionY(), vehicle.quaternionZ(), vehicle.quaternionW()).transform(new Vector3d(forwardBody)).normalize();
        Vector3d up = new Quaterniond(vehicle.quaternionX(), vehicle.quaternionY(), vehicle.quaternionZ(), vehicle.quaternionW()).transform(new Vector3d(0, 1, 0));
        // Without usable wind the sample is still stored, but previousActive is forced false so
        // the next interval cannot be continuous and no window grows across it.
        if (windWorld == null || !windWorld.isFinite()) {
            if (!identityChanged && !clockDiscontinuous) invalidate("environment_unavailable");
            topology=currentTopology; session=currentSession; revision=currentRevision; demand=requested;
            if (currentModel!=null) model(requested,currentModel);
            previous=vehicle; previousAxis=axis; previousUp=up; previousActive=false; previousDelay=0;
            previousRequest=0; updatePlanning(requested); return;
        }
        if (windowWind!=null&&(windowWind.distance(windWorld)>0.10||!Objects.equals(environmentKey,currentEnvironmentKey)))
            invalidate("environment_changed");
        // Only the windowWind assignment is conditional; the environment key is stored on every
        // call.
        if (windowWind==null) windowWind=new Vector3d(windWorld); environmentKey=currentEnvironmentKey;
        topology=currentTopology; session=currentSession; revision=currentRevision; demand=requested;
        if (currentModel != null) model(requested, currentModel);
        if (!modelKnown) { excitation[0] = requested.acceleration(); excitation[1] = requested.braking(); }
        double dt = previous == null ? 0.0 : vehicle.physicsTimeSeconds() - previous.physicsTimeSeconds();
        // A repeated timestamp gives no interval; it refreshes planning and keeps the older sample
        // as the interval start.
        if (previous != null && dt == 0.0) { updatePlanning(requested); return; }
        // First sample after start or after an invalidation: stored as the baseline with nothing
        // measured.
        if (previous == null || dt <= 0.0) { previous = vehicle; previousAxis = axis; previousUp = up; previousRequest = acceptedAxialRequest; previousActive = active; previousDelay = Double.isFinite(responseSeconds)?Math.max(0,responseSeconds):Double.POSITIVE_INFINITY; System.arraycopy(excitation,0,previousExcitation,0,2); if(windowWind==null) windowWind=new Vector3d(windWorld); environmentKey=currentEnvironmentKey; updatePlanning(requested); return; }
        Vector3d delta = new Vector3d(vehicle.worldVelocityX()-previous.worldVelocityX(),
            vehicle.worldVelocityY()-previous.worldVelocityY(), vehicle.worldVelocityZ()-previous.worldVelocityZ());
        // Projecting onto the mean of both axes averages the turn over the step; a change of 0.1
        // along it over 0.05 s gives measured 2.0.
        Vector3d axisInterval = new Vector3d(axis).add(previousAxis).normalize();
        double measured = delta.dot(axisInterval)/dt;
        intervalRequest=previousRequest; intervalMeasured=measured;
        // Continuity also bounds the total velocity change rate by max(4, twice the larger
        // request), so requests of 3 and 1.5 allow 6.
        boolean continuous = axis.dot(previousAxis)>=Math.cos(Math.toRadians(5.0))
            && up.dot(previousUp)>=Math.cos(Math.toRadians(10.0)) && previousActive
            && delta.length()/dt <= Math.max(4.0, 2.0*Math.max(requested.acceleration(),requested.braking()));
        intervalReason=continuous?"following_request":"discontinuous_motion";
        for (int i=0;i<2;i++) {
            // Braking uses sign -1, so negative requests and decelerations become positive applied
            // and response values.
            double user=i==0?requested.acceleration():requested.braking(); double sign=i==0?1:-1;
            double applied=sign*previousRequest;
            // Example: a user request of 2.0 gives 0.2, 10 gives 0.5 and 0.1 gives 0.04.
            double threshold=Math.max(0.04,Math.min(0.50,user*0.10));
            // Example: an excitation of 2.4 needs an applied request of at least 1.92.
            boolean sufficient=continuous&&Double.isFinite(previousExcitation[i])
                &&applied>=Math.max(threshold,0.8*previousExcitation[i]);
            // The raw response is kept whenever motion is continuous and the request exceeds 0.04,
            // even when the window cannot count it.
            response[i]=continuous&&applied>0.04?Math.max(0,sign*measured):Double.NaN;
            // Any insufficient interval discards the open window, so settling needs the delay plus
            // one second of unbroken sufficient requests.
            if(!sufficient){clearWindow(i);windowReason[i]=!continuous?intervalReason:!Double.isFinite(previousExcitation[i])?"model_unverified":"insufficient_request";continue;}
            double speed=vehicle.worldSpeed();
            // Restarts when the request falls below the window minimum by more than max(0.04, 25
            // percent), for example below 1.5 for a minimum of 2.0, or when that minimum is under
            // 80 percent of the current excitation.
            if(Double.isFinite(windowRequest[i])&&(windowRequest[i]-applied>Math.max(0.04,windowRequest[i]*0.25)||windowRequest[i]<0.8*previousExcitation[i]))clearWindow(i);
            // Restarts when the delay grows past the last one by more than max(0.1, 25 percent),
            // for example beyond 0.5 after 0.4.
            if(Double.isFinite(windowRequest[i])&&previousDelay-windowLag[i]>Math.max(0.1,windowLag[i]*0.25))clearWindow(i);
            if(!Double.isFinite(windowRequest[i])){windowRequest[i]=applied;windowSpeed[i]=speed;windowDelay[i]=previousDelay;}
            windowLag[i]=previousDelay;
            windowRequest[i]=Math.min(windowRequest[i],applied); sampling[i]=true; seconds[i]+=dt;
            windowReason[i]=seconds[i] <= windowDelay[i] ? "executed_actuator_settling" : "collecting_response";
            // Ignore the response until the actuator delay has elapsed
            if(seconds[i]<=windowDelay[i]) continue;
            // First-order low-pass of the measured response (0.25 s time constant)
            double value=Math.max(0,sign*measured); filtered[i]+=(value-filtered[i])*-Math.expm1(-dt/0.25);
            // Settles once the delay plus one second has passed, with 1e-9 absorbing rounding in
            // the summed dt, and keeps updating on each later sample. In regime the cap rises at
            // most 0.25 per second, so cap 1.0 with filtered 2.0 and dt 0.05 gives 1.0125. A lower
            // bound, a first cap or a regime change replaces the cap at once. sameRegime runs
            // before evidenceAxis and evidenceUp are refreshed.
            if(seconds[i]+1e-9>=windowDelay[i]+1){boolean local=sameRegime(i); double bound=0.9*filtered[i];cap[i]=local&&!(bound<cap[i])?Math.min(bound,cap[i]+0.25*dt):bound;observed[i]=filtered[i];testedRequest[i]=windowRequest[i];evidenceTime[i]=vehicle.physicsTimeSeconds();evidenceSpeed[i]=speed;evidenceAxis[i]=new Vector3d(axis);evidenceUp[i]=new Vector3d(up);windowReason[i]="settled_capacity_response";intervalReason="settled_capacity_response";}
        }
        // This sample, with its request, delay and excitation, becomes the start of the next
        // interval.
        previous=vehicle;previousAxis=axis;previousUp=up;previousRequest=acceptedAxialRequest;previousActive=active;previousDelay=Double.isFinite(responseSeconds)?Math.max(0,responseSeconds):Double.POSITIVE_INFINITY;System.arraycopy(excitation,0,previousExcitation,0,2);if(windowWind==null)windowWind=new Vector3d(windWorld);environmentKey=currentEnvironmentKey;updatePlanning(requested);
    }

    public Snapshot budget(FixedWingAxialDemand requested, FixedWingDemandProbe.Result result,
                           double responseSeconds) {
        // Installs the result as the model, changing excitation, before the snapshot is built.
        model(requested, result); updatePlanning(requested);
        return new Snapshot(evidence(0,requested.acceleration(),result.acceleration()),evidence(1,requested.braking(),result.braking()),responseSeconds);
    }

    private double certifiedPlanning(int i, double request, FixedWingDemandProbe.Direction model) {
        // Example: request 3.0, achieved 2.4 and an in-regime cap of 1.8 give min(3.0, 2.16, 1.8)
        // = 1.8, while an uncertified model gives 0.
        return model.certified()?Math.min(request,Math.min(RESERVE*model.achieved(),sameRegime(i)?cap[i]:Double.POSITIVE_INFINITY)):0;
    }

    /**
     * Falls at once to a lower certified value but climbs at most by the recovery rate times the
     * elapsed time, so published 1.0, certified 2.0, request 2.0 and 0.05 s give 1.025. Steps that
     * are non-finite, negative or longer than 0.25 s count as zero, so no rise happens across a
     * gap.
     */
    private void updatePlanning(FixedWingAxialDemand requested) {
        if(planningModel==null) return;
        double time=previous==null?Double.NaN:previous.physicsTimeSeconds();
        double elapsed=time-planningTime;
        if(!Double.isFinite(elapsed)||elapsed<0||elapsed>0.25) elapsed=0;
        for(int i=0;i<2;i++){
            double request=i==0?requested.acceleration():requested.braking();
            FixedWingDemandProbe.Direction certificate=i==0?planningModel.acceleration():planningModel.braking();
            double current=certifiedPlanning(i,request,certificate);
            double recoveryRate=Math.max(RECOVERY_RATE,request/PLANNING_RECOVERY_SECONDS);
            // missing means the certified model reports no output for this direction; observedZero
            // means an in-regime cap at or below zero confirms it.
            boolean missing=certificate.certified()&&certificate.achieved()<=0&&"no_direction_output".equals(certificate.reason());
            boolean observedZero=sameRegime(i)&&Double.isFinite(cap[i])&&cap[i]<=0;
            double age=time-positivePlanningTime[i];
            // Hold the last published value through a brief loss of direction output
            if(missing&&!observedZero&&Double.isFinite(age)&&age>=0&&age<=0.5)
                continue;
            // Stamped only when positive, so the hold period counts from the last positive value.
            if(current>0)positivePlanningTime[i]=time;
            publishedPlanning[i]=!Double.isFinite(publishedPlanning[i])||current<=publishedPlanning[i]
                ?current:Math.min(current,publishedPlanning[i]+recoveryRate*elapsed);
        }
        // Time advances even for directions skipped by the hold.
        planningTime=time;
    }

    private Evidence evidence(int i, double request, FixedWingDemandProbe.Direction model) {
        // Also bounded by the live certified value, so a fresh drop shows at once even before the
        // published value updates.
        double planning=Math.min(certifiedPlanning(i,request,model),publishedPlanning[i]);
        // Example: request 3.0 with achieved 2.4 sets the bar at 0.9 times 2.4 = 2.16, so a cap of
        // 2.0 is SHORTFALL.
        State state=!model.certified()||model.achieved()<=0 ? State.VERIFYING
            : Double.isFinite(cap[i])&&sameRegime(i) ? (cap[i]<RESERVE*Math.min(request,model.achieved()) ? State.SHORTFALL : State.CONFIRMED)
            : (sampling[i] ? State.SETTLING : State.MODEL);
        Observation observation=observation(i);
        // CONFIRMED already needs an applicable cap, so only evidence older than 5 seconds demotes
        // it here.
        if(state==State.CONFIRMED&&observation.revalidationRequired())state=State.MODEL;
        return new Evidence(request,model.achieved(),observed[i],planning,state,
            observation.revalidationRequired()?"response_revalidation_required":model.reason());
    }

}
