//  Stand-in for the outside registration-code decoder library, which cannot be had here.
//  It holds only the members SeldeVia calls and refuses every code: isRegCodeValid() is
//  always false and no user seed is decoded, so no registration passes.
package seldevia;

public class DecodeRegCode
{
  public DecodeRegCode(boolean debug, String configuration)
  {
  }

  public void decode(String regCode)
  {
  }

  public boolean isRegCodeValid()
  {
    return false;
  }

  public String getUserSeed()
  {
    return null;
  }
}
