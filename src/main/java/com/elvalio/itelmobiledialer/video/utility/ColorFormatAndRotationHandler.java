/*
 * Picks an encoder color format and repacks preview frames into it while turning them a quarter
 * turn. selectEncoderColorFormat finds the first encoder listing a video/3gpp type and returns its
 * most preferred supported YUV 4:2:0 layout. convertFrame reads the static color format, the frame
 * size and VideoCallFrameActivity.rotationMode. It uses the temp buffer as an unrotated staging
 * copy and writes the turned frame into dst. The static state it reads changes only through
 * setColorFormat and setFrameSize, so those calls must come before convertFrame. rotateFrame is a
 * separate, size-preserving rotation of a planar frame that touches none of the static state.
 */
package com.elvalio.itelmobiledialer.video.utility;

import android.graphics.ImageFormat;
import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecList;
import android.util.Log;

import com.elvalio.itelmobiledialer.video.VideoCallFrameActivity;

public final class ColorFormatAndRotationHandler {
    /**
     * Layout that convertFrame produces; only the planar and semi-planar values have a conversion
     * path, and any other value leaves dst untouched.
     */
    private static int colorFormat = CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
    /**
     * Reported by getFrameFormat; every assignment in this class stores YV12.
     */
    private static int frameFormat = ImageFormat.YV12;
    /**
     * Every plane offset in convertFrame derives from these dimensions; src, temp and dst must
     * each hold at least width*height*3/2 bytes, which is 115200 for the default 320x240.
     */
    private static int frameWidth = 320;
    private static int frameHeight = 240;

    /**
     * Thrown when no 3gpp encoder exists or when it lists none of the accepted color formats; the
     * message is fixed.
     */
    public static class ColorFormatNotSupportedException extends Exception {
        @Override
        public String getMessage() {
            return "Color Format Not supported";
        }
    }

    /**
     * Takes the first encoder in MediaCodecList order with a type containing video/3gpp, then
     * queries its capabilities for exactly video/3gpp. Each candidate gets a full scan of the
     * list, so the list order does not matter. The candidates are semi-planar, packed semi-planar,
     * the TI packed semi-planar variant, planar and packed planar, and the first one present wins.
     * For example, a list of [planar, semi-planar] returns semi-planar.
     */
    public static int selectEncoderColorFormat() throws ColorFormatNotSupportedException {
        MediaCodecInfo codecInfo = null;
        int codecCount = MediaCodecList.getCodecCount();
        // The codecInfo == null condition ends the scan at the first match, so later matching
        // encoders are never considered.
        for (int i = 0; i < codecCount && codecInfo == null; i++) {
            MediaCodecInfo mci = MediaCodecList.getCodecInfoAt(i);
            Log.i("SupportedCodec", "name : " + mci.getName() + " isEncoder = " + mci.isEncoder());
            if (mci.isEncoder()) {
                String[] types = mci.getSupportedTypes();
                boolean s = false;
                int j = 0;
                // Stops at the first matching type; the substring test also accepts longer type
                // names containing video/3gpp.
                while (!s && j < types.length) {
                    String t = types[j];
                    if (t.contains("video/3gpp")) {
                        s = true;
                    }
                    j++;
                }
                if (s) {
                    codecInfo = mci;
                }
            }
        }
        if (codecInfo != null) {
            MediaCodecInfo.CodecCapabilities cc = codecInfo.getCapabilitiesForType("video/3gpp");
            // Every advertised format is logged before choosing, which shows what a device offered
            // when none matches.
            for (int i2 = 0; i2 < cc.colorFormats.length; i2++) {
                Log.i("ColorFormat", "" + cc.colorFormats[i2]);
            }
            int i3 = 0;
            while (true) {
                if (i3 >= cc.colorFormats.length) {
                    break;
                } else if (cc.colorFormats[i3] == CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
                    Log.i("ColorFormat", "COLOR_FormatYUV420SemiPlanar found!");
                    return CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
                } else {
                    i3++;
                }
            }
            // Fall back through the remaining formats in order of preference
            int i4 = 0;
            // Each nested loop starts only after the enclosing one has scanned the whole list
            // without a match; the innermost loop throws once packed planar is also absent.
            while (true) {
                if (i4 >= cc.colorFormats.length) {
                    int i5 = 0;
                    while (true) {
                        if (i5 >= cc.colorFormats.length) {
                            int i6 = 0;
                            while (true) {
                                if (i6 >= cc.colorFormats.length) {
                                    int i7 = 0;
                                    while (true) {
                                        if (i7 >= cc.colorFormats.length) {
                                            throw new ColorFormatNotSupportedException();
                                        } else if (cc.colorFormats[i7] == CodecCapabilities.COLOR_FormatYUV420PackedPlanar) {
                                            Log.i("ColorFormat", "COLOR_FormatYUV420PackedPlanar found!");
                                            return CodecCapabilities.COLOR_FormatYUV420PackedPlanar;
                                        } else {
                                            i7++;
                                        }
                                    }
                                } else if (cc.colorFormats[i6] == CodecCapabilities.COLOR_FormatYUV420Planar) {
                                    Log.i("ColorFormat", "COLOR_FormatYUV420SemiPlanar found!");
                                    return CodecCapabilities.COLOR_FormatYUV420Planar;
                                } else {
                                    i6++;
                                }
                            }
                        } else if (cc.colorFormats[i5] == CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar) {
                            Log.i("ColorFormat", "COLOR_TI_FormatYUV420PackedSemiPlanar found!");
                            return CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar;
                        } else {
                            i5++;
                        }
                    }
                } else if (cc.colorFormats[i4] == CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar) {
                    Log.i("ColorFormat", "COLOR_FormatYUV420PackedSemiPlanar found!");
                    return CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar;
                } else {
                    i4++;
                }
            }
        } else {
            // Reached when no encoder reports a video/3gpp type.
            Log.e("ColorFormatAndRotationHandler", "codecInfo null");
            throw new ColorFormatNotSupportedException();
        }
    }

