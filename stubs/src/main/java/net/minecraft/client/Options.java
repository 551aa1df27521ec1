// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.client;

public class Options {
    public boolean hideGui;
}
