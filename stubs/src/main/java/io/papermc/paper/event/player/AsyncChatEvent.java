// Stand-in for the Paper server's API (see README): fired when a player chats; each online player then sees the rendered line.
package io.papermc.paper.event.player;

import io.papermc.paper.chat.ChatRenderer;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerEvent;

/**
 * Unlike Paper's event, this stub cannot be cancelled and has no viewer set.
 */
public class AsyncChatEvent extends PlayerEvent {
    private final Component message;
    // The server's own format: <name> message
    private ChatRenderer renderer = (source, name, text, viewer) -> Component.text("<").append(name).append(Component.text("> ")).append(text);

    public AsyncChatEvent(Player player, Component message) {
        super(player);
        this.message = message;
    }

    public Component message() { return message; }
    public ChatRenderer renderer() { return renderer; }
    public void renderer(ChatRenderer renderer) { this.renderer = renderer; }
}
