// Stand-in for the device's display of TextureView, which Robolectric does not support: a laid-out
// view gets a SurfaceTexture (onSurfaceTextureAvailable, later onSurfaceTextureSizeChanged), and what
// is posted to its surface through lockCanvas / unlockCanvasAndPost is kept in a bitmap of the view's
// size, which getBitmap copies and drawing the view shows.
package com.camera.samuel.wealth.shadows;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.TextureView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTextureView;
import org.robolectric.util.ReflectionHelpers;

@Implements(TextureView.class)
public class TextureViewStandIn extends ShadowTextureView {
    @RealObject
    private TextureView realView;
    private Bitmap content;
    private Bitmap lockedBuffer;

    @Implementation
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        if (width <= 0 || height <= 0) {
            return;
        }
        content = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        SurfaceTexture surface = realView.getSurfaceTexture();
        TextureView.SurfaceTextureListener listener = realView.getSurfaceTextureListener();
        if (surface == null) {
            // Android creates the SurfaceTexture and calls onSurfaceTextureAvailable on the first
            // hardware-accelerated draw; here both happen at the first non-empty size.
            surface = new SurfaceTexture(false);
            ReflectionHelpers.setField(realView, "mSurface", surface);
            if (listener != null) {
                listener.onSurfaceTextureAvailable(surface, width, height);
            }
        } else if (listener != null) {
            listener.onSurfaceTextureSizeChanged(surface, width, height);
        }
    }

    @Implementation
    protected Canvas lockCanvas(Rect dirty) {
        if (content == null) {
            return null;
        }
        lockedBuffer = content.copy(Bitmap.Config.ARGB_8888, true);
        return new Canvas(lockedBuffer);
    }

    @Implementation
    protected void unlockCanvasAndPost(Canvas canvas) {
        content = lockedBuffer;
        realView.invalidate();
    }

    @Implementation
    protected Bitmap getBitmap(Bitmap bitmap) {
        if (bitmap != null && content != null) {
            new Canvas(bitmap).drawBitmap(content, null, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), null);
        }
        return bitmap;
    }

    @Implementation
    protected void draw(Canvas canvas) {
        if (content != null) {
            canvas.drawBitmap(content, 0, 0, null);
        }
    }
}
