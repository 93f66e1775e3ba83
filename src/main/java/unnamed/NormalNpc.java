/*
 * Moves a map character either along a scripted route string or greedily tile by tile toward a
 * goal, advanced by update. Scripts drive it through onResult string commands or the direct
 * setRoute and walkTo methods, which set mode and can hold the calling ApiCall until the walk
 * ends. Both movers alternate between a choosing state and a walking state that slides pixelX and
 * pixelY toward targetX and targetY. Tile and pixel coordinates are tied by 16-pixel tiles in
 * setTargetTile and placeAtTile. writeState and readState save and restore this movement state in
 * one fixed field order.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class NormalNpc extends Entity implements ApiHandler {
    /**
     * Shared by every instance; faceToPlayer turns to the opposite of it and backToPlayer copies
     * it, so it must be set before those commands run.
     */
    public static int playerDir;
    /**
     * Released by initKSpriteX: once the sprite is loaded the call gets setWaiting(true) and the
     * field is cleared, so it is released only once.
     */
    public ApiCall activeCall;
    /**
     * Selects the mover in update: 0 idle, 1 scripted route, 2 or 3 the greedy walk in stepMove.
     */
    public int mode;
    /**
     * Greedy-walk state: 1 picks the next neighbour tile, 2 slides toward it.
     */
    private int phase;
    /**
     * Goal tile of the greedy walk, set by moveTo and walkTo.
     */
    private int goalX;
    private int goalY;
    /**
     * Speeds are in thousandths of a pixel per update and are divided by 1000 on each move, so
     * 4000 moves 4 pixels and any value under 1000 moves none.
     */
    public int speedX = 4000;
    public int speedY = 4000;
    /**
     * Two-character route steps split from the route string, e.g. "D2L1" becomes "D2" and "L1".
     */
    private String[] routeSteps;
    private int stepIndex;
    /**
     * Route state: 1 reads the step at stepIndex, 2 slides toward the target that step set.
     */
    private int routeState;
    /**
     * Pixel target of the current slide; homeX and homeY hold the same point as a tile, and
     * setTargetTile sets all four together.
     */
    int targetX;
    int targetY;
    int homeX;
    int homeY;
    /**
     * Extra sprite drawn by drawLook at offsetX, offsetY from the given point; starts null.
     */
    public Sprite lookSprite;
    /**
     * The default offset draws lookSprite 30 pixels above the given point.
     */
    private short offsetX = 0;
    private short offsetY = -30;
    /**
     * Tile the greedy walk left at its last arrival; heuristic rules it out so the unit does not
     * step straight back.
     */
    public int lastX;
    public int lastY;
    /**
     * Action applied once when a walk ends, then reset; -1 means none.
     */
    public int queuedAction = -1;
    public int kind = 0;
    // what the unit is, set by setId with kind: 0 map NPC, 1 soldier, 2 tank
    public int npcType;
    // set while the unit is a row of the team (Level.route)
    public boolean inTeam;
    /**
     * Each route step sets all three to its digit, so stepDone equals stepTotal on arrival and the
     * route advances after every walked step.
     */
    private int stepDone = 0;
    private int stepSize = 1;
    private int stepTotal = 0;
    public ApiCall scriptHost;

	/**
	 * Logs instead of throwing when no look sprite is set.
	 */
	public final void setLookAction(int action) {
		if(this.lookSprite != null) {
			this.lookSprite.setAnimation(action);
		} else {
			DebugLog.print("setLookAction wrong: null");
		}
	}
    /**
     * Advances the animation on every draw, so its speed follows the draw rate; lookSprite must be
     * set, as nothing here checks it.
     */
    public final void drawLook(Graphics graph_, int drawX, int drawY) {
    	this.lookSprite.nextFrame();
    	this.lookSprite.draw(graph_, drawX + this.offsetX, drawY + this.offsetY);
    }

    /**
     * Runs the base update first, then one movement tick for the current mode.
     */
    public final void update() {
        super.update();
        switch(this.mode) {
            case 0:
            default:
                break;
            case 1:
                if(this.routeState == 1) {
                    // Past the last step: stop, release any held call, turn to a standing pose and
                    // apply the queued action.
                    if(this.stepIndex >= this.routeSteps.length) {
                        this.mode = 0;
                        // The held call was paused with setWaiting(false) when the route began;
                        // this resumes it once and clears it.
                        if(this.heldCall != null) {
                            this.heldCall.setWaiting(true);
                            this.heldCall = null;
                            // Re-applies the camera at its current position after the walk.
                            if(Level.mapView != null) {
                                Level.mapView.setCamera(Level.mapView.cameraX, Level.mapView.cameraY);
                            }
                        }

                        this.stopMoving();
                        // Runs after stopMoving so the queued action wins over the standing pose.
                        if(this.queuedAction != -1) {
                            this.setAction(this.queuedAction);
                            this.queuedAction = -1;
                        }

                    } else {
                        // each step is a direction letter followed by a tile count digit
                        char dir = this.routeSteps[this.stepIndex].charAt(0);
                        // Subtracting 48 maps the characters '0' to '9' onto 0 to 9; "R3" gives 3.
                        int steps = this.routeSteps[this.stepIndex].charAt(1) - 48;
                        this.stepTotal = steps;
                        this.stepDone = steps;
                        this.stepSize = steps;
                        // Any other character falls outside 0 to 9: the step is logged and not
                        // advanced, so it is read and logged again on every update.
                        if(steps < 0 || steps > 9) {
                            DebugLog.print("routeLogic step wrong:" + this.routeSteps[this.stepIndex]);
                            return;
                        }

                        switch(dir) {
                            case 'D':
                            case 'd':
                                // A zero count only turns to the standing pose and moves to the
                                // next step on the following update, so "U0" costs one tick and no
                                // movement.
                                if(steps == 0) {
                                    this.setAction(0);
                                    ++this.stepIndex;
                                } else {
                                    this.setAction(4);
                                    // Walking actions 4..7 match the facing codes that stepMove
                                    // and stopMoving use (4 down, 5 left, 6 up, 7 right).
                                    this.setTargetTile(this.getTileX(), this.getTileY() + this.stepSize);
                                    // The slide starts on the next update; the step index moves
                                    // only when it arrives.
                                    this.routeState = 2;
                                }
                                break;
                            case 'L':
                            case 'l':
                                if(steps == 0) {
                                    this.setAction(1);
                                    ++this.stepIndex;
                                } else {
                                    this.setAction(5);
                                    this.setTargetTile(this.getTileX() - this.stepSize, this.getTileY());
                                    this.routeState = 2;
                                }
                                break;
                            case 'R':
                            case 'r':
                                if(steps == 0) {
                                    this.setAction(3);
                                    ++this.stepIndex;
                                } else {
                                    this.setAction(7);
                                    this.setTargetTile(this.getTileX() + this.stepSize, this.getTileY());
                                    this.routeState = 2;
                                }
                                break;
                            case 'U':
                            case 'u':
                                if(steps == 0) {
                                    this.setAction(2);
                                    ++this.stepIndex;
                                } else {
                                    this.setAction(6);
                                    this.setTargetTile(this.getTileX(), this.getTileY() - this.stepSize);
                                    this.routeState = 2;
                                }
                                break;
                            default:
                                // An unknown letter is logged and the step is not advanced.
                                DebugLog.print("routeLogic dir wrong:" + this.routeSteps[this.stepIndex]);
                                return;
                        }

                        return;
                    }
                } else if(this.routeState == 2) {
                    // Math.min and Math.max clamp to the target so the last move never overshoots;
                    // at speed 4000 from x 50 toward 56 the moves are 54 then 56.
                    if(this.pixelX < this.targetX) {
                        this.pixelX = Math.min(this.pixelX + this.speedX / 1000, this.targetX);
                    } else if(this.pixelX > this.targetX) {
                        this.pixelX = Math.max(this.pixelX - this.speedX / 1000, this.targetX);
                    }

                    if(this.pixelY < this.targetY) {
                        this.pixelY = Math.min(this.targetY, this.pixelY + this.speedY / 1000);
                    } else if(this.pixelY > this.targetY) {
                        this.pixelY = Math.max(this.targetY, this.pixelY - this.speedY / 1000);
                    }

                    this.setPosition(this.pixelX, this.pixelY);
                    // Arrival needs both axes exact; each route step changes only one axis.
                    if(this.pixelX == this.targetX && this.pixelY == this.targetY) {
                        if(this.stepDone == this.stepTotal) {
                            ++this.stepIndex;
                            this.stepDone = 0;
                        }

                        // Passes the step's target tile to setTile once the pixels are there,
                        // before the next step is read.
                        this.setTile(this.homeX, this.homeY);
                        this.routeState = 1;
                    }
                }
                break;
            case 2:
            case 3:
                this.stepMove();
        }

    }

    /**
     * One tick of the greedy walk. Phase 1 ends the walk at the goal or picks one neighbour, sets
     * it as target and faces it; phase 2 slides there and, on arrival, records the tile left and
     * re-enters phase 1 in the same tick.
     */
    private void stepMove() {
        if(this.phase == 1) {
            // At the goal: release the held call, clear Level.routeBlocked, take the standing pose
            // then any queued action, and re-apply the camera.
            if(this.tileX == this.goalX && this.tileY == this.goalY) {
                this.mode = 0;
                if(this.heldCall != null) {
                    this.heldCall.setWaiting(true);
                    Level.routeBlocked = false;
                }

                this.stopMoving();
                if(this.queuedAction != -1) {
                    this.setAction(this.queuedAction);
                    this.queuedAction = -1;
                }

                if(Level.mapView != null) {
                    Level.mapView.setCamera(Level.mapView.cameraX, Level.mapView.cameraY);
                }

                return;
            }

            int fromX = this.tileX;
            int fromY = this.tileY;
            int nextX = fromX;
            int nextY = fromY;
            // Any allowed neighbour costs less than this start value, except the tile just left,
            // whose MAX_VALUE only wins when a bonus lowers it to MAX_VALUE minus one.
            int bestCost = Integer.MAX_VALUE;
            int nextFacing = this.facing;
            // Only neighbours that do not lead away from the goal are tried. Moves along the
            // longer axis to the goal get a bonus; other moves only when they keep the facing.
            if(Level.canWalk(fromX, fromY - 1) && fromY >= this.goalY) {
                // Costs are ten per tile of distance, so the bonus of one never outweighs a tile
                // of distance and only splits moves of equal distance. Example: at (3,2) toward
                // (5,2), up and down cost 29 or 30 while right costs 9 and wins.
                int cost = this.heuristic(fromX, fromY - 1, this.goalX, this.goalY);
                if(Math.abs(fromX - this.goalX) >= Math.abs(fromY - 1 - this.goalY)) {
                    if(this.facing == 6) {
                        --cost;
                    }
                } else {
                    --cost;
                }

                // Strict less-than keeps the earlier direction on ties, so the order up, down,
                // left, right decides them.
                if(cost < bestCost) {
                    nextFacing = 6;
                    bestCost = cost;
                    nextX = fromX;
                    nextY = fromY - 1;
                }
            }

            if(Level.canWalk(fromX, fromY + 1) && fromY <= this.goalY) {
                int cost = this.heuristic(fromX, fromY + 1, this.goalX, this.goalY);
                if(Math.abs(fromX - this.goalX) >= Math.abs(fromY + 1 - this.goalY)) {
                    if(this.facing == 4) {
                        --cost;
                    }
                } else {
                    --cost;
                }

                if(cost < bestCost) {
                    nextFacing = 4;
                    bestCost = cost;
                    nextX = fromX;
                    nextY = fromY + 1;
                }
            }

            if(Level.canWalk(fromX - 1, fromY) && fromX >= this.goalX) {
                int cost = this.heuristic(fromX - 1, fromY, this.goalX, this.goalY);
                if(Math.abs(fromX - 1 - this.goalX) <= Math.abs(fromY - this.goalY)) {
                    if(this.facing == 5) {
                        --cost;
                    }
                } else {
                    --cost;
                }

                if(cost < bestCost) {
                    nextFacing = 5;
                    bestCost = cost;
                    nextX = fromX - 1;
                    nextY = fromY;
                }
            }

            if(Level.canWalk(fromX + 1, fromY) && fromX <= this.goalX) {
                int cost = this.heuristic(fromX + 1, fromY, this.goalX, this.goalY);
                if(Math.abs(fromX + 1 - this.goalX) <= Math.abs(fromY - this.goalY)) {
                    if(this.facing == 7) {
                        --cost;
                    }
                } else {
                    --cost;
                }

                if(cost < bestCost) {
                    nextFacing = 7;
                    nextX = fromX + 1;
                    nextY = fromY;
                }
            }

            // If no neighbour qualified, next stays the current tile and the facing is kept.
            this.setTargetTile(nextX, nextY);
            this.setTargetPosition((nextX << 4) + 8, nextY + 1 << 4);
            this.setAction(nextFacing);
            this.phase = 2;
        } else if(this.phase == 2) {
            // Advances the base animation once per walking tick.
            this.frames.nextFrame();
            if(this.pixelX < this.targetX) {
                this.pixelX = Math.min(this.pixelX + this.speedX / 1000, this.targetX);
            } else if(this.pixelX > this.targetX) {
                this.pixelX = Math.max(this.pixelX - this.speedX / 1000, this.targetX);
            }

            if(this.pixelY < this.targetY) {
                this.pixelY = Math.min(this.targetY, this.pixelY + this.speedY / 1000);
            } else if(this.pixelY > this.targetY) {
                this.pixelY = Math.max(this.targetY, this.pixelY - this.speedY / 1000);
            }

            // lastX and lastY take the tile before setTile replaces it, so heuristic can rule that
            // tile out; the recursive call picks the next neighbour in this same tick, with no
            // idle frame between tiles.
            if(this.pixelX == this.targetX && this.pixelY == this.targetY) {
                this.lastX = this.tileX;
                this.lastY = this.tileY;
                this.setTile(this.homeX, this.homeY);
                this.phase = 1;
                this.stepMove();
            }
        }

    }

    /**
     * Sets only the pixel target; homeX and homeY keep their values.
     */
    public final void setTargetPosition(int newX, int newY) {
        this.targetX = newX;
        this.targetY = newY;
    }

    /**
     * Tiles are 16 pixels: x lands 8 into the column and y on the row's lower edge, so tile (3,2)
     * gives pixel target (56,48).
     */
    public final void setTargetTile(int newX, int newY) {
        this.homeX = newX;
        this.homeY = newY;
        this.targetX = (newX << 4) + 8;
        this.targetY = newY + 1 << 4;
    }

    /**
     * Stores its first argument in kind, which getId returns and writeState saves, and its second
     * in npcType.
     */
    public final void setId(int currentNpcId, int type) {
        this.kind = currentNpcId;
        this.npcType = type;
    }

    /**
     * Hands the text to scriptHost; without a host nothing happens.
     */
    public final void say(String text) {
        if(this.scriptHost != null) {
            this.scriptHost.start(text);
        }

    }

    /**
     * Prints the command name, then dispatches on it and reads its arguments from the call in a
     * fixed order; unknown names do nothing.
     */
    public final void onResult(ApiCall scriptHost_, String msg) {
        System.out.println("NormalNpc callApi:" + msg);
        if(msg.equals("addToMap")) {
            // addToMap registers this unit with Level.
            Level.addNpc(this);
        } else if(msg.equals("initKSpriteX")) {
            String animName = scriptHost_.readString();
            String imageName = scriptHost_.readString();
            // Arguments come animation name first, then image name, the reverse of loadSprite's
            // parameter order.
            this.frames = ImageLoader.loadSprite(imageName, animName);
            if(this.activeCall != null) {
                this.activeCall.setWaiting(true);
                this.activeCall = null;
            }
        } else if(msg.equals("faceToPlayer")) {
            // Turns to the opposite standing pose: 0 to 2, 1 to 3, 2 to 0, 3 to 1; other values
            // leave the pose unchanged.
            switch(playerDir) {
                case 0:
                    this.setAction(2);
                    break;
                case 1:
                    this.setAction(3);
                    break;
                case 2:
                    this.setAction(0);
                    break;
                case 3:
                    this.setAction(1);
            }
        } else if(msg.equals("backToPlayer")) {
            // Takes playerDir itself as the action, so the unit faces the same way.
            this.setAction(playerDir);
        } else if(msg.equals("setAction")) {
            this.setAction(scriptHost_.readInt());
        } else if(msg.equals("getId")) {
            scriptHost_.returnInt(this.kind);
        } else {
            boolean hold;
            String route;
            int count;
            if(msg.equals("setRoute")) {
                hold = scriptHost_.readBoolean();
                route = scriptHost_.readString();
                // An odd length is logged and the command ends with the previous route state kept.
                if((count = route.length()) % 2 != 0) {
                    DebugLog.print("setRoute wrong:" + route);
                    return;
                }

                count /= 2;
                this.routeSteps = new String[count];

                for(int i = 0; i < count; ++i) {
                    // Step i is characters 2i and 2i+1.
                    this.routeSteps[i] = route.substring(i << 1, (i << 1) + 2);
                }

                this.stepIndex = 0;
                this.routeState = 1;
                this.mode = 1;
                // With hold the calling script is paused via setWaiting(false) and resumed when
                // the route ends; without it, any earlier held call is dropped.
                if(!hold) {
                    this.heldCall = null;
                } else {
                    this.heldCall = scriptHost_;
                    this.heldCall.setWaiting(false);
                }
            } else if(msg.equals("moveTo")) {
                // Order: queued action, hold flag, then goal y before goal x.
                this.queuedAction = scriptHost_.readInt();
                hold = scriptHost_.readBoolean();
                this.goalY = scriptHost_.readInt();
                this.goalX = scriptHost_.readInt();
                if(hold) {
                    this.heldCall = scriptHost_;
                    this.heldCall.setWaiting(false);
                } else {
                    this.heldCall = null;
                }

                this.mode = 2;
                this.phase = 1;
            } else if(msg.equals("setSpeed")) {
                // Vertical speed is read before horizontal.
                this.speedY = scriptHost_.readInt();
                this.speedX = scriptHost_.readInt();
            }
        }

    }

    /**
     * Manhattan distance times ten; from (3,5) to (5,2) it is 20 + 30 = 50.
     */
    private int heuristic(int x, int y, int toX, int toY) {
        int cost = Math.abs(x - toX) * 10 + Math.abs(y - toY) * 10;
        // the tile just left gets the worst cost
        if(x == this.lastX && y == this.lastY) {
            return Integer.MAX_VALUE;
        }

        return cost;
    }

    /**
     * Same parsing as the setRoute command; a null call leaves any held call as it was, and an
     * odd-length string changes nothing.
     */
    public final void setRoute(boolean canBeHeld, String routeDef, ApiCall call) {
        int count;
        if((count = routeDef.length()) % 2 != 0) {
            DebugLog.print("setRoute wrong:" + routeDef);
        } else {
            count /= 2;
            this.routeSteps = new String[count];

            for(int i = 0; i < count; ++i) {
                this.routeSteps[i] = routeDef.substring(i << 1, (i << 1) + 2);
            }

            this.stepIndex = 0;
            this.routeState = 1;
            this.mode = 1;
            if(call != null) {
                if(canBeHeld) {
                    this.heldCall = call;
                    this.heldCall.setWaiting(false);
                } else {
                    this.heldCall = null;
                }
            }
        }

    }

    /**
     * Starts the greedy walk; when canBeHeld is true, call must be non-null since it is paused at
     * once.
     */
    public final void walkTo(int targetX, int targetY, boolean canBeHeld, int action, ApiCall call) {
        this.queuedAction = action;
        this.goalY = targetY;
        this.goalX = targetX;
        if(canBeHeld) {
            this.heldCall = call;
            this.heldCall.setWaiting(false);
        } else {
            this.heldCall = null;
        }

        this.mode = 2;
        this.phase = 1;
    }

    /**
     * Turns a walking facing into the matching standing action (4 to 0, 5 to 1, 6 to 2, 7 to 3);
     * other facings keep their action.
     */
    public final void stopMoving() {
        if(this.facing == 4) {
            this.setAction(0);
        } else if(this.facing == 6) {
            this.setAction(2);
        }

        if(this.facing == 5) {
            this.setAction(1);
        }

        if(this.facing == 7) {
            this.setAction(3);
        }

    }

    /**
     * Appends this class's fields after the base state; readState must read the same fields in the
     * same order, and every int goes out as a 16-bit short.
     */
    public void writeState(RecordStore dataStream) throws IOException {
        super.writeState(dataStream);
        dataStream.writeShort(this.kind);
        dataStream.writeShort(this.mode);
        dataStream.writeShort(this.phase);
        dataStream.writeShort(this.goalX);
        dataStream.writeShort(this.goalY);
        dataStream.writeShort(this.speedX);
        dataStream.writeShort(this.speedY);
        dataStream.writeShort(this.targetX);
        dataStream.writeShort(this.targetY);
        dataStream.writeShort(this.homeX);
        dataStream.writeShort(this.homeY);
        dataStream.writeShort(this.offsetX);
        dataStream.writeShort(this.offsetY);
        dataStream.writeShort(this.lastX);
        dataStream.writeShort(this.lastY);
        dataStream.writeShort(this.queuedAction);
        // a scripted route (mode 1) goes on after a load from the step it had reached
        dataStream.writeShort(this.routeSteps == null ? 0 : this.routeSteps.length);
        // Strings follow their count only when a route exists; a null route writes count 0 and no
        // strings.
        for (int i = 0; this.routeSteps != null && i < this.routeSteps.length; i++) {
            dataStream.writeUTF(this.routeSteps[i]);
        }
        dataStream.writeShort(this.stepIndex);
        dataStream.writeShort(this.routeState);
    }

    /**
     * Reads back in writeState's order.
     */
    public void readState(RecordStore dataStream) throws IOException {
        super.readState(dataStream);
        this.kind = dataStream.readShort();
        this.mode = dataStream.readShort();
        this.phase = dataStream.readShort();
        this.goalX = dataStream.readShort();
        this.goalY = dataStream.readShort();
        this.speedX = dataStream.readShort();
        this.speedY = dataStream.readShort();
        this.targetX = dataStream.readShort();
        this.targetY = dataStream.readShort();
        this.homeX = dataStream.readShort();
        this.homeY = dataStream.readShort();
        // The unit is placed at its saved target pixel and tile, so one saved mid-slide resumes
        // already at that slide's end.
        this.pixelX = this.targetX;
        this.pixelY = this.targetY;
        this.tileX = this.homeX;
        this.tileY = this.homeY;
        this.offsetX = dataStream.readShort();
        this.offsetY = dataStream.readShort();
        this.lastX = dataStream.readShort();
        this.lastY = dataStream.readShort();
        this.queuedAction = dataStream.readShort();
        // Always builds an array, empty when the count was 0, so routeSteps is never null after a
        // load.
        this.routeSteps = new String[dataStream.readShort()];
        for (int i = 0; i < this.routeSteps.length; i++) {
            this.routeSteps[i] = dataStream.readUTF();
        }
        this.stepIndex = dataStream.readShort();
        this.routeState = dataStream.readShort();
    }

    /**
     * Snaps to the tile and sets both targets to the same point, so a slide in progress counts as
     * arrived on the next update.
     */
    public final void placeAtTile(int newX, int newY) {
        this.tileX = newX;
        this.tileY = newY;
        this.setPosition((this.tileX << 4) + 8, this.tileY + 1 << 4);
        this.targetX = this.pixelX;
        this.targetY = this.pixelY;
        this.homeX = this.tileX;
        this.homeY = this.tileY;
    }
}
