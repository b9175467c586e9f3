package no.quanevan.server.serialsigning;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.Serializable;
import java.util.Arrays;

import no.quanevan.server.exception.B64UException;
import no.quanevan.server.exception.BIDException;
import no.quanevan.server.util.Base64Utility;

import org.bouncycastle.util.encoders.Hex;

/**
 * A slice of content bytes together with the ByteRange describing where
 * within the full document the bytes belong.
 */
@SuppressFBWarnings(value="EI_EXPOSE_REP", justification="Could not find a reasonable way to return a potential large array")
public class ByteRangeWithData implements Serializable
{
  private static final long serialVersionUID = 21L;

  /**
   * Indexed relative to the range start. The methods here expect the data to cover the gap bytes
   * as well.
   */
  private final byte[] data;
  private final ByteRange byteRange;

  public byte[] getData()
  {
    // Returns the internal array. insertB64EncodedSignatureInPdfGap writes into this same array.
    return data;
  }

  public ByteRange getByteRange()
  {
    return byteRange;
  }

  public boolean isEmpty()
  {
    return getByteRange().isEmpty();
  }

  protected ByteRangeWithData(byte[] data, ByteRange byteRange)
  {
    this.data = data;
    this.byteRange = byteRange;
  }

  public static ByteRangeWithData createEmpty()
  {
    byte[] emptyArr = new byte[0];
    // An empty range at 0, which concat treats as the identity.
    return new ByteRangeWithData(emptyArr, ByteRange.createAt0(emptyArr));
  }

  public static ByteRangeWithData createAt(ByteRange byteRange, byte[] dataBytes)
  {
    return new ByteRangeWithData(dataBytes, byteRange);
  }

  public static ByteRangeWithData createAt(int low0, byte[] dataBytes)
  {
    return new ByteRangeWithData(dataBytes, ByteRange.createAt(low0, dataBytes));
  }

  public static ByteRangeWithData createAt0(byte[] dataBytes)
  {
    return new ByteRangeWithData(dataBytes, ByteRange.createAt0(dataBytes));
  }

  public ByteRangeWithData concat(ByteRangeWithData second)
  {
    // The range concat runs first and throws IllegalArgumentException if the ranges are not
    // adjacent. The data arrays are joined with no gap, so each must already include its own gap
    // bytes.
    return createAt(
            byteRange.concat(second.getByteRange()),
            ByteRange.concatArraysNoGap(this.data, second.getData()));
  }

  public ByteRangeWithData extractFromIndex(int index)
  {
    ByteRange thisBR = getByteRange();
    if (!thisBR.indexInRange(index))
    {
      throw new IndexOutOfBoundsException(
              String.format("Index (%d) should be in range [%d,%d)",index, thisBR.startIndex(), thisBR.upperBoundIndex()));
    }

    int indexInData = index - thisBR.startIndex();
    // Example: range [100,10,114,6] at index 105 copies 20 - 5 = 15 bytes and gives [105,5,114,6].
    // At index 116 it gives [116,0,116,4].
    byte[] extractedBytes = new byte[thisBR.lengthIncludingGap() - indexInData];
    System.arraycopy(this.getData(), indexInData, extractedBytes, 0, extractedBytes.length);

    // Remaining length of the first part from index, zero if index is past it.
    int len0 = Math.max(0, thisBR.gapStartIndex() - index);

    // The second part starts at the original low1, or at index if index lies inside the second part.
    int low1 = Math.max(index, thisBR.low1);
    return createAt(ByteRange.createBasic(
            index, len0,
            low1, thisBR.upperBoundIndex() - low1),
            extractedBytes);
  }

 /**
  * Inserts a base64 encoded signature into the gap of the PDF byte range,
  * hex encoded and enclosed in '&lt;' and '&gt;', padded with '0'.
  *
  * @param b64DataToInsert Base64 encoded signature
  * @throws BIDException If b64DataToInsert cannot be decoded, or if it does not
  * fit into the gap.
  */
  public void insertB64EncodedSignatureInPdfGap(byte[] b64DataToInsert) throws BIDException
  {
    byte[] dataToInsert;
    try
    {
      // Hex encoding doubles the length, so a 100-byte signature becomes 200 characters.
      dataToInsert = Hex.encode(Base64Utility.decode(b64DataToInsert));
    }
    catch (B64UException e)
    {
      String errmsg = "BIDFacade.base64Encode failed. Reason: (" + e.getMessage() + ")";
      throw new BIDException(19006, errmsg);
    }

    ByteRange byteRange = this.getByteRange();

    // The 2 extra bytes are for '<' and '>'. Example: a 100-byte signature needs a gap of at least
    // 202.
    if (byteRange.gapLength() < dataToInsert.length + 2)
    {
      throw new BIDException(51018, "Not enough room to insert signature into byterange, free space is %1, demand is %2",
          Arrays.asList(new Integer[]{byteRange.gapLength(), dataToInsert.length + 2}));
    }

    byte[] dest = this.getData();
    // The fill stops one byte short of the gap end, and '<' and '>' overwrite both ends below.
    // This changes the data array in place.
    Arrays.fill(dest, byteRange.gapOffset(), byteRange.gapOffset() + byteRange.gapLength() - 1, (byte)'0');
    // The hex starts right after '<'. Any unused room up to '>' stays '0'.
    System.arraycopy(dataToInsert, 0, dest, byteRange.gapOffset() + 1, dataToInsert.length);
    dest[byteRange.gapOffset()] = '<';
    dest[byteRange.gapOffset() + byteRange.gapLength() - 1] = '>';
  }

  public byte[] getDataGapRemoved()
  {
    return byteRange.getBytesGapRemoved(data);
  }
}
