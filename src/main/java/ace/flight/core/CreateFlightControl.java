/*
 * Holds only the loader-independent start-up hook, which logs one info line through the class
 * logger.
 */
package ace.flight.core;

import com.mojang.logging.LogUtils;

import org.slf4j.Logger;

/** Loader-independent start of the mod; the loader's entry calls init before anything else. */
public final class CreateFlightControl {
    private static final Logger LOGGER = LogUtils.getLogger();

    private CreateFlightControl() {
    }

    public static void init() {
        LOGGER.info("Create Flight Control initialising");
    }
}
