// Stand-in for Minecraft's net.minecraft.client.Options (not the real class): only what ZalveNo calls.
package net.minecraft.client;

public class Options {
    public boolean hideGui;
    private final OptionInstance<Integer> renderDistance = new OptionInstance<>("options.renderDistance", 12);
    private final OptionInstance<Integer> fov = new OptionInstance<>("options.fov", 70);
    private final OptionInstance<Boolean> entityShadows = new OptionInstance<>("options.entityShadows", true);
    private final OptionInstance<Double> darknessEffectScale = new OptionInstance<>("options.darknessEffectScale", 1.0);
    private final OptionInstance<Double> gamma = new OptionInstance<>("options.gamma", 0.5);
    private CameraType cameraType = CameraType.FIRST_PERSON;

    /**
     * This constructor takes nothing and reads no options file, unlike the game's
     * Options(Minecraft, File), so every option starts at its default.
     */
    public Options() {}

    public OptionInstance<Integer> renderDistance() { return renderDistance; }

    public OptionInstance<Integer> fov() { return fov; }

    public OptionInstance<Boolean> entityShadows() { return entityShadows; }

    public OptionInstance<Double> darknessEffectScale() { return darknessEffectScale; }

    public OptionInstance<Double> gamma() { return gamma; }

    public CameraType getCameraType() { return cameraType; }

    public void setCameraType(CameraType cameraType) { this.cameraType = cameraType; }
}
