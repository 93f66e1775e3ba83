package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * One loaded script, bound to the handler it was loaded with. The script text is compiled once
 * into steps: a call (an API name, an optional handler name and its literal arguments), an "if"
 * on the value the last call returned, a jump (the end of an if branch followed by else) and the
 * end of a function. While a call is handled, the handler reads the call's arguments in written
 * order and may return a value; setWaiting(false) parks the script after that call until
 * setWaiting(true). The format is described in the project README.
 */
public final class ApiCall {

	/** Set by a blocking camera move; while true, no script advances. */
	public static boolean lockCamera;

	private static final int CALL = 0;
	private static final int IF = 1;
	private static final int JUMP = 2;
	private static final int END = 3;

	/** The tests an "if" may make on the last returned value, in the order of their codes. */
	private static final String[] TESTS = {"true", "false", "==", "!=", "<", ">", "<=", ">="};

	final ApiHandler handler;
	private final ScriptManager manager;
	private final String path;
	/** Function name to the index of its first step. */
	private final Hashtable functions = new Hashtable();

	private int[] kinds;
	private int[] lines;
	private String[] targets;
	private String[] apis;
	private Object[][] args;
	/** For IF, the test code and its number; for IF and JUMP, where to go instead. */
	private int[] tests;
	private int[] numbers;
	private int[] jumps;

	/** Index of the next step to run; -1 when the script is not running. */
	private int next = -1;
	private boolean parked;
	/** True while this script's own steps are being run, so run and start do not nest in it. */
	private boolean busy;
	private int current;
	private int argIndex;
	private int result;

	ApiCall(ScriptManager manager, ApiHandler handler, String path, String text) throws Exception {
		this.manager = manager;
		this.handler = handler;
		this.path = path;
		if (text.length() > 0 && text.charAt(0) == '\uFEFF') {
			text = text.substring(1);
		}
		Vector steps = new Vector();
		Vector open = new Vector();
		int lineNo = 0;
		int from = 0;
		while (from <= text.length()) {
			int to = text.indexOf('\n', from);
			if (to < 0) {
				to = text.length();
			}
			lineNo++;
			try {
				parseLine(split(text.substring(from, to)), lineNo, steps, open);
			} catch (Exception e) {
				throw new Exception(path + ":" + lineNo + ": " + e);
			}
			from = to + 1;
		}
		if (!open.isEmpty()) {
			throw new Exception(path + ": \"if\" without \"end\"");
		}
		steps.addElement(new Object[] {new Integer(END), new Integer(lineNo), null, null, null, null});

		int n = steps.size();
		kinds = new int[n];
		lines = new int[n];
		targets = new String[n];
		apis = new String[n];
		args = new Object[n][];
		tests = new int[n];
		numbers = new int[n];
		jumps = new int[n];
		for (int i = 0; i < n; i++) {
			Object[] step = (Object[]) steps.elementAt(i);
			kinds[i] = ((Integer) step[0]).intValue();
			lines[i] = ((Integer) step[1]).intValue();
			targets[i] = (String) step[2];
			apis[i] = (String) step[3];
			args[i] = (Object[]) step[4];
			if (step[5] != null) {
				int[] jump = (int[]) step[5];
				tests[i] = jump[0];
				numbers[i] = jump[1];
				jumps[i] = jump[2];
			}
		}
	}

	/**
	 * Adds the steps of one line. A step is {kind, line, handler name, api, args, {test, number,
	 * jump}}; "open" holds the ifs and elses whose jump waits for their "else" or "end".
	 */
	private void parseLine(Vector words, int lineNo, Vector steps, Vector open) throws Exception {
		if (words.isEmpty()) {
			return;
		}
		String word = (String) words.elementAt(0);
		Integer line = new Integer(lineNo);
		if (word.equals("function")) {
			functions.put(words.elementAt(1), new Integer(steps.size()));
		} else if (word.equals("if")) {
			int test = TESTS.length - 1;
			while (test >= 0 && !TESTS[test].equals(words.elementAt(1))) {
				test--;
			}
			if (test < 0) {
				throw new Exception("unknown test " + words.elementAt(1));
			}
			int[] jump = {test, test < 2 ? 0 : Integer.parseInt((String) words.elementAt(2)), 0};
			open.addElement(jump);
			steps.addElement(new Object[] {new Integer(IF), line, null, null, null, jump});
		} else if (word.equals("else")) {
			// A JUMP's entry is marked with test -1, so a second "else" is refused.
			int[] jump = {-1, 0, 0};
			if (open.isEmpty() || ((int[]) open.lastElement())[0] < 0) {
				throw new Exception("\"else\" without \"if\"");
			}
			((int[]) open.lastElement())[2] = steps.size() + 1;
			open.setElementAt(jump, open.size() - 1);
			steps.addElement(new Object[] {new Integer(JUMP), line, null, null, null, jump});
		} else if (word.equals("end")) {
			if (open.isEmpty()) {
				steps.addElement(new Object[] {new Integer(END), line, null, null, null, null});
			} else {
				((int[]) open.lastElement())[2] = steps.size();
				open.removeElementAt(open.size() - 1);
			}
		} else {
			Object[] values = new Object[words.size() - 1];
			for (int i = 0; i < values.length; i++) {
				String value = (String) words.elementAt(i + 1);
				if (value.charAt(0) == '"') {
					values[i] = value.substring(1);
				} else if (value.equals("true") || value.equals("false")) {
					values[i] = new Boolean(value.equals("true"));
				} else {
					values[i] = new Integer(Integer.parseInt(value));
				}
			}
			int dot = word.indexOf('.');
			steps.addElement(new Object[] {new Integer(CALL), line, dot < 0 ? null : word.substring(0, dot),
					word.substring(dot + 1), values, null});
		}
	}

