/*
 * Shows a vertical list of boxed labels and reports the chosen index. setOrigin and setItemSize
 * must be called before setOptions, which builds one MenuItem per string, stacked down from the
 * origin in itemHeight steps. paint draws every item and highlights selectedIndex. On confirm,
 * handleInput passes frame, the key mask and the index to the midlet given to setMidlet.
 */
package unnamed;

import basic.BeginMidlet;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class OptionMenu extends GameScreen2 {

    public boolean notifyOnSelect = false;
    private int originX;
    private int originY;
    public int itemWidth;
    private int selectedIndex;
    private BeginMidlet eventTarget;
    public int itemHeight;

    public final void setMidlet(BeginMidlet midlet) {
        this.eventTarget = midlet;
    }
    public final void setFrame(int frame) {
        this.frame = frame;
    }
    /**
     * Static, so every OptionMenu shares one item list, and setOptions on any instance replaces
     * it.
     */
    private static Vector items = new Vector();
    /**
     * While positive, each handleInput call decrements it and discards the keys pressed.
     */
    public int cooldown;
    
    public OptionMenu() {
        this.nextState = 1;
    }
    public final void setOrigin(int x, int y) {
        this.originX = x;
        this.originY = y;
    }
    public final void setItemSize(int width, int height) {
        this.itemWidth = width;
        this.itemHeight = height;
    }
    public final void setOptions(String[] options) {
        // The selection is reset even when options is null; in that case the previous items stay.
        this.selectedIndex = 0;
        if (options == null) {
            DebugLog.print("addSelect wrong :null");
            return;
        }
        MenuItem item;
        if(items!=null){
            items.removeAllElements();
        }
        for (int i = 0, count = options.length; i < count; i++) {
            // Item i starts at originY + i * itemHeight: origin 40 and height 20 put item 2 at 80.
            item = new MenuItem(this, originX, originY + i * itemHeight, itemWidth, itemHeight, options[i]);
            if(items==null){
                items = new Vector();
            }
            items.addElement(item);
        }
        new MenuRefresher();
    }
    public final void paint(Graphics g) {
        MenuItem item;
        int itemCount;
        g.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
        for (int i = itemCount = items.size() - 1; i >= 0; i--) {
            item = (MenuItem) items.elementAt(i);
            
            if (i != selectedIndex) {
                WarScreen.fillRoundBox(g, item.left, item.top, item.width, item.height);
                g.setColor(0xffffff);
                // Labels sit height / 8 above the item's bottom edge (anchor 33 is BOTTOM |
                // HCENTER); a 24-pixel item puts the label 3 pixels up.
                g.drawString(item.text, item.left + item.width / 2, item.top + item.height - item.height / 8, 33);
            } else {
                WarScreen.fillRoundBox(g, item.left, item.top, item.width, item.height);
                
                // setColor ignores the top byte, so this draws in 0xFFF000, with the label shifted
                // up and left by one pixel.
                g.setColor(0x0FFFF000);
                g.drawString(item.text, item.left + item.width / 2 - 1, item.top + item.height - item.height / 8 - 1, 33);
            }
        }
    }
    
    public final void update() {
    }
    
    public final void handleInput() {
        if (cooldown > 0) {
            cooldown--;
            KeyState.pressedKeys = 0;
            return;
        }
        if (KeyState.isPressed(16896)) {
            // The selection stops at either end rather than wrapping.
            if (selectedIndex < items.size() - 1) {
                selectedIndex++;
            }
        } else if (KeyState.isPressed(8200)) {
            if (selectedIndex > 0) {
                selectedIndex--;
            }
        } else if (KeyState.isPressed(131136)) {
            new StringBuffer().append("  1111").append(KeyState.pressedKeys).toString();
            // When notifyOnSelect is set, the world receives the index before the midlet's
            // handleEvent call.
            if (notifyOnSelect) {
                BeginMidlet.world.onDialogResult(selectedIndex);
            }
            System.out.println(new StringBuffer().append("ownId =").append(frame).toString());
            eventTarget.handleEvent(frame, 131136, this.selectedIndex);
        } else {
            KeyState.pressedKeys = 0;
        }
    }
    
    public final void updateLoading() {
    }
}
