// Stand-in for Fabric API's ModelLoadingPlugin: plugins registered here are handed a context at each model load.
package net.fabricmc.fabric.api.client.model.loading.v1;

import java.util.ArrayList;
import java.util.List;
import net.fabricmc.fabric.api.event.Event;

@FunctionalInterface
public interface ModelLoadingPlugin {
    List<ModelLoadingPlugin> PLUGINS = new ArrayList<>();

    static void register(ModelLoadingPlugin plugin) {
        PLUGINS.add(plugin);
    }

    void initialize(Context pluginContext);

    /** The model modifiers of one load: each chains the models through its listeners in order. */
    class Context {
        private final Event<ModelModifier.OnLoad> modifyModelOnLoad = new Event<>(listeners -> (model, ctx) -> {
            for (ModelModifier.OnLoad l : listeners) model = l.modifyModelOnLoad(model, ctx);
            return model;
        });
        private final Event<ModelModifier.OnLoadBlock> modifyBlockModelOnLoad = new Event<>(listeners -> (model, ctx) -> {
            for (ModelModifier.OnLoadBlock l : listeners) model = l.modifyModelOnLoad(model, ctx);
            return model;
        });

        public Event<ModelModifier.OnLoad> modifyModelOnLoad() { return modifyModelOnLoad; }

        public Event<ModelModifier.OnLoadBlock> modifyBlockModelOnLoad() { return modifyBlockModelOnLoad; }
    }
}
