/*
 * A TaskGroup subtype that adds no members of its own.
 */
package rs.lib.mp.task;

public class LoadTaskGroup extends TaskGroup {
}
