/*
 * Finds the smallest QR data encoding of a string by dynamic programming over character positions.
 * For each position, addEdges proposes a node for every mode that can start there: byte mode per
 * usable charset encoder, kanji, alphanumeric covering one or two characters, and numeric covering
 * up to three. putIfBetter stores each node by its end position, encoder index and mode slot,
 * keeping the smallest size. encodeOptimal visits positions in order, extends every stored node,
 * and wraps the smallest node at the end of the text in EncodedData.
 */
package unnamed;

import java.lang.reflect.Array;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;

public final class QrEncoder {
    public final String text;
    public final boolean forceByteMode;
    public final CharsetEncoders charsetEncoders;
    public final ErrorCorrectionLevel ecLevel;

    public QrEncoder(String str, Charset charset, boolean forceByteMode, ErrorCorrectionLevel errorCorrectionLevel) {
        this.text = str;
        this.forceByteMode = forceByteMode;
        this.charsetEncoders = new CharsetEncoders(str, charset);
        this.ecLevel = errorCorrectionLevel;
    }

    // Keeps only the cheapest node per end position, encoder and mode slot.
    public static void putIfBetter(EncodingNode[][][] edges, int position, EncodingNode encodingNode) {
        int slot;
        int nodeLength = encodingNode.length;
        // Nodes are filed by their end position, so a node starting at 2 with length 3 goes to row
        // 5. The count field picks the encoder row.
        EncodingNode[] slots = edges[position + nodeLength][encodingNode.count];
        int ordinal = encodingNode.type.ordinal();
        // The slots are: ordinal 6 (kanji) to 0, 2 (alphanumeric) to 1, 1 (numeric) to 2, and 4
        // (byte) to 3. Any other mode cannot be stored.
        if (ordinal == 1) {
            slot = 2;
        } else if (ordinal == 2) {
            slot = 1;
        } else if (ordinal == 4) {
            slot = 3;
        } else if (ordinal == 6) {
            slot = 0;
        } else {
            throw new IllegalStateException("Illegal mode " + encodingNode.type);
        }
        EncodingNode existing = slots[slot];
        // On a tie, the node already stored is kept.
        if (existing == null || existing.size > encodingNode.size) {
            slots[slot] = encodingNode;
        }
    }

    public static boolean canEncodeChar(ElementType elementType, char c) {
        int ordinal = elementType.ordinal();
        // Ordinal 1 accepts only digits, 4 accepts every character, and ordinals with no case here
        // accept none.
        if (ordinal == 1) {
            return '0' <= c && c <= '9';
        }
        if (ordinal == 2) {
            // Characters at or above '`' are rejected before the lookup. A table entry of -1 means
            // the character is not alphanumeric.
            return (c < '`' ? AlphanumericTable.codes[c] : -1) != -1;
        }
        if (ordinal == 4) {
            return true;
        }
        if (ordinal != 6) {
            return false;
        }
        return AlphanumericTable.isKanji(String.valueOf(c));
    }

    /**
     * The size class's index chooses the BitList: 0 gives forNumber(9), 1 gives 26, and any other
     * gives 40.
     */
    public static BitList getVersionRange(int sizeClass) {
        int index = LayoutFactory.ordinalOf(sizeClass);
        if (index == 0) {
            return BitList.forNumber(9);
        }
        if (index != 1) {
            return BitList.forNumber(40);
        }
        return BitList.forNumber(26);
    }

