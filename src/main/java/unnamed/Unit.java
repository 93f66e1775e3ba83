/*
 * A treasure box on the map. Its open state is kept by ActorRegistry under its tier, and a touch
 * on a closed box runs the "touch" function of scriptName.
 */
package unnamed;

public final class Unit extends NormalNpc {

    public int tier;

    public String scriptName;

    public Unit(int tier) {
        this.tier = tier;
    }

    /**
     * 0 shows the closed box and 1 the open one; frames must be set.
     */
    public final void setState(int state) {
        frames.setAnimation(state);
    }
}
