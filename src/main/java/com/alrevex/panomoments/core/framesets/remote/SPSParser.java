package com.alrevex.panomoments.core.framesets.remote;

import java.nio.ByteBuffer;

final class SPSParser {

  public static SPSParser parse(ByteBuffer data) {
    byte[] buffer = new byte[data.remaining()];
    data.get(buffer);
    return new SPSParser(buffer);
  }

  public int width() { return width; }
  public int height() { return height; }

  private SPSParser(final byte[] data) {
    this.buffer = data;

    readBits(32);               // Skip marker
    readBits(8);                // Skip header
    int profileIdc = readBits(8);
    readBit();                  // Skip const flag0
    readBit();                  // Skip const flag1
    readBit();                  // Skip const flag2
    readBit();                  // Skip const flag3
    readBit();                  // Skip const flag4
    readBit();                  // Skip const flag5
    readBits(2);                // Skip reserved zero bits
    readBits(8);                // Skip level idc
    readExponentialGolombCode(); // Skip seq param set id

    int chromaFormatIdc = 1;    // 4:2:0 unless the profile gives chroma info

    if (profileIdc == 44
        || profileIdc == 83
        || profileIdc == 86
        || profileIdc == 100
        || profileIdc == 110
        || profileIdc == 118
        || profileIdc == 122
        || profileIdc == 244) {
      chromaFormatIdc = readExponentialGolombCode();
      if (chromaFormatIdc == 3) {
        readBit();              // Skip separate colour plane flag
      }

      readExponentialGolombCode(); // Skip bit depth luma
      readExponentialGolombCode(); // Skip bit depth chroma
      readBit();                  // Skip qpprime_z_transform_bypass_flag
      int scalingMatrixPresentFlag = readBit();
      if (scalingMatrixPresentFlag == 1) {
        for (int i = 0; i < 8; i++) {
          // <= 5 defines size_of_scaling_list = 16
          // else size_of_scaling_list = 64
          if (readBit() == 1) {
            int sizeOfScalingList = i < 6 ? 16 : 64;
            int nextScale = 8, lastScale = 8;
            for (int j = 0; j < sizeOfScalingList; j++) {
              if (nextScale != 0) {
                nextScale = (readSE() + lastScale + 256) % 256;
              }

              if (nextScale != 0) {
                lastScale = nextScale;
              }
            }
          }
        }
      }
    }

    readExponentialGolombCode(); // Skip log2 max frame number
    int picOrderCountType = readExponentialGolombCode();

    if (picOrderCountType == 0) {
      readExponentialGolombCode();  // Skip log 2 max pic order counter length
    } else if (picOrderCountType == 1) {
      readBit();        // Skip delta pic order always zero
      readSE();         // Skip offset for non ref count
      readSE();         // Skip offset for top to bottom field
      int picOrderCycleLength = readExponentialGolombCode(); // Pic order cycle length
      for (int i = 0; i < picOrderCycleLength; i++) {
        readSE(); // Skip offset for ref frame
      }
    }

    readExponentialGolombCode(); // Skip max num ref frames
    readBit();          // Skip gaps in frame num allowed

    int picWidthInMbsMinus1 = readExponentialGolombCode();
    int picHeightInMapUnitsMinus1 = readExponentialGolombCode();

    int frameMbsOnly = readBit();

    if (frameMbsOnly == 0) {
      readBit();        // Skip mb adaptive flag
    }

    readBit();          // Skip direct 8x8 inference flag

    int frameCropLeftOffset = 0;
    int frameCropRightOffset = 0;
    int frameCropTopOffset = 0;
    int frameCropBottomOffset = 0;
    int doCropping = readBit();
    if (doCropping == 1) {
      frameCropLeftOffset = readExponentialGolombCode();
      frameCropRightOffset = readExponentialGolombCode();
      frameCropTopOffset = readExponentialGolombCode();
      frameCropBottomOffset = readExponentialGolombCode();
    }

    readBit();      // Skip vui parameter flag

    // Crop offsets count in chroma samples: 2 luma samples across for 4:2:0 and 4:2:2, 2 down for
    // 4:2:0, and twice as many down when the frame is coded as fields.
    int cropUnitX = chromaFormatIdc == 1 || chromaFormatIdc == 2 ? 2 : 1;
    int cropUnitY = (chromaFormatIdc == 1 ? 2 : 1) * (2 - frameMbsOnly);
    width = ((picWidthInMbsMinus1 + 1) * 16) - frameCropLeftOffset * cropUnitX - frameCropRightOffset * cropUnitX;
    height = ((2 - frameMbsOnly) * (picHeightInMapUnitsMinus1 + 1) * 16) - (frameCropTopOffset * cropUnitY) - (frameCropBottomOffset * cropUnitY);
  }

  private final int width;
  private final int height;
  private final byte[] buffer;
  private int readIndex;

  private int readBit() {
    int bit = (buffer[readIndex / Byte.SIZE] >> (Byte.SIZE - ((readIndex % Byte.SIZE) + 1))) & 1;
    readIndex += 1;
    return bit;
  }

  private int readBits(int n) {
    int result = 0;
    for (int i = 0; i < n; i++) {
      result |= readBit() << (n - i - 1);
    }
    return result;
  }

  private int readExponentialGolombCode() {
    int result = 0;
    // Count leading zero bits, stopping after 33
    while (readBit() == 0) {
      result++;
      if (result > 32) {
        break;
      }
    }

    readIndex--;
    result = readBits(result + 1) - 1;

    return result;
  }

  private int readSE() {
    int result = readExponentialGolombCode();
    if ((result & 1) == 1) {
      result = (result + 1) / 2;
    } else {
      result =  -(result / 2);
    }
    return result;
  }
}
