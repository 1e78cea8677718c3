/*
 * Java binding for a RenderScript kernel loaded from the raw resource named "wealth". Each setter
 * pushes a value into one script global, chosen by its export index, and keeps a Java copy in the
 * matching field. runFilter checks that the input and output allocations agree, then runs the root
 * kernel over every cell. Globals must be set before runFilter for that launch to see them. All
 * setters are synchronized on the instance because the unsigned scalar setters share one
 * FieldPacker.
 */
package com.camera.samuel.wealth;

import android.content.res.Resources;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.FieldPacker;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;
import android.renderscript.Script;
import android.renderscript.ScriptC;
import android.renderscript.Type;

public class WealthScript extends ScriptC {
    private static final String __rs_resource_name = "wealth";
    // Constructor
    public  WealthScript(RenderScript rs) {
        // Looks up the resource id of the raw "wealth" script in the application's own package at
        // run time.
        this(rs,
                rs.getApplicationContext().getResources(),
                rs.getApplicationContext().getResources().getIdentifier(
                        __rs_resource_name, "raw",
                        rs.getApplicationContext().getPackageName()));
    }

    /**
     * Loads the script from the given resource id. The one-argument constructor resolves that id
     * and then delegates here.
     */
    public  WealthScript(RenderScript rs, Resources resources, int id) {
        super(rs, resources, id);
        // Element handles are built once here. The array setters use __I32 and __U32 to describe
        // the array's element type, and runFilterWithOptions checks allocations against __U8_4.
        __U32 = Element.U32(rs);
        __ALLOCATION = Element.ALLOCATION(rs);
        __F32 = Element.F32(rs);
        __I32 = Element.I32(rs);
        __BOOLEAN = Element.BOOLEAN(rs);
        __U8_4 = Element.U8_4(rs);
    }

    private Element __ALLOCATION;
    private Element __BOOLEAN;
    private Element __F32;
    private Element __I32;
    private Element __U32;
    private Element __U8_4;
    private Allocation spinFrame210;
    private long frameHeight;
    private Allocation spinFrame300;
    /**
     * One 4-byte packer is reused by every unsigned scalar setter. It is created on first use and
     * reset before each write, so the value always starts at offset 0.
     */
    private FieldPacker packer;
    private Allocation spinFrame120;
    private Allocation spinFrame90;
    private long emptyStyleA;
    private Allocation spinFrame240;
    private long offset;
    private Allocation spinFrame30;
    private Allocation spinFrame180;
    private long emptyStyleB;
    private Allocation spinFrame150;
    private Allocation spinFrame270;
    private Allocation spinFrame60;
    private Allocation spinFrame330;
    private long[] cellStyleA;
    private long[] cellStyleB;
    private Allocation spinFrame0;
    private int[] cellFrames;
    private int[] cellAccessories;
    private long spriteWidth;
    private long spriteHeight;
    private int gridColumns;
    private int gridRows;
    private float strength;
    private long frameWidth;
    private long scale;

    /**
     * Each export index selects a script global by its slot and must match the script's global
     * order. Index 21 is the sprite width.
     */
    private final static int mExportVarIdx_spriteWidth = 21;
    /**
     * The long is packed as an unsigned 32-bit value, so it should lie between 0 and 4294967295.
     * The field keeps the long as given.
     */
    public synchronized void setSpriteWidth(long v) {
        if(packer != null){
            // Reset rewinds the shared buffer, so the previous setter's 4 bytes are overwritten
            // rather than appended to.
            packer.reset();
        }else{
            packer = new FieldPacker(4);
        }
        packer.addU32(v);
        // setVar sends the packer's bytes to the script global. The Java field is updated only
        // after that call returns.
        setVar(mExportVarIdx_spriteWidth, packer);
        spriteWidth = v;
    }

    private final static int mExportVarIdx_spriteHeight = 22;
    public synchronized void setSpriteHeight(long v) {
        if(packer != null){
            packer.reset();
        }else{
            packer = new FieldPacker(4);
        }
        packer.addU32(v);
        setVar(mExportVarIdx_spriteHeight, packer);
        spriteHeight = v;
    }

    private final static int mExportVarIdx_strength = 23;
    public synchronized void setStrength(float v) {
        // Float and int globals go straight through setVar without the shared packer.
        setVar(mExportVarIdx_strength, v);
        strength = v;
    }

