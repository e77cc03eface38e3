/*
 * Holds a name and version, reads them from a class loader's JAR manifest in getFromJarManifest,
 * and compares two versions in compatibleVersions. Reading uses only the first
 * META-INF/MANIFEST.MF resource the loader returns and takes its Bundle-Name and Bundle-Version
 * attributes. Failures yield placeholder text instead of exceptions, so the factory's result has
 * non-null text in both fields.
 */
package eu.valnevan.alfred.inflow.model;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.regex.Pattern;

public class ManifestData {

    private String name = "UNKNOWN";
    private String version = "UNKNOWN";

    public ManifestData() {
    }

    public String getName() {
        return this.name;
    }

    public String getVersion() {
        return this.version;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public static ManifestData getFromJarManifest(Class<?> cls) {
        ManifestData result = new ManifestData();

        // Replaces the field defaults; these values stay when no manifest resource is found.
        result.name = "Unknown";
        result.version = "Unknown";
        try {
            Enumeration<URL> resources = cls.getClassLoader()
                    .getResources("META-INF/MANIFEST.MF");
            // Only the first resource is read; when several JARs carry a manifest, the class
            // loader's order decides which one that is.
            if (resources.hasMoreElements()) {
                Manifest manifest;
                try (InputStream in = resources.nextElement().openStream()) {
                    manifest = new Manifest(in);
                }
                Attributes attributes = manifest.getMainAttributes();
                result.name = attributes.getValue("Bundle-Name");
                result.version = attributes.getValue("Bundle-Version");
                if (result.name == null) {
                    result.name = "No 'Bundle-Name' in manifest!";
                }
                if (result.version == null) {
                    result.version = "No 'Bundle-Version' in manifest!";
                }
            }
        } catch (IOException e) {
            result.name = "Error";
            result.version = "Error";
        }
        return result;
    }

    /**
     * Compares only the first dot-separated part, and only when both versions start with a digit:
     * 1.2.3 and 1.9.0 match, 1.2.3 and 2.0.0 do not, and 1.2 fails for having two parts. A null or
     * non-numeric version, such as Unknown, is always accepted.
     */
    public static boolean compatibleVersions(ManifestData remote, ManifestData local) {
        String remoteVersion = remote.getVersion();
        String localVersion = local.getVersion();

        if (remoteVersion != null &&
                Character.isDigit(remoteVersion.charAt(0)) &&
                localVersion != null &&
                Character.isDigit(localVersion.charAt(0))
                ) {
            String[] remoteParts = remoteVersion.split(Pattern.quote("."));
            String[] localParts = localVersion.split(Pattern.quote("."));
            if (remoteParts.length > 2 &&
                    localParts.length > 2 &&
                    remoteParts[0].equals(localParts[0])) {
                return true;
            }
            return false;
        } else {
            return true;
        }
    }
}
