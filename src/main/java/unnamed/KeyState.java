/*
 * Key state shared by all screens. GameView sets bit i of pressedKeys while the key configured as
 * keyCodes[i] is down; bit 0 is set on release. So 0 or 1 means no key is down.
 */
package unnamed;

public final class KeyState {

    // key code or game action for each bit, read from /phone/keyset.ini; index 0 is never matched
    public static int[] keyCodes = new int[20];

    public static int pressedKeys;

    // true when a key in mask is down; the press is consumed, so it answers once per key press
    public static boolean isPressed(int mask) {
        if ((pressedKeys & mask) != 0) {
            pressedKeys = 1;
            return true;
        }
        return false;
    }

    // true while a key in mask is held; nothing is consumed (continuous walking)
    public static boolean isHeld(int mask) {
        return (pressedKeys & mask) != 0;
    }
}
