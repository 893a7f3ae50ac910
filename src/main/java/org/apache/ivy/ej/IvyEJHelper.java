package org.apache.ivy.ej;

import org.apache.ivy.core.IvyContext;

/**
 * Helpers reading the Ivy EJ switches from the Ivy settings of the current {@link IvyContext}.
 */
public final class IvyEJHelper {

	/** Ivy settings variable enabling the transitive expansion mode of matching rules. */
	static private final String MATCHING_RULE_EXPANSION_MODE = "ej.matchingRule.expansion.enabled";

	private IvyEJHelper() {
		// static helpers only
	}

	/**
	 * Return <code>true</code> when the Ivy settings variable <code>ej.matchingRule.expansion.enabled</code> is set to
	 * <code>true</code>, the Ivy settings also hold the JVM system properties.
	 * @return <code>true</code> when revisions are expanded using the matching rule range, <code>false</code> by default.
	 */
	static public boolean isMatchingRuleExpansionModeEnabled() {
		return IvyContext.getContext().getSettings().getVariableAsBoolean(MATCHING_RULE_EXPANSION_MODE, false);
	}
}
