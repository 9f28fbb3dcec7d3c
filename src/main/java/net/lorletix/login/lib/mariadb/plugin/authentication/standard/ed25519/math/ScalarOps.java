package net.lorletix.login.lib.mariadb.plugin.authentication.standard.ed25519.math;

/** Scalar operations */
public interface ScalarOps {

  /**
   * Reduces the given scalar to a value modulo the order given.
   *
   * @param s 32-byte scalar to reduce
   * @return mod-reduced <code>s</code>
   */
  byte[] reduce(byte[] s);

  /**
   * Multiply and add scalars.
   *
   * @param a 32-byte scalar to multiply
   * @param b 32-byte scalar to multiply
   * @param c 32-byte scalar to add
   * @return mod-reduced result of a * b + c
   */
  byte[] multiplyAndAdd(byte[] a, byte[] b, byte[] c);
}
