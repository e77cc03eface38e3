/*
 * Flattens pipeline packages into their documents and reduces each document to a name plus a
 * best-effort node reference for display. Package lists are walked in order, so flattened results
 * keep package order, then document order. The minimal-info class takes its reference from an
 * explicit noderef first, then from the system store properties, then from the last ancestor's
 * child reference.
 */
package eu.valnevan.alfred.inflow.utils;

import eu.valnevan.alfred.inflow.model.PipelineDocument;
import eu.valnevan.alfred.inflow.model.PipelinePackage;
import eu.valnevan.alfred.inflow.model.Status;
import eu.valnevan.alfred.inflow.model.associations.Ancestor;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class PipelinePackageUtils {

    public static List<PipelineDocument> getAllDocuments(List<PipelinePackage> packages) {
        return packages
                .stream()
                .flatMap(pp -> pp.getDocuments().stream())
                .collect(Collectors.toList());
    }

    public static long countAllDocuments(List<PipelinePackage> packages) {
        return packages
                .stream()
                .mapToLong(pp -> pp.getDocuments().size())
                .sum();
    }

    /**
     * Only the first document's status is read, so a package whose documents differ reports just
     * that one; a null or empty package gives NONE.
     */
    public static Status getPackageStatus(PipelinePackage pack) {
        if (pack != null && !pack.getDocuments().isEmpty()) {
            // TODO: Check all documents have the same status
            return pack.getDocuments().get(0).getStatus();
        }
        return Status.NONE;
    }

    public static List<PipelineDocumentMinimalInfo> getDocsMinimalInfo(List<PipelinePackage> batch) {
        return batch.stream()
                .map(PipelinePackageUtils::getDocsMinimalInfo)
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
    }

    public static List<PipelineDocumentMinimalInfo> getDocsMinimalInfo(PipelinePackage pipelinePackage) {
        return pipelinePackage.getDocuments()
                .stream()
                .map(PipelineDocumentMinimalInfo::new)
                .collect(Collectors.toList());
    }

    public static class PipelineDocumentMinimalInfo {
        private final String name;
        private final String hypotheticalNodeRef; // ex: workspace://SpacesStore/4ce51f7b-95a7-4aff-b139-4ed921f1e5b5

        public PipelineDocumentMinimalInfo(PipelineDocument pd) {
            this.name = pd.getMetadata().getName();
            this.hypotheticalNodeRef = getNodeRef(pd);
        }

        /**
         * Tries three sources in order and stops at the first that yields something; null is
         * returned when all three fail.
         */
        private static String getNodeRef(PipelineDocument pd) {
            if (pd.getNoderef().isPresent()) {
                return pd.getNoderef().get();
            }

            // sys:store-protocol sys:store-identifier sys:node-uuid
            String protocol = extractSingleProperty(pd.getMetadata().getMutableProperties(),
                    "sys:store-protocol", "{http://www.alfresco.org/model/system/1.0}store-protocol");
            String identifier = extractSingleProperty(pd.getMetadata().getMutableProperties(),
                    "sys:store-identifier", "{http://www.alfresco.org/model/system/1.0}store-identifier");
            String uuid = extractSingleProperty(pd.getMetadata().getMutableProperties(),
                    "sys:node-uuid", "{http://www.alfresco.org/model/system/1.0}node-uuid");

            if (StringUtils.hasText(protocol) || StringUtils.hasText(identifier) || StringUtils.hasText(uuid)) {
                return protocol + "://" + identifier + "/" + uuid;
            }

            // fallback
            return pd.getAssociations()
                    .map(AssociationsUtils::getFirstAncestor)
                    .map(Ancestor::getChildRef)
                    .orElse(null);
        }

        /**
         * Each key is tried in order and the first element of the first non-empty list wins, so
         * the short prefixed name takes precedence over the fully qualified one.
         */
        private static String extractSingleProperty(Map<String, List<String>> props, String... keys) {
            if (props == null || props.isEmpty()) {
                return null;
            }

            for (String key : keys) {
                List<String> value = props.get(key);
                if (value != null && !value.isEmpty()) {
                    return value.get(0);
                }
            }
            return null;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();

            sb.append("{ ");
            sb.append(name);

            // The reference part is appended only when it has text, so a document named "a.txt"
            // with no reference prints "{ a.txt }".
            if (StringUtils.hasText(hypotheticalNodeRef)) {
                sb.append(", ").append(hypotheticalNodeRef);
            }

            sb.append(" }");
            return sb.toString();
        }
    }

}
