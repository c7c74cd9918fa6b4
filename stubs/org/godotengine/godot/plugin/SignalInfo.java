// Stand-in for the Godot 3 engine's SignalInfo (org.godotengine.godot.plugin.SignalInfo), which no
// registry serves: a signal's name and the types of its arguments. Signals are told apart by name.
package org.godotengine.godot.plugin;

public final class SignalInfo {
	private final String name;
	private final Class<?>[] paramTypes;

	public SignalInfo(String signalName, Class<?>... paramTypes) {
		// Keeps an empty or null name as given, where Godot's SignalInfo throws
		// IllegalArgumentException for one.
		this.name = signalName;
		this.paramTypes = paramTypes;
	}

	public String getName() {
		return name;
	}

	public Class<?>[] getParamTypes() {
		return paramTypes;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof SignalInfo && ((SignalInfo) other).name.equals(name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}
}
