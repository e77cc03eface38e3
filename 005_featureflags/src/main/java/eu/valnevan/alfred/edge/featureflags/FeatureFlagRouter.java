package eu.valnevan.alfred.edge.featureflags;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resolves a flag from the per-request store first and falls back to the registered default.
 */
public class FeatureFlagRouter {
	private static final Logger logger = LoggerFactory.getLogger(FeatureFlagRouter.class);

	private FeatureFlagRegistry featureFlagRegistry;
	private FeatureFlagStore featureFlagStore;

	public FeatureFlagRouter(FeatureFlagRegistry featureFlagRegistry, FeatureFlagStore featureFlagStore) {
		logger.debug("Constructing FeatureFlagRouter");
		this.featureFlagRegistry = featureFlagRegistry;
		this.featureFlagStore = featureFlagStore;
	}

	/**
	 * Set a feature flag with string value
	 *
	 * @param key   The feature flag key
	 * @param value The feature flag value
	 */
	public void setFeatureFlag(String key, String value) {
		logger.debug("Storing feature flag '{}': '{}'", key, value);
		featureFlagStore.storeFeatureFlag(key, value);
	}

	/**
	 * Get a feature flag
	 *
	 * @param key The feature flag key
	 *
	 * @return The feature flag value as String, or null if no feature flag
	 * could be found for given key
	 */
	public String getFeatureFlag(String key) {
		// A stored value always wins over the registry default. A key stored with a null value
		// returns null without consulting the registry.
		if (featureFlagStore.containsFeatureFlag(key)) {
			return featureFlagStore.retrieveFeatureFlag(key);
		}

		if (featureFlagRegistry.containsFeatureFlag(key)) {
			return featureFlagRegistry.getDefaultFeatureFlag(key);
		}
		// No feature flag registered for given key
		return null;
	}

	/**
	 * Clear all feature flags
	 */
	public void clearFeatureFlagContext() {
		// Only stored values are dropped. Registered defaults stay in place.
		featureFlagStore.clearStore();
	}

	/**
	 * Retrieve a boolean Feature Flag value by key. If the feature flag could not
	 * be found, return false, i.e. 'disabled'. Boolean values are to be
	 * represented by strings "true" or "false".
	 *
	 * @param key the feature flag key
	 *
	 * @return true if enabled, false in any other case
	 */
	public boolean featureEnabled(String key) {
		String featureFlag = getFeatureFlag(key);

		// No key registered
		if (featureFlag == null) {
			logger.warn("Requested boolean feature flag that doesn't exist: '{}'", key);
			return false;
		}

		// Parsed true successfully
		if ("true".equals(featureFlag)) {
			return true;
		} else if ("false".equals(featureFlag)) {
			// Parse false successful
			return false;
		} else {
			// Neither true nor false
			logger.warn("Feature flag with key '{}' could not be parsed to a boolean. Value: '{}'", key,
					featureFlag);
			return false;
		}
	}

	/**
	 * Enable the feature with given key. Stores a new feature flag entry.
	 *
	 * @param key the feature flag key
	 */
	public void enableFeature(String key) {
		setFeatureEnabled(key, true);
	}

	/**
	 * Disable the feature with given key. Stores a new feature flag entry.
	 *
	 * @param key the feature flag key
	 */
	public void disableFeature(String key) {
		setFeatureEnabled(key, false);
	}

	/**
	 * Enable or disable the feature with given key. Stores a new feature flag
	 * entry.
	 *
	 * @param key the feature flag key
	 */
	public void setFeatureEnabled(String key, boolean enabled) {
		// Stores "true" or "false", the only strings featureEnabled accepts.
		setFeatureFlag(key, Boolean.toString(enabled));
	}

}
