// Stand-in for the host's class net.minecraft.world.level.block.state.BlockBehaviour (Minecraft).
package net.minecraft.world.level.block.state;

public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
    }

    public Properties properties() {
        return properties;
    }

    public static class Properties {
        boolean replaceable;

        public static Properties of() {
            return new Properties();
        }

        public Properties replaceable() {
            replaceable = true;
            return this;
        }
    }
}
