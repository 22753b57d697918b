package se.zalvivex.booster;

/**
 * Transport mechanism of booster messages.
 */
public enum Transport {
  /**
   * ProtobufMessage constructors always pass RELIABLE.
   */
  RELIABLE, BESTEFFORT
}
