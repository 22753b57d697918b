/*
 * Text tagged with a severity, created only through the static factories; text is final while type
 * is public and reassignable, and toString returns just the text.
 */
package se.zalvivex.plpp;

public class Message {
  public final String text;
  public  Type type;

  private Message(String text, Type type) {
    this.text = text;
    this.type = type;
  }

  public static Message info(String text) {
    return new Message(text, Type.INFO);
  }

  public static Message warning(String text) {
    return new Message(text, Type.WARNING);
  }

  public static Message error(String text){
    return new Message(text, Type.ERROR);
  }

  public String toString() {
    return text;
  }

  public enum Type{INFO, WARNING, ERROR}
}
