/* Stand-in for the Paper server (not Paper): the console commands of the stand-in, the vanilla ones
 * the plugin and a map use plus what a client does (join, move, chat, ...). See standin.md. */
package standin;

import java.util.Arrays;
import java.util.Locale;

import net.kyori.adventure.text.Component;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scoreboard.Criteria;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Scoreboard;

public final class Commands {
    private Commands() {}

    /** Runs one command; as is the player of "execute as", or null. */
    public static boolean run(Server s, CommandSender sender, String[] w, String as) {
        World world = s.getWorld();
        Scoreboard board = s.getScoreboardManager().getMainScoreboard();
        try {
            // Coordinates are parsed as plain numbers, so the relative ~ and ^ forms that vanilla
            // accepts fail with a NumberFormatException, which is caught below.
            switch (w[0].toLowerCase(Locale.ROOT)) {
                case "join" -> s.join(w[1], w.length > 2 && w[2].equals("nopack"));
                case "quit" -> s.quit(s.player(w[1]));
                case "chat" -> {
                    String text = String.join(" ", Arrays.copyOfRange(w, 2, w.length));
                    if (text.startsWith("/")) s.dispatchCommand(s.player(w[1]), text.substring(1));
                    else s.log("<" + w[1] + "> " + text);
                }
                case "move", "tp" -> {
                    Player p = s.player(w[1]);
                    Location l = p.getLocation();
                    Location to = new Location(world, num(w[2]), num(w[3]), num(w[4]),
                            w.length > 6 ? (float) num(w[5]) : l.getYaw(), w.length > 6 ? (float) num(w[6]) : l.getPitch());
                    if (w[0].equals("move")) s.move(p, to);
                    else { p.teleport(to); sender.sendMessage("Teleported " + p.getName()); }
                }
                case "setblock" -> {
                    world.setBlockData(num(w, 1), num(w, 2), num(w, 3), BlockData.parse(w[4]));
                    sender.sendMessage("Changed the block at " + w[1] + ", " + w[2] + ", " + w[3]);
                }
                case "fill" -> {
                    BlockData d = BlockData.parse(w[7]);
                    int x0 = Math.min(num(w, 1), num(w, 4)), x1 = Math.max(num(w, 1), num(w, 4));
                    int y0 = Math.min(num(w, 2), num(w, 5)), y1 = Math.max(num(w, 2), num(w, 5));
                    int z0 = Math.min(num(w, 3), num(w, 6)), z1 = Math.max(num(w, 3), num(w, 6));
                    // Counts every block in the box, including unchanged ones, and has no size
                    // limit; vanilla counts only changed blocks and caps the volume.
                    int n = 0;
                    for (int x = x0; x <= x1; x++)
                        for (int y = y0; y <= y1; y++)
                            for (int z = z0; z <= z1; z++, n++)
                                world.setBlockData(x, y, z, d);
                    sender.sendMessage("Successfully filled " + n + " block(s)");
                }
                case "damage" -> s.damage(s.player(w[1]), num(w[2]),
                        w.length > 3 ? DamageCause.valueOf(w[3].toUpperCase(Locale.ROOT)) : DamageCause.CUSTOM, null);
                case "hunger" -> s.hunger(s.player(w[1]), num(w, 2));
                case "respawn" -> s.respawn(s.player(w[1]));
                case "tag" -> {
                    Player p = s.player(w[1]);
                    // Any action other than add removes the tag; vanilla also offers list.
                    boolean changed = w[2].equals("add") ? p.addScoreboardTag(w[3]) : p.removeScoreboardTag(w[3]);
                    sender.sendMessage((changed ? (w[2].equals("add") ? "Added" : "Removed") + " tag '" : "Nothing changed for tag '")
                            + w[3] + "' " + (w[2].equals("add") ? "to " : "from ") + p.getName());
                }
                case "scoreboard" -> {
                    if (w[1].equals("objectives") && w[2].equals("add")) {
                        board.registerNewObjective(w[3], Criteria.DUMMY, Component.text(w[3]));
                        sender.sendMessage("Created new objective [" + w[3] + "]");
                    } else if (w[1].equals("players") && w[2].equals("set")) {
                        Objective o = board.getObjective(w[4]);
                        if (o == null) throw new IllegalArgumentException("Unknown scoreboard objective '" + w[4] + "'");
                        o.getScore(w[3]).setScore(num(w, 5));
                        sender.sendMessage("Set [" + w[4] + "] for " + w[3] + " to " + w[5]);
                    } else return unknown(sender, w);
                }
                case "gamemode" -> {
                    Player p = s.player(w[2]);
                    p.setGameMode(GameMode.valueOf(w[1].toUpperCase(Locale.ROOT)));
                    sender.sendMessage("Set " + p.getName() + "'s game mode to " + w[1]);
                }
                case "attribute" -> {
                    Player p = s.player(w[1]);
                    AttributeInstance a = p.getAttribute(Attribute.valueOf(
                            NamespacedKey.fromString(w[2]).getKey().toUpperCase(Locale.ROOT)));
                    NamespacedKey key = NamespacedKey.fromString(w[5]);
                    if (w[3].equals("modifier") && w[4].equals("add")) {
                        // Takes no operation argument, which vanilla requires after the amount.
                        a.addModifier(new AttributeModifier(key, num(w[6])));
                        sender.sendMessage("Added modifier " + key + " to attribute " + w[2] + " for " + p.getName());
                    } else if (w[3].equals("modifier") && w[4].equals("remove")) {
                        AttributeModifier m = a.getModifiers().stream().filter(o -> o.getKey().equals(key)).findFirst().orElse(null);
                        if (m == null) sender.sendMessage("Entity " + p.getName() + " has no modifier " + key + " on attribute " + w[2]);
                        else { a.removeModifier(m); sender.sendMessage("Removed modifier " + key + " from attribute " + w[2] + " for " + p.getName()); }
                    } else return unknown(sender, w);
                }
                case "effect" -> {
                    // The give or clear word in w[1] is ignored, so clear also applies an effect.
                    Player p = s.player(w[2]);
                    PotionEffectType t = PotionEffectType.valueOf(NamespacedKey.fromString(w[3]).getKey().toUpperCase(Locale.ROOT));
                    p.addPotionEffect(new PotionEffect(t, 20 * (w.length > 4 ? num(w, 4) : 30)));
                    sender.sendMessage("Applied effect " + w[3] + " to " + p.getName());
                }
                case "gamerule" -> {
                    if (w.length > 2) s.gamerules().put(w[1], w[2]);
                    sender.sendMessage("Gamerule " + w[1] + (w.length > 2 ? " is now set to: " : " is currently set to: ")
                            + s.gamerules().get(w[1]));
                }
                case "execute" -> {
                    // Reads only the first subcommand, as or in, then jumps to run; vanilla chains
                    // any number of subcommands.
                    int run = Arrays.asList(w).indexOf("run");
                    String who = w[1].equals("as") ? w[2] : as;
                    String[] rest = String.join(" ", Arrays.copyOfRange(w, run + 1, w.length))
                            .replace("@s", who == null ? "@s" : who).split(" ");
                    if (w[1].equals("in") && !w[2].equals(world.getKey().toString()) && !w[2].equals(world.getName()))
                        throw new IllegalArgumentException("Unknown dimension " + w[2]);
                    return run(s, sender, rest, who);
                }
                case "function" -> sender.sendMessage("Function " + w[1] + " would run" + (as == null ? "" : " as " + as)
                        + " (the stand-in has no datapacks)");
                // Words w[1] and w[2] are not checked, so any data subcommand prints the target's
                // description.
                case "data" -> sender.sendMessage(s.player(w[3]).describe());
                case "screen" -> sender.sendMessage(s.player(w[1]).screen());
                case "stop" -> s.stop();
                default -> { return unknown(sender, w); }
            }
        } catch (RuntimeException e) {
            sender.sendMessage("Error: " + e);
        }
        return true;
    }

    private static boolean unknown(CommandSender sender, String[] w) {
        sender.sendMessage("Unknown or incomplete command: " + String.join(" ", w));
        return false;
    }

    private static double num(String s) { return Double.parseDouble(s); }

    private static int num(String[] w, int i) { return Integer.parseInt(w[i]); }
}
