package com.e1c.chassis.http;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;

import io.netty.channel.Channel;
import io.netty.util.AttributeKey;

import javax.security.auth.Subject;

import net.jcip.annotations.Immutable;

/**
 * Информация об окружении защиты, которая хранится в {@link Channel}.<br>
 *
 */
@Immutable
public class SecurityEnvironment {

  /**
   * Ключ атрибута для {@link Channel}.<br>
   * Используется для хранения экземпляра {@link SecurityEnvironment} в атрибуте канала.<br>
   */
  protected static final AttributeKey<SecurityEnvironment> SECURITY_ENV_ATTRIBUTE_KEY =
      AttributeKey.valueOf(SecurityEnvironment.class.getName());

  /**
   * Subject аутентифицированной сущности.
   */
  private final Subject subject;

  /**
   * Признак анонимности аутентифицированного Subject.
   */
  private final boolean anonymous;

  /**
   * Схема и способ аутентификации аутентифицированной сущности.
   */
  private final IAuthSchemeSpec authSchemeSpec;

  /**
   * Создание.
   *
   * @param subject
   *          аутентифицированный Subject.
   * @param authSchemeSpec
   *          Схема и способ аутентификации аутентифицированной сущности
   * @return новое.
   */
  public static SecurityEnvironment create(final Subject subject,
                                           final IAuthSchemeSpec authSchemeSpec) {

    if (subject == null) {
      throw new IllegalArgumentException("Subject cannot be null.");
    }
    if (authSchemeSpec == null) {
      throw new IllegalArgumentException("IAuthSchemeSpec cannot be null.");
    }
    // The trailing true selects the private constructor that skips the validators, since both
    // arguments were already checked here.
    return new SecurityEnvironment(subject, authSchemeSpec, false, true);
  }

  /**
   * Создание анонимного окружения (не аутентифицированного).
   *
   * @param subject
   *          Subject аутентифицированной сущности.
   * @return новое.
   */
  public static SecurityEnvironment createAnonymous(final Subject subject) {
    if (subject == null) {
      throw new IllegalArgumentException("Subject cannot be null.");
    }
    // Anonymous environments always carry a null IAuthSchemeSpec, so getAuthSchemeSpec() returns
    // null exactly when isAnonymous() is true for instances built here.
    return new SecurityEnvironment(subject, null, true, true);
  }

  /**
   * @param channel
   *          канал с {@link SecurityEnvironment}.
   * @return {@link SecurityEnvironment} из {@link Channel} или null, если {@link SecurityEnvironment} нет.
   */
  @Nullable
  public static SecurityEnvironment get(final Channel channel) {
    if (channel == null) {
      throw new IllegalArgumentException("Channel can not be null.");
    }
    // Returns null when no environment was stored on the channel under this key; the key name is
    // the class name, so subclasses share the same attribute slot.
    return channel.attr(SECURITY_ENV_ATTRIBUTE_KEY).get();
  }

  /**
   * @param channel
   *          канал с {@link SecurityEnvironment}
   * @param clazz
   *          класс экземпляра.
   * @param <T>
   *          тип экземпляра.
   * @return {@link SecurityEnvironment} указанного типа из {@link Channel} или null, если
   *         {@link SecurityEnvironment} не задан.
   */
  @SuppressWarnings("unchecked")
  @Nullable
  public static <T extends SecurityEnvironment> T get(final Channel channel, final Class<T> clazz) {
    if (clazz == null) {
      throw new IllegalArgumentException("Environment class can not be null.");
    }
    // The channel null check is done inside get(channel), after the class check.
    final SecurityEnvironment securityEnvironment = get(channel);
    if (securityEnvironment == null) {
      return null;
    }
    // A stored environment of another subtype is treated as a broken channel state and raises
    // IllegalStateException rather than returning null, so null still means only "not set".
    if (clazz.isInstance(securityEnvironment)) {
      return clazz.cast(securityEnvironment);
    }
    throw new IllegalStateException("Wrong channel state: unexpected security environment type.");

  }

