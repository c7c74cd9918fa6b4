// Stand-in for the Godot 3 export template's activity (com.godot.game.GodotApp), which no registry
// serves. Like the engine, it creates a Godot and every plugin that the app's manifest names in
// org.godotengine.plugin.v1.* meta-data, and hands permission results to those plugins.
package com.godot.game;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;

public class GodotApp extends Activity {
	private static final String PLUGIN_PREFIX = "org.godotengine.plugin.v1.";
	private Godot godot;

	public Godot getGodot() {
		return godot;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		godot = new Godot(this);
		try {
			Bundle metaData = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData;
			if (metaData == null) return;
			for (String key : metaData.keySet()) {
				if (!key.startsWith(PLUGIN_PREFIX)) continue;
				Class<?> pluginClass = Class.forName(metaData.getString(key));
				godot.registerPlugin((GodotPlugin) pluginClass.getConstructor(Godot.class).newInstance(godot));
			}
		} catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("Unable to load the Godot plugins", e);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		for (GodotPlugin plugin : godot.getPlugins()) {
			plugin.onMainRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
}
