/*
 * Makes a LoadTask on demand; BuilderLoadTask calls build() when it starts.
 */
package rs.lib.mp.task;

public interface TaskBuilder {
    LoadTask build();
}
