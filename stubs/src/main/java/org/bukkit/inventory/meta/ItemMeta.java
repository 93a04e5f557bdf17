// Stand-in of Paper's API for building and running this plug-in here; not Paper's code.
package org.bukkit.inventory.meta;

import java.util.List;

import net.kyori.adventure.text.Component;

public final class ItemMeta implements Cloneable {

    private Component displayName;
    /**
     * No lore reads as an empty list here; Paper's lore() gives null instead.
     */
    private List<Component> lore = List.of();

    public Component displayName() { return displayName; }
    public void displayName(Component name) { this.displayName = name; }
    public List<Component> lore() { return lore; }
    public void lore(List<? extends Component> lore) { this.lore = lore == null ? List.of() : List.copyOf(lore); }

    @Override
    public ItemMeta clone() {
        try {
            return (ItemMeta) super.clone();
        } catch (CloneNotSupportedException exception) {
            throw new IllegalStateException(exception);
        }
    }
}
