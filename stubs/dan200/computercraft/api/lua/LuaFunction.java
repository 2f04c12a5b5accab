// Stand-in for the host's annotation dan200.computercraft.api.lua.LuaFunction (ComputerCraft): marks a method
// that scripts can call.
package dan200.computercraft.api.lua;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface LuaFunction {
    boolean mainThread() default false;
}
