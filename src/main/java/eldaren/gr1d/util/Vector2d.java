package eldaren.gr1d.util;

/**
 * A point or offset in whole units.
 */
public class Vector2d {

    public int x;
    public int y;

    public Vector2d(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
