// Replacement of Vystorm Core for the console server: files replaced atomically (temp file, then move).
package Vystorm.vystorm_core._coreMethods.dataStorage;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import org.bukkit.configuration.file.YamlConfiguration;

public class AtomicFilesInterface {
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");

    public void write(Path file, YamlConfiguration yaml) throws IOException {
        write(file, yaml.saveToString().getBytes(StandardCharsets.UTF_8));
    }

    /** Readers see the old or the new file, never a half-written one. Safe from any thread. */
    public void write(Path file, byte[] data) throws IOException {
        Path parent = file.toAbsolutePath().getParent();
        Files.createDirectories(parent);
        Path temp = Files.createTempFile(parent, file.getFileName() + ".", ".tmp");
        try {
            Files.write(temp, data);
            try {
                Files.move(temp, file, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            } catch (AtomicMoveNotSupportedException noAtomic) {
                Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            Files.deleteIfExists(temp);
        }
    }

    /** Renames an unreadable file to name.broken-stamp beside it; the new path, or null when it cannot be moved. */
    public Path moveAside(Path file) {
        try {
            String stamp = LocalDateTime.now().format(STAMP);
            Path target = file.resolveSibling(file.getFileName() + ".broken-" + stamp);
            for (int i = 1; Files.exists(target); i++) target = file.resolveSibling(file.getFileName() + ".broken-" + stamp + "-" + i);
            return Files.move(file, target);
        } catch (IOException | RuntimeException failed) {
            return null;
        }
    }
}
