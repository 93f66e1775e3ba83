package unnamed;

/**
 * Holds two script listeners as public fields. Command handling does nothing.
 */
public final class ScriptPair implements Screen {
    public ResultListener script;
    public ResultListener subScript;

    public final void handleCommand(ResultListener listener, String command) {
    }
}
