// Stand-in for Minecraft's net.minecraft.client.gui.screens.Screen (plain, nothing drawn; members the mod calls).
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/** A client screen: a title and open/close hooks. */
public abstract class Screen {
    public int width;
    public int height;

    /**
     * This stub ignores the title, while Minecraft's Screen keeps it.
     */
    protected Screen(Component title) {
    }

    /** Called when the screen is shown. */
    public void init(Minecraft minecraft, int width, int height) {
        this.width = width;
        this.height = height;
        init();
    }

    protected void init() {}

    public void tick() {}

    /** Called when another screen (or none) replaces this one. */
    public void removed() {}
}
