/*
 * Builds the model for an admin console page. The model holds the module version, the bean id of
 * the root content store, and one entry per CAS or dual content store bean. Private store fields
 * are read through ContentStoreUtils reflection, and bean ids are found by matching instances in
 * the application context. Both setters must run before executeImpl, because every lookup goes
 * through them. A lookup failure is logged and shown in the model as "ERROR: message" instead of
 * failing the page.
 */
package eu.valnevan.alfred.objectstorage.webscripts;

import eu.valnevan.alfred.objectstorage.s3.S3StoreAdapter;
import eu.valnevan.alfred.objectstorage.swarm.SwarmStoreAdapter;
import eu.valnevan.alfred.objectstorage.swarm.model.SwarmCluster;
import eu.valnevan.alfred.objectstorage.swarm.model.SwarmNode;
import eu.valnevan.alfresco.customstore.CASContentStore;
import eu.valnevan.alfresco.customstore.StoreAdapter;
import eu.valnevan.alfresco.dualstore.DualContentStore;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.alfresco.repo.content.ContentStore;
import org.alfresco.service.ServiceRegistry;
import org.alfresco.service.cmr.module.ModuleDetails;
import org.alfresco.service.cmr.repository.ContentService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.extensions.webscripts.Cache;
import org.springframework.extensions.webscripts.DeclarativeWebScript;
import org.springframework.extensions.webscripts.Status;
import org.springframework.extensions.webscripts.WebScriptRequest;

public class AdminConsoleWebScript extends DeclarativeWebScript implements ApplicationContextAware {

	private static final Logger LOG = LoggerFactory.getLogger(AdminConsoleWebScript.class);

	private static final String BEAN_ID_CONTENT_SERVICE = "contentService";
	private static final String SERVICE_ID_OBJECT_STORAGE = "object-storage";

	private ServiceRegistry serviceRegistry;
	private ApplicationContext ctx;

	@Override
	protected Map<String, Object> executeImpl(WebScriptRequest req, Status status, Cache cache) {

		// LinkedHashMap keeps insertion order, so the template sees keys in the order they are
		// added.
		Map<String, Object> model = new LinkedHashMap<>();
		model.put("version", getModuleVersion());
		model.put("rootContentStore", getRootContentStore());
        includeContentStoresInfo(model);
		return model;
	}

	@Nonnull
    private String getModuleVersion() {
        // getModule returns null when the module is not installed, so the page shows "UNKNOWN"
        // instead of failing.
        ModuleDetails moduleDetails = serviceRegistry.getModuleService().getModule(SERVICE_ID_OBJECT_STORAGE);
        return moduleDetails == null ? "UNKNOWN" : moduleDetails.getModuleVersionNumber().toString();
    }

    @Nonnull
    private String getRootContentStore() {
        // Catches Throwable because the reflective field read can fail in several ways. The result
        // is one of three: a bean id, "NO_BEAN_ID_FOUND" when the store instance is not itself a
        // bean in the context, or an error string.
        try {
            ContentService contentService =  ctx.getBean(BEAN_ID_CONTENT_SERVICE, ContentService.class);
            ContentStore rootContentStore = ContentStoreUtils.extractContentStore(contentService);
            String rootStoreBeanId = getBeanIdOfObject(rootContentStore);
            return rootStoreBeanId != null ? rootStoreBeanId : "NO_BEAN_ID_FOUND";
        } catch (Throwable e) {
            LOG.warn("Unable to locate root ContentStore", e);
            return "ERROR: " + e.getMessage();
        }
    }

    private void includeContentStoresInfo(Map<String, Object> model) {

        // allowEagerInit=false keeps lazy beans and factory beans from being created just to
        // render the page. Only CASContentStore and DualContentStore beans are kept, in the order
        // the context returns them.
        List<Map<String, Object>> storesInfo = ctx.getBeansOfType(ContentStore.class, true, false)
            .entrySet().stream()
            .filter(entry -> entry.getValue() instanceof CASContentStore || entry.getValue() instanceof DualContentStore)
            .map( entry -> toViewModel(entry.getKey(), entry.getValue()))
            .collect(Collectors.toList());

        model.put("stores", storesInfo);
    }

    /**
     * Both type checks run independently, so a store that matches both gets the CAS details and
     * the dual details in one entry. For such a store the later "configuration" key overwrites the
     * earlier one.
     */
    private Map<String, Object> toViewModel(String beanId, ContentStore contentStore) {
	    Map<String, Object> model = new LinkedHashMap<>();
        model.put("beanId", beanId);
        model.put("type", contentStore.getClass().getSimpleName());

        if (contentStore instanceof CASContentStore) {
            includeStoreInfo(model, (CASContentStore)contentStore);
        }
        if (contentStore instanceof DualContentStore) {
            includeStoreInfo(model, (DualContentStore)contentStore);
        }
        return model;
    }

