// Stand-in for Firebase Remote Config (com.google.firebase.remoteconfig), which no registry serves
// here. It keeps the in-app defaults and an activated set of values that wins over them; a fetch
// reads the backend's template, a JSON object of parameter values, from the file that the system
// property "remoteconfig.template" names, and fails when there is none, as it does offline. Each
// fetch reads the template anew: the settings' minimum fetch interval is not enforced.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;
import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseRemoteConfig {
	public static final String TEMPLATE_PROPERTY = "remoteconfig.template";
	private static final Pattern TRUE = Pattern.compile("1|true|t|yes|y|on", Pattern.CASE_INSENSITIVE);
	private static FirebaseRemoteConfig instance;

	private final Map<String, String> defaults = new HashMap<>();
	private final Map<String, String> activated = new HashMap<>();

	public static synchronized FirebaseRemoteConfig getInstance() {
		if (instance == null) instance = new FirebaseRemoteConfig();
		return instance;
	}

	public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
		return Tasks.forResult(null);
	}

	public Task<Void> setDefaultsAsync(Map<String, Object> defaults) {
		this.defaults.clear();
		for (Map.Entry<String, Object> entry : defaults.entrySet()) {
			this.defaults.put(entry.getKey(), String.valueOf(entry.getValue()));
		}
		return Tasks.forResult(null);
	}

	/** Fetches the template and activates it; the result tells whether the activated values changed. */
	public Task<Boolean> fetchAndActivate() {
		String template = System.getProperty(TEMPLATE_PROPERTY);
		try {
			if (template == null) throw new IOException("No Remote Config backend: " + TEMPLATE_PROPERTY + " is not set");
			JSONObject values = new JSONObject(new String(Files.readAllBytes(Paths.get(template)), StandardCharsets.UTF_8));
			Map<String, String> fetched = new HashMap<>();
			for (Iterator<String> keys = values.keys(); keys.hasNext(); ) {
				String key = keys.next();
				fetched.put(key, values.getString(key));
			}
			boolean updated = !fetched.equals(activated);
			activated.clear();
			activated.putAll(fetched);
			return Tasks.forResult(updated);
		} catch (IOException | JSONException e) {
			return Tasks.forException(e);
		}
	}

	public boolean getBoolean(String key) {
		return TRUE.matcher(getString(key)).matches();
	}

	public double getDouble(String key) {
		try {
			return Double.parseDouble(getString(key));
		} catch (NumberFormatException e) {
			return 0.0;
		}
	}

	public long getLong(String key) {
		try {
			return Long.parseLong(getString(key));
		} catch (NumberFormatException e) {
			return 0L;
		}
	}

	public String getString(String key) {
		String value = activated.get(key);
		if (value == null) value = defaults.get(key);
		return value == null ? "" : value;
	}
}
