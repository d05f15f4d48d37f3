// Stand-in for Minecraft's net.minecraft.client.KeyMapping (not the real class): only what ZalveNo calls.
package net.minecraft.client;

public class KeyMapping {
    private final String name;
    private final int keyCode;
    private final String category;
    private int clickCount;

    /** keyCode is a GLFW key code, e.g. 295 for F6. */
    public KeyMapping(String name, int keyCode, String category) {
        this.name = name;
        this.keyCode = keyCode;
        this.category = category;
    }

    /** True once for each recorded press. */
    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    /** Records one press of the key (what the game's keyboard handler would do). */
    public void click() { clickCount++; }

    public int getKeyCode() { return keyCode; }

    @Override
    public String toString() { return name + " (key " + keyCode + ", " + category + ")"; }
}