    private final static int mExportVarIdx_cellFrames = 24;
    /**
     * Exactly the first 100 entries are sent as 100 ints, 400 bytes in all. A shorter array throws
     * after cellFrames has already been replaced, and extra entries are ignored.
     */
    public synchronized void setCellFrames(int[] v) {
        cellFrames = v;
        FieldPacker fp = new FieldPacker(400);
        int i=0;
        for(;i<100;i++) {
            fp.addI32(v[i]);
        }
        // The single dimension 100 tells setVar that the global is a 100-element array of __I32.
        int[] s = new int[1];
        s[0] = 100;
        setVar(mExportVarIdx_cellFrames, fp, __I32, s);
    }

    private final static int mExportVarIdx_cellAccessories = 25;
    /**
     * Packs exactly 100 ints, just as setCellFrames does, and fails the same way on a shorter
     * array.
     */
    public synchronized void setCellAccessories(int[] v) {
        cellAccessories = v;
        FieldPacker fp = new FieldPacker(400);
        int i=0;
        for(;i<100;i++) {
            fp.addI32(v[i]);
        }
        int[] s = new int[1];
        s[0] = 100;
        setVar(mExportVarIdx_cellAccessories, fp, __I32, s);
    }

    private final static int mExportVarIdx_gridColumns = 26;
    public synchronized void setGridColumns(int v) {
        setVar(mExportVarIdx_gridColumns, v);
        gridColumns = v;
    }

    private final static int mExportVarIdx_gridRows = 27;
    public synchronized void setGridRows(int v) {
        setVar(mExportVarIdx_gridRows, v);
        gridRows = v;
    }

    private final static int mExportVarIdx_frameWidth = 5;
    public synchronized void setFrameWidth(long v) {
        if(packer != null){
            packer.reset();
        }else{
            packer = new FieldPacker(4);
        }
        packer.addU32(v);
        setVar(mExportVarIdx_frameWidth, packer);
        frameWidth = v;
    }

    private final static int mExportVarIdx_spinFrame30 = 10;
    /**
     * The twelve spinFrame setters bind allocations for angles 0 to 330, in 30-degree steps, to
     * globals 9 through 20. The field keeps a Java reference to the bound allocation.
     */
    public synchronized void setSpinFrame30(Allocation v) {
        setVar(mExportVarIdx_spinFrame30, v);
        spinFrame30 = v;
    }

    private final static int mExportVarIdx_spinFrame60 = 11;
    public synchronized void setSpinFrame60(Allocation v) {
        setVar(mExportVarIdx_spinFrame60, v);
        spinFrame60 = v;
    }

    private final static int mExportVarIdx_spinFrame90 = 12;
    public synchronized void setSpinFrame90(Allocation v) {
        setVar(mExportVarIdx_spinFrame90, v);
        spinFrame90 = v;
    }

    private final static int mExportVarIdx_spinFrame120 = 13;
    public synchronized void setSpinFrame120(Allocation v) {
        setVar(mExportVarIdx_spinFrame120, v);
        spinFrame120 = v;
    }

    private final static int mExportVarIdx_spinFrame150 = 14;
    public synchronized void setSpinFrame150(Allocation v) {
        setVar(mExportVarIdx_spinFrame150, v);
        spinFrame150 = v;
    }

    private final static int mExportVarIdx_spinFrame180 = 15;
    public synchronized void setSpinFrame180(Allocation v) {
        setVar(mExportVarIdx_spinFrame180, v);
        spinFrame180 = v;
    }

    private final static int mExportVarIdx_spinFrame210 = 16;
    public synchronized void setSpinFrame210(Allocation v) {
        setVar(mExportVarIdx_spinFrame210, v);
        spinFrame210 = v;
    }

    private final static int mExportVarIdx_spinFrame240 = 17;
    public synchronized void setSpinFrame240(Allocation v) {
        setVar(mExportVarIdx_spinFrame240, v);
        spinFrame240 = v;
    }

    private final static int mExportVarIdx_spinFrame270 = 18;
    public synchronized void setSpinFrame270(Allocation v) {
        setVar(mExportVarIdx_spinFrame270, v);
        spinFrame270 = v;
    }

    private final static int mExportVarIdx_spinFrame300 = 19;
    public synchronized void setSpinFrame300(Allocation v) {
        setVar(mExportVarIdx_spinFrame300, v);
        spinFrame300 = v;
    }

    private final static int mExportVarIdx_spinFrame330 = 20;
    public synchronized void setSpinFrame330(Allocation v) {
        setVar(mExportVarIdx_spinFrame330, v);
        spinFrame330 = v;
    }

