// Stand-in for the host's interface net.minecraft.server.packs.resources.ResourceManager (Minecraft): finds pack
// files by location. The stand-in's one pack is the class path: namespace:path is assets/namespace/path.
package net.minecraft.server.packs.resources;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public class ResourceManager {
    public Optional<Resource> getResource(ResourceLocation location) {
        URL url = ResourceManager.class.getClassLoader()
                .getResource("assets/" + location.getNamespace() + "/" + location.getPath());
        return Optional.ofNullable(url).map(Resource::new);
    }

    public InputStream open(ResourceLocation location) throws IOException {
        return getResource(location).orElseThrow(() -> new FileNotFoundException(location.toString())).open();
    }
}
