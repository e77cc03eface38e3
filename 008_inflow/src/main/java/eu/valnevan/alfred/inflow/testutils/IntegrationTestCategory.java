package eu.valnevan.alfred.inflow.testutils;

/**
 * Marker interface for integration tests.
 */
public interface IntegrationTestCategory {

}
