// Stand-in for okio's Segment as bundled in package `bytes`: a window [pos, limit) on a byte array, linked in a
// circular list.
package bytes;

final class Segment {
    final byte[] data;
    int pos;
    int limit;
    boolean shared;
    Segment next;
    Segment prev;

    /** A segment that shares its array with another owner. */
    Segment(byte[] data, int pos, int limit) {
        this.data = data;
        this.pos = pos;
        this.limit = limit;
        this.shared = true;
    }

    /** Inserts {@code segment} after this one and returns it. */
    Segment push(Segment segment) {
        segment.prev = this;
        segment.next = next;
        next.prev = segment;
        next = segment;
        return segment;
    }
}
