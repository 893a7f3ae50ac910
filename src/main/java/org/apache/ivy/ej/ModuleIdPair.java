package org.apache.ivy.ej;

import java.util.Objects;

import org.apache.ivy.core.module.id.ModuleId;

/**
 * Ordered pair of {@link ModuleId}, used as a key of the distance cache of {@link ModuleIdDependenciesGraph}.
 * Two pairs are equal when both ids are equal in the same order, so <code>(a, b)</code> and <code>(b, a)</code>
 * are two different keys.
 */
public final class ModuleIdPair {

	/** First module id of the pair, the start of a path. */
	private final ModuleId fFrom;
	/** Second module id of the pair, the end of a path. */
	private final ModuleId fTo;

	// Public facing API ////
	/**
	 * Create a new ordered pair.
	 * @param from first module id of the pair.
	 * @param to second module id of the pair.
	 * @return the pair <code>(from, to)</code>.
	 */
	static public ModuleIdPair of(final ModuleId from, final ModuleId to) {
		return new ModuleIdPair(from, to);
	}

	// Implementation ////
	private ModuleIdPair(final ModuleId from, final ModuleId to) {
		fFrom = from;
		fTo = to;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof ModuleIdPair)) {
			return false;
		}
		final ModuleIdPair other = (ModuleIdPair) obj;
		return Objects.equals(fFrom, other.fFrom) && Objects.equals(fTo, other.fTo);
	}

	@Override
	public int hashCode() {
		return Objects.hash(fFrom, fTo);
	}
}
