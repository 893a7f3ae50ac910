/*
 * Resolves the descriptor given as the second argument against the settings file given as the
 * first, prints the module ids of the resolved dependencies in the order returned by
 * ModuleIdDependenciesGraph.topologicalSort, then prints how each further argument expands under
 * every SemverMatchingRule. The sort and the expansions run inside a pushed Ivy context, so the
 * settings they read come from this configured instance, including
 * ej.matchingRule.expansion.enabled, which picks the expansion mode used by
 * SemverMatchVersionExpander.of(rule).
 */
import java.io.File;
import java.util.List;

import org.apache.ivy.Ivy;
import org.apache.ivy.core.report.ResolveReport;
import org.apache.ivy.core.resolve.IvyNode;
import org.apache.ivy.core.resolve.ResolveOptions;
import org.apache.ivy.ej.ModuleIdDependenciesGraph;
import org.apache.ivy.ej.SemverMatchingRule;
import org.apache.ivy.ej.version.RevisionExpansion;
import org.apache.ivy.ej.version.SemverMatchVersionExpander;

/**
 * Example: resolve a module, print its dependencies in topological order, then expand the given revisions.
 * Usage: <code>Example &lt;ivysettings.xml&gt; &lt;ivy.xml&gt; [revision...]</code>
 */
public class Example {

	public static void main(String[] args) throws Exception {
		final Ivy ivy = Ivy.newInstance();
		ivy.configure(new File(args[0]));
		// With download disabled only descriptors are resolved; no artifact is fetched.
		final ResolveReport report = ivy.resolve(new File(args[1]).toURI().toURL(), new ResolveOptions().setDownload(false));
		if (report.hasError()) {
			throw new IllegalStateException("Resolve failed: " + report.getAllProblemMessages());
		}

		// Pushed only after a successful resolve and popped in the finally block, so a failed sort
		// or expansion still restores the previous context.
		ivy.pushContext();
		try {
			System.out.println("Modules in topological order:");
			final List<IvyNode> sorted = ModuleIdDependenciesGraph.topologicalSort(report.getDependencies());
			for (IvyNode node : sorted) {
				System.out.println("\t" + node.getModuleId());
			}

			// Starts at index 2 because the first two arguments are the settings and descriptor
			// files.
			for (int i = 2; i < args.length; i++) {
				System.out.println("Expansions of " + args[i] + ":");
				for (SemverMatchingRule rule : SemverMatchingRule.values()) {
					try {
						// No namespace, extra attributes or incoming constraint are passed, so a
						// dynamic revision such as latest.integration prints with
						// revConstraint=null.
						final RevisionExpansion expansion = SemverMatchVersionExpander.of(rule).expandRevision(null, null, args[i], null);
						System.out.println("\t" + rule + ": rev=" + expansion.getRevision() + " revConstraint=" + expansion.getRevisionConstraint());
					}
					catch (IllegalArgumentException ex) {
						// Range revisions such as [1.0,2.0[ are refused with this exception; the
						// loop reports it and moves on to the next rule.
						System.out.println("\t" + rule + ": refused: " + ex.getMessage());
					}
				}
			}
		}
		finally {
			ivy.popContext();
		}
	}
}
