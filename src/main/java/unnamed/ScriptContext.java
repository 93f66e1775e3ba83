package unnamed;

import java.util.Vector;

/**
 * The "temp" handler. It remembers which script restores the current map: a map script calls
 * temp.setLoadMapScriptName "/path.s", the name is saved with the game (Level.saveMap) and
 * loading the game runs that script again (BeginMidlet.advanceLoad).
 */
public final class ScriptContext implements ApiHandler {

	/** Listener pairs (previous map script, script being loaded); startScript clears it. */
	public static Vector pending = new Vector();

	public static String loadMapScriptName;

	private static ScriptContext instance;

	/** The script that last called setLoadMapScriptName. */
	public ApiCall secondary;

	public ScriptContext() {
		// The first context is the one registered as "temp"; later ones do not replace it.
		if (instance == null) {
			instance = this;
		}
	}

	public static ScriptContext current() {
		return instance;
	}

	public final void onResult(ApiCall caller, String api) {
		if (api.equals("setLoadMapScriptName")) {
			loadMapScriptName = caller.readString();
			secondary = caller;
		}
	}
}
