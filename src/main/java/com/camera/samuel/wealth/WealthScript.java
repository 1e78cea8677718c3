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

/**
 * Java binding for the RenderScript kernel "wealth". Each setter pushes a value into an exported
 * global of the script.
 */
public class WealthScript extends ScriptC {
    private static final String __rs_resource_name = "wealth";
    // Constructor
    public  WealthScript(RenderScript rs) {
        // The script is found by name in res/raw. If it is absent, getIdentifier returns 0.
        this(rs,
                rs.getApplicationContext().getResources(),
                rs.getApplicationContext().getResources().getIdentifier(
                        __rs_resource_name, "raw",
                        rs.getApplicationContext().getPackageName()));
    }

    public  WealthScript(RenderScript rs, Resources resources, int id) {
        super(rs, resources, id);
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
    private Allocation eighthLut;
    private long exposure;
    private Allocation eleventhLut;
    /**
     * A single 4-byte packer is shared by all the scalar u32 setters. Because they are
     * synchronized on this instance, they cannot reset it while another is still filling it.
     */
    private FieldPacker packer;
    private Allocation fifthLut;
    private Allocation fourthLut;
    private long gamma;
    private Allocation ninthLut;
    private long offset;
    private Allocation secondLut;
    private Allocation seventhLut;
    private long saturation;
    private Allocation sixthLut;
    private Allocation tenthLut;
    private Allocation thirdLut;
    private Allocation twelfthLut;
    private long[] curveRed;
    private long[] curveGreen;
    private Allocation inputLut;
    private int[] lutLow;
    private int[] lutHigh;
    private long width;
    private long height;
    private int intensity;
    private int threshold;
    private float strength;
    private long hueShift;
    private long scale;

    /**
     * Each export index must equal the slot the compiled script gives that global. A wrong index
     * writes to a different variable.
     */
    private final static int mExportVarIdx_width = 21;
    public synchronized void setWidth(long v) {
        if(packer != null){
            packer.reset();
        }else{
            packer = new FieldPacker(4);
        }
        // addU32 accepts only 0 to 4294967295 and throws outside that range.
        packer.addU32(v);
        setVar(mExportVarIdx_width, packer);
        // The Java copy is updated only after setVar succeeds, so a failed call keeps the old
        // value.
        width = v;
    }

    private final static int mExportVarIdx_height = 22;
    public synchronized void setHeight(long v) {
        if(packer != null){
            packer.reset();
        }else{
            packer = new FieldPacker(4);
        }
        packer.addU32(v);
        setVar(mExportVarIdx_height, packer);
        height = v;
    }

    private final static int mExportVarIdx_strength = 23;
    public synchronized void setStrength(float v) {
        setVar(mExportVarIdx_strength, v);
        strength = v;
    }

    private final static int mExportVarIdx_lutLow = 24;
    /**
     * Exactly the first 100 entries are sent as 100 ints, 400 bytes in all. A shorter array throws
     * after lutLow has already been replaced, and extra entries are ignored.
     */
    public synchronized void setLutLow(int[] v) {
        lutLow = v;
        FieldPacker fp = new FieldPacker(400);
        int i=0;
        for(;i<100;i++) {
            fp.addI32(v[i]);
        }
        // The dimension array tells setVar that the global is a one-dimensional array of 100
        // elements.
        int[] s = new int[1];
        s[0] = 100;
        setVar(mExportVarIdx_lutLow, fp, __I32, s);
    }

    private final static int mExportVarIdx_lutHigh = 25;
    public synchronized void setLutHigh(int[] v) {
        lutHigh = v;
        FieldPacker fp = new FieldPacker(400);
        int i=0;
        for(;i<100;i++) {
            fp.addI32(v[i]);
        }
        int[] s = new int[1];
        s[0] = 100;
        setVar(mExportVarIdx_lutHigh, fp, __I32, s);
    }

    private final static int mExportVarIdx_intensity = 26;
    public synchronized void setIntensity(int v) {
        setVar(mExportVarIdx_intensity, v);
        intensity = v;
    }

    private final static int mExportVarIdx_threshold = 27;
    public synchronized void setThreshold(int v) {
        setVar(mExportVarIdx_threshold, v);
        threshold = v;
    }

    private final static int mExportVarIdx_hueShift = 5;
    public synchronized void setHueShift(long v) {
        if(packer != null){
            packer.reset();
        }else{
            packer = new FieldPacker(4);
        }
        packer.addU32(v);
        setVar(mExportVarIdx_hueShift, packer);
        hueShift = v;
    }

    private final static int mExportVarIdx_secondLut = 10;
    public synchronized void setSecondLut(Allocation v) {
        setVar(mExportVarIdx_secondLut, v);
        secondLut = v;
    }

    private final static int mExportVarIdx_thirdLut = 11;
    public synchronized void setThirdLut(Allocation v) {
        setVar(mExportVarIdx_thirdLut, v);
        thirdLut = v;
    }

    private final static int mExportVarIdx_fourthLut = 12;
    public synchronized void setFourthLut(Allocation v) {
        setVar(mExportVarIdx_fourthLut, v);
        fourthLut = v;
    }

    private final static int mExportVarIdx_fifthLut = 13;
    public synchronized void setFifthLut(Allocation v) {
        setVar(mExportVarIdx_fifthLut, v);
        fifthLut = v;
    }

    private final static int mExportVarIdx_sixthLut = 14;
    public synchronized void setSixthLut(Allocation v) {
        setVar(mExportVarIdx_sixthLut, v);
        sixthLut = v;
    }

    private final static int mExportVarIdx_seventhLut = 15;
    public synchronized void setSeventhLut(Allocation v) {
        setVar(mExportVarIdx_seventhLut, v);
        seventhLut = v;
    }

    private final static int mExportVarIdx_eighthLut = 16;
    public synchronized void setEighthLut(Allocation v) {
        setVar(mExportVarIdx_eighthLut, v);
        eighthLut = v;
    }

    private final static int mExportVarIdx_ninthLut = 17;
    public synchronized void setNinthLut(Allocation v) {
        setVar(mExportVarIdx_ninthLut, v);
        ninthLut = v;
    }

    private final static int mExportVarIdx_tenthLut = 18;
    public synchronized void setTenthLut(Allocation v) {
        setVar(mExportVarIdx_tenthLut, v);
        tenthLut = v;
    }

    private final static int mExportVarIdx_eleventhLut = 19;
    public synchronized void setEleventhLut(Allocation v) {
        setVar(mExportVarIdx_eleventhLut, v);
        eleventhLut = v;
    }

    private final static int mExportVarIdx_twelfthLut = 20;
    public synchronized void setTwelfthLut(Allocation v) {
        setVar(mExportVarIdx_twelfthLut, v);
        twelfthLut = v;
    }

    private final static int mExportVarIdx_curveRed = 7;
    /**
     * The same 100-entry rule as for the LUTs applies. Each long must also fit in an unsigned
     * 32-bit value.
     */
    public synchronized void setCurveRed(long[] v) {
        curveRed = v;
        FieldPacker fp = new FieldPacker(400);
        int i = 0;
        for (; i < 100; i++) {
            fp.addU32(v[i]);
        }
        int[] s = new int[1];
        s[0] = 100;
        setVar(mExportVarIdx_curveRed, fp, __U32, s);
    }

    private final static int mExportVarIdx_curveGreen = 8;
    public synchronized void setCurveGreen(long[] v) {
        curveGreen = v;
        FieldPacker fp = new FieldPacker(400);
        int i = 0;
        for (; i < 100; i++) {
            fp.addU32(v[i]);
        }
        int[] s = new int[1];
        s[0] = 100;
        setVar(mExportVarIdx_curveGreen, fp, __U32, s);
    }

    private final static int mExportVarIdx_exposure = 6;
    public synchronized void setExposure(long v) {
        if(packer != null){
            packer.reset();
        }else{
            packer = new FieldPacker(4);
        }
        packer.addU32(v);
        setVar(mExportVarIdx_exposure, packer);
        exposure = v;
    }

    private final static int mExportVarIdx_saturation = 4;
    public synchronized void setSaturation(long v) {
        if(packer != null){
            packer.reset();
        }else{
            packer = new FieldPacker(4);
        }
        packer.addU32(v);
        setVar(mExportVarIdx_saturation, packer);
        saturation = v;
    }

    private final static int mExportVarIdx_gamma = 3;
    public synchronized void setGamma(long v) {
        if(packer != null){
            packer.reset();
        }else{
            packer = new FieldPacker(4);
        }
        packer.addU32(v);
        setVar(mExportVarIdx_gamma, packer);
        gamma = v;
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

    private final static int mExportVarIdx_inputLut = 9;
    public synchronized void setInputLut(Allocation v) {
        setVar(mExportVarIdx_inputLut, v);
        inputLut = v;
    }

    private final static int mExportForEachIdx_root = 1;
    public void runFilter(Allocation ain, Allocation aout) {
        runFilterWithOptions(ain, aout, null);
    }
    /**
     * Both allocations must hold RGBA bytes (U8_4) and have the same shape. A null sc runs over
     * the whole allocation.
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
        // The kernel reads and writes one cell per position, so every dimension must match,
        // including faces and mipmaps.
        if ((tIn.getCount() != tOut.getCount()) ||
                (tIn.getX() != tOut.getX()) ||
                (tIn.getY() != tOut.getY()) ||
                (tIn.getZ() != tOut.getZ()) ||
                (tIn.hasFaces() != tOut.hasFaces()) ||
                (tIn.hasMipmaps() != tOut.hasMipmaps())) {
            throw new RSRuntimeException("Dimension mismatch between parameters ain and aout!");
        }

        forEach(mExportForEachIdx_root, ain, aout, null, sc);
    }

}
