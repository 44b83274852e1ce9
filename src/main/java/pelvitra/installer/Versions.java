/*
 * Parses dotted numeric versions with optional prerelease and build suffixes, and evaluates
 * compatibility predicates against them. predicates turns a string or list into 1..16 predicate
 * strings. matches ORs those predicates, each an AND of space-separated terms. term handles "*",
 * wildcards such as 1.20.x, and the operators =, <, >, <=, >=, ~ and ^ through Version.compareTo.
 */
package pelvitra.installer;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Versions {
    /**
     * Accepts a single non-blank string of at most 256 characters, or a list of 1..16 such
     * strings; anything else fails.
     */
    static List<String> predicates(Object value) throws IOException {
        if (value instanceof String string && !string.isBlank() && string.length() <= 256) return List.of(string);
        if (value instanceof List<?> list && !list.isEmpty() && list.size() <= 16) {
            List<String> predicates = new ArrayList<>();
            for (Object item : list) {
                String predicate = Json.string(item);
                if (predicate.isBlank() || predicate.length() > 256) throw new IOException("Invalid compatibility predicate.");
                predicates.add(predicate);
            }
            return List.copyOf(predicates);
        }
        throw new IOException("Invalid compatibility predicate.");
    }

    static boolean matches(String value, List<String> predicates) throws IOException {
        Version version = Version.parse(value);
        // For example, a Minecraft version 1.21-pre1 is refused rather than compared.
        if (version.pre != null) throw new IOException("Snapshot/prerelease launcher versions require separate qualification.");
        // Every predicate is evaluated, so a malformed one fails even after a match.
        boolean matched = false;
        for (String predicate : predicates) {
            boolean branch = true;
            // With value 1.20.4 and predicates 1.19.x and ">=1.20 <1.21", the first is false and
            // the second true, so the result is true. &= and |= do not short-circuit.
            for (String term : predicate.trim().split("\\s+")) branch &= term(version, term);
            matched |= branch;
        }
        return matched;
    }

    private static boolean term(Version version, String term) throws IOException {
        if (term.equals("*")) return true;
        // A term with no operator is treated as "=".
        Matcher matcher = Pattern.compile("(>=|<=|>|<|=|~|\\^)?(.+)").matcher(term);
        if (!matcher.matches()) throw new IOException("Unsupported compatibility range.");
        String op = Objects.requireNonNullElse(matcher.group(1), "=");
        String right = matcher.group(2);
        // For 1.20.x the last two characters are dropped and only 1 and 20 are compared, so 1.20.4
        // matches and 1.21 does not. Only "=" is allowed with a wildcard.
        if (right.matches("[0-9]+(?:\\.[0-9]+)*\\.[xX*]")) {
            if (!op.equals("=")) throw new IOException("Unsupported wildcard comparator.");
            Version fixed = Version.parse(right.substring(0, right.length() - 2));
            for (int index = 0; index < fixed.numbers().size(); index++) {
                if (!version.number(index).equals(fixed.number(index))) return false;
            }
            return true;
        }
        Version bound = Version.parse(right);
        // A bound may carry a prerelease only as one empty piece, as in 1.20-. The comparison
        // ignores it, and parse has already dropped any build suffix.
        boolean release = bound.pre() == null || bound.pre().size() == 1 && bound.pre().get(0).isEmpty();
        if (!release) throw new IOException("Unsupported prerelease compatibility range.");
        // Missing positions count as zero, so 1.20 against the bound 1.20.0 gives 0.
        int compare = version.compareTo(new Version(bound.numbers(), null));
        return switch (op) {
            case ">=" -> compare >= 0;
            case ">" -> compare > 0;
            case "<=" -> compare <= 0;
            case "<" -> compare < 0;
            case "=" -> compare == 0;
            // ~1.20.1 accepts 1.20.5 but not 1.21.0; ^1.2 accepts 1.9.0 but not 2.0.
            case "~" -> compare >= 0 && version.number(0).equals(bound.number(0))
                    && (bound.numbers().size() < 2 || version.number(1).equals(bound.number(1)));
            case "^" -> compare >= 0 && version.number(0).equals(bound.number(0));
            default -> throw new IOException("Unsupported compatibility range.");
        };
    }

    record Version(List<BigInteger> numbers, List<String> pre) implements Comparable<Version> {
        static Version parse(String value) throws IOException {
            if (!value.matches("[0-9]+(?:\\.[0-9]+)*(?:-[A-Za-z0-9.-]*)?(?:\\+[A-Za-z0-9.+-]+)?")) {
                throw new IOException("Unsupported version format.");
            }
            String[] beforeBuild = value.split("\\+", 2);
            // Anything after '+' is discarded. "1.0.0-rc.1+b5" gives numbers [1, 0, 0] and pre
            // [rc, 1]; without '-' pre is null. The -1 limit keeps empty pieces.
            String[] pieces = beforeBuild[0].split("-", 2);
            return new Version(Arrays.stream(pieces[0].split("\\.")).map(BigInteger::new).toList(),
                    pieces.length == 2 ? Arrays.asList(pieces[1].split("\\.", -1)) : null);
        }

        BigInteger number(int index) { return index < numbers.size() ? numbers.get(index) : BigInteger.ZERO; }

        @Override public int compareTo(Version other) {
            for (int index = 0; index < Math.max(numbers.size(), other.numbers.size()); index++) {
                int compare = number(index).compareTo(other.number(index));
                if (compare != 0) return compare;
            }
            // A version without a prerelease ranks above the same numbers with one, so 1.0 is
            // above 1.0-rc.
            if (pre == null || other.pre == null) return pre == other.pre ? 0 : (pre == null ? 1 : -1);
            for (int index = 0; index < Math.min(pre.size(), other.pre.size()); index++) {
                String left = pre.get(index), right = other.pre.get(index);
                int compare;
                // Numeric pieces compare as numbers, so rc.2 is below rc.10. A numeric piece ranks
                // below a non-numeric one, and other pieces compare as Java strings.
                if (left.matches("[0-9]+") && right.matches("[0-9]+")) {
                    compare = new BigInteger(left).compareTo(new BigInteger(right));
                } else if (left.matches("[0-9]+") != right.matches("[0-9]+")) {
                    compare = left.matches("[0-9]+") ? -1 : 1;
                } else {
                    compare = left.compareTo(right);
                }
                if (compare != 0) return compare;
            }
            // When the shared pieces are equal, the longer list ranks higher, so rc is below rc.1.
            return Integer.compare(pre.size(), other.pre.size());
        }
    }
}