    /**
     * Any failure while reading the adapter is caught. The adapter entry then becomes an error
     * string, and the cluster and configuration keys are left out.
     */
    private void includeStoreInfo(Map<String, Object> model, CASContentStore contentStore) {
        try {
            StoreAdapter storeAdapter = ContentStoreUtils.extractStoreAdapter(contentStore);
            model.put("adapter", storeAdapter.getClass().getSimpleName());
            if (storeAdapter instanceof SwarmStoreAdapter) {
                includeStoreAdapterInfo(model, (SwarmStoreAdapter) storeAdapter);
            }
            if (storeAdapter instanceof S3StoreAdapter) {
                includeStoreAdapterInfo(model, (S3StoreAdapter) storeAdapter);
            }
        } catch (Throwable e) {
            LOG.error("Unable to extract StoreAdapter information of CASContentStore", e);
            model.put("adapter", "ERROR: " + e.getMessage());
        }
    }

    /**
     * Adds the live cluster state (nodes and their timestamps) next to the static adapter
     * settings. Keys are listed in a fixed order for display.
     */
    private void includeStoreAdapterInfo(Map<String, Object> model, SwarmStoreAdapter adapter) {
	    model.put("cluster", getSwarmClusterInfo(adapter.getSwarmCluster()));

	    Map<String, String> configuration = new LinkedHashMap<>();
	    configuration.put("alfresco.url-protocol", adapter.getProtocolId());
	    configuration.put("swarm.cluster.max-retries", Integer.toString(adapter.getMaximumClusterAccessAttempts()));
	    configuration.put("swarm.bucket", adapter.getSwarmBucket());
	    configuration.put("swarm.domain", adapter.getSwarmDomain());
	    configuration.put("cluster.name", adapter.getSwarmCluster().getName());
	    model.put("configuration", configuration);
    }

    /**
     * Reads bucket location, endpoint and access key from the adapter's configuration object, and
     * the bucket name straight from the adapter.
     */
    private void includeStoreAdapterInfo(Map<String, Object> model, S3StoreAdapter adapter) {
        Map<String, String> configuration = new LinkedHashMap<>();
        configuration.put("bucketLocation", adapter.getConfiguration().getBucketLocation());
        configuration.put("endpoint", adapter.getConfiguration().getEndpoint());
        configuration.put("accessKey", adapter.getConfiguration().getAccessKey());
        configuration.put("bucketName", adapter.getBucketName());
        model.put("configuration", configuration);
    }

    /**
     * Builds one map per node. lastAccessed and lastFailed are added only when set, so the
     * template must handle them missing. A node that never failed has no lastFailed key.
     */
    private Map<String, Object> getSwarmClusterInfo(SwarmCluster swarmCluster) {
	    Map<String, Object> ret = new LinkedHashMap<>();

	    ret.put("demotionTime", swarmCluster.getFailedNodeDemotionTime());

	    List<Map<String, Object>> nodes = new ArrayList<>();
	    for (SwarmNode swarmNode : swarmCluster.getNodes()) {
	        Map<String, Object> node = new LinkedHashMap<>();
	        node.put("name", swarmNode.getNodeName());
	        if (swarmNode.getLastAccessed() != null) {
                // The Timestamp is built from the node's long value, which Timestamp reads as
                // epoch milliseconds.
                node.put("lastAccessed", new Timestamp(swarmNode.getLastAccessed()));
            }
            if (swarmNode.getLastFailed() != null) {
                node.put("lastFailed", new Timestamp(swarmNode.getLastFailed()));
            }
            nodes.add(node);
        }
        ret.put("nodes", nodes);
	    return ret;
    }

    /**
     * If reading the mutable store fails, the immutable store is not tried. The configuration map
     * can then be empty, and it is still added. A store that is not a bean in the context is
     * stored with a null value.
     */
    private void includeStoreInfo(Map<String, Object> model, DualContentStore contentStore) {
        Map<String, String> configuration = new LinkedHashMap<>();
        try {
            configuration.put("mutableStore", getBeanIdOfObject(ContentStoreUtils.extractMutableStore(contentStore)));
            configuration.put("immutableStore", getBeanIdOfObject(ContentStoreUtils.extractImmutableStore(contentStore)));
        } catch (Exception e) {
            LOG.warn("Unable to retrieve DualContentStore stores", e);
        }
        model.put("configuration", configuration);
    }

    /**
     * Compares with == rather than equals, to find the bean that is this exact instance. It
     * searches beans of the object's runtime class and returns null for a null object or when
     * nothing matches. Each call goes through all beans of that type.
     */
    @Nullable
	private <T> String getBeanIdOfObject(T object) {
	    if (object == null) {
	        return null;
        }
	    for( Map.Entry<String, ?> beanEntry : ctx.getBeansOfType(object.getClass(), true, false).entrySet()) {
	        if ( beanEntry.getValue() == object) {
	            return beanEntry.getKey();
            }
        }
	    return null;
    }

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		this.ctx = applicationContext;
	}

	/**
	 * Injected by configuration and used only for the module version lookup.
	 */
	public void setServiceRegistry(ServiceRegistry serviceRegistry) {
		this.serviceRegistry = serviceRegistry;
	}
}
