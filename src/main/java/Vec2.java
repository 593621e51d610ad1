/**
 * Point with fixed-point coordinates (8 fractional bits) that can be chained into a list.
 */
public final class Vec2
{
    // Fixed-point x coordinate (shift right by 8 for pixels)
    public int fixedX;

    // Fixed-point y coordinate (shift right by 8 for pixels)
    public int fixedY;

    // Next node in the chain
    public Vec2 next;

    public int nodeId;

    public int nextNodeId;

    public int prevNodeId;

    // Copied into drawFrame by syncFrame()
    public int frame;

    public int drawFrame;

    /**
     * A default node uses -1 for both coordinates and both indices to mark it as unset.
     */
    public Vec2() {
        fixedX = -1;
        fixedY = -1;
        next = null;
        nextNodeId = -1;
        prevNodeId = -1;
    }

    public Vec2(int x, int y) {
        fixedX = x;
        fixedY = y;
        next = null;
        nextNodeId = -1;
        prevNodeId = -1;
    }

    public final String toString() {
        // Shifting right by 8 drops the fractional bits, so fixedX 640 prints as x:2.
        return new StringBuffer().append("x:").append(fixedX >> 8)
            .append(" y:").append(fixedY >> 8).toString();
    }

    /**
     * Copies frame to drawFrame.
     */
    public final void syncFrame() {
        drawFrame = frame;
    }

    /**
     * Recursively unlinks this node and all following nodes.
     */
    public final void clearChain() {
        // Recursion runs to the tail first, so each node's next is null once the call returns.
        if (next != null) {
            next.clearChain();
            next = null;
        }
    }
}
