// Stand-in for Minecraft (not served here): only the members this mod calls.
package net.minecraft.client.renderer.fog;

/** Fog distances of the frame (blocks): a 12-chunk render distance, no environmental fog nearer. */
public class FogData {
    public float environmentalStart = 176.0F;
    public float environmentalEnd = 192.0F;
    public float renderDistanceStart = 176.0F;
    public float renderDistanceEnd = 192.0F;
}
