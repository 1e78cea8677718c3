/*
 * The "wealth" kernel that WealthScript binds: falling sprites drawn over the camera frame.
 *
 * The frame is cut into a grid of intensity x threshold cells, row by row, each six sprites wide.
 * For each cell the Java side hands over, on every tick, a column and a row of 0 to 5 inside the
 * cell (curveRed, curveGreen; gamma and saturation hold the mark 6 of an empty cell), the sprite
 * picture 0 to 11 (lutLow, each picture turned 30 degrees further) and an accessory value 0 to 4
 * (lutHigh), which turns the sprite that many pictures further. Each occupied cell gets its sprite
 * blended over the frame with the given strength; every other pixel keeps the frame's colour.
 *
 * Exported globals take the slots in the order below, which must match WealthScript's
 * mExportVarIdx_* numbers; the kernel is forEach slot 1, slot 0 being the reserved root slot.
 */
#pragma version(1)
#pragma rs java_package_name(com.camera.samuel.wealth)
#pragma rs_fp_relaxed

bool enabled = true;          // 0: never set by the Java side
uint32_t scale;               // 1: pitch of the six sprite columns and rows in a cell, in pixels
uint32_t offset;              // 2: pitch of a cell's sprite positions, in pixels
uint32_t gamma;               // 3: the empty mark of curveRed
uint32_t saturation;          // 4: the empty mark of curveGreen
uint32_t hueShift;            // 5: frame width
uint32_t exposure;            // 6: frame height
uint32_t curveRed[100];       // 7: column of the sprite in each cell
uint32_t curveGreen[100];     // 8: row of the sprite in each cell
rs_allocation inputLut;       // 9 to 20: the twelve sprite pictures
rs_allocation secondLut;
rs_allocation thirdLut;
rs_allocation fourthLut;
rs_allocation fifthLut;
rs_allocation sixthLut;
rs_allocation seventhLut;
rs_allocation eighthLut;
rs_allocation ninthLut;
rs_allocation tenthLut;
rs_allocation eleventhLut;
rs_allocation twelfthLut;
uint32_t width;               // 21: sprite width on the frame
uint32_t height;              // 22: sprite height on the frame
float strength;               // 23: sprite opacity
int32_t lutLow[100];          // 24: sprite picture of each cell
int32_t lutHigh[100];         // 25: accessory of each cell
int32_t intensity;            // 26: cells across
int32_t threshold;            // 27: cells down

static rs_allocation picture(int32_t index) {
    switch (index % 12) {
        case 0: return inputLut;
        case 1: return secondLut;
        case 2: return thirdLut;
        case 3: return fourthLut;
        case 4: return fifthLut;
        case 5: return sixthLut;
        case 6: return seventhLut;
        case 7: return eighthLut;
        case 8: return ninthLut;
        case 9: return tenthLut;
        case 10: return eleventhLut;
        default: return twelfthLut;
    }
}

uchar4 RS_KERNEL filter(uchar4 in, uint32_t x, uint32_t y) {
    if (!enabled || scale == 0 || x >= hueShift || y >= exposure) {
        return in;
    }
    uint32_t cellSide = scale * 6;
    int32_t col = x / cellSide;
    int32_t row = y / cellSide;
    if (col >= intensity || row >= threshold) {
        return in;
    }
    int32_t cell = row * intensity + col;
    if (cell >= 100 || curveRed[cell] == gamma || curveGreen[cell] == saturation) {
        return in;
    }
    uint32_t left = col * cellSide + curveRed[cell] * offset;
    uint32_t top = row * cellSide + curveGreen[cell] * offset;
    if (x < left || y < top || x >= left + width || y >= top + height) {
        return in;
    }
    rs_allocation sprite = picture(lutLow[cell] + lutHigh[cell]);
    uint32_t spriteX = (x - left) * rsAllocationGetDimX(sprite) / width;
    uint32_t spriteY = (y - top) * rsAllocationGetDimY(sprite) / height;
    float4 pixel = rsUnpackColor8888(rsGetElementAt_uchar4(sprite, spriteX, spriteY));
    float4 frame = rsUnpackColor8888(in);
    float alpha = pixel.a * strength;
    float4 out = frame * (1.0f - alpha) + pixel * alpha;
    out.a = frame.a;
    return rsPackColorTo8888(out);
}