    /**
     * Repacks one frame into the layout named by colorFormat, staging it unrotated in temp, then
     * turns it a quarter turn into dst. rotationMode 0 turns it clockwise and 1 turns it
     * counterclockwise; any other value fills temp but leaves dst unchanged. The output is height
     * pixels wide and width pixels tall, so 240x320 for a 320x240 input.
     */
    public static void convertFrame(byte[] src, byte[] temp, byte[] dst) {
        frameFormat = ImageFormat.YV12;
        if (colorFormat == CodecCapabilities.COLOR_FormatYUV420Planar) {
            int frameSize = frameWidth * frameHeight;
            int chromaSize = frameSize / 4;
            // Copy the luma plane and swap the two chroma planes
            System.arraycopy(src, 0, temp, 0, frameSize);
            // The first source chroma plane lands in temp's second chroma slot and the other way
            // round; with 320x240, frameSize is 76800 and chromaSize is 19200, so the slots start
            // at 76800 and 96000.
            System.arraycopy(src, frameSize, temp, frameSize + chromaSize, chromaSize);
            System.arraycopy(src, frameSize + chromaSize, temp, frameSize, chromaSize);
            int rotation = VideoCallFrameActivity.rotationMode;
            if (rotation == 0) {
                int width = frameWidth;
                int height = frameHeight;
                int size = width * height;
                int uvSize = size / 4;
                int out = 0;
                // Walking columns left to right, each from bottom to top, gives a clockwise turn:
                // dst[0] is temp[239*320], the bottom-left pixel of a 320x240 frame.
                for (int x = 0; x < width; x++) {
                    for (int y = height - 1; y >= 0; y--) {
                        dst[out] = temp[y * width + x];
                        out++;
                    }
                }
                int uvOut = size;
                int halfWidth = width / 2;
                // Each chroma plane is halfWidth by height/2 and is turned the same way; one pass
                // writes both planes, the second uvSize bytes after the first.
                for (int x = 0; x < halfWidth; x++) {
                    for (int y = height / 2 - 1; y >= 0; y--) {
                        int row = y * halfWidth;
                        dst[uvOut] = temp[size + row + x];
                        dst[uvOut + uvSize] = temp[uvSize + size + row + x];
                        uvOut++;
                    }
                }
            } else if (rotation == 1) {
                int width = frameWidth;
                int height = frameHeight;
                int size = width * height;
                int uvSize = size / 4;
                int out = 0;
                // Columns right to left, rows top to bottom, give a counterclockwise turn: dst[0]
                // is temp[319], the top-right pixel.
                for (int x = width - 1; x >= 0; x--) {
                    for (int y = 0; y < height; y++) {
                        dst[out] = temp[y * width + x];
                        out++;
                    }
                }
                int halfWidth = width / 2;
                int uvOut = size;
                for (int x = halfWidth - 1; x >= 0; x--) {
                    for (int y = 0; y < height / 2; y++) {
                        int row = y * halfWidth;
                        dst[uvOut] = temp[size + row + x];
                        dst[uvOut + uvSize] = temp[uvSize + size + row + x];
                        uvOut++;
                    }
                }
            }
        } else if (colorFormat == CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
            int frameSize = frameWidth * frameHeight;
            int chromaSize = frameSize / 4;
            // Copy the luma plane and interleave the two chroma planes
            for (int n = 0; n < src.length; n++) {
                if (n < frameSize) {
                    temp[n] = src[n];
                }
                if (n < chromaSize) {
                    // Chroma pair n sits at frameSize+2n, with the second source plane's byte
                    // first; for 320x240, n=0 writes temp[76800] and temp[76801].
                    int pos = n * 2 + frameSize;
                    int planeIndex = frameSize + n;
                    temp[pos] = src[planeIndex + chromaSize];
                    temp[pos + 1] = src[planeIndex];
                }
            }
            int rotation = VideoCallFrameActivity.rotationMode;
            if (rotation == 0) {
                int width = frameWidth;
                int height = frameHeight;
                int out = 0;
                for (int x = 0; x < width; x++) {
                    for (int y = height - 1; y >= 0; y--) {
                        dst[out] = temp[y * width + x];
                        out++;
                    }
                }
                int size = width * height;
                // Interleaved chroma is written from the end backwards
                int uvOut = size * 3 / 2 - 1;
                // Pairs are read right to left, rows top to bottom, while dst fills from its end
                // backwards, which yields the same clockwise order as the luma. Writing the higher
                // byte first keeps each pair's byte order. For width 320, x runs 319, 317, ..., 1,
                // giving 160 pairs per row; over 120 rows that fills 38400 bytes.
                for (int x = width - 1; x > 0; x -= 2) {
                    for (int y = 0; y < height / 2; y++) {
                        int base = y * width + size;
                        dst[uvOut] = temp[base + x];
                        uvOut--;
                        dst[uvOut] = temp[x - 1 + base];
                        uvOut--;
                    }
                }
            } else if (rotation == 1) {
                int width = frameWidth;
                int height = frameHeight;
                int size = width * height;
                // x survives the luma loop, which steps col instead, so the chroma loop starts at
                // the last byte of each interleaved row.
                int x = width - 1;
                int out = 0;
                for (int col = x; col >= 0; col--) {
                    for (int y = 0; y < height; y++) {
                        dst[out] = temp[y * width + col];
                        out++;
                    }
                }
                int uvOut = size;
                // Pairs are read right to left, rows top to bottom, and written forward from size;
                // index-1 is copied before index so each pair keeps its byte order.
                for (; x > 0; x -= 2) {
                    for (int y = 0; y < height / 2; y++) {
                        int index = y * width + size + x;
                        dst[uvOut] = temp[index - 1];
                        uvOut++;
                        dst[uvOut] = temp[index];
                        uvOut++;
                    }
                }
            }
        }
    }

