/*
 * Reads an Associations object: null-tolerant lookups for the primary parent and the last
 * ancestor, a visitor over non-primary links, and an ancestor check on a pipeline document.
 */
package eu.valnevan.alfred.inflow.utils;

import eu.valnevan.alfred.inflow.model.PipelineDocument;
import eu.valnevan.alfred.inflow.model.associations.Ancestor;
import eu.valnevan.alfred.inflow.model.associations.Associations;
import eu.valnevan.alfred.inflow.model.associations.ChildAssociation;

import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

public class AssociationsUtils {
    private AssociationsUtils() {
    }

    /**
     * Returns the first parent association flagged primary, in list order, or null when
     * associations is null or no parent is primary; the parent list itself must not be null.
     */
    public static ChildAssociation extractPrimaryParentAssoc(Associations associations) {
        if (associations == null) {
            return null;
        }

        for (ChildAssociation assoc : associations.getParentAssociations()) {
            if (assoc.isPrimary()) {
                return assoc;
            }
        }

        return null;
    }

    public static Ancestor getFirstAncestor(Associations associations) {
        if (associations == null
                || associations.getAncestors() == null
                || associations.getAncestors().isEmpty()) {
            return null;
        }

        // The last list element is treated as the first ancestor, so with ancestors [a, b, c] this
        // returns c.
        return associations.getAncestors()
                .get(associations.getAncestors().size() - 1);
    }

    /**
     * Parents are visited before children; unlike the lookups above, a null associations argument
     * or a null list throws NullPointerException.
     */
    public static void forEachSecondaryAssoc(Associations associations, Consumer<ChildAssociation> consumer) {
        AssociationsUtils.forEachSecondaryAssoc(associations.getParentAssociations(), consumer);
        AssociationsUtils.forEachSecondaryAssoc(associations.getChildAssociations(), consumer);
    }

    public static void forEachSecondaryAssoc(List<ChildAssociation> assocs, Consumer<ChildAssociation> consumer) {
        for (ChildAssociation assoc : assocs) {
            if (assoc.isPrimary()) {
                continue;
            }

            consumer.accept(assoc);
        }
    }

    public static boolean hasAncestors(PipelineDocument pipelineDocument) {
        Optional<Associations> associations = pipelineDocument.getAssociations();

        return associations.isPresent()
                && associations.get().getAncestors() != null
                && !associations.get().getAncestors().isEmpty();
    }
}
