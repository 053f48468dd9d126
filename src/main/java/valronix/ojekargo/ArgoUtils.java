package valronix.ojekargo;

/**
 * Text helpers for names and times shown on the screens.
 */
public class ArgoUtils {

    /**
     * Puts each space-separated word in upper case for its first letter and lower case for the
     * rest; the spaces are kept as they are.
     */
    public static String capitalizeWords(String text) {
        // Limit -1 keeps trailing empty pieces, so "budi  " keeps both trailing spaces.
        String[] words = text.split(" ", -1);
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < words.length; i++) {
            if (i > 0) {
                result.append(" ");
            }
            String word = words[i];
            // Empty pieces come from repeated spaces and add nothing, so the spacing stays intact:
            // "BUDI  santo" gives "Budi  Santo".
            if (!word.isEmpty()) {
                result.append(word.substring(0, 1).toUpperCase());
                result.append(word.substring(1).toLowerCase());
            }
        }
        return result.toString();
    }

    /**
     * How long ago the given epoch milliseconds was, in Indonesian.
     */
    public static String convertToTimelapse(long epoch) {
        long elapsed = System.currentTimeMillis() - epoch;
        // Integer division truncates, so 90 minutes ago gives "1 jam yang lalu". A future epoch
        // gives a negative value and falls to "baru saja".
        long minutes = elapsed / 60000;
        long hours = elapsed / 3600000;
        long days = elapsed / 86400000;

        if (minutes < 1) {
            return "baru saja";
        } else if (hours < 1) {
            return minutes + " menit yang lalu";
        } else if (days < 1) {
            return hours + " jam yang lalu";
        } else {
            return days + " hari yang lalu";
        }
    }
}
