/*
 * Plans flap-angle commands that rate-limited actuators can reach within one control interval, and
 * keeps the candidate whose predicted wrench best serves the force and torque targets. `solve`
 * evaluates the current angles first and sorts the situation into recovery, support shortfall,
 * landing braking, height tracking or stable. It sizes an evaluation cap and an iteration budget
 * from that, then feeds goals, refinement passes and axis probes through a local `Search` that
 * caches evaluations by angle vector and keeps a best plan. Every goal is first clamped by
 * `reachable`, and admissibility against an anchor wrench is checked before any cost comparison.
 * `prefer` and `afterGuards` apply the same limits to choose between two or three evaluations.
 */
package ace.flight.physics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.ToDoubleFunction;

import org.joml.Vector3d;

/**
 * Static helpers only; the private constructor blocks instances.
 */
public final class ReachableFlapPlanning {
	/**
	 * Longest duration any single step may cover, and the duration of the second, look-ahead
	 * sample of each plan.
	 */
	public static final double HORIZON_SECONDS=0.5;
	/**
	 * Evaluation cap used in critical recovery, critical landing braking and critical support
	 * recovery; the next two caps apply on the stable fast path and otherwise.
	 */
	public static final int MAX_EVALUATIONS=64;
	public static final int ORDINARY_EVALUATIONS=32;
	public static final int STABLE_EVALUATIONS=24;
	/**
	 * Iteration limits for the planning work budget, picked the same way as the evaluation caps,
	 * with a larger one for support recovery.
	 */
	public static final int ORDINARY_ITERATIONS=18000;
	public static final int STABLE_ITERATIONS=12000;
	public static final int SUPPORT_RECOVERY_ITERATIONS=36000;
	/**
	 * Prediction and Jacobian-column caps passed with the iteration limit when the budget is
	 * opened.
	 */
	private static final int MAX_PREDICTIONS=65536;
	private static final int MAX_JACOBIAN_COLUMNS=65536;
	/**
	 * Duration of a short unloading step, used for the narrow refinement box and for the
	 * short-step tests on plans.
	 */
	public static final double UNLOADING_STEP_SECONDS=0.05;

	private ReachableFlapPlanning(){}

	/// Selects one unordered actuator pair from the start axis. Phase 0 selects no
	/// pair, so every cycle of phases contains one turn without a fallback pair.
	static int[] supportFallbackPair(int count,int startAxis){
		// With fewer than two actuators no pair exists.
		if(count<2)return null;
		// Computed in long so that count*(count-1) cannot overflow int.
		long pairs=(long)count*(count-1)/2;
		// floorMod keeps the phase in 0..pairs even for a negative startAxis, so there are pairs+1
		// phases.
		long phase=Math.floorMod(startAxis,pairs+1);
		if(phase==0)return null;
		long index=phase-1;
		// Pairs are numbered in lexicographic order, and `before` counts the pairs whose first
		// element is below mid. The search keeps before(left) <= index < before(right), and the
		// starting bounds satisfy this because before(count-1) equals pairs. Example with count 4
		// and startAxis 5: index 4; mid 1 gives 3 <= 4, so left becomes 1; mid 2 gives 5, so right
		// becomes 2; the result is {1, 1+1+(4-3)} = {1,3}.
		int left=0,right=count-1;
		while(left+1<right){
			int mid=(int)(((long)left+right)/2);
			long before=(long)mid*(2L*count-mid-1)/2;
			if(before<=index)left=mid;else right=mid;
		}
		long before=(long)left*(2L*count-left-1)/2;
		return new int[]{left,left+1+(int)(index-before)};
	}

	/// Maximum flap-angle excursion during one control interval. Rates are capped
	/// at twenty-four degrees per second and the duration at the planning horizon.
	public static double step(double ratePerSecond,double durationSeconds){
		// A non-finite or negative rate, or a non-finite or non-positive duration, yields no
		// motion.
		if(!Double.isFinite(ratePerSecond)||ratePerSecond<0||!Double.isFinite(durationSeconds)||durationSeconds<=0)
			return 0;
		// For example, a rate of 30 and a duration of 1.0 give 24*0.5 = 12 degrees, and a rate of
		// 10 over 0.05 s gives 0.5.
		return Math.min(24.0,ratePerSecond)*Math.min(durationSeconds,HORIZON_SECONDS);
	}

	/**
	 * Clamps each target angle first to within one step of the current angle, then to the flap
	 * bounds, so the bounds win even when the current angle lies outside them. Example: target 10,
	 * current 2, rate 20, duration 0.1 gives a step of 2, so the result is 4 before bounds. The
	 * input target is cloned and left unchanged, and all arrays are indexed up to the target
	 * length.
	 */
	public static double[] reachable(double[] target,double[] current,double[] rates,double durationSeconds,double[] lower,double[] upper){
		double[] result=target.clone();
		for(int i=0;i<result.length;i++){
			double step=step(rates[i],durationSeconds);
			result[i]=Math.max(lower[i],Math.min(upper[i],Math.max(current[i]-step,Math.min(current[i]+step,result[i]))));
		}
		return result;
	}

