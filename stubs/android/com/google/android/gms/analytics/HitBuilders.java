// Stand-in for com.google.android.gms.analytics.HitBuilders (Google Analytics v4), which is not
// served here. Hits are maps of Measurement Protocol parameters.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

	/** Collects the parameters of one hit; T is the concrete builder, returned for chaining. */
	public static class HitBuilder<T extends HitBuilder<T>> {
		private final Map<String, String> mParams = new HashMap<String, String>();

		@SuppressWarnings("unchecked")
		T set(String name, String value) {
			mParams.put(name, value);
			return (T) this;
		}

		public T setCustomDimension(int index, String dimension) {
			return set("&cd" + index, dimension);
		}

		public Map<String, String> build() {
			return new HashMap<String, String>(mParams);
		}
	}

	public static class ScreenViewBuilder extends HitBuilder<ScreenViewBuilder> {

		public ScreenViewBuilder() {
			set("&t", "screenview");
		}
	}

	public static class EventBuilder extends HitBuilder<EventBuilder> {

		public EventBuilder() {
			set("&t", "event");
		}

		public EventBuilder setCategory(String category) {
			return set("&ec", category);
		}

		public EventBuilder setAction(String action) {
			return set("&ea", action);
		}

		public EventBuilder setLabel(String label) {
			return set("&el", label);
		}
	}
}
