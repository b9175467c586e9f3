/*
 * Single-method interface that a lambda can implement to build the next seal increment.
 */
package no.quanevan.server.serialsigning;

@FunctionalInterface
public interface SealAndMetadataIncrementBuilder 
{
  public ByteRangeWithData build(String accountNumber, int pageNumber, byte[] previousIncrementsPdf, VisualSealCertData visualSealCertData);
}
