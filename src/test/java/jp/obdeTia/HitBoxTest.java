/*
 * Pins the edge rules of the hit tests. Circles overlap only when strictly closer than their
 * radii. Rectangle overlap includes shared edges and accepts corners in either order. Of the two
 * point tests, pointInRect excludes every edge and pointInRectCorners includes them.
 */
package jp.obdeTia;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HitBoxTest {
    private final HitBox hit = new HitBox();

    @Test
    public void circlesOverlapOnlyWhenCloserThanTheirRadii() {
        // The centres are 1.5 apart, which is less than the radius sum of 2.
        assertTrue(hit.circlesOverlap(0, 0, 1, 1.5f, 0, 1));
        // touching circles do not overlap
        assertFalse(hit.circlesOverlap(0, 0, 1, 2, 0, 1));
    }

    @Test
    public void rectanglesOverlapWithCornersInEitherOrderAndTouchingEdges() {
        assertTrue(hit.rectanglesOverlap(0, 0, 10, 10, 5, 5, 15, 15));
        assertTrue(hit.rectanglesOverlap(10, 10, 0, 0, 15, 15, 5, 5));
        // The two rectangles share only the corner (10,10), and that still counts as overlap.
        assertTrue(hit.rectanglesOverlap(0, 0, 10, 10, 10, 10, 20, 20));
        // A gap of one unit along x, between 10 and 11, means no overlap.
        assertFalse(hit.rectanglesOverlap(0, 0, 10, 10, 11, 0, 20, 10));
        assertFalse(hit.rectanglesOverlap(10, 10, 0, 0, 0, 11, 10, 20));
    }

    @Test
    public void pointInRectExcludesEveryEdge() {
        assertTrue(hit.pointInRect(5, 5, 0, 0, 10, 10));
        assertFalse(hit.pointInRect(0, 5, 0, 0, 10, 10));
        // A point on the right edge, x = 10, is outside.
        assertFalse(hit.pointInRect(10, 5, 0, 0, 10, 10));
        assertFalse(hit.pointInRect(5, 10, 0, 0, 10, 10));
    }

    @Test
    public void pointInRectCornersIncludesEdgesWithCornersInEitherOrder() {
        // (0,10) lies on a corner, and this variant still counts it.
        assertTrue(hit.pointInRectCorners(0, 10, 0, 0, 10, 10));
        assertTrue(hit.pointInRectCorners(5, 5, 10, 10, 0, 0));
        assertFalse(hit.pointInRectCorners(11, 5, 10, 10, 0, 0));
        assertFalse(hit.pointInRectCorners(5, -1, 0, 0, 10, 10));
    }
}
