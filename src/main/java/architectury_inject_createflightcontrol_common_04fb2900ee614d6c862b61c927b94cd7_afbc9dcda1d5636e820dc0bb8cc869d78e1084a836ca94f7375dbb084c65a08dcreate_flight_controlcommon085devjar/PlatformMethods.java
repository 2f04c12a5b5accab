/*
 * Reports the mod loader platform for this build; getCurrentTarget always returns the fixed name
 * neoforge.
 */
package architectury_inject_createflightcontrol_common_04fb2900ee614d6c862b61c927b94cd7_afbc9dcda1d5636e820dc0bb8cc869d78e1084a836ca94f7375dbb084c65a08dcreate_flight_controlcommon085devjar;

// Injected by Architectury Transformer
@SuppressWarnings("all")
public final class PlatformMethods {
    public static java.lang.String getCurrentTarget() {
        return "neoforge";
    }
}
