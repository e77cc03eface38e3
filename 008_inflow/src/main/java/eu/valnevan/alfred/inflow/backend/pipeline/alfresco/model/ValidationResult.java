package eu.valnevan.alfred.inflow.backend.pipeline.alfresco.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The differences found between an expected node and an existing one; valid when there are none.
 */
public class ValidationResult {

    public enum ValidationDifference {
        GENERIC,
        DOESNTEXIST,
        DELETED,
        TYPE,
        PARENT,
        CHILDASSOC_NAME,
        PROPERTY_MISSING,
        PROPERTY_DIFFERENT,
        ASPECT,
        CONTENT_MISSING,
        CONTENT_DIFFERENT,
        VALIDATION_ERROR
    }

    private final List<String> differences = new ArrayList<>();

    /**
     * The message is {@code String.format(format, args)}, kept after the difference's name.
     */
    public void addDifference(ValidationDifference difference, String format, Object... args) {
        differences.add(difference + ": " + String.format(format, args));
    }

    public boolean isValid() {
        return differences.isEmpty();
    }

    public String summarizeDifferences() {
        return String.join("; ", differences);
    }
}
