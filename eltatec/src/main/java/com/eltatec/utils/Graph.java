package com.eltatec.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.function.BiFunction;

/**
 * Undirected graph stored as an adjacency map, in which each edge appears in both endpoints'
 * lists.
 */
public class Graph<T> {

    private Map<T, List<T>> adjVertices = new HashMap<T, List<T>>();

    /**
     * The Graph constructor.
     * It builds a graph from a list of objects based on the builderFunction.
     * @param vertecies the list of objects
     * @param builderFunction The function which determine whenever 2 objects are connected
     */
    public Graph(List<T> vertecies, BiFunction<T, T, Boolean> builderFunction) {
        // Each new vertex is tested only against vertices added before it, so n vertices cost
        // n(n-1)/2 calls of builderFunction, always with the new vertex first. A vertex equal to
        // an earlier one replaces that entry's list.
        vertecies.forEach(vertex -> {
            List<T> edges = new ArrayList<>();
            adjVertices.forEach((k, v) -> {
                if (builderFunction.apply(vertex, k)) {
                    v.add(vertex);
                    edges.add(k);
                }
            });
            adjVertices.put(vertex, edges);
        });
    }

    public Map<T, List<T>> getAdjVertices() {
        return adjVertices;
    }

    /**
     * Splits the graph to connected components. Consumes the adjacency map.
     * @return that set of all the components of the graph. Each component is represented by the set of vertices it has
     */
    public Set<Set<T>> splitToComponents() {

        Set<Set<T>> result = new HashSet<>();

        // Iterative depth-first search. Removing a vertex from the map marks it as visited, and
        // the outer loop ends once the map is empty, so the graph is empty afterwards.
        while (!adjVertices.isEmpty()) {
            Set<T> subGroup = new HashSet<>();

            T firstVertex = adjVertices.keySet().iterator().next();
            Stack<T> stack = new Stack();
            stack.push(firstVertex);
            while (!stack.empty()) {

                T node = stack.pop();
                subGroup.add(node);
                List<T> connected = adjVertices.remove(node);
                // null means the vertex was already removed, that is, visited.
                if (connected != null) {
                    subGroup.addAll(connected);
                    connected.forEach(stack::push);
                }
            }
            result.add(subGroup);
        }
        return result;
    }
}
