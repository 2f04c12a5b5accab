/*
 * Builds NavigationTrajectoryInput records that describe a previewed flight path as an ordered
 * list of sections (lines, polylines, arcs, full circles) plus a list of reasons, without
 * duplicates, explaining why the preview is partial or empty. A caller makes a Builder for one
 * identity and mode, calls sample first to check the vehicle snapshot against that identity,
 * appends sections, and finishes with build. directFlyTo is the simplest caller and emits one
 * straight line from the vehicle to the profile target. takeoff appends a ground roll and a
 * stepped climb, and returns where its path ends so later sections can continue from that point.
 */
package ace.flight.navigation;

import ace.flight.navigation.trajectory.NavigationTrajectoryInput;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.OptionalDouble;

import org.joml.Vector3d;

public final class NavigationTrajectoryCapture {
    private NavigationTrajectoryCapture() {
    }

    /**
     * Checks run in a fixed order: snapshot usability, then mode support, then target dimension.
     * Each early exit still goes through build, so the result carries the reason recorded at that
     * step and has no sections.
     */
    public static NavigationTrajectoryInput directFlyTo(
            NavigationTrajectoryInput.Identity identity,
            NavigationProfileDefinition definition,
            NavigationVehicleStateSnapshot vehicle
    ) {
        Builder builder = new Builder(identity, NavigationTrajectoryInput.Mode.DIRECT);
        if (!builder.sample(vehicle)) return builder.build();
        if (!definition.isDirectFlyToV1()) return builder.reason(
                NavigationTrajectoryInput.Reason.UNSUPPORTED_MODE).build();
        // The target's dimension is compared by its string form against the identity's dimension
        // string.
        if (!definition.target().dimension().toString().equals(identity.dimension())) return builder.reason(
                NavigationTrajectoryInput.Reason.DIMENSION_MISMATCH).build();
        NavigationProfileDefinition.Target target = definition.target();
        builder.line(NavigationTrajectoryInput.Phase.DIRECT,
                NavigationTrajectoryInput.Source.NOMINAL_PREVIEW, position(vehicle),
                new Vector3d(target.x(), target.y(), target.z()), Double.NaN);
        return builder.build();
    }

    static Vector3d position(NavigationVehicleStateSnapshot vehicle) {
        return new Vector3d(vehicle.positionX(), vehicle.positionY(),
                vehicle.positionZ());
    }

    /**
     * Converts a JOML vector into the immutable Position record that the sections store.
     */
    static NavigationTrajectoryInput.Position point(Vector3d value) {
        return new NavigationTrajectoryInput.Position(value.x, value.y, value.z);
    }

    /**
     * Mutable accumulator; sections and reasons keep insertion order, and build hands both lists
     * to the result.
     */
    static final class Builder {
        final NavigationTrajectoryInput.Identity identity;

        final NavigationTrajectoryInput.Mode mode;

        final List<NavigationTrajectoryInput.Section> sections = new ArrayList<>();

        final List<NavigationTrajectoryInput.Reason> reasons = new ArrayList<>();

        Builder(NavigationTrajectoryInput.Identity identity,
                NavigationTrajectoryInput.Mode mode) {
            // The identity must be non-null because sample reads from it; mode is not checked.
            this.identity = Objects.requireNonNull(identity);
            this.mode = mode;
        }

        // Returns false (with a reason recorded) when the sample cannot be used; throws if it
        // does not belong to this identity.
        boolean sample(NavigationVehicleStateSnapshot vehicle) {
            if (!vehicle.available()) {
                reason(NavigationTrajectoryInput.Reason.SAMPLE_UNAVAILABLE);
                return false;
            }
            if (!identity.dimension().equals(vehicle.dimensionId())) {
                reason(NavigationTrajectoryInput.Reason.DIMENSION_MISMATCH);
                return false;
            }
            // Timestamps must match exactly; Double.compare treats NaN as equal to NaN but
            // separates -0.0 from 0.0. A mismatch throws instead of being recorded as a reason.
            if (identity.sampledNanos() != vehicle.sampledNanos()
                    || Double.compare(identity.physicsSeconds(), vehicle.physicsTimeSeconds())
                    != 0) throw new IllegalArgumentException("trajectory_identity_sample_mismatch");
            return true;
        }

        Builder reason(NavigationTrajectoryInput.Reason reason) {
            // Records a reason only on its first occurrence, so repeated failures leave one entry
            // and keep the first-seen order.
            if (!reasons.contains(reason)) reasons.add(reason);
            return this;
        }

