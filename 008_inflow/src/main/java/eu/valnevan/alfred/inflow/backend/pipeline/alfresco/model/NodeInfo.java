/*
 * Describes the wanted state of one repository node: name, type, aspects, and properties as lists
 * of strings keyed by qname string, together with its parent, optional stored content,
 * permissions, versioning, associations, policy and rule filters and delete options. The facade's
 * createNode, overwriteNodeInfo, validateNode and deleteNode all take it.
 */
package eu.valnevan.alfred.inflow.backend.pipeline.alfresco.model;

import eu.valnevan.alfred.inflow.model.NodePermissions;
import eu.valnevan.alfred.inflow.model.PipelineDocument;
import eu.valnevan.alfred.inflow.model.VersionInfo;
import eu.valnevan.alfred.inflow.model.action.DeleteOptions;
import eu.valnevan.alfred.inflow.model.associations.Associations;
import eu.valnevan.alfred.inflow.model.policy.PolicyFilter;
import eu.valnevan.alfred.inflow.model.rules.RuleFilter;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.springframework.lang.Nullable;

/**
 * What the facade needs to create, update or validate one node; built from a PipelineDocument by
 * CreateFilesService.toNodeInfo. Only the parent noderef is required.
 */
public interface NodeInfo {

    @Nullable
    String getNodeRef();

    @Nullable
    String getName();

    @Nullable
    String getTypeQname();

    Set<String> getAspectQnames();

    /**
     * Each property maps to a list of values, so single-valued and multi-valued properties use the
     * same shape.
     */
    Map<String, List<String>> getProperties();

    String getParentNoderef();

    /**
     * When present, it holds the string the facade's storeContent returned for the stored stream.
     */
    Optional<String> getContentDataString();

    Optional<NodePermissions> getNodePermissions();

    Set<PipelineDocument.Option> getOptions();

    VersionInfo getVersionInfo();

    Optional<Associations> getAssociations();

    Optional<PolicyFilter> getPolicyFilter();

    Optional<RuleFilter> getRuleFilter();

    Optional<DeleteOptions> getDeleteOptions();

    /**
     * Adds nothing of its own, so that callers can write new NodeInfo.Builder(); every setter and
     * build method comes from its superclass.
     */
    class Builder extends NodeInfo_Builder {

    }
}
