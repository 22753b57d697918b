/*
 * Checked exception signalling that a configuration was aborted, optionally with a message.
 */
package se.zalvivex.plpp.exception;

public class ConfigurationAborted extends Exception
{
  public ConfigurationAborted()
  {
  }

  public ConfigurationAborted(String s)
  {
    super(s);
  }
}
