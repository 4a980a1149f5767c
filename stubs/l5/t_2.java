// Stands in for the image loader the decompiled code names l5.t_2 (obfuscated Picasso,
// com.squareup.picasso.Picasso; not served here): o(ctx)=with(ctx), j(uri)=load(uri),
// RequestCreator e()=fit(), d(..)=memoryPolicy(..), c(target, callback)=into(target, callback).
// Loads local files only ("file://" URIs or plain paths), on the calling thread; keeps no cache.
package l5;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

public class t_2 {

    private final Context context;

    private t_2(Context context) {
        this.context = context;
    }

    /** Picasso.with(context) */
    public static t_2 o(Context context) {
        return new t_2(context.getApplicationContext() != null ? context.getApplicationContext() : context);
    }

    /** Picasso.load(String) */
    public RequestCreator j(String uri) {
        return new RequestCreator(uri);
    }

    public static class RequestCreator {
        private final String uri;
        private boolean fit = false;

        RequestCreator(String uri) {
            this.uri = uri;
        }

        /** fit(): scale the image down to the target view's size. */
        public RequestCreator e() {
            fit = true;
            return this;
        }

        /** memoryPolicy(..): nothing is cached here, so every policy holds. */
        public RequestCreator d(p_2 policy, p_2... more) {
            return this;
        }

        /** into(target, callback): decode, show, then report success (a) or error (b). */
        public void c(ImageView target, e_2 callback) {
            Bitmap bitmap = null;
            String path = uri;
            if (path != null && path.startsWith("file://")) {
                path = path.substring("file://".length());
            }
            if (path != null) {
                try {
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    int w = target.getWidth();
                    int h = target.getHeight();
                    if (fit && w > 0 && h > 0) {
                        opts.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(path, opts);
                        int sample = 1;
                        while (opts.outWidth / (sample * 2) >= w && opts.outHeight / (sample * 2) >= h) {
                            sample *= 2;
                        }
                        opts = new BitmapFactory.Options();
                        opts.inSampleSize = sample;
                    }
                    bitmap = BitmapFactory.decodeFile(path, opts);
                } catch (Exception ex) {
                    bitmap = null;
                }
            }
            if (bitmap == null) {
                if (callback != null) callback.b();
                return;
            }
            if (fit) {
                target.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }
            target.setImageBitmap(bitmap);
            if (callback != null) callback.a();
        }
    }
}
