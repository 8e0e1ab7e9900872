/*
 * Callback type with one abstract method that receives an EntryNode.
 */
package unnamed;

public abstract class TaskListener {
	public abstract void onEvent(EntryNode entryNode);
}
