/*
 * Keeps two values in a named SharedPreferences file: whether the service is enabled, and when
 * location services were last requested. It also reports whether the environment supports the
 * service. Each getter checks for its key first and returns an empty Optional when the key was
 * never written, so callers can tell "unset" apart from false or zero. Setters write a single key
 * through an editor and call apply, which updates the in-memory preferences at once and writes
 * them to disk in the background.
 */
package com.calravik.retail.android.internal.services;

import android.content.Context;
import android.content.SharedPreferences;

import com.calravik.retail.android.internal.core.ServiceStateHandler;
import com.calravik.retail.android.internal.util.EnvironmentChecks;
import com.calravik.retail.android.internal.util.Optional;
import com.calravik.retail.android.internal.util.Optionals;
import com.calravik.retail.android.internal.util.Present;

public final class PreferencesServiceStateStore
		implements ServiceStateHandler {
	private final Context context;
	private final String preferencesName;

	public PreferencesServiceStateStore(Context context, String preferencesName) {
		this.context = context;
		this.preferencesName = preferencesName;
	}

	private Optional<Boolean> getBoolean(String key) {
		SharedPreferences p = this.getPreferences();
		// The false default passed to getBoolean is never the answer, because the key's presence
		// is checked first.
		return p.contains(key) ?
				new Present<Boolean>(Boolean.valueOf(p.getBoolean(key, false))) :
				Optionals.<Boolean>empty();
	}

	private void putLong(String key, long value) {
		SharedPreferences p = this.getPreferences();
		SharedPreferences.Editor editor = p.edit();
		editor.putLong(key, value);
		editor.apply();
	}

	private void putBoolean(String key, boolean value) {
		SharedPreferences p = this.getPreferences();
		SharedPreferences.Editor editor = p.edit();
		editor.putBoolean(key, value);
		editor.apply();
	}

	private Optional<Long> getLong(String key) {
		SharedPreferences p = this.getPreferences();
		// As in getBoolean, the 0L default cannot leak out, because a missing key yields an empty
		// Optional instead.
		return p.contains(key) ?
				new Present<Long>(Long.valueOf(p.getLong(key, 0L))) :
				Optionals.<Long>empty();
	}

	private SharedPreferences getPreferences() {
		// The preferences are fetched through the context on every read and write rather than held
		// in a field.
		return this.context.getSharedPreferences(this.preferencesName,
				4);
	}

	@Override
	public final Optional<Boolean> getServiceEnabled() {
		return this.getBoolean("PLOT_SERVICE_ENABLED");
	}

	@Override
	public final void setLocationRequestedDate(long date) {
		this.putLong("PLOT_DATE_LOCATION_SERVICES_REQUESTED", date);
	}

	@Override
	public final boolean isAvailable() {
		return EnvironmentChecks.isSupported(this.context);
	}

	@Override
	public final void setServiceEnabled(boolean enabled) {
		this.putBoolean("PLOT_SERVICE_ENABLED", enabled);
	}

	@Override
	public final Optional<Long> getLocationRequestedDate() {
		return this.getLong("PLOT_DATE_LOCATION_SERVICES_REQUESTED");
	}
}
