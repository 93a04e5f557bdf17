// Part of the stand-in of Paper for running this plug-in here: the server's side, not Paper's code.
package stubserver;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.Server;
import org.bukkit.command.ConsoleCommandSender;

/** The server console: holds every permission; what it is sent is printed and kept. */
public final class ConsoleSender implements ConsoleCommandSender {

    private final Server server;
    private final List<String> received = new ArrayList<>();

    public ConsoleSender(Server server) {
        this.server = server;
    }

    public List<String> received() {
        return received;
    }

    @Override public String getName() { return "CONSOLE"; }
    @Override public boolean hasPermission(String node) { return true; }

    @Override
    public void sendMessage(String message) {
        sendMessage(Component.text(message));
    }

    @Override
    public void sendMessage(Component message) {
        String text = PlayerImpl.plain(message);
        received.add(text);
        server.print("[console] " + text);
    }
}
