/*
 * Short-valued rectangle used for sprite bounds and the viewport, with center helpers and an
 * overlap test.
 */
package game;

public class Rect
{
    public short left;
    public short top;
    public short width;
    public short height;
    
    public Rect() {
    }
    
    public Rect(final int x, final int y, final int width, final int height) {
        this.left = (short)x;
        this.top = (short)y;
        this.width = (short)width;
        this.height = (short)height;
    }
    
    public short getCenterX() {
        return (short)(this.left + this.width / 2);
    }
    
    public short getCenterY() {
        return (short)(this.top + this.height / 2);
    }
    
    /**
     * Edges are inclusive, so rectangles that only touch count; e.g. left 0 and width 10 meet x
     * 10.
     */
    public boolean intersects(final int x, final int y, final int width, final int height) {
        return this.left <= x + width && this.left + this.width >= x && this.top <= y + height && this.top + this.height >= y;
    }
}
