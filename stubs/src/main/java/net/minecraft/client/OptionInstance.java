// Stand-in for Minecraft's net.minecraft.client.OptionInstance (not the real class): only what ZalveNo calls.
package net.minecraft.client;

public class OptionInstance<T> {
    private final String key;
    private T value;

    public OptionInstance(String key, T initialValue) {
        this.key = key;
        this.value = initialValue;
    }

    public T get() { return value; }

    /**
     * Unchecked, unlike the game's set.
     */
    public void set(T value) { this.value = value; }

    @Override
    public String toString() { return key + "=" + value; }
}
