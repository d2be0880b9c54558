// Stand-in of Paper/Bukkit for the console server: a command registered with StandServer.registerCommand.
package standin.server;

import java.util.List;
import org.bukkit.command.CommandSender;

public interface ServerCommand {
    void execute(CommandSender sender, String label, String[] args);
    List<String> complete(CommandSender sender, String label, String[] args);
}
