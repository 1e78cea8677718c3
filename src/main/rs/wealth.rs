/*
 * The "wealth" kernel that WealthScript binds: falling sprites drawn over the camera frame.
 *
 * The frame is cut into a grid of gridColumns x gridRows cells, row by row, each six sprites wide.
 * For each cell the Java side hands over, on every tick, a column and a row of 0 to 5 inside the
 * cell (cellStyleA, cellStyleB; emptyStyleA and emptyStyleB hold the mark 6 of an empty cell), the
 * sprite picture 0 to 11 (cellFrames, each picture turned 30 degrees further) and an accessory
 * value 0 to 4 (cellAccessories), which turns the sprite that many pictures further. Each occupied
 * cell gets its sprite blended over the frame with the given strength; every other pixel keeps the
 * frame's colour.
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
uint32_t emptyStyleA;         // 3: the empty mark of cellStyleA
uint32_t emptyStyleB;         // 4: the empty mark of cellStyleB
uint32_t frameWidth;          // 5
uint32_t frameHeight;         // 6
uint32_t cellStyleA[100];     // 7: column of the sprite in each cell
uint32_t cellStyleB[100];     // 8: row of the sprite in each cell
rs_allocation spinFrame0;     // 9 to 20: the twelve sprite pictures
rs_allocation spinFrame30;
rs_allocation spinFrame60;
rs_allocation spinFrame90;
rs_allocation spinFrame120;
rs_allocation spinFrame150;
rs_allocation spinFrame180;
rs_allocation spinFrame210;
rs_allocation spinFrame240;
rs_allocation spinFrame270;
rs_allocation spinFrame300;
rs_allocation spinFrame330;
uint32_t spriteWidth;         // 21: sprite width on the frame
uint32_t spriteHeight;        // 22: sprite height on the frame
float strength;               // 23: sprite opacity
int32_t cellFrames[100];      // 24: sprite picture of each cell
int32_t cellAccessories[100]; // 25: accessory of each cell
int32_t gridColumns;          // 26
int32_t gridRows;             // 27

static rs_allocation picture(int32_t index) {
    switch (index % 12) {
        case 0: return spinFrame0;
        case 1: return spinFrame30;
        case 2: return spinFrame60;
        case 3: return spinFrame90;
        case 4: return spinFrame120;
        case 5: return spinFrame150;
        case 6: return spinFrame180;
        case 7: return spinFrame210;
        case 8: return spinFrame240;
        case 9: return spinFrame270;
        case 10: return spinFrame300;
        default: return spinFrame330;
    }
}

uchar4 RS_KERNEL filter(uchar4 in, uint32_t x, uint32_t y) {
    if (!enabled || scale == 0 || x >= frameWidth || y >= frameHeight) {
        return in;
    }
    uint32_t cellSide = scale * 6;
    int32_t col = x / cellSide;
    int32_t row = y / cellSide;
    if (col >= gridColumns || row >= gridRows) {
        return in;
    }
    int32_t cell = row * gridColumns + col;
    if (cell >= 100 || cellStyleA[cell] == emptyStyleA || cellStyleB[cell] == emptyStyleB) {
        return in;
    }
    uint32_t left = col * cellSide + cellStyleA[cell] * offset;
    uint32_t top = row * cellSide + cellStyleB[cell] * offset;
    if (x < left || y < top || x >= left + spriteWidth || y >= top + spriteHeight) {
        return in;
    }
    rs_allocation sprite = picture(cellFrames[cell] + cellAccessories[cell]);
    uint32_t spriteX = (x - left) * rsAllocationGetDimX(sprite) / spriteWidth;
    uint32_t spriteY = (y - top) * rsAllocationGetDimY(sprite) / spriteHeight;
    float4 pixel = rsUnpackColor8888(rsGetElementAt_uchar4(sprite, spriteX, spriteY));
    float4 frame = rsUnpackColor8888(in);
    float alpha = pixel.a * strength;
    float4 out = frame * (1.0f - alpha) + pixel * alpha;
    out.a = frame.a;
    return rsPackColorTo8888(out);
}
