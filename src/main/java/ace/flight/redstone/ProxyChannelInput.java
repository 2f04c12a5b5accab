package ace.flight.redstone;

/** A wireless input of a proxy: the frequency it listens on and the action it drives. */
public record ProxyChannelInput(FaceAssignment assignment, WirelessRedstoneFrequency frequency) {
}