  /**
   * Выполняет проверку то, что переданный subject не null.
   *
   * @param subject
   *          Subject.
   * @return переданный Subject, если он не null.
   *
   * @throws IllegalArgumentException
   *           Если переданный subject равен null.
   */
  private static Subject validateSubject(final Subject subject) {
    if (subject == null) {
      throw new IllegalArgumentException("Subject cannot be null.");
    }
    return subject;
  }

  /**
   * Выполняет проверку того, что переданная схема и способ аутентификации не null для не анонимных
   * окружений.
   *
   * @param authSchemeSpec
   *          переданная схема и способ аутентификации.
   * @param anonymous
   *          признак анонимного окружения.
   * @return переданная {@link IAuthSchemeSpec}, если она не null для не анонимных окружений.
   */
  private static IAuthSchemeSpec validateAuthSchemeSpec(
      final IAuthSchemeSpec authSchemeSpec, final boolean anonymous) {

    // A null scheme is allowed only for anonymous environments.
    if (!anonymous && authSchemeSpec == null) {
      throw new IllegalArgumentException(
          "IAuthSchemeSpec cannot be null for non anonymous authentication.");
    }

    return authSchemeSpec;
  }

  /**
   * Создание.
   *
   * @param subject
   *          аутентифицированный Subject.
   * @param authSchemeSpec
   *          Схема и способ аутентификации аутентифицированной сущности
   * @param anonymous
   *          true, если окружение анонимное.
   */
  protected SecurityEnvironment(final Subject subject,
                             @Nullable final IAuthSchemeSpec authSchemeSpec,
                             final boolean anonymous) {
    // Validation runs inside the this(...) call because Java forbids statements before delegating
    // to another constructor; a subclass passing a null subject, or a null scheme with anonymous
    // false, fails here.
    this(validateSubject(subject), validateAuthSchemeSpec(authSchemeSpec, anonymous),
        anonymous, true);
  }

  /**
   * Полный конструктор для возможности создания как анонимных, так и не анонимных окружений.
   *
   * @param subject
   *          аутентифицированный Subject.
   * @param authSchemeSpec
   *          Схема и способ аутентификации аутентифицированной сущности.
   * @param anonymous
   *          true, если окружение анонимное.
   * @param valid
   *          не используется; отличает конструктор без проверок от защищённого.
   */
  private SecurityEnvironment(final Subject subject,
                              @Nullable final IAuthSchemeSpec authSchemeSpec,
                              final boolean anonymous,
                              @SuppressWarnings("unused") final boolean valid) {
    // Unlike the protected constructor, this one performs no checks, so every caller must validate
    // its arguments first.
    this.subject = subject;
    this.anonymous = anonymous;
    this.authSchemeSpec = authSchemeSpec;
  }

  /**
   * Возвращает аутентифицированный субъект, ассоциированный с контекстом безопасности.
   *
   * @return аутентифицированный Subject.
   */
  @Nonnull
  public Subject getSubject() {
    return this.subject;
  }

  /**
   * Возвращает, был ли контекст безопасности анонимным.
   *
   * @return Не null результат, определяющий, был ли контекст безопасности анонимным. true, если
   *         контекст безопасности анонимный, или false, если нет.
   */
  public boolean isAnonymous() {
    return this.anonymous;
  }

  /**
   * Возвращает параметры аутентификации, которые были использованы для аутентификации пользователя,
   * ассоциированного с subject.
   *
   * @return схема и способ аутентификации или null для анонимного окружения.
   */
  @Nullable
  public IAuthSchemeSpec getAuthSchemeSpec() {
    return this.authSchemeSpec;
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();
    sb.append("SecurityEnvironment [");
    // Line breaks in the subject's text are replaced with spaces so the whole environment prints
    // on one log line.
    sb.append("subject=[").append(String.valueOf(this.subject).replaceAll("\n", " ")
        .replaceAll("\r", " ")).append(']');

    // The scheme is printed only for non-anonymous environments, where it is non-null.
    if (!isAnonymous()) {
      sb.append("authSchemeSpec=[")
        .append(String.valueOf(this.authSchemeSpec).replaceAll("\n", " ").replaceAll("\r", " ")).append(']');
    }

    sb.append("anonymous=[").append(this.anonymous).append(']');
    sb.append(']');
    return sb.toString();
  }

}
