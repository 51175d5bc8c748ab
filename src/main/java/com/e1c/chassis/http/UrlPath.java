package com.e1c.chassis.http;

import com.e1c.annotations.Nonnull;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * Нормализованный url-путь в формате path-abempty, например, ‘/news/europe’. В случае пустого
 * адреса значение будет пустой строкой.
 *
 */
public final class UrlPath {

  /**
   * Проверка строки на то, что она является корректным закодированным url-путём в формате
   * path-abempty (после отсечения query и fragment и нормализации).
   * 
   * @param path
   *          - строка, являющаяся закодированным URI/IRI path.
   *          
   * @return true, если строка является корректным URI/IRI path, иначе false.
   */
  public static boolean isValidEncodedPath(final String path) {

    if (path == null) {
      return false;
    }

    // The steps run in a fixed order: strip query and fragment, prefix '/', then normalize; for
    // example "a/./b?x=1" becomes "/a/b".
    String processedPath = getPathSegmentWithoutQueryAndFragment(path);
    processedPath = performPartialRelativeResolution(processedPath);
    processedPath = normalize(processedPath);

    // Validation happens after normalization, so a path is judged by its normalized form, not by
    // the raw input.
    return AbemptyPathValidator.getInstance().isValid(processedPath);
  }

  /**
   * Создаёт {@link UrlPath} из строки в формате абсолютного/пустого закодированного url-пути.<br>
   * Query и fragment отсекаются, путь нормализуется.
   *
   * @param path
   *          строка в формате абсолютного/пустого url-пути.
   * @return новый {@link UrlPath}.
   */
  @Nonnull
  public static UrlPath ofEncodedPath(final String path) {

    if (path == null) {
      throw new IllegalArgumentException("Path must not be null");
    }

    String processedPath = getPathSegmentWithoutQueryAndFragment(path);
    processedPath = performPartialRelativeResolution(processedPath);
    processedPath = normalize(processedPath);

    // The exception message quotes the original input, not the processed form.
    if (!AbemptyPathValidator.getInstance().isValid(processedPath)) {
      throw new IllegalArgumentException("Path \"" + path + "\" is not a valid abempty-path.");
    }

    return new UrlPath(processedPath);
  }

  /**
   * Создаёт {@link UrlPath} из закодированного пути {@link URI}.<br>
   * Входной {@link URI} должен иметь схему http или https, либо не иметь ни схемы, ни authority.
   *
   * @param uri URI.
   * @return новый {@link UrlPath}.
   */
  @Nonnull
  public static UrlPath ofUriPath(final URI uri) {

    if (uri == null) {
      throw new IllegalArgumentException("URI must not be null.");
    }

    // Scheme comparison ignores case, so "HTTP" is accepted as well.
    if (uri.getScheme() != null) {
      if (!"http".equalsIgnoreCase(uri.getScheme()) && !"https".equalsIgnoreCase(uri.getScheme())) {
        throw new IllegalArgumentException(
            "URI must have no scheme or it must be http or https. Value: \"" + uri + "\".");
      }
    } else {
      if (uri.getAuthority() != null) {
        throw new IllegalArgumentException(
            "If the URI has no scheme it must not have authority either. Value: \"" + uri + "\".");
      }
    }

    // getRawPath keeps percent escapes intact so normalization sees the encoded form.
    return ofEncodedPath(uri.getRawPath());
  }

  /**
   * Значение url-пути.
   */
  private final String value;

  /**
   * Предоставляет значение url-пути.
   *
   * @return Значение url-пути.
   */
  @Nonnull
  public String get() {
    return this.value;
  }