	/// Whether a candidate evaluation should replace the incumbent. The candidate
	/// must stay admissible relative to the envelope anchor before any cost or
	/// effort comparison is made.
	public static boolean prefer(
			JointAerodynamicAllocation.Evaluation candidate,JointAerodynamicAllocation.Evaluation incumbent,
			JointAerodynamicAllocation.Evaluation envelopeIncumbent,double[] force,double[] torque,
			FlapWrenchSafety.Limits limits){
		// Both wrenches are composed against the same force and torque targets, so admissibility
		// and costs compare like with like.
		AllocationResult candidateWrench=FlapWrenchSafety.composed(candidate,force,torque);
		AllocationResult envelopeAnchor=FlapWrenchSafety.composed(envelopeIncumbent,force,torque);
		if(!FlapWrenchSafety.admissible(candidateWrench,envelopeAnchor,limits))return false;
		// While recovery is active on the anchor, only a strict recovery-cost gain of more than
		// 1e-8 counts; effort and tracking are ignored.
		if(limits.recovery()!=null&&limits.recovery().active(envelopeAnchor))
			return limits.recovery().cost(candidateWrench)<limits.recovery().cost(FlapWrenchSafety.composed(incumbent,force,torque))-1e-8;
		if(limits.supportPriority()){
			AllocationResult incumbentWrench=FlapWrenchSafety.composed(incumbent,force,torque);
			// A strict safety improvement is preferred outright.
			if(FlapWrenchSafety.prefer(candidateWrench,incumbentWrench,envelopeAnchor,limits))return true;
			// Otherwise the incumbent must be admissible, both support residuals must be
			// unchanged, and the candidate must need less engine effort.
			if(!FlapWrenchSafety.admissible(incumbentWrench,envelopeAnchor,limits)
				||!TorquePriorityAllocation.preservesSupportPrimary(candidateWrench,incumbentWrench,limits.supportAxis())
				||!TorquePriorityAllocation.preservesSupportPrimary(incumbentWrench,candidateWrench,limits.supportAxis())
				||!(Math.abs(TorquePriorityAllocation.supportSecondaryError(candidateWrench,limits.supportAxis())
					-TorquePriorityAllocation.supportSecondaryError(incumbentWrench,limits.supportAxis()))<=1e-8))return false;
			// The effort margin is relative: an incumbent effort of 500 needs the candidate to be
			// lower by more than 5e-4.
			double tolerance=1e-6*Math.max(1.0,incumbent.engineEffort());
			return candidate.engineEffort()<incumbent.engineEffort()-tolerance;
		}
		// The effort comparison only applies when both evaluations track within the envelope
		// anchor's tolerances and the incumbent's vertical error is at most 0.01 above the
		// candidate's.
		if(trackingWithin(candidate,envelopeIncumbent,force,torque,limits)&&trackingWithin(incumbent,envelopeIncumbent,force,torque,limits)
			&&verticalWithin(FlapWrenchSafety.composed(incumbent,force,torque),candidateWrench,force,limits)){
			double tolerance=1e-6*Math.max(1.0,incumbent.engineEffort());
			if(candidate.engineEffort()<incumbent.engineEffort()-tolerance)return true;
			// Efforts equal within the tolerance fall through to the score comparison below.
			if(candidate.engineEffort()>incumbent.engineEffort()+tolerance)return false;
		}
		return score(candidate,force,torque)<score(incumbent,force,torque)-1e-8;
	}

