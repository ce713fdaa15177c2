// Stand-in for Minecraft's EntityDataSerializer: how one kind of synced value is sent.
package net.minecraft.network.syncher;

public final class EntityDataSerializer<T> {
    private final String name;

    public EntityDataSerializer(String name) {
        this.name = name;
    }

    public EntityDataAccessor<T> createAccessor(int id) {
        return new EntityDataAccessor<>(id, this);
    }

    @Override
    public String toString() {
        return name;
    }
}
