/*
 * Runs ModuleIdDependenciesGraph.topologicalSort on the nodes of real resolves and checks the
 * names it returns. Each resolve reads only descriptors, and each sort runs inside a context
 * pushed for fIvy, so settings read during the sort, such as the dump switch, are those of fIvy.
 * One test turns sibling ordering off through a JVM system property, which tearDown clears.
 */
package org.apache.ivy.ej;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.ivy.Ivy;
import org.apache.ivy.core.resolve.IvyNode;
import org.apache.ivy.core.resolve.ResolveOptions;
import org.apache.ivy.util.AbstractMessageLogger;
import org.apache.ivy.util.Message;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Sorts the nodes of a real resolve of <code>example/ivy.xml</code>: the root declares logging, network and
 * storage, where network and storage depend on logging.
 */
public class ModuleIdDependenciesGraphTest {

	private Ivy fIvy;

	@Before
	public void setUp() throws Exception {
		fIvy = Ivy.newInstance();
		fIvy.configure(new File("example/ivysettings.xml"));
	}

	@After
	public void tearDown() {
		// System properties are JVM-wide, so a leftover false would reverse the siblings in any
		// test run afterwards.
		System.clearProperty("classpath.topological.order.enabled");
	}

	private List<IvyNode> resolve(String descriptor) throws Exception {
		return fIvy.resolve(new File(descriptor).toURI().toURL(), new ResolveOptions().setDownload(false)).getDependencies();
	}

	private List<String> sort(List<IvyNode> nodes) {
		// Without this push the sort would read the settings of whatever context is current
		// instead of those of fIvy.
		fIvy.pushContext();
		try {
			return ModuleIdDependenciesGraph.topologicalSort(nodes).stream().map(n -> n.getModuleId().getName()).collect(Collectors.toList());
		}
		finally {
			fIvy.popContext();
		}
	}

	@Test
	public void sortsDependentsBeforeTheirDependenciesInDeclarationOrder() throws Exception {
		// Network and storage both depend on logging, so they precede it; network comes before
		// storage, matching their declaration order.
		assertEquals(Arrays.asList("network", "storage", "logging"), sort(resolve("example/ivy.xml")));
	}

	@Test
	public void siblingsAreReversedWhenTopologicalOrderIsDisabled() throws Exception {
		System.setProperty("classpath.topological.order.enabled", "false");
		// With the switch off only the two siblings swap; logging still comes last because the
		// other two depend on it.
		assertEquals(Arrays.asList("storage", "network", "logging"), sort(resolve("example/ivy.xml")));
	}

	@Test(expected = IllegalArgumentException.class)
	public void nodesOfDifferentResolvesAreRefused() throws Exception {
		final List<IvyNode> nodes = new ArrayList<>(resolve("example/ivy.xml"));
		// Adds the nodes of a second, separate resolve of the network descriptor, so the list
		// mixes nodes of two resolves.
		nodes.addAll(resolve("example/repo/org.sample/network/1.0.0/ivy.xml"));
		sort(nodes);
	}

	@Test
	public void dumpTracesDependenciesDistancesAndComparisons() throws Exception {
		final List<String> lines = new ArrayList<>();
		// Keeps messages from error up to verbose level and drops debug ones; rawlog goes through
		// log so raw messages are kept too.
		fIvy.getLoggerEngine().pushLogger(new AbstractMessageLogger() {
			@Override
			public void log(String msg, int level) {
				if (level <= Message.MSG_VERBOSE) {
					lines.add(msg);
				}
			}
			@Override
			public void rawlog(String msg, int level) {
				log(msg, level);
			}
			@Override
			public void doProgress() {
			}
			@Override
			public void doEndProgress(String msg) {
			}
		});
		// Enables the dump on the settings of fIvy, which the sort sees through the context pushed
		// in sort.
		fIvy.getSettings().setVariable("microej.topologicalSort.dump", "true");
		sort(resolve("example/ivy.xml"));

		assertTrue(lines.contains("[Topological Sort] Dependencies:"));
		assertTrue(lines.contains("[Topological Sort] \t\t-> org.sample#logging, "));
		// Network depends directly on logging, and its line carries the tag [1].
		assertTrue(lines.contains("[Topological Sort] \t[1] org.sample#network -> org.sample#logging"));
		// At least one comparison line must show two org.sample modules at 1.0.0 joined by a sign
		// made of <, > or =, with a trailing space.
		assertTrue(lines.stream().anyMatch(l -> l.matches("\\[Topological Sort\\] org\\.sample#\\w+;1\\.0\\.0 [<>=]+ org\\.sample#\\w+;1\\.0\\.0 ")));
	}
}
