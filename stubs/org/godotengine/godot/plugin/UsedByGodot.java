// Stand-in for the Godot 3 engine's annotation (org.godotengine.godot.plugin.UsedByGodot), which no
// registry serves: it marks the plugin methods a script may call.
package org.godotengine.godot.plugin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface UsedByGodot {
}
