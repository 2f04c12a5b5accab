// Stand-in for the host's class dev.ryanhcode.sable.Sable (Sable): the entry point holding the helper.
package dev.ryanhcode.sable;

public class Sable {
    public static final ActiveSableCompanion HELPER = new ActiveSableCompanion();
}
