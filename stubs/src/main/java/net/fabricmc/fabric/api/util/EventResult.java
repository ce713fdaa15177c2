// Stand-in for Fabric API's EventResult: a listener's answer: allow, deny or pass to the next.
package net.fabricmc.fabric.api.util;

public enum EventResult {
    ALLOW, DENY, PASS
}
