// Replacement of Vystorm Core for the console server: the label and description of a ranking (texts or lang refs).
package Vystorm.vystorm_core._advancedMethods.placeholderHandler;

public record RankingInfo(String label, String description) {
    public static RankingInfo of(String label, String description) { return new RankingInfo(label, description); }
}
