package no.quanevan.server.serialsigning;

import java.io.Serializable;

/**
 * A PDF style byte range [low0, len0, low1, len1]: two parts of a byte sequence
 * with a gap between them.
 */
public class ByteRange implements Serializable
{
  private static final long serialVersionUID = 21L;

  /**
   * Index of the first byte of the first part.
   */
  // byteRange[0]
  public final int low0;

  /**
   * Length of the first part.
   */
  // byteRange[1]
  public final int len0;

  /**
   * Index of the first byte of the second part.
   */
  // byteRange[2]
  public final int low1;

  /**
   * Length of the second part.
   */
  // byteRange[3]
  public final int len1;

  /**
   * Protected constructor, exposes the constructor arguments as public final values.
   * Asserts that the gap between the two parts is not negative.
   * @param low0   start index of the first part
   * @param len0   length of the first part
   * @param low1   start index of the second part
   * @param len1   length of the second part
   */
  protected ByteRange(int low0, int len0, int low1, int len1)
  {    
    this.low0 = low0;
    this.len0 = len0;
    this.low1 = low1;
    this.len1 = len1;
    // Java asserts run only when enabled with -ea. Otherwise a negative gap is accepted without
    // error.
    assert (gapLength() >= 0);
  }

  public int lengthIncludingGap()
  {
    // Example: for [0,10,30,5], the length excluding the gap is 15, the gap is 20, and the length
    // including the gap is 35.
    return lengthExcludingGap() + gapLength();
  }
  
  public int lengthExcludingGap()
  {
    return len0 + len1;
  }
  
  public int gapStartIndex()
  {
    return low0 + len0;
  }
  
  public int gapLength()
  {
    // Example: for [0,10,30,5], the gap is 30 - (0 + 10) = 20.
    return low1 - gapStartIndex();
  }

  /**
   * Since gap begins exactly at end of first half, index from
   * low0, offset to gap is equal to the length of first half.
   * @return offset of the gap relative to low0
   */
  public int gapOffset()
  {
    return len0;
  }

  /**
   * Compute if an index is inside range.
   * @param index Index to be tested
   * @return true ByteRange contains index, false otherwise
   */
  public boolean indexInRange(int index)
  {
    // The range is half-open, [low0, low1 + len1). Indices inside the gap also count as in range.
    return startIndex() <= index && index < upperBoundIndex();
  }

  public static ByteRange createAt0WithGap(byte[] arr0, int inBetweenLength, byte[] arr1)
  {
    return createAtWithGap(0, arr0, inBetweenLength, arr1);
  }

  /**
   * The array has zero length, so sharing it between ranges exposes nothing writable.
   */
  public static final byte[] EMPTY_ARRAY = new byte[0];

  public static ByteRange createAt0(byte[] arr0)
  {
    return createAtWithGap(0, arr0, 0, EMPTY_ARRAY);
  }

  public static ByteRange createAt(int low0, byte[] arr0)
  {
    return createAtWithGap(low0, arr0, 0, EMPTY_ARRAY);
  }

  public static ByteRange createAtWithGap(int low0, byte[] arr0, int inBetweenLength, byte[] arr1)
  {
    // Example: with low0 100, a 10-byte arr0 and a gap of 4, low1 is 114.
    final int low1 = low0 + arr0.length + inBetweenLength;
    return new ByteRange(low0, arr0.length, low1, arr1.length);
  }

  public static ByteRange createBasic(int low0, int len0, int low1, int len1)
  {
    return new ByteRange(low0, len0, low1, len1);
  }

  /**
   * Get a byte-array where the two parts of the range are joined together
   * and the gap is left out. The given bytes are indexed relative to low0.
   *
   * @param bytes The byte array to produce the copy from
   * @return Copy of the first part followed by the second part
   */
  public byte[] getBytesGapRemoved(byte[] bytes)
  {
    byte[] result = new byte[lengthExcludingGap()];
    System.arraycopy(bytes, 0, result, 0, len0);
    // The second part is read at len0 + gapLength, which equals low1 - low0. The input must hold
    // at least lengthIncludingGap() bytes. Example: [0,10,30,5] copies bytes 0..9 and 30..34.
    System.arraycopy(bytes, gapOffset() + gapLength(), result, gapOffset(), len1);
    return result;
  }

  public static byte[] concatArraysNoGap(byte[] left, byte[] right)
  {
    return concatArraysInsertGap(left, 0, right);
  }

  public static byte[] concatArraysInsertGap(byte[] left, int inBetweenLength, byte[] right)
  {
    // Bytes in the inserted gap are left as zero.
    byte[] result = new byte[left.length + inBetweenLength + right.length];
    System.arraycopy(left, 0, result, 0, left.length);
    System.arraycopy(right, 0, result, inBetweenLength + left.length, right.length);
    return result;
  }

  public boolean isEmpty()
  {
    // A range with zero total length acts as the identity in concat.
    return lengthIncludingGap() == 0;
  }

  // The second range must start where this one ends; the result keeps only the second range's gap.
  public ByteRange concat(ByteRange secondBR)
  {
    // An empty range is returned unchanged, without the adjacency check.
    if (secondBR.isEmpty()) return this;
    if (isEmpty()) return secondBR;
    if (upperBoundIndex() != secondBR.startIndex())
    {
      throw new IllegalArgumentException(String.format("Protocol error, cannot concatenate %s with %s", this, secondBR));
    }
    // Example: [0,10,30,5] concat [35,5,50,3] gives [0,40,50,3]. This range's gap and the second
    // range's first part become one first part.
    return createBasic(this.low0, secondBR.gapStartIndex() - this.low0, secondBR.low1, secondBR.len1);
  }

  public int upperBoundIndex()
  {
    return low1 + len1;
  }

  public int startIndex()
  {
    return low0;
  }

  @Override
  public String toString()
  {
    return "ByteRange{" +
            "low0=" + low0 +
            ", len0=" + len0 +
            ", low1=" + low1 +
            ", len1=" + len1 +
            '}';
  }

  public String toJson()
  {
    // Same order as the fields and the PDF /ByteRange array, for example [0,10,30,5].
    return String.format("[%d,%d,%d,%d]", low0, len0, low1, len1);
  }
}
