/*
 * Serializable settings for serial signing that choose who assembles seals and who assembles
 * validation data, and whether turnkey seals are invisible. Static factories create an instance,
 * and withSelfAssembledValidation adjusts that instance in place.
 */
package no.quanevan.server.serialsigning;

import java.io.Serializable;

public class SerialSigningProperties implements Serializable
{
  private static final long serialVersionUID = 1L;

  public enum AssemblerKind
  {
    NONE,
    SELF_ASSEMBLER,
    TURNKEY
  }

  /**
   * Both kinds default to TURNKEY, so a plain new instance matches what turnKey() returns.
   */
  private AssemblerKind sealAssemblerKind = AssemblerKind.TURNKEY;
  private AssemblerKind validationAssemblerKind = AssemblerKind.TURNKEY;

  private boolean turnkeyWithNoGraphic = false;

  public static SerialSigningProperties turnKey()
  {
    return new SerialSigningProperties();
  }
  
  public static SerialSigningProperties turnKeyWithInvisibleSeals()
  {
    SerialSigningProperties serialSigningProperties = new SerialSigningProperties();
    serialSigningProperties.turnkeyWithNoGraphic = true;
    return serialSigningProperties;
  }

  public static SerialSigningProperties selfAssembler()
  {
    SerialSigningProperties serialSigningProperties = new SerialSigningProperties();
    serialSigningProperties.sealAssemblerKind = AssemblerKind.SELF_ASSEMBLER;
    return serialSigningProperties; 
  }

  /**
   * Changes this instance and returns it so calls can chain, e.g.
   * selfAssembler().withSelfAssembledValidation().
   */
  public SerialSigningProperties withSelfAssembledValidation()
  {
    validationAssemblerKind = AssemblerKind.SELF_ASSEMBLER;
    return this;
  }

  /**
   * NONE and TURNKEY both give false; only SELF_ASSEMBLER gives true.
   */
  public boolean isSelfAssemblingSeals()
  {
    return AssemblerKind.SELF_ASSEMBLER == sealAssemblerKind;
  }

  public boolean isSelfAssemblingValidation()
  {
    return AssemblerKind.SELF_ASSEMBLER == validationAssemblerKind;
  }

  public boolean isTurnkeyWithNoGraphic()
  {
    return turnkeyWithNoGraphic;
  }

}