    public final void addEdges(BitList bitList, EncodingNode[][][] edges, int position, EncodingNode previous) {
        int numericLength;
        CharsetEncoder[] encoders = this.charsetEncoders.encoders;
        CharsetEncoders encoderSet = this.charsetEncoders;
        CharsetEncoder[] encoderList = encoderSet.encoders;
        int end = encoders.length;
        // A priorityIndex below 0 means there is no preferred encoder.
        int start = encoderSet.priorityIndex;
        int alphanumericLength = 0;
        // a preferred encoder that can hold the character is the only one tried
        if (start >= 0) {
            char charAt = this.text.charAt(position);
            if (encoderList[start].canEncode("" + charAt)) {
                end = start + 1;
            } else {
                // If the preferred encoder cannot hold this character, every encoder from index 0
                // is tried.
                start = 0;
            }
        } else {
            start = 0;
        }
        for (int index = start; index < end; index++) {
            char current = this.text.charAt(position);
            if (encoderList[index].canEncode("" + current)) {
                // A byte node always covers exactly one character and records which encoder
                // produced it.
                putIfBetter(edges, position, new EncodingNode(this, ElementType.BYTE, position, index, 1, previous, bitList));
            }
        }
        if (canEncodeChar(ElementType.KANJI, this.text.charAt(position))) {
            // Kanji, alphanumeric and numeric nodes are all stored under encoder index 0.
            putIfBetter(edges, position, new EncodingNode(this, ElementType.KANJI, position, 0, 1, previous, bitList));
        }
        int textLength = this.text.length();
        if (canEncodeChar(ElementType.ALPHANUMERIC, this.text.charAt(position))) {
            int next = position + 1;
            // Two characters are taken when the next one also qualifies. For example, "AB" at 0
            // gives one node of length 2. At the text end, or before a character that does not
            // qualify, only one is taken.
            if (next >= textLength || !canEncodeChar(ElementType.ALPHANUMERIC, this.text.charAt(next))) {
                alphanumericLength = 1;
            } else {
                alphanumericLength = 2;
            }
            putIfBetter(edges, position, new EncodingNode(this, ElementType.ALPHANUMERIC, position, 0, alphanumericLength, previous, bitList));
        }
        if (canEncodeChar(ElementType.NUMERIC, this.text.charAt(position))) {
            int next = position + 1;
            // Up to three digits are taken: "12a" gives length 2, "123" gives 3 and "1a" gives 1.
            if (next >= textLength || !canEncodeChar(ElementType.NUMERIC, this.text.charAt(next))) {
                numericLength = 1;
            } else {
                int afterNext = position + 2;
                if (afterNext >= textLength || !canEncodeChar(ElementType.NUMERIC, this.text.charAt(afterNext))) {
                    numericLength = 2;
                } else {
                    numericLength = 3;
                }
            }
            putIfBetter(edges, position, new EncodingNode(this, ElementType.NUMERIC, position, 0, numericLength, previous, bitList));
        }
    }

    public final EncodedData encodeOptimal(BitList bitList) throws EncodingException {
        String input = this.text;
        int length = input.length();
        CharsetEncoders encoderSet = this.charsetEncoders;
        CharsetEncoder[] encoders = encoderSet.encoders;
        CharsetEncoder[] encoderList = encoderSet.encoders;
        Class<EncodingNode> nodeClass = EncodingNode.class;
        // edges[p][e][s] holds the best node ending at p for encoder e and mode slot s, with p
        // running from 0 to length.
        EncodingNode[][][] edges = (EncodingNode[][][]) Array.newInstance(nodeClass, new int[]{length + 1, encoders.length, 4});
        // Seeds the table with every node that starts at position 0, which has no predecessor.
        addEdges(bitList, edges, 0, (EncodingNode) null);
        // Every node ends after it starts, so all nodes ending at a position are final before that
        // position is extended.
        for (int position = 1; position <= length; position++) {
            EncodingNode[][][] current = edges;
            for (int encoderIndex = 0; encoderIndex < encoderList.length; encoderIndex++) {
                for (int slot = 0; slot < 4; slot++) {
                    EncodingNode encodingNode = current[position][encoderIndex][slot];
                    // Nodes at the text end are kept for the final pick but not extended.
                    if (encodingNode != null && position < length) {
                        addEdges(bitList, edges, position, encodingNode);
                    }
                }
            }
        }
        // Scans the last row for the smallest size. Because the test is strict less-than, ties go
        // to the first encoder and slot found.
        int minimalSize = Integer.MAX_VALUE;
        int bestSlot = 4;
        int bestEncoder = -1;
        for (int encoderIndex = 0; encoderIndex < encoderList.length; encoderIndex++) {
            for (int slot = 0; slot < 4; slot++) {
                EncodingNode encodingNode = edges[length][encoderIndex][slot];
                if (encodingNode != null) {
                    int size = encodingNode.size;
                    if (size < minimalSize) {
                        bestEncoder = encoderIndex;
                        bestSlot = slot;
                        minimalSize = size;
                    }
                }
            }
        }
        // bestEncoder stays -1 only when no node reached the end of the text, and that case ends
        // in an EncodingException.
        if (bestEncoder >= 0) {
            return new EncodedData(this, bitList, edges[length][bestEncoder][bestSlot]);
        }
        StringBuilder message = new StringBuilder("Internal error: failed to encode \"");
        message.append(input);
        message.append("\"");
        throw new EncodingException(message.toString());
    }
}
