/*
 * The caller DecoIdAliases.replacement had none of: at the head of MappedRegistry.getValue(Identifier) and
 * get(Identifier) (the holder lookup the game's codecs read saved blocks and items through), a block or item id
 * that is no longer registered and that a catalogue entry's "replaces" names is looked up under its replacement,
 * so saved levels, loot and commands naming the old id get the new block or item.
 */
package com.lanvorio.decocraft.mixin;

import com.lanvorio.decocraft.common.DecoIdAliases;

import java.util.Map;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(MappedRegistry.class)
public abstract class RegistryAliasMixin<T> {

    @Shadow @Final private ResourceKey<? extends Registry<T>> key;

    @Shadow @Final private Map<Identifier, ?> byLocation;

    @ModifyVariable(method = {"getValue(Lnet/minecraft/resources/Identifier;)Ljava/lang/Object;",
            "get(Lnet/minecraft/resources/Identifier;)Ljava/util/Optional;"}, at = @At("HEAD"), argsOnly = true)
    private Identifier decocraft$replacement(Identifier id) {
        Identifier replacement = id == null ? null : DecoIdAliases.replacement(key, id, byLocation);
        return replacement != null ? replacement : id;
    }
}
