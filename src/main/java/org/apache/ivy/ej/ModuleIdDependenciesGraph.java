package org.apache.ivy.ej;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.ivy.core.IvyContext;
import org.apache.ivy.core.module.descriptor.DependencyDescriptor;
import org.apache.ivy.core.module.descriptor.ModuleDescriptor;
import org.apache.ivy.core.module.id.ModuleId;
import org.apache.ivy.core.resolve.IvyNode;
import org.apache.ivy.core.resolve.IvyNodeCallers;
import org.apache.ivy.core.settings.IvySettings;
import org.apache.ivy.util.Message;

/**
 * Topological sort consists in ordering the dependencies between artifact taking into account the dependencies between
 * them. This class allows to order the {@link IvyNode} nodes given in the constructor using a topological sort using
 * their {@link ModuleId}.
 */
public class ModuleIdDependenciesGraph implements Comparator<IvyNode> {

	/** Cache of shortest distance between two node. */
	private final Map<ModuleIdPair, Integer> fDistanceCache;
	/** Graph definition, declared dependencies for each nodes. */
	private final Map<ModuleId, List<ModuleId>> fDependencies;
	/** Nodes contained in the graph. */
	private final List<ModuleId> fNodes;
	/** Root of the dependency graph, <code>null</code> when the graph is empty. */
	private final ModuleId fRoot;
	/** Enable extrat debug informations. */
	private final boolean fDump;
	
	/**
	 * Unique node cache. the cache is initialized during
	 * first call on {@link #compare(IvyNode, IvyNode)} method.
	 * Do not use this cache outside {@link #compare(IvyNode, IvyNode)} method. 
	 */
	private List<ModuleId> fNodesDepthFirstSorted;
	
	
	// Public facing API ////
	/**
	 * Sort the given list of graph nodes using a topological order.
	 * @param nodes list of graph nodes, can be modified by this method.
	 * @return the sorted list of graph nodes (given list).
	 */
	public static List<IvyNode> topologicalSort(List<IvyNode> nodes) {
		// The comparator builds its order from this same list, so every element can be found in
		// it; the list itself is sorted in place and returned.
		final ModuleIdDependenciesGraph graph = new ModuleIdDependenciesGraph(nodes);
		Collections.sort(nodes, graph);
		
		return nodes;
	}

	// Private class helpers ////
	/**
	 * Check that given nodes share a common root and build a collection with that root added on the first position.
	 * @param nodes nodes collection to check
	 * @return the list of nodes with the root on the first position.
	 */
	static private Collection<IvyNode> checkNodes(final Collection<IvyNode> nodes) {
		// nothing to do on empty set
		if (nodes.isEmpty()) {
			// An empty input is returned as is, with no root prepended.
			return nodes;
		}
		
		// grab the common root
		final IvyNode root = nodes.iterator().next().getRoot();
		// The root is taken from the first node, and every other node must report an equal root.
		if (nodes.parallelStream().anyMatch(n -> !root.equals(n.getRoot()))) {
			throw new IllegalArgumentException("A common root is mandatory for topological sort");
		}
		
		// build valid nodes linked list with root on the first position
		final LinkedList<IvyNode> list = new LinkedList<IvyNode>(nodes);
		// The root is prepended even when it is already among the nodes, so it can appear twice;
		// addDependency drops the duplicate edges this produces.
		list.addFirst(root);
		return list;
	}
	
	/** Extract {@link ModuleId} from node. */
	static private ModuleId edge(final IvyNode node) {
		return node.getModuleId();
	}
	/** Extract {@link ModuleId} from caller. */
	static private ModuleId edge(final IvyNodeCallers.Caller caller) {
		return caller.getModuleRevisionId().getModuleId();
	}
	/** Extract {@link ModuleId} from dependency descriptor. */
	static private ModuleId edge(final DependencyDescriptor dd) {
		return dd.getDependencyId();
	}

