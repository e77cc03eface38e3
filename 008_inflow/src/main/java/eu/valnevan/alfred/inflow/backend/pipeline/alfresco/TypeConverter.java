package eu.valnevan.alfred.inflow.backend.pipeline.alfresco;

import eu.valnevan.alfred.inflow.utils.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.alfresco.error.AlfrescoRuntimeException;
import org.alfresco.service.cmr.dictionary.DataTypeDefinition;
import org.alfresco.service.cmr.dictionary.DictionaryService;
import org.alfresco.service.cmr.dictionary.PropertyDefinition;
import org.alfresco.service.cmr.repository.MLText;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;
import org.alfresco.util.ISO8601DateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.extensions.surf.util.I18NUtil;

/**
 * Converts string-based input (QName strings, node ref strings, raw property values) into Alfresco
 * types, using the dictionary to decide how each property value is shaped.
 */
public class TypeConverter {

    private static final Logger logger = LoggerFactory.getLogger(TypeConverter.class);

    private final NamespaceService namespaceService;
    private final DictionaryService dictionaryService;

    public TypeConverter(NamespaceService namespaceService, DictionaryService dictionaryService) {
        this.namespaceService = namespaceService;
        this.dictionaryService = dictionaryService;
    }

    public boolean isAFullyQualifiedQName(String string) {
        return Util.isAFullyQualifiedQName(string);
    }

    /**
     * Null or empty input gives null instead of an exception; otherwise both the "{uri}name" and
     * the "prefix:name" forms are accepted.
     */
    public QName toQName(String typeQname) {
        if (StringUtils.nullOrEmpty(typeQname)) {
            return null;
        }
        return Util.stringToQName(typeQname, this.namespaceService);
    }

    /**
     * Null or empty input gives null rather than a NodeRef.
     */
    public static NodeRef toNodeRef(String nodeRefAsString) {
        return StringUtils.nullOrEmpty(nodeRefAsString) ? null : new NodeRef(nodeRefAsString);
    }

    public static String toString(NodeRef nodeRef) {
        return nodeRef == null ? null : nodeRef.toString();
    }

    /**
     * Null or empty strings end up as a single null element, and strings resolving to the same
     * QName collapse, so the result can be smaller than the input.
     */
    public Set<QName> toQNames(Set<String> aspectQnames) {
        Set<QName> aspects = new HashSet<>(aspectQnames.size());
        for (String aspect : aspectQnames) {
            aspects.add(toQName(aspect));
        }
        return aspects;
    }

    /**
     * Converts the given properties to a QName keyed map with converted values.
     *
     * @param allowResidualCreation if true, properties unknown to the dictionary are added as residual properties
     */
    public Map<QName, Serializable> toPropertyQnameMap(Map<String, List<String>> input, boolean allowResidualCreation) {
        // Different string keys that resolve to the same QName (prefixed and fully qualified)
        // overwrite each other; the surviving value depends on HashMap iteration order.
        Map<QName, Serializable> propertyMap = new HashMap<>(input.size());
        for (Map.Entry<String, List<String>> prop : input.entrySet()) {
            QName key = toQName(prop.getKey());
            Serializable value = convertPropertyValue(key, allowResidualCreation, prop.getValue());
            propertyMap.put(key, value);
        }
        return propertyMap;
    }

    /**
     * Unknown properties throw unless residuals are allowed, and a residual needs exactly one
     * value, which is kept as the raw string. d:mltext is parsed into MLText; every other type is
     * handled by the single or multi-value parsers.
     */
    public Serializable convertPropertyValue(QName key, boolean allowResidualCreation, List<String> originalValues) {
        final PropertyDefinition propertyDefinition = dictionaryService.getProperty(key);
        if (propertyDefinition == null) {
            if (!allowResidualCreation) {
                throw new RuntimeException(
                    "Property not found in the dictionary: " + key.toString() + " - " + key.toString());
            }

            logger.warn("Adding residual property '{}'", key);
            if (originalValues.size() != 1) {
                throw new RuntimeException(
                    "Expected exactly 1 value for a residual property, " + key.toString() + " - " + StringUtils
                        .toString(originalValues, ", "));
            }

            return originalValues.get(0);
        }

        if (DataTypeDefinition.MLTEXT.equals(propertyDefinition.getDataType().getName())) {
            return parseMLPropertyValue(key, propertyDefinition.isMultiValued(), originalValues);
        } else {
            return propertyDefinition.isMultiValued() ?
                parseMultiValuePropertyValue(key, propertyDefinition.getDataType(), originalValues) :
                parseSingleValuePropertyValue(key, propertyDefinition.getDataType(), originalValues);
        }
    }