	/**
	 * Splits a line into words. A quoted string becomes one word that keeps its opening quote as
	 * a mark (\" \\ and \n are its escapes); a line whose first word starts with # is a comment.
	 */
	private static Vector split(String line) throws Exception {
		Vector words = new Vector();
		int n = line.length();
		int i = 0;
		while (true) {
			while (i < n && line.charAt(i) <= ' ') {
				i++;
			}
			if (i == n || (words.isEmpty() && line.charAt(i) == '#')) {
				return words;
			}
			StringBuffer word = new StringBuffer();
			if (line.charAt(i) == '"') {
				word.append('"');
				for (i++; i < n && line.charAt(i) != '"'; i++) {
					char c = line.charAt(i);
					if (c == '\\' && i + 1 < n) {
						c = line.charAt(++i);
						if (c == 'n') {
							c = '\n';
						}
					}
					word.append(c);
				}
				if (i == n) {
					throw new Exception("string without closing quote");
				}
				i++;
			} else {
				while (i < n && line.charAt(i) > ' ') {
					word.append(line.charAt(i++));
				}
			}
			words.addElement(word.toString());
		}
	}

	/**
	 * Runs the script's function from its start, right away, until it parks or ends. Called from
	 * a handler of this same script, it only moves the script there: the running call finishes
	 * first. A missing function prints a message and changes nothing.
	 */
	public void start(String function) {
		Integer first = (Integer) functions.get(function);
		if (first == null) {
			System.out.println(new StringBuffer().append(path).append(": no function ").append(function).toString());
			return;
		}
		next = first.intValue();
		parked = false;
		if (!ScriptManager.running.contains(this)) {
			ScriptManager.running.addElement(this);
		}
		resume();
	}

	/**
	 * Runs steps until the script parks, ends, or the camera is locked. Does nothing while this
	 * script is already running its steps further up the stack.
	 */
	final void resume() {
		if (busy) {
			return;
		}
		busy = true;
		while (next >= 0 && !parked && !lockCamera) {
			int at = next++;
			switch (kinds[at]) {
				case CALL :
					call(at);
					break;
				case IF :
					if (!passes(at)) {
						next = jumps[at];
					}
					break;
				case JUMP :
					next = jumps[at];
					break;
				default :
					next = -1;
			}
		}
		busy = false;
		if (next < 0) {
			ScriptManager.running.removeElement(this);
		}
	}

	/** Ends the script where it stands; start(function) may run it again. */
	final void halt() {
		next = -1;
		parked = false;
		ScriptManager.running.removeElement(this);
	}

	private void call(int at) {
		ApiHandler to = handler;
		if (targets[at] != null) {
			to = manager.handler(targets[at]);
			if (to == null) {
				System.out.println(new StringBuffer().append(path).append(":").append(lines[at]).append(": no handler ")
						.append(targets[at]).append(" for ").append(apis[at]).toString());
				return;
			}
		}
		current = at;
		argIndex = 0;
		result = 0;
		try {
			to.onResult(this, apis[at]);
		} catch (RuntimeException e) {
			// Like a failing scene in the game loop, a failing call is reported and the script
			// goes on, so one bad call does not stop the frame loop.
			System.out.println(new StringBuffer().append(path).append(":").append(lines[at]).append(": ")
					.append(apis[at]).append(" failed").toString());
			e.printStackTrace();
		}
	}

	private boolean passes(int at) {
		int value = numbers[at];
		switch (tests[at]) {
			case 0 :
				return result != 0;
			case 1 :
				return result == 0;
			case 2 :
				return result == value;
			case 3 :
				return result != value;
			case 4 :
				return result < value;
			case 5 :
				return result > value;
			case 6 :
				return result <= value;
			default :
				return result >= value;
		}
	}

	/** The next argument of the call being handled, which must be an int. */
	public int readInt() {
		return ((Integer) args[current][argIndex++]).intValue();
	}

	/** The next argument of the call being handled, which must be a string. */
	public String readString() {
		return (String) args[current][argIndex++];
	}

	/** The next argument of the call being handled, which must be true or false. */
	public boolean readBoolean() {
		return ((Boolean) args[current][argIndex++]).booleanValue();
	}

	/** The value the script's next "if" tests. A call that returns nothing leaves 0. */
	public void returnInt(int value) {
		result = value;
	}

	/** Returned as 1 or 0, so "if true" and "if == 1" both test it. */
	public void returnBoolean(boolean value) {
		result = value ? 1 : 0;
	}

	/**
	 * false parks the script after the call being handled (its arguments stay readable); true
	 * lets it go on at the next ScriptManager.run or startAll.
	 */
	public void setWaiting(boolean going) {
		parked = !going;
	}
}
