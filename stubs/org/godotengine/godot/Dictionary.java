// Stand-in for the Godot 3 engine's Dictionary (org.godotengine.godot.Dictionary), which no registry
// serves: a GDScript Dictionary as the engine hands it to a plugin.
package org.godotengine.godot;

import java.util.HashMap;

public class Dictionary extends HashMap<String, Object> {
	public String[] get_keys() {
		return keySet().toArray(new String[0]);
	}
}
