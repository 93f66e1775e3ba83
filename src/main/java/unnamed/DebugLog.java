/*
 * Writes debug messages to standard output, each prefixed with a fixed tag.
 */
package unnamed;

public final class DebugLog
{
	private DebugLog()
	{
	}

	public static final void print(String what)
	{
		System.out.println("Debug:" + what);
	}

	public static final void print(int value)
	{
		print("Debug:" + value);
	}
}
