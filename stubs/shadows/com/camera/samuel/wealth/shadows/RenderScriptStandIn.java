// Stand-in for the device's RenderScript runtime, whose natives do nothing under Robolectric: a
// ScriptC loads without bitcode, a forEach over two bitmap allocations copies the input's pixels
// to the output (the kernel itself cannot run here), and copyTo(Bitmap) gives the allocation's pixels.
package com.camera.samuel.wealth.shadows;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.FieldPacker;
import android.renderscript.RenderScript;
import android.renderscript.Script;
import android.renderscript.ScriptC;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class RenderScriptStandIn {
    private static long nextScriptId = 1;

    static void copyPixels(Bitmap from, Bitmap to) {
        int[] pixels = new int[from.getWidth() * from.getHeight()];
        from.getPixels(pixels, 0, from.getWidth(), 0, 0, from.getWidth(), from.getHeight());
        to.setPixels(pixels, 0, from.getWidth(), 0, 0, from.getWidth(), from.getHeight());
    }

    static Bitmap backingBitmap(Allocation allocation) {
        return ReflectionHelpers.getField(allocation, "mBitmap");
    }

    @Implements(ScriptC.class)
    public static class ScriptCStandIn extends ScriptStandIn {
        @RealObject
        private ScriptC realScript;

        @Implementation
        protected void __constructor__(RenderScript rs, Resources resources, int resourceId) {
            // The resources and resource ID are ignored; each script just gets the next number as
            // its ID.
            ReflectionHelpers.callInstanceMethod(realScript, "setID", ClassParameter.from(long.class, nextScriptId++));
        }
    }

    @Implements(Script.class)
    public static class ScriptStandIn {

        @Implementation
        protected void forEach(int slot, Allocation ain, Allocation aout, FieldPacker v, Script.LaunchOptions sc) {
            copyPixels(backingBitmap(ain), backingBitmap(aout));
        }
    }

    @Implements(Allocation.class)
    public static class AllocationStandIn {
        @RealObject
        private Allocation realAllocation;

        @Implementation
        protected void copyTo(Bitmap bitmap) {
            copyPixels(backingBitmap(realAllocation), bitmap);
        }
    }
}
