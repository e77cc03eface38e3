/*
 * Normalises a qualified name into the prefixed form or the braced namespace form. Inputs already
 * in one of those forms come back unchanged, and braces that do not pair up are rejected. Its
 * single static method builds constant names such as those in ContentModel.
 */
package eu.valnevan.alfred.inflow.alfrescoWrapper;

import java.util.regex.Pattern;

public class QName {

    /**
     * The separators of the 'prefix:name' and '{namespace}name' forms in the Javadoc below.
     */
    private static final char NAMESPACE_PREFIX = ':';
    private static final char NAMESPACE_BEGIN = '{';
    private static final char NAMESPACE_END = '}';
    /**
     * Needs at least one character between the braces and at least one after the closing brace, so
     * "{}x" or "{ns}" do not match.
     */
    private static final String qnameRegex = "^(\\{.+\\}.+)$";
    private static final Pattern qnamePattern = Pattern.compile(qnameRegex);

    /**
     * Creates a fully qualified QName, when one already doesn't exist.
     *
     * @param namespace the namespace URI, optionally in the '{namespace}'-format
     * @param qname in the '{namespace}qname/name'-format, or 'prefix:qname/name'-format
     * @return fully qualified QName
     */
    public static String createQName(String namespace, String qname) {
        if (qname == null || qname.isEmpty()) {
            throw new RuntimeException("Argument qname is mandatory");
        }

        // Any colon ends processing, which also catches braced names whose namespace contains a
        // colon: "{urn:x}name" comes back here untouched before the pattern is tried.
        if (qname.contains(Character.toString(NAMESPACE_PREFIX))) {
            return qname;
        }

        if (qnamePattern.matcher(qname).matches()) {
            return qname;
        }

        // Without a namespace, a qname that opens a brace is accepted as already qualified as long
        // as it also closes one, and a lone closing brace is rejected.
        if (namespace == null || namespace.isEmpty()) {
            if (qname.indexOf(NAMESPACE_BEGIN) != -1) {
                if (qname.indexOf(NAMESPACE_END) == -1) {
                    throw new RuntimeException(
                            "Move2alf qname has opening '" + NAMESPACE_BEGIN
                                    + "' but no closing '" + NAMESPACE_END + "', "
                                    + "this is not valid!"
                    );
                }
                return qname;
            }
            if (qname.indexOf(NAMESPACE_END) != -1) {
                throw new RuntimeException(
                        "Move2alf qname has closing '" + NAMESPACE_END + "' but no opening '" + NAMESPACE_BEGIN + "', "
                                + "this is not valid!"
                );
            }
        }

        if (namespace.indexOf(NAMESPACE_BEGIN) != -1) {
            if (namespace.indexOf(NAMESPACE_END) == -1) {
                throw new RuntimeException(
                        "Move2alf namespace has opening '" + NAMESPACE_BEGIN + "' but no closing '" + NAMESPACE_END
                                + "', "
                                + "this is not valid!"
                );
            }
            // A namespace that already carries braces is prefixed as is, so "{ns}" with "title"
            // gives "{ns}title".
            return namespace + qname;
        } else if (namespace.indexOf(NAMESPACE_END) != -1) {
            throw new RuntimeException(
                    "Move2alf namespace has closing '" + NAMESPACE_END + "' but no opening '" + NAMESPACE_BEGIN + "', "
                            + "this is not valid!"
            );
        }

        // Plain namespace and local name: "ns" with "title" gives "{ns}title".
        return NAMESPACE_BEGIN + namespace + NAMESPACE_END + qname;
    }

}
