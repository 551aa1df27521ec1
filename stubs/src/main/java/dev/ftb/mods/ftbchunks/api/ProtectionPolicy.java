// Stand-in for FTB Chunks (not served here): only the members this mod calls.
package dev.ftb.mods.ftbchunks.api;

public enum ProtectionPolicy {
    ALLOW,
    CHECK,
    DENY
}
