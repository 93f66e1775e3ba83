/*
 * Runs a full-screen black transition, advanced by update and drawn by paint. state5 picks the
 * step each update runs (1 grow curtain, 2 shrink curtain, 3 grow tiles, 4 shrink tiles, 0 idle),
 * and type picks the drawing (0 one curtain, 1 two side curtains, 2 four corners, 3 mirrored
 * tiles, 4 instant fill). When a step finishes, eventTarget.handleEvent receives the id from setFrame and
 * the finishing state, and state5 returns to 0. setMidlet must come first, and tiles and their
 * sizes must be set before states 3 and 4 or type 3.
 */
package unnamed;

import basic.BeginMidlet;

import javax.microedition.lcdui.Graphics;

public final class EffectScreen extends GameScreen2 {

    private int callbackId;

    private BeginMidlet eventTarget;
    public int curtainWidth;
    public int curtainHeight;

    /**
     * Square size of each tile, indexed [column][row], running from 0 up to tileWidth.
     */
    public short[][] tiles;

    public short tileWidth;

    public short tileHeight;

    public short tileCols;

    public short tileRows;

    public short wave;

    public short waveRow;

    public static GameScreen2 nextEffect;
    public int state5;

    public byte type;

    /**
     * Measured in thousandths of a pixel per update: 8000 moves a curtain 8 pixels each update.
     */
    public int speed = 8000;

    public final void setFrame(int ev) {
        callbackId = ev;
    }

    public final void setMidlet(BeginMidlet mid) {
        eventTarget = mid;
    }

    public EffectScreen() {

        nextState = 1;
    }

    public final void update() {
        switch (state5) {
            case 0:
                break;
            case 1:
                // The check runs before the growth step, so the callback fires on the update after
                // full size is reached. With speed 8000 and a 240-pixel width, the curtain is full
                // after 30 updates and the event fires on the 31st.
                if (curtainWidth == GameView.screenWidth && curtainHeight == GameView.screenHeight) {
                    eventTarget.handleEvent(callbackId, state5, 0);
                    state5 = 0;
                }
                curtainWidth = Math.min(curtainWidth + speed / 1000, GameView.screenWidth);
                curtainHeight = Math.min(curtainHeight + speed / 1000, GameView.screenHeight);
                break;
            case 2:
                if (curtainWidth == 0 && curtainHeight == 0) {
                    eventTarget.handleEvent(callbackId, state5, 0);
                    state5 = 0;
                }
                curtainWidth = Math.max(0, curtainWidth - speed / 1000);
                curtainHeight = Math.max(0, curtainHeight - speed / 1000);
                break;
            case 3:
                // The step ends when the bottom-right tile reaches tileWidth; tiles grow by two,
                // so an odd tileWidth such as 15 ends at 16.
                if (tiles[tileCols - 1][tileRows - 1] >= tileWidth) {
                    eventTarget.handleEvent(callbackId, state5, 0);
                    state5 = 0;
                }
                // The front widens by one column and one row each update until it covers the grid.
                if (wave < tileCols - 1) {
                    wave++;
                }
                if (waveRow < tileRows - 1) {
                    waveRow++;
                }
                // grow every tile inside the advancing wave front
                for (int i = 0; i <= wave; i++) {
                    for (int j = 0; j <= waveRow; j++) {
                        if (i < tiles.length && j < tiles[i].length && tiles[i][j] < tileWidth) {
                            tiles[i][j]++;
                            tiles[i][j]++;
                        }
                    }
                }
                break;
            case 4:
                // The front retreats toward the top-left, so the loops below shrink an ever larger
                // block that ends at the last column and row.
                if (wave > 0) {
                    wave--;
                }
                if (waveRow > 0) {
                    waveRow--;
                }
                if (tiles[0][0] <= 0) {
                    eventTarget.handleEvent(callbackId, state5, 0);
                    state5 = 0;
                }
                // shrink every tile behind the receding wave front
                for (int i = tileCols - 1; i >= wave; i--) {
                    for (int j = tileRows - 1; j >= waveRow; j--) {
                        if (i < tiles.length && j < tiles[i].length && tiles[i][j] > 0) {
                            tiles[i][j]--;
                            tiles[i][j]--;
                        }
                    }
                }
        }
    }

    public final void updateLoading() {
    }

    public final void handleInput() {
    }

    public final void paint(Graphics g) {
        g.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
        g.setColor(0);
        if (type == 0) {
            g.fillRect(0, 0, curtainWidth, GameView.screenHeight);
        } else if (type == 1) {
            g.fillRect(0, 0, curtainWidth / 2, GameView.screenHeight);
            // The right curtain starts half a curtain in from the right edge and is always half
            // the screen wide; the clip trims whatever falls past the edge.
            g.fillRect(GameView.screenWidth - curtainWidth / 2, 0, GameView.screenWidth / 2, GameView.screenHeight);
        } else if (type == 2) {
            g.fillRect(0, 0, curtainWidth / 2, curtainHeight / 2);
            g.fillRect(GameView.screenWidth - curtainWidth / 2, 0, curtainWidth / 2, curtainHeight / 2);
            g.fillRect(0, GameView.screenHeight - curtainHeight / 2, curtainWidth / 2, curtainHeight / 2);
            g.fillRect(GameView.screenWidth - curtainWidth / 2, GameView.screenHeight - curtainHeight / 2, curtainWidth / 2,
                    curtainHeight / 2);
        } else if (type == 3) {
            if (nextEffect != null) {
                nextEffect.paint(g);
            }
            // draw each tile mirrored into all four corners of the screen
            for (int i = tileCols - 1; i >= 0; i--) {
                for (int j = tileRows - 1; j >= 0; j--) {
                    int ts = tiles[i][j];
                    g.setColor(0);
                    g.fillRect(tileWidth * i, tileHeight * j, ts, ts);
                    // Right and bottom copies are shifted by tileWidth - ts (or tileHeight - ts)
                    // so that they grow from the outer edge: with width 240, tileWidth 16, column
                    // 0 and size 6, the copy fills x 234 to 240.
                    g.fillRect(GameView.screenWidth - tileWidth * (i + 1) + (tileWidth - ts), tileHeight * j, ts, ts);
                    g.fillRect(tileWidth * i, GameView.screenHeight - tileHeight * (j + 1) + (tileHeight - ts), ts, ts);
                    g.fillRect(GameView.screenWidth - tileWidth * (i + 1) + (tileWidth - ts),
                            GameView.screenHeight - tileHeight * (j + 1) + (tileHeight - ts), ts, ts);
                }
            }
        } else if (type == 4) {
            g.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
            g.setColor(0);
            g.fillRect(0, 0, GameView.screenWidth, GameView.screenHeight);
            // This type finishes on every paint call, sending the current state5 to the callback
            // before resetting it.
            eventTarget.handleEvent(callbackId, state5, 0);
            state5 = 0;
        }
    }
}
