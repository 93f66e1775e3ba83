/*
 * Base for placed objects, holding a pixel position, a tile position, a sprite and a visibility
 * flag, and saving and loading those fields in a fixed order. setTile keeps the two positions in
 * step, while setPosition moves only the pixel one.
 */
package unnamed;

import java.io.IOException;

public abstract class Entity {

    protected int pixelX;

    protected int pixelY;

    protected int tileX;

    protected int tileY;

    public ApiCall heldCall;
    
    public Sprite frames;

    public int frameIndex;

    public int facing;

    public int speed;

    public boolean visible;

    public String label;
    
    boolean changed = false;

    // Ticks the current action has run (frameIndex is its frame); update() advances both, and
    // setAnimation hands them from one unit to another (a soldier boarding or leaving a tank).
    public int animTick;

    // tiles are 16 pixels; the position is the bottom centre of the tile
    public final void setTile(int x, int y) {
        tileX = x;
        tileY = y;
        pixelX = (tileX << 4) + 8;
        // + binds tighter than <<, so this is (tileY + 1) * 16: tile (2, 3) gives pixel (40, 64).
        pixelY = tileY + 1 << 4;
    }

    public final void setPosition(int x, int y) {
        pixelX = x;
        pixelY = y;
    }

    public final int getTileX() {
        return tileX;
    }

    public final int getTileY() {
        return tileY;
    }

    public final int getX() {
        return pixelX;
    }

    public final int getY() {
        return pixelY;
    }

    public final void setAction(int dir) {
        // frames must be set. Indexes past the sprite's animation count are ignored, and direction
        // changes only when the animation actually switches.
        if (dir >= frames.getAnimationCount()) {
            return;
        }
        if (frames.getAnimation() != dir) {
            frames.setAnimation(dir);
            facing = dir;
            frameIndex = 0;
            animTick = 0;
        }
    }
    
    public Entity() {

        visible = true;
    }

    public void update() {
        // The animation advances only for a visible entity that has a sprite.
        if (frames != null && visible) {
            frames.nextFrame();
            frameIndex = frames.getFrame();
            animTick++;
        }
    }

    // the current action: the sprite's, or the last one set while the unit has no sprite
    public final int getAnimation() {
        return frames != null ? frames.getAnimation() : facing;
    }

    // continues another unit's animation: action, frame within it and ticks run
    public final void setAnimation(int animation, int frame, int tick) {
        facing = animation;
        frameIndex = frame;
        animTick = tick;
        if (frames != null) {
            frames.setAnimation(animation);
            frames.setFrame(frame);
        }
    }

    public void writeState(RecordStore dos) throws IOException {
        // readState must read the same fields in the same order.
        dos.writeString(label);
        dos.writeInt(pixelX);
        dos.writeInt(pixelY);
        dos.writeInt(tileX);
        dos.writeInt(tileY);
        dos.writeInt(facing);
        dos.writeBoolean(visible);
        System.out.println("is Show =" + visible);
    }

    public void readState(RecordStore dis) throws IOException {
        label = dis.readString();
        pixelX = dis.readInt();
        pixelY = dis.readInt();
        tileX = dis.readInt();
        tileY = dis.readInt();

        facing = dis.readInt();
        visible = dis.readBoolean();
    }

    /**
     * Folds the eight direction values onto four, with d and d + 4 sharing an index, so 5 gives 1;
     * any other value gives -1.
     */
    public final byte getDirectionIndex() {
        int dir = -1;
        switch (facing) {
            case 0:
            case 4:
                dir = 0;
                break;
            case 1:
            case 5:
                dir = 1;
                break;
            case 2:
            case 6:
                dir = 2;
                break;
            case 3:
            case 7:
                dir = 3;
                break;
            default:
                break;
        }
        return (byte) dir;
    }
}