    /**
     * "{locale=fr_CH, value=Vorsitz}" gives locale "fr_CH" and value "Vorsitz". The locale stops
     * at the first comma. The value part is optional, so "{locale=fr}" matches with a null value.
     * DOTALL lets a value span several lines.
     */
    static final Pattern PATTERN_ML_TEXT = Pattern
        .compile("\\{locale=(?<locale>[^,]*)(, value=(?<value>.*))?}", Pattern.DOTALL);

    /**
     * Parses the given property value as an mltext value or a list of mltext values.
     *
     * @param multiValued true if the property is defined as multi-valued. In that case a list is returned
     */
    private Serializable parseMLPropertyValue(QName key, boolean multiValued, List<String> values) {
        return multiValued ? parseMultiValueMLPropertyValue(key, values) : parseSingleValueMLPropertyValue(key, values);
    }

    /**
     * An empty list gives null. All matching entries are merged into one MLText, so a repeated
     * locale keeps the later value. A non-matching entry is returned as a plain String, but only
     * when it is the sole value.
     */
    private Serializable parseSingleValueMLPropertyValue(QName key, List<String> values) {
        if (values.isEmpty()) {
            return null;
        }
        final MLText ret = new MLText();
        for (String next : values) {
            if (!PATTERN_ML_TEXT.matcher(next).matches()) {
                // Might be a mlText stored as a string directly instead of a list or multiple lists
                // If not, will not be able to configure a single-valued mltext property using a csv
                if (values.size() != 1) {
                    throw new IllegalArgumentException(
                        "Expected exactly 1 value for this single-valued property, " + key.toString() + " - " + String
                            .join(", ", values));
                }
                return next;
            }
            ret.putAll(parseMLText(next));
        }
        return ret;
    }

    /**
     * Parses each of the given values as a (possibly array-formatted) list of mltext values and returns a list with
     * one entry per value.
     */
    private Serializable parseMultiValueMLPropertyValue(QName key, List<String> values) {
        // One entry per input value, each either an MLText or a plain String when the value did
        // not match the mltext pattern.
        List<Serializable> ret = new ArrayList<>();
        for (String value : values) {
            ret.add(parseSingleValueMLPropertyValue(key, splitMultiValueMLPropertyValueString(value)));
        }
        return (Serializable) ret;
    }

    /**
     * Converts a multi-valued mltext value to a list of single-valued values.
     */
    private List<String> splitMultiValueMLPropertyValueString(String value) {
        if (isNoArrayString(value)) {
            return Collections.singletonList(value);
        } else {
            // Example: "[{locale=en, value=a}, {locale=fr, value=b}]" splits into "{locale=en,
            // value=a" and "=fr, value=b}". The first piece gets "}" back, middle pieces get both
            // "{locale" and "}", and the last gets only "{locale", since its closing brace
            // survived the split.
            value = value.trim();
            String valueWithoutArrayParentheses = value.substring(1, value.length() - 1); //skip first and last char
            // a single {locale= ...}
            if (!valueWithoutArrayParentheses.contains("}, {locale")) {
                return Collections.singletonList(valueWithoutArrayParentheses);
            }

            //valueWithoutArrayParentheses contains multiple mltext values: split on the separator
            //and restore the braces and "{locale" prefix that the split removed
            List<String> ret = new ArrayList<>();
            Iterator<String> it = Arrays.stream(valueWithoutArrayParentheses.split("}, \\{locale")).iterator();
            ret.add(it.next() + "}"); // Add first next and append '}'
            while (it.hasNext()) {
                String next = it.next();
                String mlTextString = it.hasNext() ? "{locale" + next + "}" : "{locale" + next;
                ret.add(mlTextString);
            }
            return ret;
        }
    }

