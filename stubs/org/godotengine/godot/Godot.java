// Stand-in for the Godot 3 engine's Android side (org.godotengine.godot.Godot), which no registry
// serves. It holds the activity the game runs in and does the engine's part for plugins: it keeps
// the plugins and the signals they registered, calls their @UsedByGodot methods by name as a script
// does, and keeps each signal it delivers to the game.
package org.godotengine.godot;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.SignalInfo;
import org.godotengine.godot.plugin.UsedByGodot;

public class Godot {
	private final Activity activity;
	private final Map<String, GodotPlugin> plugins = new LinkedHashMap<>();
	private final Map<String, Set<SignalInfo>> pluginSignals = new LinkedHashMap<>();
	/** The signals delivered to the game, each as "name [arguments]". */
	public final List<String> signals = new ArrayList<>();

	/**
	 * Takes the activity directly, where the engine's Godot is a Fragment that gets its activity
	 * by being attached to one.
	 */
	public Godot(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Returns the stored activity even when it is null, where Fragment.requireActivity throws
	 * IllegalStateException if no activity is attached.
	 */
	public Activity requireActivity() {
		return activity;
	}

	/**
	 * Returns the activity as the context, likewise without Fragment.requireContext's
	 * IllegalStateException when none is attached.
	 */
	public Context requireContext() {
		return activity;
	}

	public void runOnUiThread(Runnable action) {
		activity.runOnUiThread(action);
	}

	public void startActivity(Intent intent) {
		activity.startActivity(intent);
	}

	public void registerPlugin(GodotPlugin plugin) {
		plugins.put(plugin.getPluginName(), plugin);
		pluginSignals.put(plugin.getPluginName(), plugin.getPluginSignals());
	}

	public List<GodotPlugin> getPlugins() {
		return new ArrayList<>(plugins.values());
	}

	public Set<SignalInfo> getRegisteredSignals(String pluginName) {
		return pluginSignals.get(pluginName);
	}

	/** Hands a signal to the game, as the engine's native side does once GodotPlugin has checked it. */
	public void deliverSignal(String signalName, Object... args) {
		signals.add(signalName + " " + Arrays.toString(args));
	}

	/**
	 * A script's call on the plugin's singleton: the @UsedByGodot method of that name and argument
	 * count, each number converted to the parameter's type as the engine converts a Variant.
	 */
	public Object callPlugin(String pluginName, String method, Object... args) throws ReflectiveOperationException {
		GodotPlugin plugin = plugins.get(pluginName);
		if (plugin == null) throw new IllegalArgumentException("No plugin " + pluginName);
		for (Method m : plugin.getClass().getMethods()) {
			if (!m.getName().equals(method) || !m.isAnnotationPresent(UsedByGodot.class) || m.getParameterCount() != args.length) continue;
			Class<?>[] types = m.getParameterTypes();
			Object[] values = new Object[args.length];
			for (int i = 0; i < args.length; i++) values[i] = toType(args[i], types[i]);
			try {
				return m.invoke(plugin, values);
			} catch (InvocationTargetException e) {
				if (e.getCause() instanceof RuntimeException) throw (RuntimeException) e.getCause();
				throw e;
			}
		}
		throw new NoSuchMethodException(pluginName + "." + method + " with " + args.length + " arguments");
	}

	private static Object toType(Object value, Class<?> type) {
		if (!(value instanceof Number)) return value;
		Number number = (Number) value;
		if (type == int.class) return number.intValue();
		if (type == long.class) return number.longValue();
		if (type == float.class) return number.floatValue();
		if (type == double.class) return number.doubleValue();
		return value;
	}
}