	// Implementation ////
	/**
	 * Create a new graph from given nodes, this operation extract every edge and get the graph root.
	 * @param nodes nodes from which the graph will be built, if nodes are not all connected to the same root {@link IllegalArgumentException} is raised.
	 */
	private ModuleIdDependenciesGraph(final Collection<IvyNode> nodes) {
		// check valid nodes
		final Collection<IvyNode> checkedNodes = checkNodes(nodes);
		
		// grab root
		if (checkedNodes.isEmpty()) {
			fRoot = null;
			fNodes = Collections.emptyList();
		}
		else {			
			// The first element is the root prepended by checkNodes, so fRoot is the start of the
			// depth first walk.
			fRoot = checkedNodes.iterator().next().getModuleId();
			fNodes = checkedNodes.stream().map(n -> n.getModuleId()).collect(Collectors.toCollection(ArrayList::new));
		}
		
		this.fDistanceCache = new HashMap<>();
		this.fDependencies = new HashMap<>();
		final IvySettings settings = IvyContext.getContext().getSettings();
		// Read from the Ivy settings variables, not from system properties; defaults to no output.
		this.fDump = settings.getVariableAsBoolean("microej.topologicalSort.dump", false); 

		// Must run after fNodes is set, because addDependency sizes new edge lists with
		// fNodes.size().
		computeDependencies(checkedNodes);
		
		// trace
		dump();
	}
	
	
	/** 
	 * Return a list of unique vertices sorted using a depth first sort.
	 * The graph root is the first element in the list, deeper node are the last element of the list.
	 * @return the module id of node sorted using a depth first sort algorithm.
	 */
	public List<ModuleId> depthFirstSorted() {
		final Set<ModuleId> visited = new HashSet<>();
		final List<ModuleId> sorted = new ArrayList<>();
		
		// Nodes are marked on entry and recorded on exit (post-order). Reversing that order puts
		// each module before everything it depends on. For example, R -> A -> B records B, A, R
		// and returns R, A, B.
		visitDepthFirstLeftToRight(fRoot, visited::add, sorted::add, visited::contains);
		// reverse sorted list to get root as the starting element
		Collections.reverse(sorted);
		
		return Collections.unmodifiableList(sorted);
	}
	
	/**
	 * Compare node using the {@link #fNodesDepthFirstSorted} list. This comparator is flagged as synchronized
	 * because of {@link #fNodesDepthFirstSorted} cache used to optimize calls. As comparator could be used in
	 * different usage, we flag the call as synchronized to protect general integrity of data.<br>
	 * An {@link IllegalArgumentException} is thrown if a required element is missing in dependency graph.
	 */
	@Override
	public synchronized int compare(IvyNode o1, IvyNode o2) {
		// lazy init
		if (fNodesDepthFirstSorted == null) {
			// Computed once so the whole sort sees a single order. Each walk reverses the
			// dependency lists in place, so a second call to depthFirstSorted can order siblings
			// differently.
			fNodesDepthFirstSorted = depthFirstSorted();
		}

		// compare
		final int index1 = fNodesDepthFirstSorted.indexOf(o1.getModuleId());
		// A module not reachable from the root never enters the order, so comparing it throws
		// instead of guessing a position.
		if (index1 < 0) {
			// not comparable!
			// should not happening because we use the same dependency graph for sorting
			// throw an error if we must be able to compare all elements
			throw new IllegalArgumentException(String.format("Not comparable %s is invalid", o1));
		}
		
		final int index2 = fNodesDepthFirstSorted.indexOf(o2.getModuleId());
		if (index2 < 0) {
			// not comparable!
			// should not happening because we use the same dependency graph for sorting
			// throw an error if we must be able to compare all elements
			throw new IllegalArgumentException(String.format("Not comparable %s is invalid", o2));
		}
		
		// create weight
		final int order = index1 - index2;
		dump(o1, o2, order, "");
		// Negative when o1 is nearer the root in the walk order, so the root sorts first. Both
		// indexes are non-negative list positions, so the difference cannot overflow.
		return order;
	}

	@Override
	public String toString() {
		final StringBuilder str = new StringBuilder();
		str.append("Dependencies:\n");
		// HashMap iteration order, so the dump order of modules is not stable.
		this.fDependencies.forEach((node, dependencies) -> {
			str.append('\t');
			str.append(node);
			dependencies.forEach(d -> {
				str.append("\n\t\t-> ");
				str.append(d);
				str.append(", ");
			});
			str.append('\n');
		});
		
		str.append("\nDistances:\n");
		// This runs one cached breadth first search per ordered pair, so the cost is quadratic in
		// the number of nodes. It is only reached through dump when the dump flag is set.
		for(ModuleId id1 : fNodes) {
			for(ModuleId id2 : fNodes) {
				// distance is always zero when ids are the same
				if (id1.equals(id2)) {
					continue;
				}
				
				final int distance = distance(id1, id2);
				if (distance > 0) {
					str.append('\t');
					str.append('[');
					str.append(distance);
					str.append("] ");
					str.append(id1);
					str.append(" -> ");
					str.append(id2);
					str.append('\n');
				}
			}
		}
		return str.toString();
	}
	
	/**
	 * Dump debug human friendly information about graph, requires the property <code>microej.topologicalSort.dump</code> set to <code>true</code> to get an output.
	 */
	public void dump() {
		if (fDump) {
			for(String line : toString().split("\n")) {
				Message.verbose("[Topological Sort] " + line);
			}
		}
	}
	
