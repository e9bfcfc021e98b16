/*
 * Presents bytes spread over a Buffer's segment arrays as one immutable ByteString, without
 * copying them when it is built. The constructor walks the buffer's segment chain until it covers
 * byteCount bytes. It records each segment's array and sets that segment's shared flag. A two-half
 * directory maps positions in this string to positions in those arrays, and getByte, rangeEquals,
 * hashCode, toByteArray and write all read through it. Text, digest and substring operations first
 * flatten everything into a contiguous ByteString.
 */
package bytes;

import java.util.Arrays;

final class SegmentedByteString extends ByteString {
    /**
     * These are the same arrays the source buffer's segments hold, so their bytes are not copied
     * here.
     */
    final transient byte[][] segments;
    /**
     * Length is twice the segment count. Entry i is the running end offset in this string after
     * segment i. Entry segments.length + i is where segment i's bytes start inside its array. For
     * example, segments of 3 and 5 bytes starting at array positions 10 and 0 give {3, 8, 10, 0}.
     */
    final transient int[] directory;

    SegmentedByteString(Buffer buffer, int byteCount) {
        super(null);
        // Rejects a byteCount larger than the buffer size, so the walks below never ask for more
        // bytes than the chain holds.
        Util.checkBounds(buffer.size, 0L, byteCount);
        Segment s = buffer.head;
        int offset = 0;
        int segmentCount = 0;

        // The first pass only counts the segments needed to cover byteCount, so both arrays can be
        // sized exactly. An empty segment inside that range throws AssertionError.
        while(offset < byteCount) {
            if (s.limit == s.pos) {
                throw new AssertionError("s.limit == s.pos");
            }

            offset += s.limit - s.pos;
            ++segmentCount;
            s = s.next;
        }

        this.segments = new byte[segmentCount][];
        this.directory = new int[segmentCount * 2];
        offset = 0;
        segmentCount = 0;

        for(s = buffer.head; offset < byteCount; s = s.next) {
            this.segments[segmentCount] = s.data;
            offset += s.limit - s.pos;
            // The last segment may hold more bytes than requested, so the offset is clamped and
            // the final directory entry equals byteCount.
            if (offset > byteCount) {
                offset = byteCount;
            }

            this.directory[segmentCount] = offset;
            this.directory[this.segments.length + segmentCount] = s.pos;
            // The segment's array is now also referenced from this string, so its shared flag is
            // set.
            s.shared = true;
            ++segmentCount;
        }
    }

    private ByteString toByteString() {
        return new ByteString(this.toByteArray());
    }

    public String utf8() {
        return this.toByteString().utf8();
    }

    public String base64() {
        return this.toByteString().base64();
    }

    public int size() {
        return this.directory[this.segments.length - 1];
    }

    public ByteString md5() {
        return this.toByteString().md5();
    }

    public byte[] toByteArray() {
        // Each segment contributes its end offset minus the previous end offset, copied from its
        // stored start position into the next free part of result.
        byte[] result = new byte[this.directory[this.segments.length - 1]];
        int segmentCount = this.segments.length;
        int previousEnd = 0;
        int s = 0;

        while(s < segmentCount) {
            int pos = this.directory[segmentCount + s];
            int end = this.directory[s];
            System.arraycopy(this.segments[s], pos, result, previousEnd, end - previousEnd);
            previousEnd = end;
            ++s;
        }

        return result;
    }

    public boolean equals(Object o) {
        boolean result = true;
        if (o == this) {
            return true;
        } else if (o instanceof ByteString) {
            ByteString that = (ByteString)o;
            if (that.size() != this.size()) {
                result = false;
            } else if (!this.rangeEquals(0, that, 0, this.size())) {
                result = false;
            }

            return result;
        } else {
            return false;
        }
    }

    public String hex() {
        return this.toByteString().hex();
    }

    /**
     * Runs result = 31 * result + b over every byte in order, starting from 1, which equals
     * java.util.Arrays.hashCode on the flattened bytes. The value is cached in the inherited hash
     * field, so a hash of exactly 0 is recomputed on every call.
     */
    public int hashCode() {
        int result = this.hash;
        if (result != 0) {
            return result;
        } else {
            result = 1;
            int segmentCount = this.segments.length;
            int previousEnd = 0;

            for(int s = 0; s < segmentCount; ++s) {
                byte[] segment = this.segments[s];
                int pos = this.directory[segmentCount + s];
                int end = this.directory[s];
                int i = pos;

                for(int limit = pos + (end - previousEnd); i < limit; ++i) {
                    result = 31 * result + segment[i];
                }

                previousEnd = end;
            }

            this.hash = result;
            return result;
        }
    }

