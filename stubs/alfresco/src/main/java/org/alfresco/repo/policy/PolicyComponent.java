// Stands in for the document repository's PolicyComponent; the parts only hand it on.
package org.alfresco.repo.policy;

public interface PolicyComponent {
}