	/// Re-checks a guarded command against the actual anchor. When the guarded
	/// command is no longer admissible, or misses the vertical force target, a
	/// freshly planned reachable command may replace it; otherwise the guarded
	/// command, or the anchor when the guarded one is unsafe, is returned.
	public static JointAerodynamicAllocation.Evaluation afterGuards(
			JointAerodynamicAllocation.Evaluation guarded,JointAerodynamicAllocation.Evaluation actual,
			Supplier<JointAerodynamicAllocation.Evaluation> reachable,double[] force,double[] torque,
			FlapWrenchSafety.Limits limits){
		// The actual command is the anchor for every admissibility check in this method.
		AllocationResult actualWrench=FlapWrenchSafety.composed(actual,force,torque);
		// Under support priority without active recovery, the choice is left to
		// TorquePriorityFlapPlanning.select over the actual command, the guarded one when it is
		// admissible, and possibly a fresh one.
		if(limits.supportPriority()&&(limits.recovery()==null||!limits.recovery().active(actualWrench))){
			ArrayList<JointAerodynamicAllocation.Evaluation> candidates=new ArrayList<>();
			candidates.add(actual);
			AllocationResult guardedWrench=FlapWrenchSafety.composed(guarded,force,torque);
			boolean guardedSafe=FlapWrenchSafety.admissible(guardedWrench,actualWrench,limits);
			if(guardedSafe)candidates.add(guarded);
			// The supplier is called only when the guarded command is unsafe or its secondary
			// support error exceeds the actual one by more than 1e-8, so a fresh plan is made only
			// on need.
			if(!guardedSafe||TorquePriorityAllocation.supportSecondaryError(guardedWrench,limits.supportAxis())
				>TorquePriorityAllocation.supportSecondaryError(actualWrench,limits.supportAxis())+1e-8){
				JointAerodynamicAllocation.Evaluation fresh=reachable.get();
				if(fresh!=null&&FlapWrenchSafety.admissible(FlapWrenchSafety.composed(fresh,force,torque),actualWrench,limits))
					candidates.add(fresh);
			}
			return TorquePriorityFlapPlanning.select(candidates,force,torque,angle->0.0,limits.supportAxis(),false);
		}
		AllocationResult guardedWrench=FlapWrenchSafety.composed(guarded,force,torque);
		boolean guardedSafe=FlapWrenchSafety.admissible(guardedWrench,actualWrench,limits);
		// Set when height tracking applies, recovery is not active, and the guarded force misses
		// the target along `up` by more than 0.01.
		boolean guardedVertical=heightTracking(limits,force)&&(limits.recovery()==null||!limits.recovery().active(actualWrench))
			&&Math.abs(new Vector3d(guardedWrench.actualForce()).sub(new Vector3d(force)).dot(limits.up()))>0.01;
		// A safe guarded command that keeps the vertical target is returned without calling the
		// supplier.
		if(guardedSafe&&!guardedVertical)return guarded;
		JointAerodynamicAllocation.Evaluation fresh=reachable.get();
		if(fresh!=null){
			AllocationResult freshWrench=FlapWrenchSafety.composed(fresh,force,torque);
			// A fresh command must be admissible. It replaces a safe guarded one only if that
			// guarded command's vertical error exceeds the fresh one's by more than 0.01 and the
			// fresh score is lower by more than 1e-8.
			if(FlapWrenchSafety.admissible(freshWrench,actualWrench,limits)
				&&(!guardedSafe||(!verticalWithin(guardedWrench,freshWrench,force,limits)
					&&score(fresh,force,torque)<score(guarded,force,torque)-1e-8)))return fresh;
		}
		// With no usable fresh command, the actual anchor stands in for an unsafe guarded one.
		return guardedSafe?guarded:actual;
	}

	/**
	 * Tracking error plus squared opposition of the composed wrench; lower is better.
	 */
	private static double score(JointAerodynamicAllocation.Evaluation evaluation,double[] force,double[] torque){
		double opposition=FlapWrenchSafety.opposition(FlapWrenchSafety.composed(evaluation,force,torque));
		return evaluation.error()+opposition*opposition;
	}

	/**
	 * The candidate passes if its vertical error is within 0.01 of the anchor's and its force,
	 * torque and opposition are no worse than the anchor's by more than set margins. For a force
	 * norm of 5000 the force margin is max(1, 5) = 5, and for a torque norm of 20 the torque
	 * margin is max(0.05, 0.02) = 0.05.
	 */
	private static boolean trackingWithin(JointAerodynamicAllocation.Evaluation candidate,JointAerodynamicAllocation.Evaluation anchor,
			double[] force,double[] torque,FlapWrenchSafety.Limits limits){
		AllocationResult a=FlapWrenchSafety.composed(candidate,force,torque);
		AllocationResult b=FlapWrenchSafety.composed(anchor,force,torque);
		if(!verticalWithin(a,b,force,limits))return false;
		return AllocationPriority.error(a.actualForce(),force)
				<=AllocationPriority.error(b.actualForce(),force)+Math.max(1,0.001*norm(force))+1e-8&&
				AllocationPriority.error(a.actualTorque(),torque)
				<=AllocationPriority.error(b.actualTorque(),torque)+Math.max(0.05,0.001*norm(torque))+1e-8&&
				FlapWrenchSafety.opposition(a)<=FlapWrenchSafety.opposition(b)+1e-8;
	}

	private static boolean verticalWithin(AllocationResult candidate,AllocationResult anchor,double[] force,FlapWrenchSafety.Limits limits){
		// Without height tracking, any vertical error is accepted.
		if(!heightTracking(limits,force))return true;
		double candidateVertical=new Vector3d(candidate.actualForce()).sub(new Vector3d(force)).dot(limits.up());
		double anchorVertical=new Vector3d(anchor.actualForce()).sub(new Vector3d(force)).dot(limits.up());
		// The candidate's vertical force error may exceed the anchor's by at most 0.01.
		return Math.abs(candidateVertical)<=Math.abs(anchorVertical)+0.01;
	}

	private static boolean heightTracking(FlapWrenchSafety.Limits limits,double[] force){
		// Height tracking applies off the ground roll, with an up vector of squared length above
		// 0.5 (a zero vector turns it off), and when the net forward force target is not below
		// -0.05.
		return !limits.groundRoll()&&limits.up().lengthSquared()>0.5&&limits.netForward(force)>=-0.05;
	}

	/**
	 * Euclidean norm; an empty array gives 0.
	 */
	private static double norm(double[] value){
		double result=0;
		for(double item:value)result+=item*item;
		return Math.sqrt(result);
	}