    /**
     * Null or empty counts as not an array. The brackets are checked on the trimmed value.
     */
    private boolean isNoArrayString(String value) {
        if (StringUtils.nullOrEmpty(value)) {
            return true;
        }
        value = value.trim();
        return !value.startsWith("[") || !value.endsWith("]");
    }

    /**
     * Parses a single mlText value in the form '{locale=fr_CH, value=Vorsitz}'
     * <p>
     * Multi-valued properties are written as: '[{locale=fr_CH, value=Vorsitz}, {locale=fr_FR, value=Lycée}]'
     */
    private MLText parseMLText(String property) {
        // Throws IllegalArgumentException when the text does not have the {locale=..., value=...}
        // shape.
        Matcher mlTextMatcher = PATTERN_ML_TEXT.matcher(property);
        if (!mlTextMatcher.matches()) {
            throw new IllegalArgumentException("Failed to parse d:mltext property: " + property);
        }

        return new MLText(I18NUtil.parseLocale(mlTextMatcher.group("locale")),
            mlTextMatcher.group("value"));
    }

    private Serializable parseMultiValuePropertyValue(QName key, DataTypeDefinition dataTypeDefinition,
        List<String> values) {
        // A null list gives null. Each element is converted independently, so with d:any the list
        // can mix types.
        if (values == null) {
            return null;
        }

        return (Serializable) values
            .stream()
            .map(value -> parseSingleValuePropertyValue(dataTypeDefinition, value))
            .collect(Collectors.toList());
    }

    private Serializable parseSingleValuePropertyValue(QName key, DataTypeDefinition dataTypeDefinition,
        List<String> values) {
        // An empty list or one with more than one value both throw.
        if (values.size() != 1) {
            throw new RuntimeException("Expected exactly 1 value for this single-valued property, "
                + key.toPrefixString() + " - " + StringUtils.toString(values, ", "));
        }
        return parseSingleValuePropertyValue(dataTypeDefinition, values.get(0));
    }

    private Serializable parseSingleValuePropertyValue(DataTypeDefinition dataTypeDefinition, String value) {
        // Only d:any gets type inference; any other data type is returned as the unchanged String.
        if (DataTypeDefinition.ANY.equals(dataTypeDefinition.getName())) {
            return parseDAnySingleValuePropertyValue(value);
        } else {
            return value;
        }
    }

    private Serializable parseDAnySingleValuePropertyValue(String value) {
        if (value == null) {
            return null;
        }
        // The order decides the type. A digit-only value becomes an Integer before date parsing is
        // tried, so "42" gives Integer 42. "-5" or "1.5" is not numeric and goes on to date
        // parsing, then falls back to String. A digit string beyond int range stays a String.
        if (isAFullyQualifiedQName(value)) {
            return toQName(value);
        } else if (NodeRef.isNodeRef(value)) {
            return new NodeRef(value);
        } else if (isABoolean(value)) {
            return Boolean.valueOf(value.trim());
        } else if (isANumber(value)) {
            try {
                return Integer.parseInt(value);
            } catch (NumberFormatException e) {
                return value;
            }
        } else {
            try {
                return ISO8601DateFormat.parse(value);
            } catch (AlfrescoRuntimeException e) {
                logger.trace("d:any property value '{}' cannot be parsed to a Date", value, e);
                // In all other cases, the value is regarded as String
                return value;
            }
        }
    }

    private static boolean isABoolean(final String value) {
        if (value == null) {
            return false;
        }
        // Case-insensitive, ignoring surrounding whitespace: " TRUE " counts as a boolean.
        return "true".equalsIgnoreCase(value.trim()) || "false".equalsIgnoreCase(value.trim());
    }

    private static boolean isANumber(final String value) {
        // Blank input is rejected here because commons-lang isNumeric returns true for an empty
        // string. isNumeric accepts digits only, with no sign or decimal point.
        if (value.trim().isEmpty()) {
            return false;
        }
        return org.apache.commons.lang.StringUtils.isNumeric(value);
    }
}
