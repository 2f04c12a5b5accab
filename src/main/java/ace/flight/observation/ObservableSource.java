/*
 * Declares the single call a block entity implements to hand out its current values as a sampled
 * snapshot.
 */
package ace.flight.observation;

/** A block entity whose state scripts (e.g. a ComputerCraft peripheral) can read as named values. */
public interface ObservableSource {
    ObservableSchema.Snapshot captureObservations();
}
