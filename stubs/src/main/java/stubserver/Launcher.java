// Part of the stand-in of Paper for running this plug-in here: the server's side, not Paper's code.
package stubserver;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;

/**
 * Starts the stand-in server in a folder with Paper's three worlds, all flat, and the players
 * seen in earlier runs (usercache.txt), loads each jar of its plugins/
 * folder as Paper does, and reads console lines until {@code stop} or the end of input:
 * <pre>
 * join NAME | quit NAME | op NAME | perm NAME NODE
 * NAME /command args       the player types a command
 * NAME tab /command args   the completions the player is offered
 * /command args            the console runs a command
 * click NAME SLOT          the player clicks a slot of the open menu
 * interact NAME            the player right-clicks the nearest mob within reach
 * tp NAME WORLD X Y Z | setblock WORLD X Y Z MATERIAL
 * tick N                   the server runs N ticks (time passes only so)
 * </pre>
 */
public final class Launcher {

    private Launcher() {
    }

    public static void main(String[] args) throws Exception {
        File folder = new File(args.length > 0 ? args[0] : "run");
        File plugins = new File(folder, "plugins");
        plugins.mkdirs();
        Server server = new Server(System.out::println);
        server.createWorld("world");
        server.createWorld("world_nether");
        server.createWorld("world_the_end");
        server.rememberPlayers(new File(folder, "usercache.txt"));
        File[] jars = plugins.listFiles((dir, name) -> name.endsWith(".jar"));
        Arrays.sort(jars);
        for (File jar : jars) {
            server.loadPlugin(new URLClassLoader(new URL[]{jar.toURI().toURL()}, Launcher.class.getClassLoader()), plugins);
        }
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = input.readLine()) != null && !line.trim().equals("stop")) {
            if (line.isBlank() || line.trim().startsWith("#")) {
                continue;
            }
            System.out.println("> " + line.strip());
            try {
                run(server, line.stripLeading());
            } catch (RuntimeException exception) {
                System.out.println("! " + exception);
            }
        }
        server.disablePlugins();
    }

    private static void run(Server server, String line) {
        String[] words = line.trim().split("\\s+");
        switch (words[0]) {
            case "join" -> server.join(words[1]);
            case "quit" -> server.quit(words[1]);
            case "op" -> player(server, words[1]).setOp(true);
            case "perm" -> player(server, words[1]).grants().add(words[2]);
            case "click" -> player(server, words[1]).click(Integer.parseInt(words[2]));
            case "interact" -> {
                if (player(server, words[1]).interact() == null) {
                    System.out.println("Nothing within reach of " + words[1]);
                }
            }
            case "tick" -> {
                for (int i = Integer.parseInt(words[1]); i > 0; i--) {
                    server.tick();
                }
            }
            case "tp" -> player(server, words[1]).teleport(new Location(world(server, words[2]),
                    Double.parseDouble(words[3]), Double.parseDouble(words[4]), Double.parseDouble(words[5])));
            case "setblock" -> world(server, words[1]).getBlockAt(Integer.parseInt(words[2]), Integer.parseInt(words[3]),
                    Integer.parseInt(words[4])).setType(Material.valueOf(words[5].toUpperCase(Locale.ROOT)));
            default -> {
                if (line.startsWith("/")) {
                    server.dispatchCommand(server.getConsoleSender(), line.trim());
                    return;
                }
                PlayerImpl player = player(server, words[0]);
                String typed = line.substring(words[0].length()).stripLeading();
                if (typed.startsWith("tab ")) {
                    System.out.println("[" + player.getName() + " tab] "
                            + String.join(", ", server.tabComplete(player, typed.substring(4).stripLeading())));
                } else {
                    server.dispatchCommand(player, typed.trim());
                }
            }
        }
    }

    private static PlayerImpl player(Server server, String name) {
        PlayerImpl player = server.known(name);
        if (player == null || !player.isOnline()) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }

    private static World world(Server server, String name) {
        World world = server.getWorld(name);
        if (world == null) {
            throw new IllegalArgumentException("No world " + name);
        }
        return world;
    }
}
