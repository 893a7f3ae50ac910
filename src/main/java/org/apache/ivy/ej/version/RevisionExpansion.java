package org.apache.ivy.ej.version;

/**
 * Result of a revision expansion by {@link VersionExpander#expandRevision(String, java.util.Map, String, String)}:
 * the revision and the revision constraint of a dependency, like Ivy <code>rev</code> and <code>revConstraint</code>.
 */
public final class RevisionExpansion {

	private final String revision;
	private final String revisionConstraint;

	/**
	 * Create a new revision expansion.
	 * @param revision the revision, like <code>[7.1.0-RC,7.1.1-RC[</code>
	 * @param revisionConstraint the revision constraint, can be <code>null</code>
	 * @return the revision expansion
	 */
	static public RevisionExpansion of(final String revision, final String revisionConstraint) {
		return new RevisionExpansion(revision, revisionConstraint);
	}

	private RevisionExpansion(final String revision, final String revisionConstraint) {
		this.revision = revision;
		this.revisionConstraint = revisionConstraint;
	}

	/**
	 * @return the revision, like Ivy <code>rev</code>.
	 */
	public String getRevision() {
		return revision;
	}

	/**
	 * @return the revision constraint, like Ivy <code>revConstraint</code>.
	 */
	public String getRevisionConstraint() {
		return revisionConstraint;
	}
}
