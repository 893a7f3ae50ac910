package org.apache.ivy.ej;

/**
 * Semver matching rules used to expand a fixed revision like <code>7.1.0</code> to a revision range,
 * see {@link org.apache.ivy.ej.version.SemverMatchVersionExpander}.
 */
public enum SemverMatchingRule {
	/** Same major version: <code>7.1.0</code> matches <code>[7.1.0-RC,8.0.0-RC[</code>. */
	Compatible,
	/** Same or greater version: <code>7.1.0</code> matches <code>[7.1.0-RC,)</code>. */
	GreaterOrEqual,
	/** Same major and minor version: <code>7.1.0</code> matches <code>[7.1.0-RC,7.2.0-RC[</code>. */
	Equivalent
}
