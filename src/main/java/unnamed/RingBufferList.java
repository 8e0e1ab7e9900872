/*
 * Abstract list whose remove and size read ArrayBackedList state, so each instance must also be an
 * ArrayBackedList or the cast throws ClassCastException.
 */
package unnamed;

import java.util.AbstractList;
import java.util.List;

public abstract class RingBufferList extends AbstractList implements List
{
	public RingBufferList()
	{
	}
	
	@Override
	public final Object remove(int index)
	{
		ArrayBackedList list = (ArrayBackedList)this;
		list.checkIsMutable();
		list.checkForComodification();
		final int i = list.length;
		if (index < 0 || index >= i) {
			Preconditions.throwIndexOutOfBounds("index: ", index, ", size: ", i);
			return null;
		}
		// The caller's index is shifted by the list's offset before removal; the return null above
		// runs only if throwIndexOutOfBounds returns.
		return list.removeAtInternal(list.offset + index);
	}
	
	@Override
	public final int size()
	{
		ArrayBackedList list = (ArrayBackedList)this;
		list.checkForComodification();
		return list.length;
	}
	
	public RingBufferList(int i)
	{
	}
}
