package org.apache.ivy.ej.version;

import java.text.MessageFormat;
import java.util.Map;
import java.util.regex.Matcher;

import org.apache.ivy.ej.IvyEJHelper;
import org.apache.ivy.ej.SemverMatchingRule;
import org.apache.ivy.util.Checks;

/**
 * Expand revision number from given syntax fixed console syntax to range, based on semver matching rules.<br>
 * 
 */
public class SemverMatchVersionExpander implements VersionExpander {
    
    private final SemverMatchingRule matchRule;
    private final boolean transitiveMode;
    
    
    /**
     * Create a new instance of this class around given matching rule.
     * @param matchRule the matching rule to use for dependency version expansion (not <code>null</code>)
     * @param transitiveMode use the transitive mode to expand dependency range
     * @return the version expander
     */
    static public VersionExpander of(final SemverMatchingRule matchRule, boolean transitiveMode) {
        return new SemverMatchVersionExpander(matchRule, transitiveMode);
    }
    
    /**
     * Create a new instance of this class around given matching rule. Transitive mode is set to value
     * returned by {@link IvyEJHelper#isMatchingRuleExpansionModeEnabled()}.
     * @param matchRule the matching rule to use for dependency version expansion (not <code>null</code>)
     * @return the version expander
     */
    static public VersionExpander of(final SemverMatchingRule matchRule) {
        // The expansion mode is read once here and fixed for the lifetime of this expander.
        return new SemverMatchVersionExpander(matchRule, IvyEJHelper.isMatchingRuleExpansionModeEnabled());
    }

    private SemverMatchVersionExpander(final SemverMatchingRule rule, final boolean transitiveMode) {
        this.matchRule = rule;
        this.transitiveMode = transitiveMode;
    }
    
    @Override
    public RevisionExpansion expandRevision(final String namespace, final Map<String, String> extraAttributes, String revision, String revisionConstraint) {
        // check revision
        Checks.checkNotNull(revision, "rev");
        
        // check if revision match fixed release syntax
        final Matcher matcher = FORCE_PATTERN.matcher(revision);
        // The whole revision must be M.m.p with an optional "-qualifier".
        if (!matcher.matches()) {
            // ok fixed revision contains unexpected/dangerous characters
            if (FORBIDDEN_IN_REVISION.matcher(revision).find()) {
                throw new IllegalArgumentException(MessageFormat.format("Expecting a fixed revision (M.m.p): got \"{0}\"",  revision));
            }
            
            // not a force revision, cannot be expanded, use directly the input
            return RevisionExpansion.of(revision, revisionConstraint);
        }
        
        // the goal is to reuse the qualifier (hotfix application) when available
        final String revConstraint;
        // Group 4 is unmatched when there is no qualifier; start and end are then both -1, so the
        // condition fails. When matched, ".+" makes it at least two characters long.
        if ((matcher.groupCount() == 4) && ((matcher.start(4) < matcher.end(4)))) {
            // use full input revision constraint as qualifier is available
            // 7.1.0-hotfix01 
            revConstraint = revision;
        }
        else {
            // Outside transitive mode only hotfixes of the same patch match: 7.1.0 gives
            // [7.1.0-RC,7.1.1-RC[. A component too large for an int throws NumberFormatException.
            if (transitiveMode) {
                // use a dedicate constraint for transitive search,
                // ranges start at the release candidate of the raw revision
                switch(this.matchRule) {
                // 7.1.0 => [7.1.0-RC,8.0.0-RC[
                case Compatible:
                    // Only the major number is incremented; for example, 12.3.4 gives
                    // [12.3.4-RC,13.0.0-RC[.
                    revConstraint = MessageFormat.format(RANGE_COMPATIBLE, revision, Integer.parseInt(matcher.group(1)) + 1);
                    break;
                // 7.1.0 => [7.1.0-RC,)
                case GreaterOrEqual:
                    revConstraint = MessageFormat.format(RANGE_GREATER_OR_EQUAL, revision);
                    break;
                // 7.1.0 => [7.1.0-RC,7.2.0-RC[
                case Equivalent:
                    // Major is kept, and minor is incremented with patch reset to 0: 7.4.2 gives
                    // [7.4.2-RC,7.5.0-RC[.
                    revConstraint = MessageFormat.format(RANGE_EQUIVALENT, revision, Integer.valueOf(matcher.group(1)), Integer.parseInt(matcher.group(2)) + 1);
                    break;
                // other rules keep the raw revision
                default:
                    revConstraint = revision;
                }
            }
            else {
                // use a more precise range constraint using a perfect
                // range mode using major, minor and patch, so that
                // hotfixes of the same patch version are matched.
                // 7.1.0 => [7.1.0-RC,7.1.1-RC[
                revConstraint = MessageFormat.format(RANGE_PERFECT, matcher.group(0), Integer.valueOf(matcher.group(1)), Integer.valueOf(matcher.group(2)), Integer.parseInt(matcher.group(3)) + 1);
            }
        }
        
        // back propagate exact revision if required
        if ((namespace != null) &&(extraAttributes != null)) {
            // Only revisions matching the fixed syntax reach here. The key is
            // "namespace:exact-revision" and holds the input revision, not the range; an existing
            // value under that key is replaced.
            extraAttributes.put(
                    new StringBuilder()
                    .append(namespace)
                    .append(':')
                    .append("exact-revision")
                    .toString(), revision);
        }

        // return effective resolved version
        return RevisionExpansion.of(revConstraint, revConstraint);
    }
}
