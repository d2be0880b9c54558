// Replacement of Vystorm Core for the console server: supplies the top rows of a ranking.
package Vystorm.vystorm_core._advancedMethods.placeholderHandler;

import java.util.List;
import java.util.UUID;

@FunctionalInterface
public interface RankingSource {
    /** At most n rows, highest first. */
    List<Row> top(int n);

    record Row(UUID player, String name, double value) {}
}
