// Stand-in for okio's Buffer as bundled in package `bytes`: a circular list of segments and its byte count
// (the fields SegmentedByteString reads and writes).
package bytes;

public final class Buffer {
    Segment head;
    long size;
}