  /**
   * Проверяет, начинается ли текущий url-путь с пути, переданного в параметре, по целым сегментам.<br>
   * Так, если имеется путь /products/lubricants, то проверка пути /produ вернет false, а проверка пути
   * /products - вернет true.
   *
   * @param candidate путь, начало которого проверяется.
   * @return Результат проверки.
   */
  public boolean startsWith(final UrlPath candidate) {

    if (candidate == null) {
      throw new IllegalArgumentException("Path must not be null.");
    }

    final String candidatePath = candidate.get();

    // Plain string prefix only; the checks below enforce whole-segment boundaries, so "/produ"
    // does not match "/products".
    if (!this.value.startsWith(candidatePath)) {
      return false;
    }

    // Если параметр метода "/", то считаем, что текущий путь начинается с переданного.
    if ("/".equals(candidatePath)) {
      return true;
    }

    // Текущий путь должен совпадать с переданным в параметрах, либо за переданным в параметрах
    // должен идти "/".
    if (!"/".equals(candidatePath)) {
      // Accepts an exact match, or a match followed by '/': "/products" matches
      // "/products/lubricants" but not "/productsX".
      if (this.value.length() == candidatePath.length() || this.value.charAt(candidatePath.length()) == '/') {
        return true;
      }
    }

    // Пустой путь из параметров является началом любого пути.
    if (candidatePath.isEmpty()) {
      return true;
    }

    return false;
  }

  @Override
  public int hashCode() {
    return Objects.hash(this.value);
  }

