// Stand-in for androidx palette (Google's repository is not reached here): the dominant colour is the
// commonest colour of the bitmap's opaque pixels, grouped coarsely (5 bits a channel).
package androidx.palette.graphics;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

public class Palette {
    private final Integer dominant;

    private Palette(Integer dominant) {
        this.dominant = dominant;
    }

    public static Builder from(Bitmap bitmap) {
        return new Builder(bitmap);
    }

    public int getDominantColor(int defaultColor) {
        return dominant == null ? defaultColor : dominant;
    }

    public static class Builder {
        private final Bitmap bitmap;

        Builder(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        /**
         * AndroidX scales the bitmap down, quantizes it by median cut and drops near-black and
         * near-white colours; this stub counts every opaque pixel.
         */
        public Palette generate() {
            int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
            bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
            Map<Integer, Integer> counts = new HashMap<>();
            Integer best = null;
            for (int pixel : pixels) {
                if (pixel >>> 24 == 0) continue;
                int group = 0xFF000000 | (pixel & 0xF8F8F8);
                int count = counts.merge(group, 1, Integer::sum);
                if (best == null || count > counts.get(best)) best = group;
            }
            return new Palette(best);
        }
    }
}
