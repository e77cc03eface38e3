/*
 * Builds the base URL of an Alfresco web-script endpoint from system properties, defaulting to
 * localhost and port 8080.
 */
package eu.valnevan.alfred.inflow.testutils;

public class AlfrescoURLUtil {

    public static String getAlfrescoHostname() {
        return System.getProperty("alfresco.host", "localhost");
    }

    public static int getAlfrescoPort() {
        return Integer.parseInt(System.getProperty("alfresco.tcp.8080", "8080"));
    }

    public static String getAlfrescoUrl() {
        return "http://" + getAlfrescoHostname() + ":" + getAlfrescoPort() + "/alfresco/s";
    }
}
