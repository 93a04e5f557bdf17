// Stand-in of Paper's API for building and running this plug-in here; not Paper's code.
package org.bukkit.command;

public abstract class Command {

    private final String name;

    protected Command(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
