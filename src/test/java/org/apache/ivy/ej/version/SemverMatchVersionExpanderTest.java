/*
 * Checks the revision and constraint that SemverMatchVersionExpander returns. of(rule,
 * transitiveMode) fixes the mode, while of(rule) takes it from the settings of the current Ivy
 * context. A fixed release becomes a range used as both rev and revConstraint. A qualified
 * revision is kept, a dynamic one passes through with its incoming constraint, and a range is
 * refused.
 */
package org.apache.ivy.ej.version;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.apache.ivy.Ivy;
import org.apache.ivy.ej.SemverMatchingRule;
import org.junit.Test;

public class SemverMatchVersionExpanderTest {

	static private void assertExpansion(String revision, String revisionConstraint, RevisionExpansion expansion) {
		assertEquals(revision, expansion.getRevision());
		assertEquals(revisionConstraint, expansion.getRevisionConstraint());
	}

	static private RevisionExpansion expand(SemverMatchingRule rule, boolean transitiveMode, String revision) {
		// The incoming constraint default is only echoed back for dynamic revisions.
		return SemverMatchVersionExpander.of(rule, transitiveMode).expandRevision(null, null, revision, "default");
	}

	@Test
	public void fixedRevisionIsExpandedByRuleInTransitiveMode() {
		// Each range starts at the revision with an -RC suffix; Compatible bumps the major,
		// GreaterOrEqual leaves the top open, Equivalent bumps the minor.
		assertExpansion("[7.1.0-RC,8.0.0-RC[", "[7.1.0-RC,8.0.0-RC[", expand(SemverMatchingRule.Compatible, true, "7.1.0"));
		assertExpansion("[7.1.0-RC,)", "[7.1.0-RC,)", expand(SemverMatchingRule.GreaterOrEqual, true, "7.1.0"));
		assertExpansion("[7.1.0-RC,7.2.0-RC[", "[7.1.0-RC,7.2.0-RC[", expand(SemverMatchingRule.Equivalent, true, "7.1.0"));
	}

	@Test
	public void fixedRevisionIsExpandedToItsPatchRangeOutsideTransitiveMode() {
		// Outside transitive mode the rule is ignored and only the patch is bumped, numerically: 9
		// gives 10, so the upper bound is 7.1.10-RC.
		assertExpansion("[7.1.9-RC,7.1.10-RC[", "[7.1.9-RC,7.1.10-RC[", expand(SemverMatchingRule.Compatible, false, "7.1.9"));
	}

	@Test
	public void qualifiedRevisionIsKeptAsIs() {
		assertExpansion("7.1.0-hotfix01", "7.1.0-hotfix01", expand(SemverMatchingRule.Compatible, true, "7.1.0-hotfix01"));
	}

	@Test
	public void dynamicRevisionIsPassedThroughWithItsConstraint() {
		assertExpansion("latest.integration", "default", expand(SemverMatchingRule.Compatible, true, "latest.integration"));
	}

	@Test(expected = IllegalArgumentException.class)
	public void rangeRevisionIsRefused() {
		expand(SemverMatchingRule.Compatible, true, "[1.0,2.0[");
	}

	@Test
	public void exactRevisionIsWrittenUnderNamespace() {
		final Map<String, String> extraAttributes = new HashMap<>();
		// With the namespace ej, the fixed input revision is written to the given map under
		// ej:exact-revision.
		SemverMatchVersionExpander.of(SemverMatchingRule.Equivalent, true).expandRevision("ej", extraAttributes, "7.1.0", null);
		assertEquals("7.1.0", extraAttributes.get("ej:exact-revision"));
	}

	@Test
	public void expansionModeFollowsIvySettings() {
		final Ivy ivy = Ivy.newInstance();
		// Without a mode, of(rule) reads the settings of the current context; a fresh instance
		// leaves the variable unset, which gives the patch range, and setting it to true gives the
		// Compatible range.
		ivy.pushContext();
		try {
			assertExpansion("[7.1.0-RC,7.1.1-RC[", "[7.1.0-RC,7.1.1-RC[", SemverMatchVersionExpander.of(SemverMatchingRule.Compatible).expandRevision(null, null, "7.1.0", null));
			ivy.getSettings().setVariable("ej.matchingRule.expansion.enabled", "true");
			assertExpansion("[7.1.0-RC,8.0.0-RC[", "[7.1.0-RC,8.0.0-RC[", SemverMatchVersionExpander.of(SemverMatchingRule.Compatible).expandRevision(null, null, "7.1.0", null));
		}
		finally {
			ivy.popContext();
		}
	}
}