	public static JointAerodynamicAllocation.Result solve(
			double[] forceTarget,double[] torqueTarget,double[] current,
			double[] preferred,double[] lower,double[] upper,double[] rates,
			double durationSeconds,boolean[] active,
			Function<double[],SymmetricSailFlapAllocation.Wrench> predictor,
			JointAerodynamicAllocation.ActuatorSolver actuators,
			FlapWrenchSafety.Limits limits,int startAxis){
		// Defaults to no landing-roll braking.
		return solve(forceTarget,torqueTarget,current,preferred,lower,upper,rates,
				durationSeconds,active,predictor,actuators,limits,startAxis,false);
	}

	public static JointAerodynamicAllocation.Result solve(
			double[] forceTarget,double[] torqueTarget,double[] current,
			double[] preferred,double[] lower,double[] upper,double[] rates,
			double durationSeconds,boolean[] active,
			Function<double[],SymmetricSailFlapAllocation.Wrench> predictor,
			JointAerodynamicAllocation.ActuatorSolver actuators,
			FlapWrenchSafety.Limits limits,int startAxis,
			boolean landingRollBraking){
		// Defaults to no coordinated shortfall search.
		return solve(forceTarget,torqueTarget,current,preferred,lower,upper,rates,
			durationSeconds,active,predictor,actuators,limits,startAxis,landingRollBraking,false);
	}

