/*
 * Turns camera Y-plane frames into QR text with ZXing. luminance copies a strided, possibly
 * row-padded plane into a tight w*h array; decode turns that array upright by the frame's
 * rotation, binarizes it and runs a QRCodeReader with the TRY_HARDER hint. The reader and hint map
 * belong to the instance and the reader is reset after each attempt, so the same instance can be
 * reused frame after frame.
 */
package com.midarix.scan;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.nio.ByteBuffer;
import java.util.EnumMap;
import java.util.Map;

/** 相机帧认二维码：一个实例在扫码的后台线程上一帧一帧反复用。 */
final class ScanDecoder {
    private final QRCodeReader reader = new QRCodeReader();
    private final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);

    ScanDecoder() { hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE); }

    /** 把 Y 平面抠成紧凑的 w*h 字节（行可能比 w 宽，点可能隔着放）；缓冲不够长给 null。 */
    static byte[] luminance(ByteBuffer buf, int w, int h, int rowStride, int pixelStride) {
        int start = buf.position();
        // The last byte needed sits at (h-1)*rowStride + (w-1)*pixelStride, so the last row may be
        // shorter than rowStride; e.g. w=4, h=2, rowStride=10, pixelStride=2 needs 10+6+1 = 17
        // bytes after position.
        if (w <= 0 || h <= 0 || buf.limit() - start < (h - 1) * rowStride + (w - 1) * pixelStride + 1) return null;
        byte[] out = new byte[w * h];
        ByteBuffer b = buf.duplicate();   // 不动调用方的 position
        for (int y = 0; y < h; y++) {
            int row = start + y * rowStride;
            // With packed pixels a whole row is copied in one bulk get; otherwise each pixel is
            // read by absolute index, which leaves the duplicate's position alone.
            if (pixelStride == 1) { b.position(row); b.get(out, y * w, w); }
            else for (int x = 0; x < w; x++) out[y * w + x] = b.get(row + x * pixelStride);
        }
        return out;
    }

    /** 先按帧的旋转角转正再认；认不出给 null。 */
    String decode(byte[] gray, int w, int h, int rotationDegrees) {
        // Folds any angle into 0..359, e.g. -90 gives 270 and 450 gives 90.
        int rot = ((rotationDegrees % 360) + 360) % 360;
        byte[] g = gray;
        if (rot != 0) {
            g = new byte[w * h];
            for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
                byte v = gray[y * w + x];
                // For 90 degrees the source pixel (x, y) lands in row x, column h-1-y of an image
                // h wide; e.g. w=3, h=2: (0,0) goes to index 1, the top-right of the new 2-wide
                // image.
                if (rot == 90) g[x * h + (h - 1 - y)] = v;              // 顺时针 90：宽高对调
                else if (rot == 180) g[(h - 1 - y) * w + (w - 1 - x)] = v;
                else g[(w - 1 - x) * h + y] = v;                         // 270
            }
            // Quarter turns swap the dimensions, so w and h must follow the rotated array before
            // it is handed to ZXing.
            if (rot != 180) { int t = w; w = h; h = t; }
        }
        try {
            // The whole array is the crop window, with no horizontal flip.
            PlanarYUVLuminanceSource src = new PlanarYUVLuminanceSource(g, w, h, 0, 0, w, h, false);
            return reader.decode(new BinaryBitmap(new HybridBinarizer(src)), hints).getText();
        } catch (ReaderException e) {
            // ReaderException covers not-found, checksum and format failures alike; each just
            // means no code in this frame.
            return null;
        } finally {
            // Reset runs on success and failure so nothing from this frame carries into the next
            // decode.
            reader.reset();
        }
    }
}
