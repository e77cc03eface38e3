/*
 * Reads private fields of store-related objects by reflection: the content service's store, a CAS
 * store's adapter, and a dual store's mutable and immutable stores. Each accessor passes a fixed
 * field name to one generic helper. The helper finds the field on the runtime class or a
 * superclass, makes it accessible and returns its value. A missing field raises
 * NoSuchFieldException.
 */
package eu.valnevan.alfred.objectstorage.webscripts;

import eu.valnevan.alfresco.customstore.CASContentStore;
import eu.valnevan.alfresco.customstore.StoreAdapter;
import eu.valnevan.alfresco.dualstore.DualContentStore;

import java.lang.reflect.Field;

import org.alfresco.repo.content.ContentStore;
import org.alfresco.service.cmr.repository.ContentService;
import org.springframework.util.ReflectionUtils;

@SuppressWarnings("unchecked")
class ContentStoreUtils {

    private ContentStoreUtils() {
        // Hidden constructor
    }

    static ContentStore extractContentStore(ContentService contentService) throws Exception {
        return extractField("store", contentService);
    }

    static StoreAdapter extractStoreAdapter(CASContentStore contentStore) throws Exception {
        return extractField("storeAdapter", contentStore);
    }

    static ContentStore extractImmutableStore(DualContentStore contentStore) throws Exception {
        return extractField("immutableStore", contentStore);
    }

    static ContentStore extractMutableStore(DualContentStore contentStore) throws Exception {
        return extractField("mutableStore", contentStore);
    }

    /**
     * ReflectionUtils.findField walks up the class hierarchy, so a field declared in a superclass
     * is still found. The search is by name only.
     */
    private static <T,R> R extractField(String fieldName, T object) throws Exception {
        Field storeField = ReflectionUtils.findField(object.getClass(), fieldName);
        if (storeField == null) {
            throw new NoSuchFieldException(fieldName);
        }
        // Needed to read private fields. If the runtime denies reflective access this throws, and
        // the webscript reports that as an error string.
        storeField.setAccessible(true);
        // The cast is unchecked, so a wrong field type only fails in the caller.
        return  (R) storeField.get(object);
    }
}
