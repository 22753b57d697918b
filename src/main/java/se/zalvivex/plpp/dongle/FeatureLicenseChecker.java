/*
 * Decides whether a license key is acceptable by testing three feature bit masks against the key's
 * feature bits and choosing one verification path: a machine match, a native dongle challenge or a
 * license-server check. Paths are tried in the order hardware, dongle, server, and the first
 * matching feature combination wins. A key lacking the primary feature but carrying either other
 * feature is rejected. Any other key, including a null one, is reported as a valid local license.
 */
package se.zalvivex.plpp.dongle;

import java.math.BigInteger;
import java.util.Random;

import se.zalvivex.booster.apps.OS;
import se.zalvivex.plpp.Message;
import se.zalvivex.plpp.NativeUtils;
import se.zalvivex.plpp.checker.LicenseInfoAndKey;
import se.zalvivex.plpp.checker.LicenseResult;

class FeatureLicenseChecker implements LicenseChecker
{
  /**
   * Each mask is tested with bitwise AND, so a feature counts as present when any of its bits is
   * set in the key.
   */
  private final int primaryFeature;
  private final int secondaryFeature;
  private final int blockingFeature;

  public FeatureLicenseChecker(int primaryFeature, int secondaryFeature, int blockingFeature)
  {
    this.primaryFeature = primaryFeature;
    this.secondaryFeature = secondaryFeature;
    this.blockingFeature = blockingFeature;
  }

  @Override
  public LicenseResult check(LicenseInfoAndKey key)
  {
    // Primary plus blocking takes this path even when the secondary feature is also set.
    if (hasPrimaryAndBlocking(key))
    {
      return checkHardware(key);
    }

    if (hasPrimaryOnly(key))
    {
      return checkDongle(key);
    }

    if (hasPrimaryAndSecondary(key))
    {
      return checkServer(key);
    }

    // Example: a key with only the secondary bits set, and none of the primary bits, ends here.
    if (isInvalidLicense(key))
    {
      return new LicenseResult(false, Message.error("Invalid license key. Contact your distributor."));
    }

    return new LicenseResult(true, Message.info("Local license is valid"));
  }

  private boolean isInvalidLicense(LicenseInfoAndKey key)
  {
    return (hasFeature(blockingFeature, key) || hasFeature(secondaryFeature, key)) && !hasFeature(primaryFeature, key);
  }

  private boolean hasPrimaryAndBlocking(LicenseInfoAndKey key)
  {
    return hasFeature(primaryFeature, key) && hasFeature(blockingFeature, key);
  }

  private boolean hasPrimaryOnly(LicenseInfoAndKey key)
  {
    return hasFeature(primaryFeature, key) && !hasFeature(secondaryFeature, key) && !hasFeature(blockingFeature, key);
  }

  private boolean hasPrimaryAndSecondary(LicenseInfoAndKey key)
  {
    return hasFeature(primaryFeature, key) && hasFeature(secondaryFeature, key) && !hasFeature(blockingFeature, key);
  }

  private LicenseResult checkHardware(LicenseInfoAndKey key)
  {
    // Starts as valid and is replaced only when the machine does not match or machine locking is
    // unsupported.
    LicenseResult result = new LicenseResult(true, Message.info("Local license is valid"));
    try
    {
      if (!MachineReader.matchesMachine(key.hardwareId))
      {
        result = new LicenseResult(false, Message.error("Invalid hardware for this license."));
      }
    }
    catch (MachineReader.MachineLockNotSupportedException e)
    {
      result = new LicenseResult(false, Message.error("Hardware lock not supported"));
    }
    return result;
  }

  private LicenseResult checkDongle(LicenseInfoAndKey key)
  {
    String libraryName = "pitchutil";
    try
    {
      // On a 64-bit JVM the loaded library name becomes "pitchutil64".
      if (System.getProperty("sun.arch.data.model", "").equals("64"))
      {
        libraryName += "64";
      }
      System.loadLibrary(libraryName);

      // BigInteger with bit length 63 and certainty 10 yields a 63-bit probable prime, which
      // always fits in a positive long.
      long nonce = new BigInteger(63, 10, new Random()).longValue();
      long result = NativeUtils.calc(nonce);

      // the native library must answer the random nonce modulo the dongle id
      if (result != nonce % key.hardwareId)
      {
        return new LicenseResult(false, Message.error("Invalid USB dongle id."));
      }
    }
    catch (UnsatisfiedLinkError e)
    {
      String libraryPrefix = "lib";
      String libraryExtension = "so";
      if (OS.isWindows())
      {
        libraryPrefix = "";
        libraryExtension = "dll";
      }
      return new LicenseResult(false, Message.error("Could not locate USB dongle library named: " + libraryPrefix + libraryName + "." + libraryExtension));
    }
    return new LicenseResult(true, Message.info("Local license is valid"));
  }

  private LicenseResult checkServer(LicenseInfoAndKey key)
  {
    // The failure text shown to the user is the check result's toString.
    HardwareStatus.DongleCheckResult r = HardwareStatus.createForCompany(key.hardwareId).checkLicense();
    if (!r.isSuccess())
    {
      return new LicenseResult(false, Message.error(r.toString()));
    }
    return new LicenseResult(true, Message.info("Local license is valid"));
  }

  private boolean hasFeature(int feature, LicenseInfoAndKey key)
  {
    // A null key has no features, which makes check fall through to the valid result.
    if (key == null) return false;
    return (key.features & feature) != 0;
  }
}
