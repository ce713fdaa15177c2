// Stand-in for Minecraft's ParticleEngine: the client's live particles, kept as added (they neither tick nor draw here).
package net.minecraft.client.particle;

import java.util.ArrayList;
import java.util.List;

public class ParticleEngine {
    public final List<Particle> particles = new ArrayList<>();

    public void add(Particle particle) {
        particles.add(particle);
    }
}