        /**
         * Rewrites every section from index first to the end, keeping phase, curve, speed and loop
         * but forcing the source to NOMINAL_PREVIEW; a first past the end changes nothing.
         */
        void nominalizeFrom(int first) {
            for (int i = first; i < sections.size(); i++) {
                NavigationTrajectoryInput.Section section = sections.get(i);
                sections.set(i, new NavigationTrajectoryInput.Section(
                        section.phase(), NavigationTrajectoryInput.Source.NOMINAL_PREVIEW,
                        section.curve(), section.referenceSpeed(), section.loop()));
            }
        }

        void add(NavigationTrajectoryInput.Phase phase,
                NavigationTrajectoryInput.Source source,
                NavigationTrajectoryInput.Curve curve, double speed, boolean loop) {
            // NaN, infinite or negative speeds become an empty reference speed, which is how
            // callers say "no speed"; for example -1 gives empty, while 0 gives of(0).
            sections.add(new NavigationTrajectoryInput.Section(phase, source, curve,
                    Double.isFinite(speed) && speed >= 0.0 ? OptionalDouble.of(speed)
                            : OptionalDouble.empty(), loop));
        }

        void line(NavigationTrajectoryInput.Phase phase,
                NavigationTrajectoryInput.Source source, Vector3d start,
                Vector3d end, double speed) {
            add(phase, source, new NavigationTrajectoryInput.Line(point(start),
                    point(end)), speed, false);
        }

        void polyline(NavigationTrajectoryInput.Phase phase,
                NavigationTrajectoryInput.Source source,
                List<NavigationTrajectoryInput.Position> points, double speed) {
            // An empty point list adds nothing. The list is handed over as given, and takeoff
            // starts a new list after each handover rather than clearing the old one.
            if (!points.isEmpty()) add(phase, source,
                    new NavigationTrajectoryInput.Polyline(points), speed, false);
        }

        Vector3d end() {
            // getLast throws when no section has been added yet, so callers need at least one
            // section before asking for the end.
            NavigationTrajectoryInput.Position end = sections.getLast().curve()
                    .end();
            return new Vector3d(end.x(), end.y(), end.z());
        }

        void connector(Vector3d start, Vector3d end, double speed) {
            // Squared threshold 1e-12 means points closer than 1e-6 apart produce no zero-length
            // CONNECT line.
            if (start.distanceSquared(end) > 1.0e-12) line(
                    NavigationTrajectoryInput.Phase.CONNECT,
                    NavigationTrajectoryInput.Source.NOMINAL_PREVIEW, start,
                    end, speed);
        }

        // Horizontal arc around center ending at end, sweeping the remaining angle in the given sense.
        void arcTo(NavigationTrajectoryInput.Phase phase,
                NavigationTrajectoryInput.Source source, Vector3d center,
                Vector3d end, int sense, double remaining, double speed) {
            // A remaining angle that is zero, tiny or negative adds no arc.
            if (remaining <= 1.0e-8) return;
            Vector3d radial = new Vector3d(end).sub(center);
            // Flattening the radial keeps the arc in the horizontal plane at the center's height,
            // whatever the end's height is.
            radial.y = 0;
            // Rotating the end radial by sense·remaining gives the start radial; the stored sweep
            // of −sense·remaining turns it back onto the end.
            radial.rotateY(sense * remaining);
            add(phase, source, new NavigationTrajectoryInput.Arc(point(center),
                    point(radial),
                    new NavigationTrajectoryInput.Position(0, 1, 0),
                    -sense * remaining), speed, false);
        }

        void circle(Vector3d current, Vector3d center, Vector3d normal,
                double radius, boolean clockwise, double speed,
                NavigationTrajectoryInput.Source source) {
            Vector3d unitNormal = new Vector3d(normal).normalize();
            Vector3d radial = new Vector3d(current).sub(center);
            // Removes the radial's component along the normal, projecting it onto the orbit plane.
            radial.fma(-radial.dot(unitNormal), unitNormal);
            // Fall back to an arbitrary in-plane radial when current lies on the axis.
            if (radial.lengthSquared() < 1.0e-12) {
                radial.set(1, 0, 0);
                radial.fma(-radial.dot(unitNormal), unitNormal);
                // The x axis is used first; if it lies along the normal, z is used instead, which
                // is then perpendicular to it.
                if (radial.lengthSquared() < 1.0e-12) radial.set(0, 0, 1);
            }
            radial.normalize().mul(radius);
            // The entry point center + radial lies on the circle, and a connector joins the
            // vehicle to it when they differ.
            connector(current, new Vector3d(center).add(radial), speed);
            // A full 2π sweep, negative when clockwise, marked as looping.
            add(NavigationTrajectoryInput.Phase.ORBIT, source,
                    new NavigationTrajectoryInput.Arc(point(center), point(radial),
                            point(unitNormal),
                            (clockwise ? -1 : 1) * Math.PI * 2), speed, true);
        }

