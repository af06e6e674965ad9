/*
 * Draws a sprite at the position in its bounds, either as a whole image or as one frame cut from a
 * grid-shaped sheet. The three-argument constructor works out the grid size and frame count from
 * the sheet. setFrame turns a frame number into a pixel offset within the sheet. paint then uses
 * that offset with a temporary translation and clip, so only the chosen frame shows. Position and
 * visibility live in protected fields that subclasses can reach directly.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AnimatedSprite
{
    public Image image;
    /**
     * Current frame index; FRAME_NONE for whole-image sprites.
     */
    protected short frame;
    private short frameCount;
    private short columns;
    private short rows;
    /**
     * Pixel offset of the current frame's top-left corner inside the sheet, kept in step with
     * frame by setFrame.
     */
    private short offsetX;
    private short offsetY;
    public static int FRAME_NONE = -1;
    public static int ANCHOR_TOP_LEFT = 20;
    /**
     * left/top is the drawing position; width/height is one frame's size, or the whole image's
     * size for the single-image constructor.
     */
    protected Rect bounds;
    protected boolean visible;
    
    public AnimatedSprite() {
        this.bounds = new Rect();
        this.visible = true;
    }
    
    public AnimatedSprite(final Image image) {
        this.bounds = new Rect();
        this.visible = true;
        this.image = image;
        this.bounds.width = (short)image.getWidth();
        this.bounds.height = (short)image.getHeight();
        this.frame = (short)AnimatedSprite.FRAME_NONE;
        // A frameCount of 1 makes paint draw the whole image and makes setFrame skip its offset
        // math.
        this.frameCount = 1;
    }
    
    public AnimatedSprite(final Image image, final int frameWidth, final int frameHeight) {
        this.bounds = new Rect();
        this.visible = true;
        this.image = image;
        this.bounds.width = (short)frameWidth;
        this.bounds.height = (short)frameHeight;
        // Integer division drops any partial frame at the sheet's edge; e.g. a 64x48 sheet cut
        // into 16x24 frames gives 4 columns, 2 rows and 8 frames.
        this.columns = (short)(image.getWidth() / frameWidth);
        this.rows = (short)(image.getHeight() / frameHeight);
        this.frameCount = (short)(this.columns * this.rows);
        this.offsetY = 0;
        this.offsetX = 0;
        this.frame = 0;
    }
    
    public void paint(final Graphics graphics) {
        if (!this.isVisible()) {
            return;
        }
        if (this.frameCount > 1) {
            final int clipX = graphics.getClipX();
            final int clipY = graphics.getClipY();
            final int clipWidth = graphics.getClipWidth();
            final int clipHeight = graphics.getClipHeight();
            final int translateX = graphics.getTranslateX();
            final int translateY = graphics.getTranslateY();
            // Translating to the sprite's origin and clipping to one frame, then drawing the sheet
            // shifted by minus the offset, leaves only that frame visible.
            graphics.translate(this.bounds.left, this.bounds.top);
            graphics.setClip(0, 0, this.bounds.width, this.bounds.height);
            graphics.drawImage(this.image, -this.offsetX, -this.offsetY, AnimatedSprite.ANCHOR_TOP_LEFT);
            // translate adds to the current translation, so translating by the difference from the
            // saved values gives the caller back its own translation.
            graphics.translate(translateX - graphics.getTranslateX(), translateY - graphics.getTranslateY());
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        }
        else {
            graphics.drawImage(this.image, this.bounds.left, this.bounds.top, AnimatedSprite.ANCHOR_TOP_LEFT);
        }
    }
    
    public int getFrame() {
        return this.frame;
    }
    
    /**
     * No range check, so callers must keep frame within 0 to frameCount-1. The frameCount guard
     * also skips the % by zero columns of single-image sprites. Example: 4 columns of 16x24, frame
     * 6 gives offset (32, 24).
     */
    public void setFrame(final int frame) {
        this.frame = (short)frame;
        if (this.frameCount > 1) {
            this.offsetX = (short)(this.frame % this.columns * this.bounds.width);
            this.offsetY = (short)(this.frame / this.columns * this.bounds.height);
        }
    }
    
    public final Rect getBounds() {
        return this.bounds;
    }
    
    public final boolean isVisible() {
        return this.visible;
    }
    
    public final void setVisible(final boolean visible) {
        this.visible = visible;
    }
    
    public final void moveBy(final int dx, final int dy) {
        this.bounds.left += (short)dx;
        this.bounds.top += (short)dy;
    }
    
    public final void setPosition(final int x, final int y) {
        this.bounds.left = (short)x;
        this.bounds.top = (short)y;
    }
}
