// Stand-in for the Godot 3 engine's plugin base class (org.godotengine.godot.plugin.GodotPlugin),
// which no registry serves. emitSignal does the engine's checks: it delivers only a signal that the
// plugin registered, with the argument count and types (Class.isInstance) of its SignalInfo, and
// logs and drops any other.
package org.godotengine.godot.plugin;

import android.util.Log;
import java.util.Collections;
import java.util.Set;
import org.godotengine.godot.Godot;

public abstract class GodotPlugin {
	private static final String TAG = "godot";
	private final Godot godot;

	public GodotPlugin(Godot godot) {
		this.godot = godot;
	}

	public Godot getGodot() {
		return godot;
	}

	public abstract String getPluginName();

	public Set<SignalInfo> getPluginSignals() {
		return Collections.emptySet();
	}

	public void onMainRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	}

	public static void emitSignal(Godot godot, String pluginName, SignalInfo signalInfo, Object... signalArgs) {
		Set<SignalInfo> registered = godot.getRegisteredSignals(pluginName);
		if (registered == null || !registered.contains(signalInfo)) {
			Log.w(TAG, "Signal " + signalInfo.getName() + " is not registered by plugin " + pluginName);
			return;
		}
		Class<?>[] types = signalInfo.getParamTypes();
		if (types.length != signalArgs.length) {
			Log.w(TAG, "Signal " + signalInfo.getName() + " takes " + types.length + " arguments, not " + signalArgs.length);
			return;
		}
		for (int i = 0; i < types.length; i++) {
			if (types[i] == null || !types[i].isInstance(signalArgs[i])) {
				Log.w(TAG, "Signal " + signalInfo.getName() + ": argument " + i + " is not a " + types[i]);
				return;
			}
		}
		godot.deliverSignal(signalInfo.getName(), signalArgs);
	}
}