    public String toString() {
        return this.toByteString().toString();
    }

    private int segmentIndex(int pos) {
        // Searches the end offsets for pos + 1, because the segment holding pos is the first whose
        // end offset is at least pos + 1. On a miss the search returns minus the insertion point
        // minus one, and ~ turns that back into the insertion point. Example: with ends {3, 8},
        // pos 3 searches for 4 and misses with insertion point 1, giving segment 1.
        pos = Arrays.binarySearch(this.directory, 0, this.segments.length, pos + 1);
        return pos < 0 ? ~pos : pos;
    }

    public ByteString substring(int beginIndex, int endIndex) {
        return this.toByteString().substring(beginIndex, endIndex);
    }

    public byte getByte(int pos) {
        Util.checkBounds(this.directory[this.segments.length - 1], pos, 1L);
        int segmentIndex = this.segmentIndex(pos);
        // Byte pos lies (pos - segmentOffset) bytes into its segment's slice. With ends {3, 8} and
        // starts {10, 0}, pos 5 is in segment 1 at array index 5 - 3 + 0 = 2.
        int segmentOffset = segmentIndex == 0 ? 0 : this.directory[segmentIndex - 1];
        int segmentPos = this.directory[this.segments.length + segmentIndex];
        return this.segments[segmentIndex][pos - segmentOffset + segmentPos];
    }

    /**
     * Appends new Segment objects wrapping the same arrays to the tail of the buffer's list,
     * without copying bytes. An empty buffer gets the first one linked to itself as head. The
     * buffer size grows by the total byte count.
     */
    void write(Buffer buffer) {
        int segmentCount = this.segments.length;
        int previousEnd = 0;
        int s = 0;

        while(s < segmentCount) {
            int pos = this.directory[segmentCount + s];
            int end = this.directory[s];
            int byteCount = end - previousEnd;
            Segment segment = new Segment(this.segments[s], pos, pos + byteCount);
            if (buffer.head == null) {
                segment.prev = segment;
                segment.next = segment;
                buffer.head = segment;
            } else {
                buffer.head.prev.push(segment);
            }

            previousEnd = end;
            ++s;
        }

        buffer.size += previousEnd;
    }

    /**
     * Compares one segment slice at a time against other, handing each slice to other's byte-array
     * rangeEquals. An out-of-range offset returns false at once; bounds on other are left to the
     * delegated call.
     */
    public boolean rangeEquals(int offset, ByteString other, int otherOffset, int byteCount) {
        if (offset >= 0 && offset <= this.size() - byteCount) {
            int s = this.segmentIndex(offset);

            int segmentOffset;
            int segmentSize;
            for(; byteCount > 0; offset += segmentSize) {
                if (s == 0) {
                    segmentOffset = 0;
                } else {
                    segmentOffset = this.directory[s - 1];
                }

                // Takes what remains of the current segment after offset, capped at the bytes
                // still to compare. Example: ends {3, 8}, offset 2, byteCount 4 gives a first
                // slice of min(4, 3 - 2) = 1, then offset 3 gives min(3, 8 - 3) = 3.
                segmentSize = Math.min(byteCount, segmentOffset + (this.directory[s] - segmentOffset) - offset);
                int segmentPos = this.directory[this.segments.length + s] + (offset - segmentOffset);
                if (!other.rangeEquals(otherOffset, this.segments[s], segmentPos, segmentSize)) {
                    return false;
                }

                otherOffset += segmentSize;
                byteCount -= segmentSize;
                ++s;
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Uses the same per-segment walk as the ByteString overload, but checks both ranges up front
     * and compares each slice directly with Util.arrayRangeEquals.
     */
    public boolean rangeEquals(int offset, byte[] other, int otherOffset, int byteCount) {
        if (offset >= 0 && offset <= this.size() - byteCount && otherOffset >= 0 && otherOffset <= other.length - byteCount) {
            int s = this.segmentIndex(offset);

            int segmentOffset;
            int segmentSize;
            for(; byteCount > 0; offset += segmentSize) {
                if (s == 0) {
                    segmentOffset = 0;
                } else {
                    segmentOffset = this.directory[s - 1];
                }

                segmentSize = Math.min(byteCount, segmentOffset + (this.directory[s] - segmentOffset) - offset);
                int segmentPos = this.directory[this.segments.length + s] + (offset - segmentOffset);
                if (!Util.arrayRangeEquals(this.segments[s], segmentPos, other, otherOffset, segmentSize)) {
                    return false;
                }

                otherOffset += segmentSize;
                byteCount -= segmentSize;
                ++s;
            }

            return true;
        } else {
            return false;
        }
    }
}
