/*
 * Registers four entity types under the decocraft namespace in the built-in entity registry and
 * keeps them in static fields for the rest of the mod. The fields stay null until initialize runs,
 * so it must be called once during mod setup, before anything spawns or looks up these entities.
 * Each type is built from a ResourceKey that matches the id it is registered under.
 */
package com.lanvorio.decocraft.common;

import com.lanvorio.decocraft.common.entities.ChainConnectionEntity;
import com.lanvorio.decocraft.common.entities.DecoSeatEntity;
import com.lanvorio.decocraft.common.entities.DecoSleepEntity;
import com.lanvorio.decocraft.common.entities.DecoVehicleEntity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

public class ModuleEntities {
    public static EntityType<DecoSeatEntity> SEAT;
    public static EntityType<DecoSleepEntity> SLEEP;
    public static EntityType<ChainConnectionEntity> CHAIN_CONNECTION;
    public static EntityType<DecoVehicleEntity> VEHICLE;
    /**
     * The keys are kept as fields because each one is needed twice: once by register and once by
     * the builder's build call.
     */
    private static final ResourceKey<EntityType<?>> SEAT_KEY =
            ResourceKey.create(Registries.ENTITY_TYPE, Identifier.fromNamespaceAndPath("decocraft", "seat"));
    private static final ResourceKey<EntityType<?>> SLEEP_KEY =
            ResourceKey.create(Registries.ENTITY_TYPE, Identifier.fromNamespaceAndPath("decocraft", "sleep"));
    private static final ResourceKey<EntityType<?>> VEHICLE_KEY =
            ResourceKey.create(Registries.ENTITY_TYPE, Identifier.fromNamespaceAndPath("decocraft", "vehicle"));
    private static final ResourceKey<EntityType<?>> CHAIN_KEY =
            ResourceKey.create(Registries.ENTITY_TYPE, Identifier.fromNamespaceAndPath("decocraft", "chain_connection"));

    @SuppressWarnings("unchecked")
    public static void initialize() {
        // A 0.01 by 0.01 box makes the seat almost impossible to hit or see. An update interval of
        // 1 sends its position every tick, so a rider moves with it smoothly.
        SEAT = (EntityType<DecoSeatEntity>) Registry.register(
            BuiltInRegistries.ENTITY_TYPE,
            SEAT_KEY,
            EntityType.Builder.of(DecoSeatEntity::new, MobCategory.MISC)
                .sized(0.01f, 0.01f)
                .clientTrackingRange(8)
                .updateInterval(1)
                .build(SEAT_KEY)
        );

        // Built the same way as the seat: a tiny box, tracked within range 8 and updated every
        // tick.
        SLEEP = (EntityType<DecoSleepEntity>) Registry.register(
            BuiltInRegistries.ENTITY_TYPE,
            SLEEP_KEY,
            EntityType.Builder.of(DecoSleepEntity::new, MobCategory.MISC)
                .sized(0.01f, 0.01f)
                .clientTrackingRange(8)
                .updateInterval(1)
                .build(SLEEP_KEY)
        );

        // This one is registered by Identifier rather than CHAIN_KEY, while build still uses
        // CHAIN_KEY. Both hold "decocraft:chain_connection", so they agree; changing the path in
        // only one place would make them differ. No update interval is set, so the builder's
        // default applies.
        CHAIN_CONNECTION = Registry.register(
            BuiltInRegistries.ENTITY_TYPE,
            Identifier.fromNamespaceAndPath("decocraft", "chain_connection"),
            EntityType.Builder.of(ChainConnectionEntity::new, MobCategory.MISC)
                .sized(0.5f, 0.5f)
                .clientTrackingRange(10)
                .build(CHAIN_KEY)
        );

        // The vehicle gets a real 1 by 1 box so it can be hit and ridden, with the same per-tick
        // updates as the seat.
        VEHICLE = (EntityType<DecoVehicleEntity>) Registry.register(
            BuiltInRegistries.ENTITY_TYPE,
            VEHICLE_KEY,
            EntityType.Builder.of(DecoVehicleEntity::new, MobCategory.MISC)
                .sized(1f, 1f)
                .clientTrackingRange(10)
                .updateInterval(1)
                .build(VEHICLE_KEY)
        );
    }
}
