/*
 * Checks that a SegmentedByteString over a Buffer's segments reads, slices, compares, hashes,
 * encodes and writes back exactly like one flat ByteString of the same bytes. The threeSegments
 * helper builds the shared fixture, a buffer split as "hello" | ", segmented" | " world" (22
 * bytes), so that reads and comparisons have to cross segment boundaries.
 */
package bytes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class SegmentedByteStringTest {
    private static final byte[] ALL = "hello, segmented world".getBytes(StandardCharsets.UTF_8);

    /** A buffer of three segments: "hello", ", segmented", " world" (the middle one offset in its array). */
    private static Buffer threeSegments() {
        Buffer buffer = new Buffer();
        new ByteString("hello".getBytes(StandardCharsets.UTF_8)).write(buffer);
        // The segment covers array positions 2 to 13, so it holds the 11 bytes ", segmented" after
        // a two-byte lead it must skip; it is linked in after the current tail, and the buffer's
        // size is raised by those 11 bytes by hand.
        Segment middle = new Segment("xx, segmented".getBytes(StandardCharsets.UTF_8), 2, 13);
        buffer.head.prev.push(middle);
        buffer.size += 11;
        new ByteString(" world".getBytes(StandardCharsets.UTF_8)).write(buffer);
        return buffer;
    }

    @Test
    public void readsAcrossSegmentsAndEqualsAFlatByteString() {
        SegmentedByteString s = new SegmentedByteString(threeSegments(), ALL.length);
        ByteString flat = new ByteString(ALL.clone());
        assertEquals(ALL.length, s.size());
        assertArrayEquals(ALL, s.toByteArray());
        assertEquals('h', s.getByte(0));
        // Index 5 is the first byte of the middle segment, which is position 2 of that segment's
        // array.
        assertEquals(',', s.getByte(5));
        // 5 + 11 = 16 is the space opening " world", so index 17 is 'w'.
        assertEquals('w', s.getByte(17));
        assertEquals(new ByteString("segmented".getBytes(StandardCharsets.UTF_8)), s.substring(7, 16));
        assertTrue(s.equals(flat));
        assertTrue(flat.equals(s));
        assertEquals(flat.hashCode(), s.hashCode());
        assertEquals(flat.utf8(), s.utf8());
        assertEquals(flat.hex(), s.hex());
        // Compares "lo," at index 3 with bytes 2..4 of the argument, "seg", so the result is
        // false.
        assertFalse(s.rangeEquals(3, ", seg".getBytes(StandardCharsets.UTF_8), 2, 3));
        // Matches "o, seg" from index 4, a range that spans the first two segments.
        assertTrue(s.rangeEquals(4, "o, seg".getBytes(StandardCharsets.UTF_8), 0, 6));
        assertFalse(s.equals(new ByteString("hello".getBytes(StandardCharsets.UTF_8))));
    }

    @Test
    public void aPrefixStopsInsideASegment() {
        // A byte count of 8 ends three bytes into the middle segment, giving "hello, s".
        SegmentedByteString s = new SegmentedByteString(threeSegments(), 8);
        assertArrayEquals("hello, s".getBytes(StandardCharsets.UTF_8), s.toByteArray());
        assertEquals(8, s.size());
    }

    @Test
    public void rejectsOutOfRangeReads() {
        SegmentedByteString s = new SegmentedByteString(threeSegments(), ALL.length);
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> s.getByte(ALL.length));
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> s.getByte(-1));
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> new SegmentedByteString(threeSegments(), ALL.length + 1));
        // A range that runs past the end gives false rather than throwing.
        assertFalse(s.rangeEquals(ALL.length - 2, ALL, 0, 3));
    }

    @Test
    public void writesItselfBackIntoABuffer() {
        Buffer out = new Buffer();
        new ByteString("> ".getBytes(StandardCharsets.UTF_8)).write(out);
        new SegmentedByteString(threeSegments(), ALL.length).write(out);
        // The two-byte prefix plus the 22 bytes gives 24.
        assertEquals(2 + ALL.length, out.size);
        assertEquals("> " + new String(ALL, StandardCharsets.UTF_8),
                new String(new SegmentedByteString(out, (int) out.size).toByteArray(), StandardCharsets.UTF_8));
    }
}
