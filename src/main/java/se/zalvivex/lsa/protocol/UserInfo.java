/*
 * Immutable pair of user name and host id, sent as UserInfo entries.
 */
package se.zalvivex.lsa.protocol;

public class UserInfo
{
  public final String userName;
  public final String hostId;

  public UserInfo(
    String userName,
    String hostId)
  {
    this.userName = userName;
    this.hostId = hostId;
  }
}