        NavigationTrajectoryInput build() {
            // NOT_READY is added only when nothing else was recorded, so a result with no sections
            // always names a reason.
            if (sections.isEmpty() && reasons.isEmpty()) reason(
                    NavigationTrajectoryInput.Reason.NOT_READY);
            return new NavigationTrajectoryInput(identity, mode, sections,
                    reasons);
        }
    }

    /**
     * Ground roll: distance = (vr² − actual²)/(2a). For example, vr 30, actual 10 and acceleration
     * 4 give (900 − 100)/8 = 100 along the level heading. The climb then advances in steps of ds =
     * max(1, speed·0.25), so speed 40 gives steps of 10. Each step rises by ds·tan(pitch), for at
     * most 512 steps.
     */
    static Vector3d takeoff(Builder builder, Vector3d start, Vector3d heading,
            double targetHeight, FixedWingGuidance.Settings settings,
            double actual, double cruise) {
        Vector3d direction = horizontal(heading);
        Vector3d current = new Vector3d(start);
        // Climb speed is at least the rotation speed; it sets the pitch, the step size and the
        // reference speed.
        double speed = Math.max(settings.performance().vr(), cruise);
        if (actual < settings.performance().vr()) {
            double acceleration = FixedWingSegmentSpeed.acceleration(settings,
                    actual, 1);
            // Without positive acceleration the roll distance cannot be computed, so the preview
            // stops at the start.
            if (acceleration <= 1.0e-9) {
                builder.reason(NavigationTrajectoryInput.Reason.NOT_READY);
                return current;
            }
            // Ground roll needed to reach rotation speed at constant acceleration.
            double distance = (settings.performance().vr()
                    * settings.performance().vr() - actual * actual)
                    / (2 * acceleration);
            Vector3d end = new Vector3d(current).fma(distance, direction);
            builder.line(NavigationTrajectoryInput.Phase.TAKEOFF_ACCELERATE,
                    NavigationTrajectoryInput.Source.NOMINAL_PREVIEW, current,
                    end, Double.NaN);
            current = end;
        }
        // A target height that is already reached, or within 0.1 of it, needs no climb.
        if (targetHeight <= current.y + 0.1) return current;
        if (settings.climbDegrees() <= 0) {
            builder.reason(NavigationTrajectoryInput.Reason.NOT_READY);
            return current;
        }
        ArrayList<NavigationTrajectoryInput.Position> climb = new ArrayList<>();
        climb.add(point(current));
        double ds = Math.max(1, speed * 0.25);
        boolean levelling = false;
        for (int i = 0; i < 512 && targetHeight - current.y > 0.1; i++) {
            double angle = FixedWingTakeoffTransition.targetPathPitch(settings,
                    speed, speed, targetHeight - current.y);
            // Once the path pitch drops below half the climb angle, the rest is the level-off.
            if (!levelling && angle
                    < Math.toRadians(settings.climbDegrees()) * 0.5
                    && climb.size() > 1) {
                // The split point also starts the level-off polyline, so the two sections share an
                // endpoint. The size check keeps the climb polyline at two or more points.
                builder.polyline(
                        NavigationTrajectoryInput.Phase.TAKEOFF_CLIMB,
                        NavigationTrajectoryInput.Source.NOMINAL_PREVIEW, climb,
                        speed);
                climb = new ArrayList<>();
                climb.add(point(current));
                levelling = true;
            }
            current.fma(ds, direction);
            // Height is clamped so the final step lands exactly on the target height instead of
            // overshooting it.
            current.y = Math.min(targetHeight,
                    current.y + ds * Math.tan(angle));
            climb.add(point(current));
        }
        // Flushes whichever list is still open, labelled LEVEL_OFF if the split already happened.
        builder.polyline(levelling
                ? NavigationTrajectoryInput.Phase.LEVEL_OFF
                : NavigationTrajectoryInput.Phase.TAKEOFF_CLIMB,
                NavigationTrajectoryInput.Source.NOMINAL_PREVIEW, climb, speed);
        // Reaching the 512-step cap short of the target marks the preview as cut off.
        if (targetHeight - current.y > 0.1) builder.reason(
                NavigationTrajectoryInput.Reason.NOMINAL_HORIZON);
        return current;
    }

    /**
     * Drops the vertical part and normalizes; a vertical or zero vector falls back to +X.
     */
    static Vector3d horizontal(Vector3d vector) {
        Vector3d result = new Vector3d(vector.x, 0, vector.z);
        return result.lengthSquared() > 1.0e-12 ? result.normalize()
                : new Vector3d(1, 0, 0);
    }
}
