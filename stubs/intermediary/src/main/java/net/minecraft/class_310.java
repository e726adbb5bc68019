package net.minecraft;

import net.minecraft.client.Connection;
import net.minecraft.client.Hud;
import net.minecraft.client.World;

// Stand-in for Minecraft's client, under intermediary names: the world (field_1687) and the connection while it is
// in one, and the heads-up display (field_1705).
public final class class_310 {
    private static class_310 instance;

    public final Hud field_1705 = new Hud();
    public World field_1687;
    private Connection connection;

    public class_310() {
        instance = this;
    }

    /** The client. */
    public static class_310 method_1551() {
        return instance;
    }

    /** The connection to the server. */
    public Connection method_1562() {
        return connection;
    }

    /** Joins the world, or with null leaves the one it is in. */
    public void setLevel(World world) {
        this.field_1687 = world;
        this.connection = world == null ? null : new Connection();
    }
}
