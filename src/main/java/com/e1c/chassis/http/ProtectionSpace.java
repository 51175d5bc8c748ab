package com.e1c.chassis.http;

import com.e1c.annotations.Nonnull;

import net.jcip.annotations.Immutable;

/**
 * Пространство защиты включающее в себя security domain, шаблон для пути и фабрику диалогового окна,
 * по средством которого авторизуется пользователь.
 *
 */
@Immutable
public final class ProtectionSpace {

  /**
   * Создает для защиты здесь заданной области новый {@link ProtectionSpace}.
   *
   * @param securityDomain
   *          security domain.
   * @param pathPattern
   *          шаблон для пути.
   * @param securityDialogFactory
   *          фабрика диалогового окна.
   * @return новый {@link ProtectionSpace}.
   */
  @Nonnull
  public static ProtectionSpace create(
      final String securityDomain, final IUrlPathPattern pathPattern,
      final ISecurityDialogFactory securityDialogFactory) {

    // The null check must come before trim(), otherwise a null domain would throw
    // NullPointerException instead of the documented IllegalArgumentException.
    if (securityDomain == null || securityDomain.trim().isEmpty()) {
      throw new IllegalArgumentException("securityDomain must be specified.");
    }

    if (pathPattern == null) {
      throw new IllegalArgumentException("pathPattern must be specified.");
    }

    if (securityDialogFactory == null) {
      throw new IllegalArgumentException("securityDialogFactory must be specified.");
    }

    // The stored domain is trimmed, so " admin " and "admin" produce equal getSecurityDomain()
    // values; blank or whitespace-only domains are rejected above.
    return new ProtectionSpace(securityDomain.trim(), pathPattern, securityDialogFactory);
  }

  /**
   * Security domain.
   */
  private final String securityDomain;

  /**
   * Шаблон для пути.
   */
  private final IUrlPathPattern pathPattern;

  /**
   * Фабрика диалогового окна.
   */
  private final ISecurityDialogFactory securityDialogFactory;

  /**
   * Конструктор.
   *
   * @param securityDomain
   *          security domain.
   * @param realmPathPattern
   *          шаблон для пути.
   * @param securityDialogFactory
   *          фабрика диалогового окна.
   */
  private ProtectionSpace(final String securityDomain,
                          final IUrlPathPattern realmPathPattern,
                          final ISecurityDialogFactory securityDialogFactory) {
    // All fields are final and set once, which is what the @Immutable annotation relies on; the
    // referenced pattern and factory are stored as given.
    this.securityDomain = securityDomain;
    this.pathPattern = realmPathPattern;
    this.securityDialogFactory = securityDialogFactory;
  }

  /**
   * Возвращает security domain.
   *
   * @return security domain.
   */
  @Nonnull
  public String getSecurityDomain() {
    return this.securityDomain;
  }

  /**
   * Возвращает шаблон для пути.
   *
   * @return Шаблон для пути.
   */
  @Nonnull
  public IUrlPathPattern getPathPattern() {
    return this.pathPattern;
  }

  /**
   * Возвращает фабрику диалогового окна.
   *
   * @return Фабрика диалогового окна.
   */
  @Nonnull
  public ISecurityDialogFactory getSecurityDialogFactory() {
    return this.securityDialogFactory;
  }

  @Override
  public String toString() {
    // Each field is placed on its own line; any change here only affects diagnostics, since
    // nothing in this class parses the output.
    return "ProtectionSpace ["
        + "\nsecurityDomain=" + securityDomain
        + ",\npathPattern=" + pathPattern
        + ",\nsecurityDialogFactory=" + securityDialogFactory
        + "\n]";
  }

}
