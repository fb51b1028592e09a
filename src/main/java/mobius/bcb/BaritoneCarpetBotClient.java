package mobius.bcb;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import mobius.bcb.screen.BotInventoryScreen;
import mobius.bcb.screen.BotInventoryScreenHandler;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;

/**
 * Client entry point: registers the bot inventory screen and the receivers
 * for bot-inventory and schematic request packets.
 */
@Environment(EnvType.CLIENT)
public class BaritoneCarpetBotClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        // Register the client-side screen factory for the bot inventory menu.
        BotInventoryScreenHandler.register();
        MenuScreens.register(
            BotInventoryScreenHandler.TYPE,
            BotInventoryScreen::new);
        // Accept inv_open - just stash the bot entity id and sync id.
        ClientPlayNetworking.registerGlobalReceiver(
            ScreenPackets.OpenBotInvPayload.ID,
            (payload, ctx) -> {
                // This only stores the ids and opens nothing.
                ScreenPackets.ClientState.pendingBotEntityId = payload.botEntityId();
                ScreenPackets.ClientState.pendingSyncId = payload.syncId();
            });

        ClientPlayNetworking.registerGlobalReceiver(
            SchematicPackets.RequestPayload.ID,
            (payload, ctx) -> {
                String filename = payload.filename();
                // The disk read and the reply are handed to the client's executor instead of
                // running in the receiver.
                ctx.client().execute(() -> sendFile(ctx.client(), filename));
            });
    }

    private static void sendFile(Minecraft client, String filename) {
        // Special marker: send the list of available schematics instead of a file.
        if ("__LIST__".equals(filename)) {
            sendFileList(client);
            return;
        }
        // A name of "foo" becomes "foo.litematic", and the reply carries the name with the
        // extension.
        String fname = filename.endsWith(".litematic") ? filename : filename + ".litematic";
        Path dir = client.gameDirectory.toPath().resolve("schematics").normalize();
        // Both paths are normalized before the prefix test. "../x" resolves above the folder, and
        // an absolute name replaces dir entirely, so both fail startsWith.
        Path path = dir.resolve(fname).normalize();
        byte[] bytes;
        try {
            // Refuse names that escape the schematics folder.
            if (!path.startsWith(dir)) throw new IOException("outside schematics folder");
            bytes = Files.readAllBytes(path);
        } catch (IOException e) {
            // A missing, unreadable or rejected file all send zero bytes, the same as an empty
            // file. A reply is always sent.
            bytes = new byte[0];
        }
        ClientPlayNetworking.send(new SchematicPackets.UploadPayload(fname, bytes));
    }

    private static void sendFileList(Minecraft client) {
        // An absent folder sends an empty list, encoded as zero bytes.
        Path dir = client.gameDirectory.toPath().resolve("schematics");
        List<String> names = new ArrayList<>();
        if (Files.isDirectory(dir)) {
            try (Stream<Path> s = Files.list(dir)) {
                s.filter(p -> p.toString().endsWith(".litematic"))
                    .map(p -> p.getFileName().toString())
                    .sorted()
                    .forEach(names::add);
            } catch (IOException ignored) {}
        }
        // Encode the list as newline-joined filenames in the payload data so we
        // don't need a second payload type.
        String joined = String.join("\n", names);
        // The marker filename tells the receiver that the data is a list, not file contents.
        ClientPlayNetworking.send(new SchematicPackets.UploadPayload("__LIST__",
            joined.getBytes(StandardCharsets.UTF_8)));
    }
}
