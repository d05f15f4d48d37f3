// Stand-in for Minecraft's net.minecraft.ChatFormatting (not the real class): only what ZalveNo calls.
package net.minecraft;

public enum ChatFormatting {
    AQUA
}
