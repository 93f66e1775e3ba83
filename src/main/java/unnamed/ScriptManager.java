package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The script engine. It loads scripts bound to a handler, keeps the handlers that scripts reach
 * by name ("main", "temp", "map", "event") and the list of running scripts.
 * <ul>
 * <li>ApiCall.start(function) jumps to a function, adds the script to the running list and runs
 * it at once until it parks or ends.</li>
 * <li>run(call) runs a script on from where it stands, at once; startAll does that for every
 * running script and is called once a frame, which is how a released script goes on.</li>
 * <li>stop(call) ends a script and takes it off the running list.</li>
 * </ul>
 */
public final class ScriptManager {

	/** Scripts that have started a function and not yet ended (parked ones included). */
	static Vector running = new Vector();

	private Hashtable handlers = new Hashtable();

	public static ScriptManager create() {
		return new ScriptManager();
	}

	/** Makes the handler reachable as "name.api" from every script; a name given again is replaced. */
	public void register(ApiHandler handler, String name) {
		handlers.put(name, handler);
	}

	final ApiHandler handler(String name) {
		return (ApiHandler) handlers.get(name);
	}

	/**
	 * Called before the handler under this name is replaced (a new Level for "map"): the scripts
	 * bound to the old handler are stopped and the name is free until it is registered again.
	 */
	public void activate(String name) {
		Object old = handlers.remove(name);
		for (int i = running.size() - 1; i >= 0; i--) {
			ApiCall call = (ApiCall) running.elementAt(i);
			if (call.handler == old) {
				stop(call);
			}
		}
	}

	/** Reads and compiles the UTF-8 script at the class-path resource path, bound to handler. */
	public ApiCall load(String path, ApiHandler handler) throws Exception {
		InputStream in = getClass().getResourceAsStream(path);
		if (in == null) {
			throw new Exception("no script " + path);
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int n;
		try {
			while ((n = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, n);
			}
		} finally {
			in.close();
		}
		return new ApiCall(this, handler, path, new String(bytes.toByteArray(), "UTF-8"));
	}

	public static void run(ApiCall call) {
		call.resume();
	}

	public static void stop(ApiCall call) {
		call.halt();
	}

	/** Runs on every running script that is not parked; a script may start or stop others meanwhile. */
	public static void startAll() {
		ApiCall[] calls = new ApiCall[running.size()];
		running.copyInto(calls);
		for (int i = 0; i < calls.length; i++) {
			calls[i].resume();
		}
	}
}
