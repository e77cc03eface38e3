/*
 * Checks the router's lookup order: values set through the router in the thread-local store
 * override the registry's registered defaults until clearFeatureFlagContext, and flag names match
 * regardless of case; the second test checks how the registry parses booleans.
 */
package eu.valnevan.alfred.edge.featureflags;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class FeatureFlagRouterTest {

	/**
	 * JUnit creates a new instance per test method, so each test starts with an empty registry and
	 * store.
	 */
	private final FeatureFlagRegistry registry = new FeatureFlagRegistry();
	private final FeatureFlagRouter router = new FeatureFlagRouter(registry, new ThreadLocalFlagStore());

	@Test
	void storedValuesWinOverDefaultsUntilCleared() {
		registry.registerFeatureFlag("Beta", true);
		registry.registerFeatureFlag("Name", "x");
		// "BETA" here and "name" below reach the flags registered as "Beta" and "Name".
		router.disableFeature("BETA");
		router.enableFeature("Other");
		router.setFeatureFlag("Name", "y");
		assertFalse(router.featureEnabled("Beta"));
		assertTrue(router.featureEnabled("Other"));
		assertEquals("y", router.getFeatureFlag("name"));

		router.clearFeatureFlagContext();
		assertTrue(router.featureEnabled("Beta"));
		assertEquals("x", router.getFeatureFlag("Name"));
		// After clearing, "Other" falls back to the registry, where it was never registered, so
		// its value is null and it is disabled.
		assertNull(router.getFeatureFlag("Other"));
		assertFalse(router.featureEnabled("Other"));
	}

	@Test
	void registryParsesOnlyTrueAndFalse() {
		registry.registerFeatureFlag("On", true);
		registry.registerFeatureFlag("Off", "false");
		// Only true and false count; "yes" reads as disabled, the same as an unknown name.
		registry.registerFeatureFlag("Yes", "yes");
		assertTrue(registry.featureEnabled("on"));
		assertFalse(registry.featureEnabled("Off"));
		assertFalse(registry.featureEnabled("Yes"));
		assertFalse(registry.featureEnabled("Missing"));
	}
}
