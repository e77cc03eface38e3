package eu.valnevan.alfred.inflow.backend.pipeline.alfresco;

import eu.valnevan.alfred.inflow.model.VersionInfo;
import eu.valnevan.alfred.inflow.utils.StringUtils;

import java.util.regex.Pattern;

import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.version.VersionType;
import org.alfresco.service.namespace.InvalidQNameException;
import org.alfresco.service.namespace.NamespaceException;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;

/**
 * Static helpers for QName, NodeRef and version type conversion.
 */
public class Util {

    /**
     * Matches the "{ns}name" form: at least one character inside the braces and at least one after
     * them, with DOTALL so newlines are allowed.
     */
    private static final String QNAME_REGEX = "(\\{.+\\}.+)";
    private static final Pattern QNAME_PATTERN = Pattern.compile(QNAME_REGEX, Pattern.DOTALL);

    public static NodeRef toNodeRef(String nodeRefAsString) {
        return new NodeRef(nodeRefAsString);
    }

    /**
     * Null or empty input is never a fully qualified QName.
     */
    public static boolean isAFullyQualifiedQName(String string) {
        if (StringUtils.nullOrEmpty(string)) {
            return false;
        }
        return QNAME_PATTERN.matcher(string).matches();
    }

    /**
     * Convert string to QName
     *
     * @param qname string representing the QName: <code>{namespaceURI}name</code> or <code>namespacePrefix:name</code>
     * @param namespaceService Namespaceservice to use in case the qname string uses namespace prefixes
     * @return QName
     * @throws NullPointerException in case qname is null
     * @throws InvalidQNameException in case name of namespace prefix cannot be found
     */
    public static QName stringToQName(String qname, NamespaceService namespaceService)
        throws NullPointerException, InvalidQNameException {
        if (qname == null) {
            throw new NullPointerException("Unable to create qname from null");
        }
        // Anything not in "{ns}name" form is resolved as "prefix:name" through the namespace
        // service. NamespaceException is rethrown as InvalidQNameException so callers handle a
        // single exception type.
        try {
            // Fully qualified {namespaceURI}name form; otherwise resolve the namespace prefix
            if (QNAME_PATTERN.matcher(qname).matches()) {
                return QName.createQName(qname);
            }
            return QName.createQName(qname, namespaceService);
        } catch (NamespaceException e) {
            throw new InvalidQNameException("Unable to create qname from '" + qname + "' " + e.getMessage(), e);
        }
    }

    /**
     * Only MAJOR and MINOR are mapped; any other value throws IllegalArgumentException.
     */
    static VersionType toAlfresco(eu.valnevan.alfred.inflow.model.VersionInfo.VersionType originalVersionType) {
        if (VersionInfo.VersionType.MAJOR.equals(originalVersionType)) {
            return VersionType.MAJOR;
        } else if (VersionInfo.VersionType.MINOR.equals(originalVersionType)) {
            return VersionType.MINOR;
        } else {
            throw new IllegalArgumentException(
                "Backend cannot handle this versionType: '" + originalVersionType.toString() + "'");
        }
    }
}
