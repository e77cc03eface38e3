/*
 * Holds content and system model names as string constants, each built once at class load through
 * QName.createQName. Every full constant comes out in braced form: the namespace URI inside braces
 * followed by the local name, so the content namespace with "name" becomes that URI in braces
 * followed by name. The _SHORT constants keep the prefixed "cm:" form instead.
 */
package eu.valnevan.alfred.inflow.alfrescoWrapper;

public class ContentModel {

    public static final String CONTENT_MODEL_1_0_URI = "http://www.alfresco.org/model/content/1.0";
    public static final String SYSTEM_MODEL_1_0_URI = "http://www.alfresco.org/model/system/1.0";

    /**
     * Content Model
     */
    public static final String TYPE_CONTENT = QName.createQName(CONTENT_MODEL_1_0_URI, "content");
    public static final String TYPE_CONTENT_SHORT = "cm:content";

    /**
     * Content Model - Properties
     */
    public static final String PROP_CONTENT = QName.createQName(CONTENT_MODEL_1_0_URI, "content");
    /**
     * Has the same text as TYPE_CONTENT_SHORT, just as PROP_CONTENT above evaluates to the same
     * string as TYPE_CONTENT; the names differ only in whether a caller uses them as a type or a
     * property.
     */
    public static final String PROP_CONTENT_SHORT = "cm:content";
    public static final String PROP_NAME = QName.createQName(CONTENT_MODEL_1_0_URI, "name");
    public static final String PROP_NAME_SHORT = "cm:name";
    public static final String PROP_TITLE = QName.createQName(CONTENT_MODEL_1_0_URI, "title");
    public static final String PROP_CREATED = QName.createQName(CONTENT_MODEL_1_0_URI, "created");
    public static final String PROP_CREATOR = QName.createQName(CONTENT_MODEL_1_0_URI, "creator");
    public static final String PROP_MODIFIED = QName.createQName(CONTENT_MODEL_1_0_URI, "modified");
    public static final String PROP_MODIFIER = QName.createQName(CONTENT_MODEL_1_0_URI, "modifier");

    /**
     * System Model - Properties
     */
    public static final String PROP_NODE_UUID = QName.createQName(SYSTEM_MODEL_1_0_URI, "node-uuid");
    /**
     * System namespace names are built the same way, so node-dbid becomes the system URI in braces
     * followed by node-dbid.
     */
    public static final String PROP_NODE_DBID = QName.createQName(SYSTEM_MODEL_1_0_URI, "node-dbid");
    public static final String PROP_STORE_PROTOCOL = QName.createQName(SYSTEM_MODEL_1_0_URI, "store-protocol");
    public static final String PROP_STORE_IDENTIFIER = QName.createQName(SYSTEM_MODEL_1_0_URI, "store-identifier");

}
