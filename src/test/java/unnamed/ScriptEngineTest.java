/*
 * Tests the script engine on its own, without the running MIDlet: each test builds a fresh
 * ScriptManager, loads /enginetest.s with a handler, starts one function and compares what the
 * handler saw. Recorder writes each call as "name:api" into a Vector that the test owns, and
 * logged() joins those entries for comparison. Tests that park a call with setWaiting(false) then
 * drive ScriptManager.startAll and release with setWaiting(true), so the order of start, startAll
 * and release decides what is logged.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

public class ScriptEngineTest {

	/** Logs every call it receives as "handler:api" and answers a few APIs. */
	static class Recorder implements ApiHandler {
		final String name;
		final Vector log;

		Recorder(String name, Vector log) {
			this.name = name;
			this.log = log;
		}

		public void onResult(ApiCall call, String api) {
			log.addElement(name + ":" + api);
			if (api.equals("probe")) {
				log.addElement(Integer.toString(call.readInt()));
			} else if (api.equals("log")) {
				log.addElement(call.readString());
			} else if (api.equals("hold")) {
				// Parks before reading, as Level and BeginMidlet do.
				call.setWaiting(false);
				// The argument is read after parking, so a parked call still holds its arguments;
				// the park test expects "own:hold 7".
				log.addElement(Integer.toString(call.readInt()));
			} else if (api.equals("ask")) {
				// Echoes the int argument back as the call's result, which the script's branch
				// then tests.
				call.returnInt(call.readInt());
			} else if (api.equals("yes")) {
				call.returnBoolean(true);
			}
		}
	}

	private ScriptManager engine;
	private Vector log;
	private Recorder own;

	@Before
	public void setUp() {
		engine = ScriptManager.create();
		log = new Vector();
		own = new Recorder("own", log);
	}

	private String logged() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < log.size(); i++) {
			sb.append(log.elementAt(i)).append(' ');
		}
		// The trim drops the trailing space, and an empty log yields "".
		return sb.toString().trim();
	}

	@Test
	public void argumentsAreReadInWrittenOrder() throws Exception {
		final Vector read = new Vector();
		ApiCall call = engine.load("/enginetest.s", new ApiHandler() {
			public void onResult(ApiCall c, String api) {
				read.addElement(new Integer(c.readInt()));
				read.addElement(c.readString());
				read.addElement(new Boolean(c.readBoolean()));
				read.addElement(new Integer(c.readInt()));
			}
		});
		call.start("order");
		// Vector.toString joins the four values read in order with ", ", so this checks int,
		// string with quotes and a space, boolean and a negative int.
		assertEquals("[1, \u5bf9\u8bdd \"a b\", true, -4]", read.toString());
	}

	@Test
	public void parkedScriptKeepsItsArgsAndResumesOnlyWhenReleased() throws Exception {
		ApiCall call = engine.load("/enginetest.s", own);
		call.start("park");
		// This startAll runs only up to "hold", which parks the call, so "after" is not logged
		// yet.
		ScriptManager.startAll();
		assertEquals("own:hold 7", logged());
		// Releasing alone logs nothing; the next startAll resumes the script after hold.
		call.setWaiting(true);
		ScriptManager.startAll();
		assertEquals("own:hold 7 own:log after", logged());
	}

	@Test
	public void lockedCameraHoldsScripts() throws Exception {
		ApiCall call = engine.load("/enginetest.s", own);
		ApiCall.lockCamera = true;
		// While lockCamera is set, startAll runs none of the started function.
		call.start("named");
		ScriptManager.startAll();
		assertEquals("", logged());
		ApiCall.lockCamera = false;
		ScriptManager.startAll();
		assertEquals("own:log own", logged());
	}

	@Test
	public void handlerStartsAnotherScriptThatReleasesTheParkedCaller() throws Exception {
		final ApiCall[] calls = new ApiCall[2];
		calls[0] = engine.load("/enginetest.s", new Recorder("a", log) {
			public void onResult(ApiCall call, String api) {
				super.onResult(call, api);
				if (api.equals("spawn")) {
					// Like Level's addNpc: park the caller, then start the new script's function.
					call.setWaiting(false);
					// calls[1] is read when the handler runs, and it is assigned before
					// calls[0].start, so it is not null here.
					calls[1].start("free");
				}
			}
		});
		calls[1] = engine.load("/enginetest.s", new Recorder("b", log) {
			public void onResult(ApiCall call, String api) {
				super.onResult(call, api);
				// b's handler releases a on any API, so a resumes and logs "released" within the
				// same start call, with no startAll.
				calls[0].setWaiting(true);
			}
		});
		calls[0].start("spawn");
		assertEquals("a:spawn b:free a:log released", logged());
	}

	@Test
	public void scriptBranchesOnReturnedValue() throws Exception {
		engine.load("/enginetest.s", own).start("branch");
		assertEquals("own:ask own:log three own:ask own:log else own:yes own:log bool own:nothing own:log none", logged());
	}

	@Test
	public void qualifiedCallReachesNamedHandlerAndReplacedNameWins() throws Exception {
		engine.register(new Recorder("old", log), "map");
		// The second registration under "map" replaces the first, so "old" never appears in the
		// log.
		engine.register(new Recorder("map", log), "map");
		engine.load("/enginetest.s", own).start("named");
		assertEquals("map:probe 5 own:log own", logged());
	}

	@Test
	public void unknownApiUnknownHandlerAndMissingFunctionDoNotStopTheScript() throws Exception {
		ApiCall call = engine.load("/enginetest.s", own);
		// A missing function logs nothing, and the same call can still start another function.
		call.start("noSuchFunction");
		call.start("unknown");
		assertEquals("own:noSuchApi own:log after", logged());
	}

	@Test
	public void missingScriptFileThrows() {
		try {
			engine.load("/noSuchScript.s", own);
			// fail() throws an AssertionError, which the catch of Exception does not catch, so the
			// test fails if load returns.
			fail();
		} catch (Exception expected) {
		}
	}
}