    private final static int mExportVarIdx_cellStyleA = 7;
    /**
     * The same 100-entry rule as for the cell frames applies. Each long must also fit in an unsigned
     * 32-bit value.
     */
    public synchronized void setCellStyleA(long[] v) {
        cellStyleA = v;
        FieldPacker fp = new FieldPacker(400);
        int i = 0;
        for (; i < 100; i++) {
            fp.addU32(v[i]);
        }
        int[] s = new int[1];
        s[0] = 100;
        setVar(mExportVarIdx_cellStyleA, fp, __U32, s);
    }

    private final static int mExportVarIdx_cellStyleB = 8;
    /**
     * Uses the same 100-entry unsigned packing as setCellStyleA and sends it to global 8.
     */
    public synchronized void setCellStyleB(long[] v) {
        cellStyleB = v;
        FieldPacker fp = new FieldPacker(400);
        int i = 0;
        for (; i < 100; i++) {
            fp.addU32(v[i]);
        }
        int[] s = new int[1];
        s[0] = 100;
        setVar(mExportVarIdx_cellStyleB, fp, __U32, s);
    }

    private final static int mExportVarIdx_frameHeight = 6;
    public synchronized void setFrameHeight(long v) {
        if(packer != null){
            packer.reset();
        }else{
            packer = new FieldPacker(4);
        }
        packer.addU32(v);
        setVar(mExportVarIdx_frameHeight, packer);
        frameHeight = v;
    }

    private final static int mExportVarIdx_emptyStyleB = 4;
    public synchronized void setEmptyStyleB(long v) {
        if(packer != null){
            packer.reset();
        }else{
            packer = new FieldPacker(4);
        }
        packer.addU32(v);
        setVar(mExportVarIdx_emptyStyleB, packer);
        emptyStyleB = v;
    }

    private final static int mExportVarIdx_emptyStyleA = 3;
    public synchronized void setEmptyStyleA(long v) {
        if(packer != null){
            packer.reset();
        }else{
            packer = new FieldPacker(4);
        }
        packer.addU32(v);
        setVar(mExportVarIdx_emptyStyleA, packer);
        emptyStyleA = v;
    }

    private final static int mExportVarIdx_offset = 2;
    public synchronized void setOffset(long v) {
        if(packer != null){
            packer.reset();
        }else{
            packer = new FieldPacker(4);
        }
        packer.addU32(v);
        setVar(mExportVarIdx_offset, packer);
        offset = v;
    }

    private final static int mExportVarIdx_scale = 1;
    public synchronized void setScale(long v) {
        if(packer != null){
            packer.reset();
        }else{
            packer = new FieldPacker(4);
        }
        packer.addU32(v);
        setVar(mExportVarIdx_scale, packer);
        scale = v;
    }

    private final static int mExportVarIdx_spinFrame0 = 9;
    public synchronized void setSpinFrame0(Allocation v) {
        setVar(mExportVarIdx_spinFrame0, v);
        spinFrame0 = v;
    }

    private final static int mExportForEachIdx_root = 1;
    /**
     * Runs the root kernel over the whole of ain with no launch options.
     */
    public void runFilter(Allocation ain, Allocation aout) {
        runFilterWithOptions(ain, aout, null);
    }
    /**
     * Checks run in order: the element type of ain, then the element type of aout, then matching
     * shapes. The first failure throws RSRuntimeException and nothing is launched.
     */
    public void runFilterWithOptions(Allocation ain, Allocation aout, Script.LaunchOptions sc) {
        // check ain
        if (!ain.getType().getElement().isCompatible(__U8_4)) {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        }
        // check aout
        if (!aout.getType().getElement().isCompatible(__U8_4)) {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        }
        // Verify dimensions
        Type tIn = ain.getType();
        Type tOut = aout.getType();
        // Input and output must match in count, in each of X, Y and Z, and in the face and mipmap
        // flags, because forEach writes one output cell for each input cell. A 640x480 input with
        // a 480x640 output throws here.
        if ((tIn.getCount() != tOut.getCount()) ||
                (tIn.getX() != tOut.getX()) ||
                (tIn.getY() != tOut.getY()) ||
                (tIn.getZ() != tOut.getZ()) ||
                (tIn.hasFaces() != tOut.hasFaces()) ||
                (tIn.hasMipmaps() != tOut.hasMipmaps())) {
            throw new RSRuntimeException("Dimension mismatch between parameters ain and aout!");
        }

        // Index 1 is the root kernel and usrData is null. sc may be null, in which case the launch
        // covers the whole allocation.
        forEach(mExportForEachIdx_root, ain, aout, null, sc);
    }

}