  @Override
  public boolean equals(final Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }
    final UrlPath other = (UrlPath) obj;
    return Objects.equals(this.value, other.value);
  }

  @Override
  public String toString() {
    return "UrlPath [value=[" + this.value + "]]";
  }

  /**
   * Конструктор из строкового значения url-пути.
   *
   * @param value
   *          строковое значение url-пути.
   */
  private UrlPath(final String value) {
    this.value = value;
  }

  /**
   * Отсекает от переданной строки часть после '?' или '#' и возвращает полученную строку.
   *
   * @param uri
   *          строка с полным (или только с URI path) или неполным URI.
   * @return строка без части после '?' или '#'.
   */
  private static String getPathSegmentWithoutQueryAndFragment(final String uri) {

    // '#' is handled first because a '?' after '#' belongs to the fragment; "/a#b?c" yields "/a",
    // and recursion then cuts any '?' before the '#'.
    if (uri.contains("#")) {
      return getPathSegmentWithoutQueryAndFragment(uri.substring(0, uri.indexOf('#')));
    } else if (uri.contains("?")) {
      return uri.substring(0, uri.indexOf('?'));
    }

    return uri;
  }

  /**
   * Приводит URI к Normalized виду.<br>
   * Выполняет три типа нормализации в следующем порядке:
   * <ol>
   * <li>Приводит все triplets из percent-encodings в вид в верхнем регистре.</li>
   * <li>декодирует все percent-encoded октеты из диапазона A–Z, a–z, 0–9, -, ., _, и ~.</li>
   * <li>удаляет дот-сегменты path части.</li>
   * </ol>
   *
   * @param originalPath исходная строка с URI.
   * @return нормализованная URI.
   */
  private static String normalize(final String originalPath) {
    String path = originalPath;

    // Upper-casing must come first so that escapes such as "%2f" and "%2F" compare equal
    // afterwards; decoding then also matches regardless of case.
    path = normalizedPercentEncodingTriplets(path);
    path = decodeUnreserved(path);
    path = removeDotSegments(path);

    return path;
  }

  /**
   * Приводит все triplets из percent-encodings в вид в верхнем регистре.
   *
   * @param originalPath исходная строка.
   * @return полученная строка с percent-encodings в нужном виде.
   */
  private static String normalizedPercentEncodingTriplets(final String originalPath) {
    String path = originalPath;

    int lastFoundPercentIndex = -1;
    int nextFoundPercentIndex;

    // Each pass resumes just after the last '%', so rewriting a triplet never revisits it; since
    // upper-casing keeps length, indices remain valid.
    while ((nextFoundPercentIndex = path.indexOf("%", lastFoundPercentIndex + 1)) != -1) {
      String code = "";
      // A '%' with fewer than two following characters ends the scan, leaving later characters
      // unchanged.
      if (path.length() < nextFoundPercentIndex + 3) {
        // % в конце - не проверяется.
        break;
      } else {
        code = path.substring(nextFoundPercentIndex + 1, nextFoundPercentIndex + 3);
      }

      // Сейчас не происходит проверки на изначально верный формат percent-encoding, просто приводим
      // всё к верхнему регистру.
      // Например "%-1", "%z%c%0"
      // % заменяется на %, а триплет заменяется на часть строки в верхнем регистре.
      path = path.substring(0, nextFoundPercentIndex) + "%" + code.toUpperCase()
            + path.substring(nextFoundPercentIndex + 3, path.length());
      lastFoundPercentIndex = nextFoundPercentIndex;
    }

    return path;
  }

  /**
   * Декодирует все percent-encoded октеты из диапазона A–Z, a–z, 0–9, -, ., _, и ~ в строке.
   *
   * @param originalPath исходная строка.
   * @return строка, в которой октеты декодированы.
   */
  private static String decodeUnreserved(final String originalPath) {
    String path = originalPath;

    for (final DecodeReplacement replace : REPLACEMENTS) {
      // Patterns are applied in list order, each over the whole string; decoding only unreserved
      // characters cannot create a new '%' triplet, so order does not affect the result.
      path = replace.getPattern().matcher(path).replaceAll(replace.getReplacement());
    }

    return path;
  }

  /**
   * Удаляет дот-сегменты path части из строки, удовлетворяющей формату path-abempty.
   *
   * @param originalPath исходная строка.
   * @return path-abempty путь после удаления из строки дот-сегментов.
   */
  @Nonnull
  private static String removeDotSegments(final String originalPath) {
    final StringBuilder in = new StringBuilder(originalPath);
    final StringBuilder out = new StringBuilder();

    int start = 0;

    while (start < in.length()) {

      if (startsWith(in, start, "../")) {
        start += "../".length();
      } else if (startsWith(in, start, "./")) {
        start += "./".length();
      } else if (startsWith(in, start, "/./")) {
        // "/./" drops two characters and keeps the trailing '/' as the new start: "/./a" continues
        // from "/a".
        start += 2;
      } else if (startsWith(in, start, "/.") && isCompletePathSegment(in, (start + 1), ".")) {
        // A final "/." segment turns into "/": its '.' is overwritten with '/' and scanning
        // resumes there, so "/a/." ends as "/a/".
        in.setCharAt(++start, '/');
      } else if (startsWith(in, start, "/../")) {
        // "/../" removes the previous output segment with its slash: "/a/b/../c" becomes "/a/c".
        start += 3;
        // On empty output, removeLastSegment leaves it empty, so leading ".." segments cannot
        // climb above the root.
        removeLastSegment(out);
      } else if (startsWith(in, start, "/..") && isCompletePathSegment(in, (start + 1), "..")) {
        // A final "/.." is rewritten to "/" like "/.", after which the previous segment is
        // dropped: "/a/b/.." becomes "/a/".
        start += 2;
        in.setCharAt(start, '/');
        removeLastSegment(out);
      } else if (startsWith(in, start, ".") && (start == in.length() - 1)) {
        ++start;
      } else if (startsWith(in, start, "..") && (start == in.length() - 2)) {
        start += 2;
      } else {
        // move one path segment to output
        final String firstSegment = getFirstSegment(in, start);
        start += firstSegment.length();
        out.append(firstSegment);
      }
    }

    return out.toString();
  }

  /**
   * Делает относительный путь абсолютным, добавляя в начало '/'.
   * Пустой путь и путь, начинающийся с '/', возвращаются в исходном виде.
   *
   * @param originalPath исходная строка (возможно) с относительным путём.
   * @return абсолютный путь или входное значение.
   */
  @Nonnull
  private static String performPartialRelativeResolution(final String originalPath) {
    String path = originalPath;

    // The empty path is valid path-abempty and stays empty; it does not become "/".
    if (path.isEmpty()) {
      return path;
    }

    if (path.startsWith("/")) {
      return path;
    }

    path = mergePaths(path);

    return path;
  }

  /**
   * Возвращает первый относительно position сегмент из строки с url path.<br>
   * Пример: для строки "/a/b" будет возвращена строка "/a" (или "a", если стоит другая position).
   *
   * @param buf строка с url path.
   * @param start индекс для проверки на равенство с символом '/' и поиска следующего '/' для
   *          используемого сегмента.
   * @return часть исходной строки от position до ближайшего '/'.
   */
  @Nonnull
  private static String getFirstSegment(final StringBuilder buf, final int start) {

    int justAfterTheFirstSlash = start;

    // The leading slash is skipped when searching for the next one, otherwise the search would
    // stop at start and return an empty segment, and the loop would never advance.
    if (buf.charAt(start) == '/') {
      justAfterTheFirstSlash = start + 1;
    }

    final int nextSegmentSlash = buf.indexOf("/", justAfterTheFirstSlash);

    return nextSegmentSlash == -1 ? buf.substring(start) : buf.substring(start, nextSegmentSlash);
  }

  /**
   * Удаляет последний сегмент строки (с учётом слеша).
   *
   * @param out исходная строка.
   */
  private static void removeLastSegment(final StringBuilder out) {

    final int lastSlash = out.lastIndexOf("/");

    if (lastSlash == -1) {
      out.setLength(0);
    } else {
      out.setLength(lastSlash);
    }
  }

  /**
   * Проверяет, что сегмент длины pattern, начинающийся с позиции start, завершается концом строки
   * или символом '/'.
   *
   * @param str строка для проверки.
   * @param start индекс начала сегмента.
   * @param pattern шаблон, задающий длину сегмента.
   * @return true, если сегмент завершён.
   */
  private static boolean isCompletePathSegment(final CharSequence str, final int start, final String pattern) {

    final int len = pattern.length();

    // The segment is complete if it reaches the end of the string or is followed by '/', so "/.."
    // matches while "/..x" does not.
    return (((start + len) >= str.length()) || (str.charAt(start + len) == '/'));
  }

  /**
   * startsWith метод для CharSequences.
   *
   * @param str строка.
   * @param start индекс, с которой начинать.
   * @param pattern начало, которое ищется в str.
   * @return true если str на конкретной позиции начинается с pattern.
   */
  private static boolean startsWith(final CharSequence str, final int start, final CharSequence pattern) {

    // The length check guards the charAt calls below against reading past the end.
    if ((str.length() - start) < pattern.length()) {
      return false;
    }

    for (int p = 0, s = start; p < pattern.length(); ++p, ++s) {
      if (pattern.charAt(p) != str.charAt(s)) {
        return false;
      }
    }

    return true;
  }

  /**
   * Делает относительный путь абсолютным, добавляя в начало '/'.
   *
   * @param relative - относительный путь
   * @return результирующий путь.
   */
  @Nonnull
  private static String mergePaths(final String relative) {
    return "/" + relative;
  }

  /**
   * Описание одной замены для percent-encodings unreserved.
   *
   */
  private static final class DecodeReplacement {
    /**
     * Паттерн для поиска percent-encodings для замены.
     */
    private final Pattern pattern;

    /**
     * Строка, которой заменяются percent-encodings.
     */
    private final String replacement;

    /**
     * Конструктор для установления значений паттерна и замены.
     *
     * @param pattern паттерн для поиска percent-encodings.
     * @param replacement строка, которой заменяются percent-encodings.
     */
    DecodeReplacement(final Pattern pattern, final String replacement) {
      this.pattern = pattern;
      this.replacement = replacement;
    }

    /**
     * Возвращает паттерн.
     *
     * @return паттерн.
     */
    Pattern getPattern() {
      return this.pattern;
    }

    /**
     * Возвращает строку, которой заменяются percent-encodings.
     *
     * @return строка, которой заменяются percent-encodings.
     */
    String getReplacement() {
      return this.replacement;
    }
  }

  /**
   * Список из замен всех percent-encodings unreserved(A–Z, a–z, 0–9, -, ., _, и ~) на символы и их паттерны.
   */
  private static final List<DecodeReplacement> REPLACEMENTS;
  static {
    // Capacity 66 equals 26 letters in each case, 10 digits and the four marks '-', '.', '_' and
    // '~'.
    final List<DecodeReplacement> replacements = new ArrayList<>(26 + 26 + 10 + 4);

    // Кроме A-Z, a-z, 0-9 unreserved содержит only ‘-‘, ‘.’, ‘_’, ‘~’.
    replacements.add(new DecodeReplacement(Pattern.compile("%" + Integer.toHexString('-'), Pattern.CASE_INSENSITIVE), "-"));
    replacements.add(new DecodeReplacement(Pattern.compile("%" + Integer.toHexString('.'), Pattern.CASE_INSENSITIVE), "."));
    replacements.add(new DecodeReplacement(Pattern.compile("%" + Integer.toHexString('_'), Pattern.CASE_INSENSITIVE), "_"));
    replacements.add(new DecodeReplacement(Pattern.compile("%" + Integer.toHexString('~'), Pattern.CASE_INSENSITIVE), "~"));

    for (char c = 'A'; c <= 'Z'; c++) {
      replacements.add(new DecodeReplacement(Pattern.compile("%" + Integer.toHexString(c), Pattern.CASE_INSENSITIVE), Character
          .toString(c)));
    }

    for (char c = 'a'; c <= 'z'; c++) {
      replacements.add(new DecodeReplacement(Pattern.compile("%" + Integer.toHexString(c), Pattern.CASE_INSENSITIVE), Character
          .toString(c)));
    }

    for (char c = '0'; c <= '9'; c++) {
      replacements.add(new DecodeReplacement(Pattern.compile("%" + Integer.toHexString(c), Pattern.CASE_INSENSITIVE), Character
          .toString(c)));
    }

    // The list is copied into an unmodifiable one after filling.
    REPLACEMENTS = List.copyOf(replacements);
  }

  /**
   * Класс проверки валидности пути в формате path-abempty.
   */
  private static final class AbemptyPathValidator {
    
    /**
     * Экземпляр валидатора.
     */
    private static final AbemptyPathValidator INSTANCE = new AbemptyPathValidator();

    /**
     * Паттерн для проверки на валидность пути path-abempty.
     */
    private static final Pattern PATTERN;

    static {
      // Built as the grammar: pchar = unreserved | pct-encoded | sub-delims | ':' | '@'; '/' is
      // not a pchar, so it only separates segments.
      final String unreserved = "\\p{Alnum}|[\\-\\.\\_\\~]";
      final String pctEncoded = "\\%\\p{XDigit}\\p{XDigit}";
      final String subDelims = "[\\!\\$\\&\\'\\(\\)\\*\\+\\,\\;\\=]";
      final String pchar = unreserved + "|" + pctEncoded + "|" + subDelims + "|[\\:\\@]";
      final String segment = "(" + pchar + ")*";

      // Zero or more "/segment" groups, so the empty string matches and every non-empty match
      // starts with '/'; empty segments such as "//" are allowed.
      PATTERN = Pattern.compile("(\\/" + segment + ")*");
    }

    /**
     * Конструктор приватный.
     */
    private AbemptyPathValidator() {

    }

    /**
     * @return единственный экземпляр.
     */
    static AbemptyPathValidator getInstance() {
      return INSTANCE;
    }

    /**
     * Проверяет строку на валидность пути path-abempty.
     *
     * @param path строка с путём.
     * @return true, если строка является валидным путём path-abempty.
     */
    boolean isValid(final String path) {
      return PATTERN.matcher(path).matches();
    }
  }
}
