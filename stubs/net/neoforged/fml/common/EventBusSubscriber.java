// Stand-in for the host's annotation net.neoforged.fml.common.EventBusSubscriber (FML).
package net.neoforged.fml.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import net.neoforged.api.distmarker.Dist;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface EventBusSubscriber {
    String modid() default "";

    /** The distributions the subscriber is registered on. */
    Dist[] value() default { Dist.CLIENT, Dist.DEDICATED_SERVER };

    /** With no bus named, each listener goes to the bus its event belongs to. */
    Bus bus() default Bus.AUTOMATIC;

    enum Bus {
        AUTOMATIC,
        GAME,
        MOD
    }
}
