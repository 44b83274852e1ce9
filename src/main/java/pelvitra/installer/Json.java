package pelvitra.installer;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Json {
  private final String text;
  private final boolean loose;
  private int pos;

  private Json(String text, boolean loose) {
    this.text = text;
    this.loose = loose;
  }

  static Object parse(byte[] bytes) throws IOException {
    try {
      String value =
          StandardCharsets.UTF_8
              .newDecoder()
              .onMalformedInput(CodingErrorAction.REPORT)
              .onUnmappableCharacter(CodingErrorAction.REPORT)
              .decode(ByteBuffer.wrap(bytes))
              .toString();
      Json parser = new Json(value, false);
      Object parsed = parser.value(0);
      parser.space();
      // Anything left after the value and its trailing whitespace, as in "1 2", makes the whole
      // input malformed.
      if (parser.pos != value.length()) throw bad();
      return parsed;
    } catch (CharacterCodingException | NumberFormatException e) {
      throw bad();
    }
  }

  static Object parseLoose(byte[] bytes) throws IOException {
    try {
      String value =
          StandardCharsets.UTF_8
              .newDecoder()
              .onMalformedInput(CodingErrorAction.REPLACE)
              .onUnmappableCharacter(CodingErrorAction.REPLACE)
              .decode(ByteBuffer.wrap(bytes))
              .toString();
      // Only the loose parser drops a leading byte-order mark; the strict parser stops at it as an
      // unexpected character.
      if (value.startsWith("\uFEFF")) value = value.substring(1);
      Json parser = new Json(value, true);
      Object parsed = parser.value(0);
      parser.space();
      if (parser.pos != value.length()) throw bad();
      return parsed;
    } catch (CharacterCodingException | NumberFormatException e) {
      throw bad();
    }
  }

  private static IOException bad() {
    return new IOException("Malformed JSON or unsupported data.");
  }

  /**
   * A line comment stops before its newline, which the next pass of the loop consumes as
   * whitespace; an unterminated block comment consumes the rest of the text.
   */
  private void space() {
    while (pos < text.length()) {
      if (" \r\n\t".indexOf(text.charAt(pos)) >= 0) {
        pos++;
      } else if (loose && text.startsWith("//", pos)) {
        while (pos < text.length() && text.charAt(pos) != '\n') pos++;
      } else if (loose && text.startsWith("/*", pos)) {
        int end = text.indexOf("*/", pos + 2);
        pos = end < 0 ? text.length() : end + 2;
      } else {
        break;
      }
    }
  }

  private boolean take(char value) {
    if (pos < text.length() && text.charAt(pos) == value) {
      pos++;
      return true;
    }
    return false;
  }

  private void need(char value) throws IOException {
    if (!take(value)) throw bad();
  }

  private boolean digit() {
    return pos < text.length() && text.charAt(pos) >= '0' && text.charAt(pos) <= '9';
  }

  private Object value(int depth) throws IOException {
    // Nesting deeper than 40 levels of objects and arrays is rejected, which bounds the recursion.
    if (depth > 40) throw bad();
    space();
    if (pos >= text.length()) throw bad();
    char c = text.charAt(pos);
    if (c == '"') return string();
    if (take('{')) {
      Map<String, Object> value = new LinkedHashMap<>();
      space();
      if (take('}')) return value;
      while (true) {
        space();
        // In loose mode a closing brace right after a comma ends the object, so {"a":1,} is
        // accepted; strict mode goes on to read a property name and fails.
        if (loose && take('}')) return value;
        String name = string();
        space();
        need(':');
        // Loose mode lets a repeated key replace the earlier value, and the key keeps its first
        // position in the map.
        if (!loose && value.containsKey(name)) throw new IOException("Duplicate JSON property.");
        value.put(name, value(depth + 1));
        space();
        if (take('}')) return value;
        need(',');
      }
    }
    if (take('[')) {
      List<Object> value = new ArrayList<>();
      space();
      if (take(']')) return value;
      while (true) {
        space();
        if (loose && take(']')) return value;
        value.add(value(depth + 1));
        space();
        if (take(']')) return value;
        need(',');
      }
    }
    // Literals are matched by prefix only, and any text after them is left for the caller's
    // separator or end check.
    for (String word : List.of("true", "false", "null")) {
      if (text.startsWith(word, pos)) {
        pos += word.length();
        return switch (word) {
          case "true" -> true;
          case "false" -> false;
          default -> null;
        };
      }
    }
    // A number is an optional minus, then either a single 0 or a nonzero digit followed by more
    // digits, so "01" yields 0 and the leftover 1 then fails the caller's check.
    int start = pos;
    take('-');
    if (!take('0')) {
      if (pos >= text.length() || text.charAt(pos) < '1' || text.charAt(pos) > '9') throw bad();
      while (digit()) pos++;
    }
    // Any fraction or exponent gives a BigDecimal, so 1e2 becomes 1E+2 while 100 stays Long 100.
    boolean decimal = false;
    if (take('.')) {
      decimal = true;
      int before = pos;
      while (digit()) pos++;
      if (before == pos) throw bad();
    }
    if (take('e') || take('E')) {
      decimal = true;
      if (!take('+')) take('-');
      int before = pos;
      while (digit()) pos++;
      if (before == pos) throw bad();
    }
    String number = text.substring(start, pos);
    return decimal ? new BigDecimal(number) : Long.valueOf(number);
  }

  private String string() throws IOException {
    need('"');
    StringBuilder value = new StringBuilder();
    while (pos < text.length()) {
      char c = text.charAt(pos++);
      if (c == '"') {
        // Loose mode returns the text without the surrogate check below.
        if (loose) return value.toString();
        for (int i = 0; i < value.length(); i++) {
          char unit = value.charAt(i);
          if (Character.isHighSurrogate(unit)) {
            i++;
            if (i >= value.length() || !Character.isLowSurrogate(value.charAt(i)))
              throw bad();
          } else if (Character.isLowSurrogate(unit)) {
            throw bad();
          }
        }
        return value.toString();
      }
      // Raw control characters below 0x20 are allowed only in loose mode.
      if (c < 0x20 && !loose) throw bad();
      if (c == '\\') {
        if (pos >= text.length()) throw bad();
        c = text.charAt(pos++);
        switch (c) {
          case '"', '\\', '/' -> value.append(c);
          case 'b' -> value.append('\b');
          case 'f' -> value.append('\f');
          case 'n' -> value.append('\n');
          case 'r' -> value.append('\r');
          case 't' -> value.append('\t');
          case 'u' -> {
            if (pos + 4 > text.length() || !text.substring(pos, pos + 4).matches("[0-9A-Fa-f]{4}")) throw bad();
            try {
              value.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
            } catch (NumberFormatException e) {
              throw bad();
            }
            pos += 4;
          }
          default -> throw bad();
        }
      } else {
        value.append(c);
      }
    }
    throw bad();
  }

  static Map<String, Object> object(Object value) throws IOException {
    if (!(value instanceof Map<?, ?> source)) throw bad();
    @SuppressWarnings("unchecked")
    Map<String, Object> typed = (Map<String, Object>) source;
    return typed;
  }

  static String string(Object value) throws IOException {
    if (!(value instanceof String source)) throw bad();
    return source;
  }

  static long integer(Object value) throws IOException {
    // Only Long passes, so a number written with a fraction or exponent, such as 1.0, is rejected.
    if (!(value instanceof Long source)) throw bad();
    return source;
  }

  static void fields(Map<String, Object> value, String allowed) throws IOException {
    // The key set must equal the space-separated names exactly: with allowed "a b", both {"a":1}
    // and {"a":1,"b":2,"c":3} fail.
    if (!value.keySet().equals(Set.of(allowed.split(" ")))) {
      throw new IOException("Invalid manifest fields.");
    }
  }
}
