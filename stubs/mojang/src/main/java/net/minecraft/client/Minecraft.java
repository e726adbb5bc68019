package net.minecraft.client;

// Stand-in for Minecraft's client, under Mojang's names: the world and the connection while it is in one, and the
// on-screen interface.
public final class Minecraft {
    private static Minecraft instance;

    public final Gui gui = new Gui();
    public World level;
    private Connection connection;

    public Minecraft() {
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public Connection getConnection() {
        return connection;
    }

    /** Joins the world, or with null leaves the one it is in. */
    public void setLevel(World level) {
        this.level = level;
        this.connection = level == null ? null : new Connection();
    }
}
