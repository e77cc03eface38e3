package eu.valnevan.alfred.edge.featureflags;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FeatureFlagRegistry {
	private static final Logger logger = LoggerFactory.getLogger(FeatureFlagRegistry.class);

	/**
	 * Keys compare case-insensitively, so "Beta" and "BETA" are one entry. The map is synchronized
	 * so registration and lookups can run on different threads.
	 */
	private Map<String, String> registeredFeatures = Collections
			.synchronizedMap(new TreeMap<>(String.CASE_INSENSITIVE_ORDER));

	/**
	 * Register a feature with a default value.
	 *
	 * @param key          The feature key
	 * @param defaultValue The default value, an empty string is permitted
	 */
	public void registerFeatureFlag(String key, String defaultValue) {
		logger.info("Register feature flag {} with default value {}", key, defaultValue);
		// Registering a key that already exists, in any letter case, replaces its default value.
		registeredFeatures.put(key, defaultValue);
	}

	public boolean containsFeatureFlag(String key) {
		return registeredFeatures.containsKey(key);
	}

	public String getDefaultFeatureFlag(String key) {
		return registeredFeatures.get(key);
	}

	/**
	 * Register a boolean feature.
	 *
	 * @param key            The feature key
	 * @param defaultEnabled Whether the feature should be enabled by default
	 */
	public void registerFeatureFlag(String key, boolean defaultEnabled) {
		registerFeatureFlag(key, Boolean.toString(defaultEnabled));
	}

	/**
	 * Retrieve a boolean Feature Flag value by key. If the feature flag could not
	 * be found, return false, i.e. 'disabled'.
	 *
	 * @param key the feature flag key
	 *
	 * @return true if enabled, false in any other case
	 */
	public boolean featureEnabled(String key) {
		String featureFlag = getDefaultFeatureFlag(key);

		// No key registered
		if (featureFlag == null) {
			logger.warn("Requested boolean default feature flag that doesn't exist: '{}'", key);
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
			logger.warn("Default feature flag with key '{}' could not be parsed to a boolean. Value: '{}'",
					key, featureFlag);
			return false;
		}
	}

}