    public static int getFrameFormat() {
        return frameFormat;
    }

    /**
     * Turns a planar frame without changing its dimensions. For 90 and 270 the source coordinates
     * are scaled rather than transposed, so a non-square picture is stretched. 90 and 180 mirror x
     * and 270 mirrors y; any other value copies the luma as is. The two chroma planes after the
     * luma trade places in dst.
     */
    public static void rotateFrame(int width, int height, int rotation, byte[] src, byte[] dst) {
        boolean swap = rotation == 90 || rotation == 270;
        boolean xflip = rotation == 90 || rotation == 180;
        boolean yflip = rotation == 270;
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                int xo;
                int yo;
                if (swap) {
                    // For 320x240 at rotation 90, x=160 and y=120 give xo=320*120/240=160 and
                    // yo=240*160/320=120. The flip then makes xo 159, so dst[38560] takes
                    // src[38559].
                    xo = width * y / height;
                    yo = height * x / width;
                } else {
                    xo = x;
                    yo = y;
                }
                if (xflip) {
                    xo = width - xo - 1;
                }
                if (yflip) {
                    yo = height - yo - 1;
                }
                dst[width * y + x] = src[width * yo + xo];
                int n = width * height;
                int quarter = n >> 2;
                int halfWidth = width >> 1;
                // Chroma offsets use the half-resolution source and destination coordinates; each
                // 2x2 luma block shares one vo, so each chroma sample is written four times and
                // the last write stands.
                int uo = (yo >> 1) * halfWidth + n + (xo >> 1);
                int vo = halfWidth * (y >> 1) + n + (x >> 1);
                // The source plane at n+quarter fills the first destination plane and the plane at
                // n fills the second.
                dst[vo] = src[quarter + uo];
                dst[quarter + vo] = src[uo];
            }
        }
    }

    /**
     * Restores YV12 in frameFormat.
     */
    public static void resetFrameFormat() {
        frameFormat = ImageFormat.YV12;
    }

    /**
     * Only stored here; the next convertFrame call derives all its offsets and buffer sizes from
     * these values.
     */
    public static void setFrameSize(int width, int height) {
        frameWidth = width;
        frameHeight = height;
    }

    /**
     * selectEncoderColorFormat can return five layouts, but convertFrame converts only planar and
     * semi-planar.
     */
    public static void setColorFormat(int f) {
        colorFormat = f;
    }
}
