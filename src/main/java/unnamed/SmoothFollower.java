/*
 * Eases a position toward a target in fixed point with 8 fraction bits; getX and getY shift right
 * by 8. Each update moves an intermediate point 4/64 of the remaining distance to the target, so a
 * gap of 1024 closes by 64. It then moves the position the full 64/64 onto that point.
 */
package unnamed;

public final class SmoothFollower {
    private int posX;
    private int posY;
    private int smoothX;
    private int smoothY;
    public int targetX;
    private int targetY;
    private int posSpeed = 0x40;
    private int targetSpeed = 0x04;

    public SmoothFollower() {
    }

    public final int getX() {
        return posX >> 8;
    }

    public final int getY() {
        return posY >> 8;
    }

    public final int offsetX(int offset) {
        return offset - posX >> 8;
    }

    public final int offsetY(int offset) {
        return offset - posY >> 8;
    }

    public final void snapTo(int x, int y) {
        targetX = x;
        targetY = y;
        smoothX = targetX;
        smoothY = targetY;
    }

    public final void setTarget(int x, int y) {
        targetX = x;
        targetY = y;
    }

    public final void update() {
        smoothX += (targetX - smoothX) * targetSpeed >> 6;
        smoothY += (targetY - smoothY) * targetSpeed >> 6;
        posX += (smoothX - posX) * posSpeed >> 6;
        posY += (smoothY - posY) * posSpeed >> 6;
    }
}
