/*
 * Checks MathUtil's fixed-point helpers, where 256 units make one whole number or one degree:
 * vector angles and sin/cos, conversions of negative values, the random range, the quadratic curve
 * and reading entries out of a packed resource. MathUtil keeps state between calls: bezier leaves
 * its answer in resultX and resultY, and readEntry reads from the archive that openArchive opened
 * until closeArchive.
 */
import org.junit.Test;

import static org.junit.Assert.*;

public class MathUtilTest {
    /**
     * 256 angle units per degree, so 90 degrees is 23040.
     */
    static final int DEG = 256;

    static void assertNear(int expected, int actual, int tolerance) {
        assertTrue("expected " + expected + " but was " + actual, Math.abs(expected - actual) <= tolerance);
    }

    @Test
    public void angleOfAVectorInEachQuadrantAndBackThroughSinCos() {
        int[][] vectors = {{3, 4}, {-3, 4}, {-3, -4}, {3, -4}};
        // (3, 4) is about 53.13 degrees and (-3, 4) about 126.87; the expected values show
        // toDegrees keeps only the whole degrees.
        int[] degrees = {53, 126, 233, 306};
        for (int i = 0; i < vectors.length; i++) {
            int angle = MathUtil.angleOf(vectors[i][0], vectors[i][1]);
            assertEquals(degrees[i], MathUtil.toDegrees(angle));
            // sin and cos come out scaled by 256, so for a vector of length 5, 5 * cos is near 3 *
            // 256 = 768.
            assertNear(vectors[i][0] * 256, 5 * MathUtil.cos(angle), 5);
            assertNear(vectors[i][1] * 256, 5 * MathUtil.sin(angle), 5);
        }
        // The axes: 0 = +x, 90 degrees = +y (down)
        assertEquals(0, MathUtil.angleOf(7, 0));
        assertEquals(90 * DEG, MathUtil.angleOf(0, 7));
        assertEquals(180 * DEG, MathUtil.angleOf(-7, 0));
        assertEquals(270 * DEG, MathUtil.angleOf(0, -7));
        assertEquals(45 * DEG, MathUtil.angleOf(2, 2));
        // Just above the +x axis stays below 360 degrees
        assertEquals(0, MathUtil.angleOf(1000000, -1));
    }

    @Test
    public void fixedPointConversionsOfNegativeValues() {
        assertEquals(-768, MathUtil.toFixed(-3));
        assertEquals(-3, MathUtil.fromFixed(-768));
        // Rounds down, not toward zero
        assertEquals(-1, MathUtil.fromFixed(-1));
        // -257 / 256 is about -1.004, which rounds down to -2.
        assertEquals(-2, MathUtil.fromFixed(-257));
        assertEquals(-1, MathUtil.toDegrees(MathUtil.degreesToFixed(-1)));
        assertEquals(-256, MathUtil.cos(MathUtil.degreesToFixed(-180)));
        assertEquals(-256, MathUtil.sin(MathUtil.degreesToFixed(-90)));
    }

    @Test
    public void randomStaysBelowMaxAndReachesEveryValue() {
        boolean[] seen = new boolean[3];
        for (int i = 0; i < 1000; i++) {
            int r = MathUtil.random(5, 8);
            // The upper bound is left out, so random(5, 8) gives only 5, 6 or 7.
            assertTrue(r >= 5 && r < 8);
            seen[r - 5] = true;
        }
        assertTrue(seen[0] && seen[1] && seen[2]);
        // A range of one value can only give its lower bound.
        assertEquals(0, MathUtil.random(0, 1));
    }

    @Test
    public void bezierEndPointsAndMidpoint() {
        MathUtil.bezier(-100, 40, 20, -60, 300, 80, 0);
        assertEquals(-100, MathUtil.resultX);
        assertEquals(40, MathUtil.resultY);
        MathUtil.bezier(-100, 40, 20, -60, 300, 80, MathUtil.unit);
        assertEquals(300, MathUtil.resultX);
        assertEquals(80, MathUtil.resultY);
        // Halfway: a quarter of each end point and half of the control point
        MathUtil.bezier(-100, 40, 20, -60, 300, 80, MathUtil.unit / 2);
        // (-100 + 2 * 20 + 300) / 4 = 60 and (40 - 120 + 80) / 4 = 0.
        assertEquals(60, MathUtil.resultX);
        assertEquals(0, MathUtil.resultY);
        // Fixed-point world coordinates do not overflow
        MathUtil.bezier(4000 << 8, 0, 4000 << 8, 0, 4000 << 8, 0, MathUtil.unit / 3);
        // All three points are 1,024,000, so the curve must return that value exactly at any t.
        assertEquals(4000 << 8, MathUtil.resultX);
    }

    @Test
    public void readsTheEntriesOfAPack() {
        // /pack: count 3, offsets 0 2 2 5, then "ab", "", "xyz"
        MathUtil.openArchive("/pack");
        assertArrayEquals("ab".getBytes(), MathUtil.readEntry(0));
        // Entry 1 runs from offset 2 to offset 2, so it is empty.
        assertEquals(0, MathUtil.readEntry(1).length);
        assertArrayEquals("xyz".getBytes(), MathUtil.readEntry(2));
        MathUtil.closeArchive();
    }
}
