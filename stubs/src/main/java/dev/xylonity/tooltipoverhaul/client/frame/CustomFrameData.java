// Stand-in for Tooltip Overhaul (not served here): only the members this mod calls.
package dev.xylonity.tooltipoverhaul.client.frame;

public record CustomFrameData() {
}
