/*
 * The logo scene shown at start-up. BeginMidlet loads /logo.s with this scene as its handler and
 * starts "main"; the script puts the scene on screen, loads the images into the static fields,
 * shows them one after another and ends with main.toGameMenu (event 1002), which removes this
 * scene and frees the statics. Script calls (arguments in the order read):
 *   show                          put this scene on screen
 *   setImage I slot, S path       load an image: slot 0 splashImage, 1-3 logo1-logo3
 *   setSprite S sprite, S image, I x, I y
 *                                 load an animated sprite drawn at (x, y) over the image
 *   showImage I slot, I frames, I color
 *                                 show that image centred on a color background; the script
 *                                 waits frames frames (63 ms each) or until a key is pressed
 *   enableMusic                   let music play (GameView.enableMusic)
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameScreen2 implements ApiHandler {

    public static Sprite sprite;

    public static Image splashImage;

    public static Image logo1;

    public static Image logo2;

    public static Image logo3;

    // the script /logo.s, bound to this scene
    public ApiCall listener;

    // slot of the image on screen, -1 for none
    private int shownSlot = -1;

    private int background;

    private int framesLeft;

    // the script waiting in showImage
    private ApiCall waiting;

    public GameScreen() {
        nextState = 1;
    }

    public final void onResult(ApiCall caller, String api) {
        if (api.equals("show")) {
            GameView.pushScene(this);
        } else if (api.equals("setImage")) {
            int slot = caller.readInt();
            Image image = ImageLoader.loadImage(null, caller.readString());
            if (slot == 0) {
                splashImage = image;
            } else if (slot == 1) {
                logo1 = image;
            } else if (slot == 2) {
                logo2 = image;
            } else if (slot == 3) {
                logo3 = image;
            }
        } else if (api.equals("setSprite")) {
            String name = caller.readString();
            sprite = ImageLoader.loadSprite(name, caller.readString());
            int x = caller.readInt();
            sprite.setPosition(x, caller.readInt());
        } else if (api.equals("showImage")) {
            shownSlot = caller.readInt();
            framesLeft = caller.readInt();
            background = caller.readInt();
            waiting = caller;
            caller.setWaiting(false);
        } else if (api.equals("enableMusic")) {
            GameView.enableMusic();
        }
    }

    private static Image imageAt(int slot) {
        switch (slot) {
            case 0 :
                return splashImage;
            case 1 :
                return logo1;
            case 2 :
                return logo2;
            case 3 :
                return logo3;
            default :
                return null;
        }
    }

    public final void paint(Graphics g) {
        g.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
        g.setColor(background);
        g.fillRect(0, 0, GameView.screenWidth, GameView.screenHeight);
        Image image = imageAt(shownSlot);
        if (image != null) {
            g.drawImage(image, GameView.screenWidth / 2, GameView.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
        if (sprite != null) {
            sprite.draw(g, sprite.getX(), sprite.getY());
        }
    }

    public final void update() {
        if (sprite != null) {
            sprite.nextFrame();
        }
        if (waiting != null && --framesLeft <= 0) {
            endWait();
        }
    }

    // a key press ends the image being waited on
    public final void handleInput() {
        if (waiting != null && KeyState.isPressed(-2)) {
            endWait();
        }
    }

    private void endWait() {
        ApiCall call = waiting;
        waiting = null;
        call.setWaiting(true);
    }

    public final void updateLoading() {
    }
}
