/*
 * Checks the static helpers of VersionExpander: the Equivalent range, the release and
 * release-range checks, and the snapshot matcher.
 */
package org.apache.ivy.ej.version;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.apache.ivy.core.module.id.ModuleRevisionId;
import org.junit.Test;

public class VersionExpanderTest {

	@Test
	public void equivalentRangeIncrementsTheMinor() {
		// The minor goes from 1 to 2 and the patch resets to 0.
		assertEquals("[5.1.3-RC,5.2.0-RC[", VersionExpander.getEquivalentRevisionRange("5.1.3"));
	}

	@Test(expected = IllegalArgumentException.class)
	public void equivalentRangeRefusesQualifiedVersion() {
		VersionExpander.getEquivalentRevisionRange("5.1.0-RC1");
	}

	@Test
	public void revisionChecks() {
		assertTrue(VersionExpander.isReleaseRevision("7.1.0"));
		assertFalse(VersionExpander.isReleaseRevision("7.1.0-RC1"));

		// A range counts as a release range only when it spans a single patch, as 7.1.0 to 7.1.1;
		// a minor-wide range does not.
		assertTrue(VersionExpander.isReleaseRevisionRange(ModuleRevisionId.newInstance("org", "mod", "[7.1.0-RC,7.1.1-RC[")));
		assertFalse(VersionExpander.isReleaseRevisionRange(ModuleRevisionId.newInstance("org", "mod", "[7.1.0-RC,7.2.0-RC[")));

		// An RC qualifier followed by digits matches; a plain release does not.
		assertTrue(VersionExpander.SNAPSHOT_VERSION_MATCHER.test("7.1.0-RC202612161200"));
		assertFalse(VersionExpander.SNAPSHOT_VERSION_MATCHER.test("7.1.0"));
	}
}
