// stubs/: replacement of the Bukkit API, only the members that SolroTor calls.
package org.bukkit.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface EventHandler {
    /** A handler with this set is skipped for an event that is already cancelled. */
    boolean ignoreCancelled() default false;
}