	/** Compute the graph dependencies. */
	private void computeDependencies(final Collection<IvyNode> nodes) {
		for(IvyNode node : nodes) {
			final ModuleId moduleId = edge(node);
			final ModuleDescriptor md = node.getDescriptor();
			// With a descriptor, edges go from this module to its declared dependencies. Without
			// one, edges come from each real caller to this module, so every edge still points
			// from a dependent module to its dependency.
			if (md != null) {
				for(DependencyDescriptor dd : md.getDependencies()) {
					addDependency(moduleId, edge(dd));
				}
			}
			else {
				for(IvyNodeCallers.Caller caller : node.getAllRealCallers()) {
					addDependency(edge(caller), moduleId);
				}
			}
		}
	}
	
	/** 
	 * Compute <b>caching</b> the shortest distance between given nodes, <code>0</code> means no path available.
	 * @param from first node of the path.
	 * @param to destination node.
	 * @return the shortest distance between those couple of nodes.
	 */
	private int distance(ModuleId from, ModuleId to) {
		// Cached per ordered pair, because distance(a, b) and distance(b, a) differ in a directed
		// graph.
		final ModuleIdPair pair = ModuleIdPair.of(from, to);
		Integer result = fDistanceCache.get(pair);
		if (result == null) {
			// size of distance map is close to number of nodes
			final Collection<ModuleId> visited = new HashSet<>();
			final Map<ModuleId, Integer> distance = new HashMap<>();
			final Queue<ModuleId> queue = new LinkedList<>();
			
			// initialize first search
			queue.add(from);
			// Nodes are marked when queued, not when polled, so each one is queued at most once
			// and its first distance is the shortest.
			visited.add(from);
			distance.put(from, 0);
			
			while(!queue.isEmpty()) {
				// search for node
				final ModuleId node = queue.poll();
				List<ModuleId> dependencies = fDependencies.get(node);
				
				// skip leaf nodes
				if (dependencies == null) {
					// Modules with no outgoing edges have no entry in fDependencies.
					continue;
				}
				
				// visit deps not already visited
				for(ModuleId dep : dependencies) {
					if (visited.contains(dep)) {
						continue;
					}
					// The node's own distance is always present, because it was set when the node
					// was queued.
					distance.put(dep, distance.get(node) + 1);
					queue.add(dep);
					visited.add(dep);
				}
			}
			
			result = distance.get(to);
			if (result == null) {
				// An unreachable target gives 0, and so does from equal to to. With A -> B -> C,
				// distance(A, C) is 2 and distance(C, A) is 0.
				result = 0;
			}
			fDistanceCache.put(pair, result);
		}
		
		return result;
	}
	
	/** Dump debug information about comparison between nodes. */
	private void dump(IvyNode o1, IvyNode o2, int order, String suffix) {
		if (this.fDump) {
			final String op;
			if (order == 0) {
				op = "==";
			}
			else if (order > 0) {
				op = ">";
			}
			else {
				op = "<";
			}
			
			Message.verbose(String.format("[Topological Sort] %s %s %s %s", o1, op, o2, suffix));
		}
	}

	/** Add a dependency between two nodes. */
	private void addDependency(final ModuleId from, final ModuleId to) {
		List<ModuleId> dependencies = fDependencies.get(from);
		if (dependencies == null) {
			// Capacity is the node count, the most distinct targets one module can have.
			dependencies = new ArrayList<>(fNodes.size());
			fDependencies.put(from, dependencies);
		}
		// avoid multiple declaration of dependency
		if (!dependencies.contains(to)) {
			dependencies.add(to);
		}
	}

	/** Depth first search from the <code>from</code> element. */
	private void visitDepthFirstLeftToRight(final ModuleId from, final Consumer<ModuleId> visitStart, final Consumer<ModuleId> visitEnd, final Predicate<ModuleId> visited) {
		// Marked before descending, so a cycle back to this module stops here instead of recursing
		// forever.
		visitStart.accept(from);
		final List<ModuleId> dependencies = fDependencies.get(from);
		if (dependencies != null) {
			// This is a JVM system property, unlike the dump flag, and it defaults to true.
			// Reversing the children makes siblings keep their declaration order in the result.
			// For example, R with [A, B] yields R, A, B; without the reversal it yields R, B, A.
			if (Boolean.parseBoolean(System.getProperty("classpath.topological.order.enabled", "true"))) {
				Collections.reverse(dependencies);
			}
			// The stream is evaluated lazily, one element at a time, so a sibling already reached
			// inside an earlier sibling's subtree is filtered out when its turn comes.
			dependencies
				.stream()
				.filter(visited.negate())
				.forEach(d -> visitDepthFirstLeftToRight(d, visitStart, visitEnd, visited));
		}
		visitEnd.accept(from);
	}
}
