package prinovia;

/**
 * Rectangle in screen pixels: (x, y) is the top-left corner, dx the width and dy the height.
 */
public class Rect {

    public float x;
    public float y;
    public float dx;
    public float dy;

    public Rect(float x, float y, float dx, float dy) {
        this.x = x;
        this.y = y;
        this.dx = dx;
        this.dy = dy;
    }

    /** True when the point lies inside, edges included. */
    public boolean zawiera(float px, float py) {
        return x <= px && px <= x + dx && y <= py && py <= y + dy;
    }
}
