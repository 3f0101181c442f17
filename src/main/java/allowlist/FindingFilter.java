/*
 * Declares one operation that takes a list of findings and returns a list of findings.
 */
package allowlist;

import com.altatix.gitleaks.Finding;

import java.util.List;

public interface FindingFilter {
	List<Finding> filter(List<Finding> input);
}
