/*
 * Writes and reads keyed fields in an Android Parcel. Each field begins with an int size slot
 * followed by its int key. beginKey reserves the size slot, records its position in positions, and
 * fills in the previous field's size once the next field starts. seekKey walks forward from
 * position, field by field, using those sizes until it reaches the wanted key. openSubWriter
 * starts a nested writer at the parcel's current position with a deeper indent, sharing all three
 * registries.
 */
package unnamed;

import android.os.Parcel;
import android.util.SparseIntArray;

public final class ParcelWriter extends AbstractParcelWriter
{
    public final String indent;
    public final int endOffset;
    public final Parcel parcel;
    public final SparseIntArray positions;
    public int nextKey;
    public int openKey;
    public final int startOffset;
    public int position;

    @Override
    public ParcelWriter openSubWriter() {
        Parcel parcel = this.parcel;
        int dataPosition = parcel.dataPosition();
        int position = this.position;
        // A writer still at its start passes its own endOffset to the child as the bound.
        // Otherwise the child is bounded by this writer's current position.
        if (position == startOffset) {
            position = endOffset;
        }
        String string = indent + "  ";
        return new ParcelWriter(parcel, dataPosition, position, string, typeRegistry, nameRegistry, valueRegistry);
    }

    @Override
    public boolean seekKey(int i) {
        while (true) {
            int pos = this.position;
            int nextKey = this.nextKey;
            // Within the bound, it stops on a match and gives up once nextKey compares greater.
            // Otherwise it reads the size and key at position and moves past that field; for
            // example, a size of 12 read at position 100 moves position to 112.
            if (pos < endOffset) {
                if (nextKey == i) {
                    return true;
                } else {
                    String str1 = String.valueOf(nextKey);
                    // The keys are compared as decimal strings, so 10 sorts before 9.
                    int i2 = str1.compareTo(String.valueOf(i));
                    if (i2 > 0) {
                        return false;
                    }
                    int currentPosition = this.position;
                    Parcel parcel = this.parcel;
                    parcel.setDataPosition(currentPosition);
                    int readInt = parcel.readInt();
                    this.nextKey = parcel.readInt();
                    this.position += readInt;
                }
            } else {
                // At or past the bound, only the last key read can still match.
                return nextKey == i;
            }
        }
    }

    @Override
    public void beginKey(int key) {
        int openKey = this.openKey;
        SparseIntArray positions = this.positions;
        Parcel parcel = this.parcel;
        // openKey is -1 until the first call, so the first field has no earlier size to fill in.
        if (openKey >= 0) {
            int prevKeyPosition = positions.get(openKey);
            int currentPos = parcel.dataPosition();
            parcel.setDataPosition(prevKeyPosition);
            // The size runs from the previous slot to here, covering that field's size slot, key
            // and data. The write position is then restored so that appending continues at the
            // end.
            int size = currentPos - prevKeyPosition;
            parcel.writeInt(size);
            parcel.setDataPosition(currentPos);
        }
        openKey = key;
        this.openKey = openKey;
        int currentPos = parcel.dataPosition();
        positions.put(openKey, currentPos);
        // Placeholder size, filled in by the next call to beginKey.
        parcel.writeInt(0);
        parcel.writeInt(key);
    }

    public ParcelWriter(Parcel parcel, int startOffset, int endOffset, String indent, TypeRegistry typeRegistry, TypeRegistry nameRegistry, TypeRegistry valueRegistry)
    {
        super(typeRegistry, nameRegistry, valueRegistry);
        positions = new SparseIntArray();
        openKey = -1;
        nextKey = -1;
        this.parcel = parcel;
        this.startOffset = startOffset;
        this.endOffset = endOffset;
        this.position = startOffset;
        this.indent = indent;
    }

    public ParcelWriter(Parcel parcel)
    {
        // Covers the parcel from its current position up to its data size, with an empty indent
        // and new registries.
        this(parcel, parcel.dataPosition(), parcel.dataSize(), "", new TypeRegistry(), new TypeRegistry(), new TypeRegistry());
    }
}