	public static JointAerodynamicAllocation.Result solve(
			double[] forceTarget,double[] torqueTarget,double[] current,
			double[] preferred,double[] lower,double[] upper,double[] rates,
			double durationSeconds,boolean[] active,
			Function<double[],SymmetricSailFlapAllocation.Wrench> predictor,
			JointAerodynamicAllocation.ActuatorSolver actuators,
			FlapWrenchSafety.Limits limits,int startAxis,
			boolean landingRollBraking,boolean coordinatedShortfall){
		int count=current.length;
		// Only the lengths of the bound and rate arrays are checked against current; non-finite
		// rates pass and `step` treats them as zero motion.
		if(preferred.length!=count||lower.length!=count||upper.length!=count||rates.length!=count)throw new IllegalArgumentException("Flap bounds size");
		for(int i=0;i<count;i++)if(!Double.isFinite(current[i])||!Double.isFinite(lower[i])||!Double.isFinite(upper[i])||lower[i]>upper[i])throw new IllegalArgumentException("Flap bounds");
		JointAerodynamicAllocation.Evaluation initial;
		// The anchor evaluation runs under a budget suspension and before this solve opens its own
		// budget, so the search always has an initial evaluation to fall back on.
		try(PlanningWorkBudget.Suspension ignored=PlanningWorkBudget.suspend()){
			initial=JointAerodynamicAllocation.evaluate(forceTarget,torqueTarget,current.clone(),active,predictor,actuators);
		}
		AllocationResult initialWrench=FlapWrenchSafety.composed(initial,forceTarget,torqueTarget);
		// Recovery mode is decided once, from the initial wrench, and fixes the scoring for the
		// whole search.
		boolean criticalRecovery=limits.recovery()!=null&&limits.recovery().active(initialWrench);
		// Landing braking that the initial allocation fails to deliver: the achieved
		// forward force stays above the commanded backward force by more than the
		// tolerance.
		boolean criticalLandingBrake=landingRollBraking&&limits.netForward(forceTarget)<-0.05&&limits.netForward(initialWrench.actualForce())
				>limits.netForward(forceTarget)+Math.max(1.0,limits.weight()*0.01);
		// A support shortfall exceeds max(1, 1% of weight) along the support axis. With weight
		// 2000, the force must fall more than 20 short.
		boolean criticalSupportRecovery=limits.supportPriority()&&
			new Vector3d(forceTarget).sub(new Vector3d(initialWrench.actualForce())).dot(limits.supportAxis())>
			Math.max(1.0,limits.weight()*0.01);
		// Height tracking is critical only without support priority, when the achieved force falls
		// below the target along `up` by more than max(1, 0.1% of the force norm).
		boolean criticalHeightTracking=!limits.supportPriority()
			&&heightTracking(limits,forceTarget)&&new Vector3d(forceTarget)
				.sub(new Vector3d(initialWrench.actualForce())).dot(limits.up())>
			Math.max(1.0,0.001*norm(forceTarget));
		// Exploration mode: recovery, a support shortfall, or an initial wrench that
		// needs correction.
		boolean criticalSearch=criticalRecovery||criticalSupportRecovery||
			FlapWrenchSafety.needsCorrection(initialWrench);
		// The fast path needs no critical condition and an initial allocation already within the
		// force and torque tolerances used by trackingWithin.
		boolean stableFastPath=!criticalSearch&&!criticalLandingBrake
			&&AllocationPriority.error(initialWrench.actualForce(),forceTarget)
				<=Math.max(1.0,0.001*norm(forceTarget))
			&&AllocationPriority.error(initialWrench.actualTorque(),torqueTarget)
				<=Math.max(0.05,0.001*norm(torqueTarget));
		// For example, a stable initial allocation limits the search to 24 evaluations, including
		// the initial one.
		int candidateLimit=criticalRecovery||criticalLandingBrake||criticalSupportRecovery
			?MAX_EVALUATIONS:stableFastPath?STABLE_EVALUATIONS:ORDINARY_EVALUATIONS;
		// Refinement passes, and the evaluations held back from the first refinement
		// for the later probes.
		int criticalRefinementPasses=criticalSupportRecovery?3:stableFastPath?1:2;
		// No reserve while exploring. With critical braking, a count of 6 reserves max(20, 16) =
		// 20 and a count of 12 reserves max(20, 24) = 24; otherwise 8 are reserved.
		int refinementReserve=criticalSearch?0:criticalLandingBrake
			?Math.max(20,2*Math.min(count,10)+4):8;
		// Evaluation cache keyed by the printed angle vector; its size counts the distinct
		// evaluations made, including the initial one.
		Map<String,JointAerodynamicAllocation.Evaluation> results=new LinkedHashMap<>();
		results.put(Arrays.toString(current),initial);
		Function<double[],JointAerodynamicAllocation.Evaluation> evaluate=target->{
			String key=Arrays.toString(target);
			// A repeated target is served from the cache and uses no slot of the cap.
			if(results.containsKey(key))return results.get(key);
			// Once the cap is reached, new targets yield null, which callers treat as unavailable.
			if(results.size()>=candidateLimit)return null;
			JointAerodynamicAllocation.Evaluation result=JointAerodynamicAllocation.evaluate(forceTarget,torqueTarget,target,active,predictor,actuators);
			results.put(key,result);
			return result;
		};
			// Plan cost uses the recovery cost during recovery and the tracking-plus-opposition
			// score otherwise.
			ToDoubleFunction<JointAerodynamicAllocation.Evaluation> score=item->criticalRecovery?limits.recovery().cost(FlapWrenchSafety.composed(item,forceTarget,torqueTarget)):
					score(item,forceTarget,torqueTarget);
			// Residual for refinement: the recovery residual during recovery, otherwise
			// the weighted tracking residual relative to the initial wrench.
			Function<JointAerodynamicAllocation.Evaluation,double[]> residual=criticalRecovery
				?item->limits.recovery().residual(FlapWrenchSafety.composed(item,forceTarget,torqueTarget))
				:item->trackingResidual(item,initialWrench,forceTarget,torqueTarget,100);
			// Squared norm of the refinement residual.
			ToDoubleFunction<JointAerodynamicAllocation.Evaluation> explorationCost=item->{
				double total=0;
				for(double value:residual.apply(item))total+=value*value;
				return total;
			};
		// A plan pairs the command-interval sample with the horizon sample; cost and effort weight
		// the second at 0.35.
		record Plan(JointAerodynamicAllocation.Evaluation first,JointAerodynamicAllocation.Evaluation second,double cost,double effort){}
		// Holds every plan and the current best evaluation; each add re-runs selection over all
		// plans, so best can move back to an earlier plan.
		final class Search{
			JointAerodynamicAllocation.Evaluation best=initial;
			final List<Plan> plans=new ArrayList<>();

			Search(){
				// Seeding with the initial evaluation gives selection a plan to fall back on.
				add(initial,initial);
			}

			void add(JointAerodynamicAllocation.Evaluation first,JointAerodynamicAllocation.Evaluation second){
				double firstScore=score.applyAsDouble(first),secondScore=score.applyAsDouble(second);
				// For example, scores 2 and 4 give a plan cost of 2 + 0.35*4 = 3.4.
				double pairScore=firstScore+0.35*secondScore;
				// A plan with a non-finite cost is never stored.
				if(!Double.isFinite(pairScore))return;
				plans.add(new Plan(first,second,pairScore,first.engineEffort()+0.35*second.engineEffort()));
				// Under support priority, plans that need more than a short unloading step
				// while matching the initial support residuals are dropped before selection.
				if(limits.supportPriority()&&!criticalRecovery){
					ArrayList<JointAerodynamicAllocation.Evaluation> supportPlans=new ArrayList<>();
					for(Plan plan:plans){
						boolean reachableStep=true;
						for(int i=0;i<count;i++)reachableStep&=!(Math.abs(plan.first.flaps().targetAnglesDeg()[i]-current[i])
							>step(rates[i],Math.min(durationSeconds,UNLOADING_STEP_SECONDS))+1e-8);
						AllocationResult wrench=FlapWrenchSafety.composed(plan.first,forceTarget,torqueTarget);
						boolean equivalent=TorquePriorityAllocation.preservesSupportPrimary(wrench,initialWrench,limits.supportAxis())
							&&TorquePriorityAllocation.preservesSupportPrimary(initialWrench,wrench,limits.supportAxis())
							&&Math.abs(TorquePriorityAllocation.supportSecondaryError(wrench,limits.supportAxis())
								-TorquePriorityAllocation.supportSecondaryError(initialWrench,limits.supportAxis()))<1e-8;
						if(!reachableStep&&equivalent)continue;
						supportPlans.add(plan.first);
					}
					// If every plan is dropped, the initial evaluation remains a choice.
					if(supportPlans.isEmpty())supportPlans.add(initial);
					best=TorquePriorityFlapPlanning.select(supportPlans,forceTarget,torqueTarget,
						angle->0.0,limits.supportAxis(),false);
					return;
				}
				// Lowest-cost plan, used as the tracking reference for the effort-based choice.
				Plan incumbent=plans.stream().min(Comparator.comparingDouble(Plan::cost)).orElseThrow();
				Plan chosen=incumbent;
				// During recovery the lowest-cost plan wins. Otherwise the least-effort
				// plan whose tracking stays within that of the lowest-cost plan is chosen.
				if(!criticalRecovery){
					chosen=null;
					for(Plan candidate:plans){
						if(!trackingWithin(candidate.first,incumbent.first,forceTarget,torqueTarget,limits)) continue;
						if(!trackingWithin(candidate.second,incumbent.second,forceTarget,torqueTarget,limits)) continue;
						boolean shortStep=true;
						for(int i=0;i<count;i++)shortStep&=!(Math.abs(candidate.first.flaps().targetAnglesDeg()[i]-current[i])
								>step(rates[i],Math.min(durationSeconds,UNLOADING_STEP_SECONDS))+1e-8);
						// A longer step is skipped when the initial allocation already tracks
						// within both of its samples.
						if(!shortStep&&ReachableFlapPlanning.trackingWithin(initial,candidate.first,forceTarget,torqueTarget,limits)
							&&ReachableFlapPlanning.trackingWithin(initial,candidate.second,forceTarget,torqueTarget,limits))continue;
						// Lower effort wins; efforts within the relative tolerance are decided by
						// the lower cost.
						double candidateEffort=candidate.effort,chosenEffort=chosen==null?0:chosen.effort;
						double tolerance=1e-6*Math.max(1,chosenEffort);
						if(chosen==null||candidateEffort<chosenEffort-tolerance||
							(Math.abs(candidateEffort-chosenEffort)<=tolerance&&candidate.cost<chosen.cost))chosen=candidate;
					}
					// If no plan passes the filters, the lowest-cost plan is kept.
					if(chosen==null)chosen=incumbent;
				}
				best=chosen.first;
			}

			boolean refined(JointAerodynamicAllocation.Evaluation candidate,JointAerodynamicAllocation.Evaluation incumbent){
				if(!FlapWrenchSafety.admissible(FlapWrenchSafety.composed(candidate,forceTarget,torqueTarget),initialWrench,limits))return false;
				// An admissible refinement is added as a plan and counts as accepted when
				// it becomes the best one.
				add(candidate,candidate);
				// Identity check: the candidate counts only if this very evaluation became best.
				return best==candidate;
			}

			/**
			 * Uses the full command duration for the first sample.
			 */
			void goal(double[] goal){goal(goal,durationSeconds);}

			void goal(double[] goal,double commandDuration){
				// The first sample is reachable within commandDuration; the second is reachable
				// within the horizon, from the same current angles.
				double[] first=ReachableFlapPlanning.reachable(goal,current,rates,commandDuration,lower,upper);
				JointAerodynamicAllocation.Evaluation firstResult=evaluate.apply(first);
				// An unavailable or inadmissible first sample adds nothing.
				if(firstResult==null||!FlapWrenchSafety.admissible(FlapWrenchSafety.composed(firstResult,forceTarget,torqueTarget),initialWrench,limits))return;
				JointAerodynamicAllocation.Evaluation second=evaluate.apply(reachable(goal,current,rates,HORIZON_SECONDS,lower,upper));
				// An unusable horizon sample is replaced by the first sample, so the plan still
				// gets a cost.
				if(second==null||!FlapWrenchSafety.admissible(FlapWrenchSafety.composed(second,forceTarget,torqueTarget),initialWrench,limits))second=firstResult;
				add(firstResult,second);
			}
		}
		// Construction already adds the initial plan and sets best to the initial evaluation.
		Search search=new Search();
		CoordinatedFlapSearch coordinated=null;
		// The coordinated search runs only for a support-priority shortfall request without
		// recovery, braking or a critical support shortfall, and with at least two flaps.
		if(coordinatedShortfall&&limits.supportPriority()&&!criticalRecovery&&!landingRollBraking
			&&!criticalSupportRecovery&&count>=2){
			Vector3d axis=limits.supportAxis();
			double[] anchorResidual=TorquePriorityAllocation.supportResidual(initialWrench,axis);
			Vector3d forward=limits.forward();
			// Roll error: the angular part of the support residual (entries 3 to 5) projected on
			// the forward axis.
			double anchorRollAngular=Math.abs(forward.dot(anchorResidual[3],anchorResidual[4],anchorResidual[5]));
			coordinated=new CoordinatedFlapSearch(target->TorquePriorityAllocation.supportResidual(
				FlapWrenchSafety.composed(target,forceTarget,torqueTarget),axis),anchorResidual,(candidate,incumbent)->{
				AllocationResult composed=FlapWrenchSafety.composed(candidate,forceTarget,torqueTarget);
				double[] error=TorquePriorityAllocation.supportResidual(composed,axis);
				double rollAngular=Math.abs(forward.dot(error[3],error[4],error[5]));
				// A trial must reduce the roll error about the forward axis without
				// worsening the primary support residual.
				return rollAngular<anchorRollAngular-1e-8
					&&Math.abs(error[0])<=Math.abs(anchorResidual[0])+1e-8
					&&search.refined(candidate,incumbent);
			});
		}
		// A fallback pair is probed only in critical support recovery, and phase 0 yields none.
		int[] supportFallbackPair=criticalSupportRecovery?supportFallbackPair(count,startAxis)
			:null;
		int iterationLimit=criticalSupportRecovery?SUPPORT_RECOVERY_ITERATIONS:
			stableFastPath?STABLE_ITERATIONS:ORDINARY_ITERATIONS;
		// The budget is closed by the try; if it runs out, Exhausted ends the search early and the
		// best plan found so far stands.
		PlanningWorkBudget budget=PlanningWorkBudget.open(iterationLimit,MAX_PREDICTIONS,MAX_JACOBIAN_COLUMNS);
		try(budget){
			search.goal(preferred);
			// Outside recovery, all-zero angles are tried as a short unloading goal.
			if(!criticalRecovery)search.goal(new double[count],Math.min(durationSeconds,UNLOADING_STEP_SECONDS));
			// When height tracking is critical, every flap is shifted the same way by a full
			// horizon step, then cut back to an unloading step by the goal's clamp.
			if(criticalHeightTracking&&!criticalRecovery)for(int sign:new int[]{-1,1}){
				double[] vertical=current.clone();
				for(int i=0;i<count;i++)vertical[i]+=sign*step(rates[i],HORIZON_SECONDS);
				search.goal(vertical,Math.min(durationSeconds,UNLOADING_STEP_SECONDS));
			}
			// Reachable box for one command interval, and the narrower box for a short
			// unloading step.
			double[] low=new double[count],high=new double[count],unloadLow=new double[count],unloadHigh=new double[count];
			for(int i=0;i<count;i++){
				// For example, rate 20 and duration 0.1 give a full step of 2 and an unloading
				// step of 1 around the current angle, both cut to the bounds.
				double fullStep=step(rates[i],durationSeconds);
				low[i]=Math.max(lower[i],current[i]-fullStep);
				high[i]=Math.min(upper[i],current[i]+fullStep);
				double unloadStep=step(rates[i],Math.min(durationSeconds,UNLOADING_STEP_SECONDS));
				unloadLow[i]=Math.max(lower[i],current[i]-unloadStep);
				unloadHigh[i]=Math.min(upper[i],current[i]+unloadStep);
			}
			// Probe the support fallback pair in all four sign combinations before
			// refinement.
			if(supportFallbackPair!=null)for(int cycle=0;cycle<4&&results.size()<candidateLimit-1;cycle++){
				int first=supportFallbackPair[0],second=supportFallbackPair[1];
				double[] target=current.clone();
				// Bit 0 of the cycle sets the first flap's sign and bit 1 the second's: cycles 0
				// to 3 give (-,-), (+,-), (-,+), (+,+).
				target[first]+=((cycle&1)==0?-1:1)*step(rates[first],HORIZON_SECONDS);
				target[second]+=((cycle&2)==0?-1:1)*step(rates[second],HORIZON_SECONDS);
				search.goal(reachable(target,current,rates,HORIZON_SECONDS,lower,upper));
			}
			// The evaluator returns null once taking one more would cut into refinementReserve,
			// which keeps slots for the probes after refinement. Effort guidance is passed only
			// outside exploration, and the residual only during it.
			FlapAngleRefinement.refine(search.best,low,high,startAxis,
				target->results.size()<candidateLimit-refinementReserve?evaluate.apply(target):null,
				(candidate,incumbent)->{
				boolean improved=search.refined(candidate,incumbent);
				// While exploring, acceptance follows the residual cost rather than the
				// plan selection.
				return criticalSearch?explorationCost.applyAsDouble(candidate)
					<explorationCost.applyAsDouble(incumbent)-1e-8:improved;
			},forceTarget,torqueTarget,criticalSearch?null:
				JointAerodynamicAllocation.Evaluation::engineEffort,unloadLow,unloadHigh,criticalSearch?residual:null,criticalRefinementPasses,coordinated);
			// The braking pass uses the uncapped evaluator, so it may use the reserved slots, and
			// it caps torque weights at 10 instead of 100.
			if(criticalLandingBrake&&!criticalSearch){
				// Second refinement driven by a tracking residual with a lower torque
				// weight cap.
				Function<JointAerodynamicAllocation.Evaluation,double[]> braking=item->trackingResidual(
					item,initialWrench,forceTarget,torqueTarget,10);
				ToDoubleFunction<JointAerodynamicAllocation.Evaluation> brakingCost=item->{
					double total=0;
					for(double value:braking.apply(item))total+=value*value;
					return total;
				};
				FlapAngleRefinement.refine(search.best,low,high,startAxis,evaluate,(candidate,incumbent)->{
					// Each candidate is still offered as a plan, but acceptance within this pass
					// follows the braking cost alone.
					search.refined(candidate,incumbent);
					return brakingCost.applyAsDouble(candidate)<brakingCost.applyAsDouble(incumbent)-1e-8;
				},forceTarget,torqueTarget,null,unloadLow,unloadHigh,braking,3);
			}
			// Collects the better single-axis moves into one combined goal.
			double[] coordinate=current.clone();
			// Probe each axis alone in both directions and collect the better
			// single-axis moves into one combined goal.
			for(int j=0;j<count&&results.size()<candidateLimit-8;j++){
				int selected=Math.floorMod(startAxis+j,count);
				// Each axis is compared against the initial score, so an axis changes in the
				// combined goal only if one of its moves beats the initial allocation.
				double bestAxisCost=score.applyAsDouble(initial);
				for(int sign:new int[]{-1,1}){
					double[] target=current.clone();
					// Only the flap bounds are applied here; goal adds the rate clamp for both
					// samples.
					target[selected]=Math.max(lower[selected],Math.min(upper[selected],current[selected]+sign*step(rates[selected],HORIZON_SECONDS)));
					JointAerodynamicAllocation.Evaluation item=evaluate.apply(target);
					// The +1 move replaces the -1 move only if it scores lower still.
					if(item!=null&&score.applyAsDouble(item)<bestAxisCost){
						bestAxisCost=score.applyAsDouble(item);
						coordinate[selected]=target[selected];
					}
					// Every probe also becomes a plan, whether or not it improved the score.
					search.goal(target);
				}
			}
			// Try the combined move, then every axis pair with all four sign
			// combinations.
			search.goal(coordinate);
			// Pairs are taken in rotated order with all four sign combinations, and each target is
			// clamped to the horizon step before its goal.
			for(int i=0;i<count&&results.size()<candidateLimit-1;i++)for(int j=i+1;j<count&&results.size()<candidateLimit-1;j++)
					for(int cycle=0;cycle<4&&results.size()<candidateLimit-1;cycle++){
					int first=Math.floorMod(startAxis+i,count),second=Math.floorMod(startAxis+j,count);
					double[] target=current.clone();
					target[first]+=((cycle&1)==0?-1:1)*step(rates[first],HORIZON_SECONDS);
					target[second]+=((cycle&2)==0?-1:1)*step(rates[second],HORIZON_SECONDS);
					search.goal(reachable(target,current,rates,HORIZON_SECONDS,lower,upper));
				}
			}
			catch(PlanningWorkBudget.Exhausted ignored){
			}finally{
				JointSolveSnapshot.put("flapCandidateLimit",candidateLimit);
				JointSolveSnapshot.put("flapRefinementPasses",criticalRefinementPasses);
				JointSolveSnapshot.put("flapCriticalBrakingSearch",criticalLandingBrake);
				JointSolveSnapshot.put("flapCriticalSupportSearch",criticalSupportRecovery);
				JointSolveSnapshot.put("flapSupportFallbackPair",supportFallbackPair);
				JointSolveSnapshot.put("flapCoordinatedLevelingTrials",coordinated==null?0:coordinated.trials());
				JointSolveSnapshot.put("flapPlanningWorkBudget",budget.counters());
			}
		JointAerodynamicAllocation.Evaluation best=search.best;
		// The result reports the initial and best errors and efforts, with the number of distinct
		// evaluations made, including the initial one.
		return new JointAerodynamicAllocation.Result(best.flaps(),best.actuators(),initial.error(),best.error(),1,results.size(),initial.engineEffort(),best.engineEffort());
	}

	/**
	 * Builds six entries: the three unweighted force errors, then the three torque errors, each
	 * scaled by its axis weight.
	 */
	private static double[] trackingResidual(JointAerodynamicAllocation.Evaluation evaluation,AllocationResult initial,
			double[] force,double[] torque,double maximumWeight){
		AllocationResult wrench=FlapWrenchSafety.composed(evaluation,force,torque);
		double[] residual=new double[6];
		for(int i=0;i<3;i++){
			residual[i]=wrench.actualForce()[i]-force[i];
			// Torque errors are weighted more, up to maximumWeight, on axes the initial
			// wrench already tracks closely.
			double scale=0.05+0.01*Math.abs(torque[i]);
			// Example: torque target (100,0,0) with no initial x error gives 100/max(1,1.05) =
			// 95.2 under a cap of 100, or 10 under a cap of 10. On the y axis, an initial error of
			// 0.5 gives 100/max(1,0.55) = 100.
			double weight=Math.max(1,Math.min(maximumWeight,
					norm(torque)/Math.max(1,Math.abs(initial.actualTorque()[i]-torque[i])+scale)));
			residual[i+3]=(wrench.actualTorque()[i]-torque[i])*weight;
		}
		return residual;
	}

}
