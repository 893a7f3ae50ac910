package org.apache.ivy.ej.version;

import java.text.MessageFormat;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.ivy.core.module.id.ModuleRevisionId;
import org.apache.ivy.util.Message;

/**
 * Expand version from a fixed version revision constraint like eg. <code>'5.1.0'</code> to a dynamic rule version constraint like <code>'[5.1.0,6.0.0['</code>.
 *
 */
public interface VersionExpander {
	
	/**
	 * Valid version pattern that could be used to build a constraint range. Revision do not contains any prerelease suffix.
	 */
	static final Pattern VERSION_PATTERN = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)");
	
	/**
	 * Pattern used to check range used during critical releases. Supported
	 * range is: {@code [X.Y.Z-RC,X.Y.(Z+1)-RC[}.
	 */
	static final Pattern RELEASE_RANGE_PATTERN = Pattern.compile("\\[(\\d+)\\.(\\d+)\\.(\\d+)-RC,(\\d+)\\.(\\d+)\\.(\\d+)-RC\\[");

	/**
	 * Force version pattern that could be used to build a constraint range. Revision could be followed by a qualifier like a prerelease suffix.
	 */
	static final Pattern FORCE_PATTERN = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)(\\-.+)?");
	
	/**
	 * Forbidden parts in a revision number during force expansion mode.
	 */
	static final Pattern FORBIDDEN_IN_REVISION = Pattern.compile("[\\(\\)\\[\\]\\+]");
	
	/** Pattern used to check if current version is a snapshot, fourth group of the pattern is the snapshot qualifier. */
	static final Pattern SNAPSHOT_PATTERN = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)\\-RC(.+)");
	/** Predicate that check if a version is a snapshot version. */
	static final Predicate<String> SNAPSHOT_VERSION_MATCHER = SNAPSHOT_PATTERN.asPredicate();
	
	/**
	 * {0} is the raw revision. The "#" number pattern prints integers without grouping separators,
	 * so a major of 1000 is written "1000", not "1,000".
	 */
	static final String RANGE_COMPATIBLE = "[{0}-RC,{1,number,#}.0.0-RC[";
	/**
	 * Open upper bound: any release candidate or release from {0} onward.
	 */
	static final String RANGE_GREATER_OR_EQUAL = "[{0}-RC,)";
	static final String RANGE_EQUIVALENT = "[{0}-RC,{1,number,#}.{2,number,#}.0-RC[";
	static final String RANGE_PERFECT = "[{0}-RC,{1,number,#}.{2,number,#}.{3,number,#}-RC[";

	/**
	 * Check <i>raw</i> version and expand if required. a revision like '<code>5.1.0</code>' is usually expanded to '<code>[5.1.0,6.0.0[</code>' using a semver rule.
	 * However for <i>application development</i> version like '<code>5.1.0-alpha-build.2</code>' the version is used as is.
	 * @param namespace the name space from which extra attributes could be grabbed
	 * @param extraAttributes extra attributes to update, could be <code>null</code>
	 * @param rev the raw revision, can be a branch name or a version number like '<i>green</i>' or '<i>5.1.0-alpha-build.2</i>'
	 * @param revisionConstraint the revision constraint semantic, can be '<code>default</code>' 
	 * @return the version range syntax checked or appropriate range.
	 */
	RevisionExpansion expandRevision(String namespace, Map<String, String> extraAttributes, String rev, String revisionConstraint);
	
	/**
	 * Return <code>true</code> if the given revision is a range based on release candidate. 
	 * Supported range is: {@code [X.Y.Z-RC,X.Y.(Z+1)-RC[}.
	 * @param dependencyRevisionId the dependency revision id, to check.
	 * @return <code>true</code> if the given revision is a range based on release candidate, <code>false</code> otherwise.
	 */
	public static boolean isReleaseRevisionRange(final ModuleRevisionId dependencyRevisionId) {
		final Matcher matcher = RELEASE_RANGE_PATTERN.matcher(dependencyRevisionId.getRevision());
		boolean result = false;
		// The pattern must match the whole revision, so surrounding text makes the result false.
		if (matcher.matches()) {
			// group 1 and 4 must be equals
			result = matcher.group(1).equals(matcher.group(4));
			// group 2 and 5 must be equals
			if (result) {
				result = matcher.group(2).equals(matcher.group(5));
			}
			
			// group 3 + 1 must be equal to group 6,
			// false if they can't be parsed as integer.
			if (result) {
				// The groups are digits only, so parsing can fail only on values beyond int range.
				// For example, [7.1.0-RC,7.1.1-RC[ gives true, while [7.1.0-RC,7.2.0-RC[ fails the
				// minor check and gives false.
				try {
					result =
						(Integer.parseInt(matcher.group(3)) + 1) ==
						Integer.parseInt(matcher.group(6));
				}
				catch(Throwable ex) {
					Message.verbose(ex.getMessage());
					result = false;
				}
			}
		}
		return result;
	}

	/**
	 * Return <code>true</code> if the given string is a release revision according to expected pattern. 
	 * @param rev the revision to check.
	 * @return <code>true</code> if the revision is a release revision, <code>false</code> otherwise.
	 */
	public static boolean isReleaseRevision(final String rev) {
		// return false on <code>null</code>
		return (rev != null) && VersionExpander.VERSION_PATTERN.matcher(rev).matches();
	}
	
	/**
	 * Compute the equivalent version range for given version. the resulting range is <code>[M.m.p-RC,M.(m+1).0-RC[</code>.
	 * @param version the version to use as base for range constraint.
	 * @return the equivalent revision range parsable by Ivy.
	 */
	public static String getEquivalentRevisionRange(final String version) {
		// VERSION_PATTERN allows no qualifier, so "5.1.0-RC1" is rejected here.
		final Matcher matcher = VERSION_PATTERN.matcher(version);

		if (!matcher.matches()) {
			// can't expand invalid version
			throw new IllegalArgumentException(MessageFormat.format("Invalid revision expects: {0}", VERSION_PATTERN.pattern()));
		}
		
		// Example: 5.1.0 gives [5.1.0-RC,5.2.0-RC[. A minor beyond int range throws
		// NumberFormatException, not IllegalArgumentException.
		return MessageFormat.format(RANGE_EQUIVALENT, matcher.group(0), Integer.valueOf(matcher.group(1)), Integer.parseInt(matcher.group(2)) + 1);
	}
}
