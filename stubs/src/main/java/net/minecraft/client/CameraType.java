// Stand-in for Minecraft's net.minecraft.client.CameraType (not the real class): only what ZalveNo calls.
package net.minecraft.client;

public enum CameraType {
    FIRST_PERSON,
    /**
     * No THIRD_PERSON_FRONT here.
     */
    THIRD_PERSON_BACK;

    public boolean isFirstPerson() { return this == FIRST_PERSON; }
}
