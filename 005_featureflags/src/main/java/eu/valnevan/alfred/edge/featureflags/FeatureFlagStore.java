/*
 * Contract for storing, looking up, testing and clearing string feature flag values by key.
 */
package eu.valnevan.alfred.edge.featureflags;

public interface FeatureFlagStore {

	public void storeFeatureFlag(String key, String value);

	public String retrieveFeatureFlag(String key);

	public boolean containsFeatureFlag(String key);

	public void clearStore();

}
