// Stand-in for the host's class net.minecraft.server.packs.resources.Resource (Minecraft): one file of a resource pack.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class Resource {
    private final URL url;

    public Resource(URL url) {
        this.url = url;
    }

    public InputStream open() throws IOException {
        return url.openStream();
    }
}
