package game;

public class Rect
{
    public short left;
    public short top;
    public short width;
    public short height;
    
    public Rect() {
    }
    
    public Rect(final int n, final int n2, final int n3, final int n4) {
        this.left = (short)n;
        this.top = (short)n2;
        this.width = (short)n3;
        this.height = (short)n4;
    }
    
    /**
     * Integer halving: an odd width rounds the centre toward left.
     */
    public short getCenterX() {
        return (short)(this.left + this.width / 2);
    }
    
    public short getCenterY() {
        return (short)(this.top + this.height / 2);
    }
    
    /**
     * Edges are inclusive, so rectangles that only touch count as intersecting. Example: left 0,
     * width 10 meets a rectangle at x 10.
     */
    public boolean intersects(final int n, final int n2, final int n3, final int n4) {
        return this.left <= n + n3 && this.left + this.width >= n && this.top <= n2 + n4 && this.top + this.height >= n2;
    }
}
