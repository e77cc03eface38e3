// Stands in for the document repository's dictionary service (bean "DictionaryService"): a small
// built-in model of the content-model types, aspects and properties the parts use.
package org.alfresco.stub;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.alfresco.service.cmr.dictionary.ChildAssociationDefinition;
import org.alfresco.service.cmr.dictionary.ClassDefinition;
import org.alfresco.service.cmr.dictionary.DataTypeDefinition;
import org.alfresco.service.cmr.dictionary.DictionaryService;
import org.alfresco.service.cmr.dictionary.PropertyDefinition;
import org.alfresco.service.namespace.QName;

public class HostDictionaryService implements DictionaryService {

	/**
	 * These are the only names defined here, so getClass and getProperty give null for any other
	 * type, aspect or property that the repository's deployed models would define.
	 */
	private static final String[] TYPES = { "sys:base", "sys:store_root", "cm:cmobject", "cm:folder", "cm:content",
			"cm:category", "ver2:versionHistory" };
	private static final String[] ASPECTS = { "cm:titled", "cm:author", "cm:auditable", "cm:versionable" };
	/** name, data type, and "multiple" for a multi-valued property */
	private static final String[][] PROPERTIES = {
			{ "cm:name", "d:text" }, { "cm:title", "d:mltext" }, { "cm:description", "d:mltext" },
			{ "cm:author", "d:text" }, { "cm:content", "d:content" }, { "cm:versionLabel", "d:text" },
			{ "cm:created", "d:datetime" }, { "cm:creator", "d:text" }, { "cm:modified", "d:datetime" },
			{ "cm:modifier", "d:text" }, { "cm:owner", "d:text" }, { "sys:node-uuid", "d:text" },
			{ "sys:store-protocol", "d:text" }, { "sys:store-identifier", "d:text" }, { "sys:node-dbid", "d:long" },
			{ "cm:categories", "d:category", "multiple" } };

	private final HostNamespaceService namespaces = new HostNamespaceService();
	private final Map<QName, ClassDefinition> classes = new HashMap<>();
	private final Map<QName, PropertyDefinition> properties = new HashMap<>();

	public HostDictionaryService() {
		for (String type : TYPES) {
			classes.put(qname(type), classDefinition(false));
		}
		for (String aspect : ASPECTS) {
			classes.put(qname(aspect), classDefinition(true));
		}
		for (String[] property : PROPERTIES) {
			QName dataType = qname(property[1]);
			boolean multiple = property.length > 2;
			properties.put(qname(property[0]), new PropertyDefinition() {
				@Override
				public DataTypeDefinition getDataType() {
					return () -> dataType;
				}

				@Override
				public boolean isMultiValued() {
					return multiple;
				}
			});
		}
	}

	private QName qname(String prefixed) {
		return QName.createQName(prefixed, namespaces);
	}

	private static ClassDefinition classDefinition(boolean aspect) {
		return new ClassDefinition() {
			@Override
			public boolean isAspect() {
				return aspect;
			}

			@Override
			public Map<QName, ChildAssociationDefinition> getChildAssociations() {
				// Every class here reports no child associations, unlike the repository's content
				// model, where cm:folder defines cm:contains.
				return Collections.emptyMap();
			}
		};
	}

	@Override
	public PropertyDefinition getProperty(QName propertyName) {
		return properties.get(propertyName);
	}

	@Override
	public ClassDefinition getClass(QName className) {
		return classes.get(className);
	}

	@Override
	public ClassDefinition getAspect(QName aspectName) {
		ClassDefinition definition = classes.get(aspectName);
		return definition != null && definition.isAspect() ? definition : null;
	}
}
