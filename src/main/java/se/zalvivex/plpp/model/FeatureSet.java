/*
 * Holds an int of feature bits, fixed at construction.
 */
package se.zalvivex.plpp.model;

public class FeatureSet {
  private final int bits;
  public FeatureSet(int bits) {
    this.bits = bits;
  }
}
