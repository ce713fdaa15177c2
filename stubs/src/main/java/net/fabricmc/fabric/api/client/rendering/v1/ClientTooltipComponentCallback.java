// Stand-in for Fabric API's ClientTooltipComponentCallback: turns tooltip data into its client component (null: not mine).
package net.fabricmc.fabric.api.client.rendering.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.world.inventory.tooltip.TooltipComponent;

@FunctionalInterface
public interface ClientTooltipComponentCallback {
    Event<ClientTooltipComponentCallback> EVENT = new Event<>(listeners -> data -> {
        for (ClientTooltipComponentCallback l : listeners) {
            ClientTooltipComponent c = l.getComponent(data);
            if (c != null) return c;
        }
        return null;
    });

    ClientTooltipComponent getComponent(TooltipComponent data);
}
