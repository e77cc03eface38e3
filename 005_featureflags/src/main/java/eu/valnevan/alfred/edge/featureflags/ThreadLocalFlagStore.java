/*
 * Keeps flag values in a separate map for each thread, created empty on that thread's first
 * access.
 */
package eu.valnevan.alfred.edge.featureflags;

import java.util.Map;
import java.util.TreeMap;

public class ThreadLocalFlagStore implements FeatureFlagStore {

	private static final ThreadLocal<Map<String, String>> flagStore = new ThreadLocal<Map<String, String>>() {
		@Override
		protected Map<String, String> initialValue() {
			// Case-insensitive ordering makes "Beta" and "beta" one key, so a later put replaces
			// the earlier value.
			return new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		}
	};

	@Override
	public void storeFeatureFlag(String key, String value) {
		flagStore.get().put(key, value);
	}

	@Override
	public String retrieveFeatureFlag(String key) {
		return flagStore.get().get(key);
	}

	@Override
	public boolean containsFeatureFlag(String key) {
		return flagStore.get().containsKey(key);
	}

	@Override
	public void clearStore() {
		// Drops this thread's whole map; the next access on it starts with a fresh empty one.
		flagStore.remove();
	}
}
