package eu.valnevan.alfred.inflow.backend.pipeline.util;

import eu.valnevan.alfred.inflow.model.PipelineDocument;
import eu.valnevan.alfred.inflow.model.PipelinePackage;
import eu.valnevan.alfred.inflow.model.VersionInfo;
import eu.valnevan.alfred.inflow.utils.StringUtils;

import java.util.Comparator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Compares 2 version labels to each other
 */
public class VersionLabelComparator implements Comparator<String> {

	private static final Logger logger = LoggerFactory.getLogger(VersionLabelComparator.class);

	private static final VersionLabelComparator instance = new VersionLabelComparator();

	/**
	 * Compares the versions of the documents of the 2 packages
	 * @param p1 package containing a document
	 * @param p2 package containing a document
	 */
	public static int compare(PipelinePackage p1, PipelinePackage p2) {
		// the packages are assumed to have only one document
		if (p1.getDocuments().size() == 1 && p2.getDocuments().size() == 1) {
			return compare(p1.getDocuments().get(0), p2.getDocuments().get(0));
		}
		logger.debug("At least one package doesn't have size 1, treating as equal.");
		return 0;
	}

	/**
	 * Compares the versions of 2 documents
	 */
	public static int compare(PipelineDocument d1, PipelineDocument d2) {
		return compare(d1.getVersionInfo(), d2.getVersionInfo());
	}

	/**
	 * Compares the version labels of 2 versioninfo objects
	 */
	public static int compare(VersionInfo v1, VersionInfo v2) {
		// An absent label becomes null and is treated like an empty one.
		return instance.compare(v1.getVersionLabel().orElse(null), v2.getVersionLabel().orElse(null));
	}

	/**
	 * Compares old and new label as 'dot' (".") separated integers, missing parts count as 0
	 *
	 * @param v1 old label
	 * @param v2 new label
	 * @return 1 if the old label is higher, -1 if lower, 0 if equal; a missing label sorts after a present one
	 * @throws NumberFormatException if a non-integer was parsed
	 */
	@Override
	public int compare(String v1, String v2) throws NumberFormatException {
		if (StringUtils.nullOrEmpty(v1) && StringUtils.nullOrEmpty(v2)){
			return 0;
		}
		// A present label against a missing one returns -1, so missing labels sort last.
		if (StringUtils.hasText(v1) && StringUtils.nullOrEmpty(v2)){
			return -1;
		}
		if (StringUtils.nullOrEmpty(v1) && StringUtils.hasText(v2)){
			return 1;
		}
		int v1Part = 0;
		int v2Part = 0;

		// Parts are compared as numbers, so "1.10" is higher than "1.9" (10 > 9), and "1.0" equals
		// "1" because the missing part counts as 0. Only the ends are trimmed; a part such as " 2"
		// or "1a" throws NumberFormatException.
		String[] v1Arr = v1.trim().split("\\.");
		String[] v2Arr = v2.trim().split("\\.");

		int max = Integer.max(v1Arr.length, v2Arr.length);

		// The loop stops at the first differing part. If no part differs, both parts hold equal
		// values and 0 is returned.
		for (int i = 0; i < max; i++) {
			v1Part = Integer.parseInt((i >= v1Arr.length) ? "0" : v1Arr[i]);
			v2Part = Integer.parseInt((i >= v2Arr.length) ? "0" : v2Arr[i]);
			if (v1Part != v2Part){
				break;
			}
		}
		return Integer.signum(v1Part - v2Part);
	}
}
