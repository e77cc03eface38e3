// Stands in for the document repository's policy component (bean "policyComponent"); the parts only
// hand it on.
package org.alfresco.stub;

import org.alfresco.repo.policy.PolicyComponent;

public class HostPolicyComponent implements PolicyComponent {
}
