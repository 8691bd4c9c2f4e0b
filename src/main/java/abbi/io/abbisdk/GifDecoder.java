/*
 * Decodes a GIF byte stream into per-frame metadata and renders frames on demand into one reusable
 * ARGB bitmap. readStream or readBytes resets state and parses the header and logical screen
 * descriptor, which sizes the shared pixel buffers and bitmaps. It then scans the blocks and
 * records each image's position, geometry, disposal, delay and colors in a GifFrame without
 * keeping its pixels. getNextFrame renders the frame at frameIndex by re-running LZW from the
 * recorded offset and compositing onto the previous output, so advanceFrame must be called first,
 * since frameIndex starts at -1. Errors set status instead of throwing.
 */
package abbi.io.abbisdk;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;

public class GifDecoder {

    /**
     * Decode result: 0 ok, 1 read error, 2 bad format; any nonzero value stops block parsing.
     */
    protected int status;
    protected int width;
    protected int height;
    /**
     * Index of the frame that getNextFrame renders; it is -1 after a reset until advanceFrame
     * moves it to 0.
     */
    private int frameIndex;

    private boolean hasGlobalColorTable;

    private int frameCount;

    private int globalColorTableSize;

    private int[] globalColorTable;
    /**
     * Color table used for the current render, either the frame's local table or the global one;
     * its transparent slot is zeroed only while rendering.
     */
    private int[] activeColorTable;

    private int bgIndex;
    private int bgColor;
    private int pixelAspect;

    private boolean hasLocalColorTable;

    private int localColorTableSize;

    /**
     * The whole GIF held in memory and read little-endian; its position is the parse cursor, and
     * rendering later seeks back into it.
     */
    private ByteBuffer rawData;

    /**
     * LZW dictionary: each code maps to a prefix code and a last byte, and pixelStack unwinds a
     * code's string in reverse; all are sized for the 4096-code limit.
     */
    private short prefix[];
    private byte suffix[];
    private byte[] pixelStack;
    /**
     * Screen-sized work buffers: mainPixels receives decoded color indexes, mainScratch the
     * composed ARGB output, and savedPixels a copy of the prior output.
     */
    private byte[] mainPixels;
    private int[] mainScratch;
    private int[] savedPixels;

    private GifFrame currentFrame;

    /**
     * restoreBitmap keeps the output from before the latest render for restore disposal;
     * frameBitmap is the output returned to callers.
     */
    private Bitmap restoreBitmap;
    private Bitmap frameBitmap;

    private static final int STATUS_OK = 0;
    private static final int STATUS_READ_ERROR = 1;
    private static final int STATUS_BAD_FORMAT = 2;

    private static final int MaxStackSize = 4096;

    /**
     * Disposal codes as stored in GifFrame; a 0 read from the file is stored as 1.
     */
    private static final int DISPOSAL_NONE = 1;
    private static final int DISPOSAL_BACKGROUND = 2;
    private static final int DISPOSAL_RESTORE = 3;

    /**
     * Repeat count from the application extension; it stays 1 when none is present.
     */
    private int loopCount = 1;

    /**
     * Holds the last data sub-block read, up to 255 bytes, with blockSize as its length.
     */
    private byte[] block = new byte[256];
    private int blockSize = 0;

    private ArrayList<GifFrame> frames;

    public GifDecoder() {
        frames = new ArrayList<GifFrame>();
    }

    private int readShort() {
        int result = 0;
        if (rawData != null) {
            result = rawData.getShort() & 0xFFFF;
        }
        return result;
    }

    private void skipSubBlocks() {
        do {
            readSubBlock();
        } while ((blockSize > 0) && !hasError());
    }

    /**
     * Returns -1 for an index outside 0 to frameCount-1.
     */
    public int getDelay(int n) {
        int delay = -1;
        if ((n >= 0) && (n < frameCount)) {
            delay = frames.get(n).delayMs;
        }
        return delay;
    }

    /**
     * Copies the whole stream into memory, pre-sizing the buffer to contentLength plus 4096 bytes
     * (just 4096 when the length is zero or negative), then parses it with readBytes. The stream
     * is closed whether or not reading succeeded.
     */
    public int readStream(InputStream is, int contentLength) {
        if (is != null) {
            try {
                int capacity = (contentLength > 0) ? (contentLength + 4096) : 4096;

                ByteArrayOutputStream bytesBuffer = new ByteArrayOutputStream(capacity);

                byte[] data = new byte[16384];
                int nRead;

                while ((nRead = is.read(data, 0, data.length)) != -1) {
                    bytesBuffer.write(data, 0, nRead);
                }

                bytesBuffer.flush();
                readBytes(bytesBuffer.toByteArray());

            } catch (Exception ignored) {

            }
        } else {
            this.status = STATUS_BAD_FORMAT;
        }

        if (is != null) {
            try {
                is.close();
            } catch (Exception ignored) {
            }
        }

        return status;
    }

    public int readBytes(byte[] data) {
        resetDecoder();
        if (data != null) {
            rawData = ByteBuffer.wrap(data);
            ((Buffer) rawData).rewind();
            // Multi-byte GIF fields are little-endian, and readShort relies on this order being
            // set before parsing starts.
            rawData.order(ByteOrder.LITTLE_ENDIAN);
            readHeader();
            if (!hasError()) {
                readContents();
                if (frameCount < 0) {
                    status = STATUS_READ_ERROR;
                }
            }
        } else {
            status = STATUS_BAD_FORMAT;
        }
        return status;
    }

    public void advanceFrame() {
        if (frameCount <= 0) {
            return;
        }
        // Wraps around: with 3 frames the index cycles 0, 1, 2, 0, and the first call after a load
        // moves it from -1 to 0.
        frameIndex = (frameIndex + 1) % frameCount;
    }

    // LZW-decodes the image data of a frame into color table indexes
    protected void decodeFrameData(GifFrame frame, byte[] pixels) {
        int nullCode = -1;

        int npix;

        // With a frame, seeks to its stored image data so it can be decoded again at render time;
        // with null, decodes at the current position, which readImage uses only to step past the
        // data.
        if (frame != null && this.rawData != null) {
            ((Buffer) this.rawData).position(frame.bufferOffset);
        }

        // A null frame decodes a full screen's worth of pixels; otherwise only the frame rectangle
        // is decoded.
        if (frame == null) {
            npix = (width * height);
        } else {
            npix = (frame.frameWidth * frame.frameHeight);
        }

        // A missing or short buffer is replaced by a new local array of npix bytes.
        if ((pixels == null) || (pixels.length < npix)) {
            pixels = new byte[npix];
        }

        if (prefix == null) {
            prefix = new short[MaxStackSize];
        }
        if (suffix == null) {
            suffix = new byte[MaxStackSize];
        }
        if (pixelStack == null) {
            pixelStack = new byte[MaxStackSize + 1];
        }

        // The first byte is the minimum code size; for example, 8 gives clear code 256, end code
        // 257, first free code 258 and initial codes 9 bits wide.
        int dataSize = readByte();

        int clearCode = (1 << dataSize);
        int endOfInformationCode = clearCode + 1;
        int availableCode = clearCode + 2;

        int oldCode = nullCode;

        int codeSize = dataSize + 1;

        int codeMask = (1 << codeSize) - 1;
        int sizeOfDataNextCode = 0;

        // Codes below the clear code stand for single bytes of their own value.
        for (int code = 0; code < clearCode; code++) {
            prefix[code] = 0;
            suffix[code] = (byte) code;
        }

        int bits = 0;
        int position = 0;
        int stackPointerNextcode;

        int pi = 0;
        int top = 0;
        int first = 0;

        int code;

        for (code = 0; code < npix; ) {
            // A new code is read only when the output stack is empty; otherwise the loop just pops
            // one stacked pixel per pass.
            if (top == 0) {
                // Feeds whole bytes into the bit accumulator and fetches the next sub-block when
                // the current one is used up; a zero-length or failed block ends decoding.
                if (pi < codeSize) {
                    if (sizeOfDataNextCode == 0) {
                        sizeOfDataNextCode = readSubBlock();
                        if (sizeOfDataNextCode <= 0) {
                            break;
                        }
                        position = 0;
                    }

                    bits += (((int) block[position]) & 0xff) << pi;
                    pi += 8;
                    position++;

                    sizeOfDataNextCode--;
                    continue;
                }

                // Takes the low codeSize bits as the next code, for example with mask 511 when
                // codeSize is 9.
                int inCode = bits & codeMask;
                bits >>= codeSize;
                pi -= codeSize;

                // Stops on the end code or on a code beyond the next free slot, because such a
                // code cannot be expanded.
                if (inCode > availableCode || inCode == endOfInformationCode) {
                    break;
                }
                // A clear code resets the code size and dictionary without emitting a pixel.
                if (inCode == clearCode) {
                    codeSize = dataSize + 1;
                    codeMask = (1 << codeSize) - 1;
                    availableCode = clearCode + 2;
                    oldCode = nullCode;
                    continue;
                }
                // The first code after a clear is a literal: it is emitted and remembered as both
                // the previous code and the first byte.
                if (oldCode == nullCode) {
                    this.pixelStack[top] = suffix[inCode];
                    oldCode = inCode;
                    first = oldCode;
                    top++;
                    continue;
                }

                stackPointerNextcode = inCode;

                // For a code not yet defined, its string is the previous string plus that string's
                // first byte, so the first byte is pushed and the previous code is unwound.
                if (inCode == availableCode) {
                    this.pixelStack[top] = (byte) first;
                    top++;
                    stackPointerNextcode = oldCode;
                }
                // Unwinds the string from its last byte back to a root code, pushing bytes in
                // reverse so the pops come out in order.
                while (stackPointerNextcode > clearCode) {
                    this.pixelStack[top] = suffix[stackPointerNextcode];
                    top++;
                    stackPointerNextcode = prefix[stackPointerNextcode];
                }

                first = ((int) suffix[stackPointerNextcode]) & 0xff;

                // A full 4096-entry table stops decoding instead of adding another entry.
                if (availableCode >= MaxStackSize) {
                    break;
                }

                this.pixelStack[top] = (byte) first;
                top++;

                // The new entry is the previous string plus the first byte of the current string.
                prefix[availableCode] = (short) oldCode;
                suffix[availableCode] = (byte) first;
                availableCode++;

                // Widens codes when the next free code reaches a power of two: for example, 512
                // with 9-bit codes moves to 10 bits and mask 1023. Growth stops at 12 bits.
                if (((availableCode & codeMask) == 0) && (availableCode < 4096)) {
                    codeSize++;
                    codeMask += availableCode;
                }

                oldCode = inCode;
            }
            // Pops one pixel per iteration, and code counts the pixels emitted so far.
            top--;
            pixels[code++] = pixelStack[top];
        }

        // Pixels left undecoded after an early stop are set to index 0.
        for ( ; code < npix; code++) {
            pixels[code] = 0;
        }
    }

    public int getFrameCount() {
        return frameCount;
    }

    protected void renderFrame(int frameIndex) {
        GifFrame frame = frames.get(frameIndex);

        GifFrame previousFrame = null;

        int frameIndexPrevious = frameIndex - 1;

        if (frameIndexPrevious >= 0) {
            previousFrame = frames.get(frameIndexPrevious);
        }

        // Composition starts from the previous frame's disposal. The first frame starts from a
        // cleared buffer, NONE keeps the last output, BACKGROUND clears the previous frame's
        // rectangle, and RESTORE reloads the output from before the previous render.
        int[] pixels = mainScratch;

        if (previousFrame == null && pixels != null) {
            Arrays.fill(pixels, 0);
        }

        if (previousFrame != null && previousFrame.disposalMethod > 0) {
            if (previousFrame.disposalMethod == DISPOSAL_NONE) {
                if (frameBitmap != null) {
                    frameBitmap.getPixels(pixels, 0, width, 0, 0, width, height);
                }
            }
            if (previousFrame.disposalMethod == DISPOSAL_BACKGROUND) {
                // The cleared area is transparent when the current frame has transparency and the
                // background color otherwise; rows below the screen are skipped.
                int color = 0;
                if (!frame.hasTransparency) {
                    color = bgColor;
                }
                for (int i = 0; i < previousFrame.frameHeight; i++) {
                    int row = previousFrame.frameY + i;
                    if (row >= height) {
                        break;
                    }
                    int n1 = row * width + previousFrame.frameX;
                    int n2 = n1 + previousFrame.frameWidth;
                    // Clamps the rectangle at the right edge so it does not spill into the next
                    // row.
                    int rowEnd = (row + 1) * width;
                    if (n2 > rowEnd) {
                        n2 = rowEnd;
                    }
                    for (int k = n1; k < n2; k++) {
                        if(pixels != null) pixels[k] = color;
                    }
                }
            }
            if (previousFrame.disposalMethod == DISPOSAL_RESTORE) {
                if (restoreBitmap != null) {
                    restoreBitmap.getPixels(pixels, 0, width, 0, 0, width, height);
                }
            }
        }

        // Re-decodes this frame's color indexes from its recorded offset into mainPixels.
        decodeFrameData(frame, mainPixels);

        int pass = 1;
        int inc = 8;
        int iline = 0;

        // Interlaced frames store rows in four passes: every 8th row from 0, every 8th from 4,
        // every 4th from 2, then every 2nd from 1. For example, height 10 yields rows 0, 8, 4, 2,
        // 6, 1, 3, 5, 7, 9.
        for (int i = 0; i < frame.frameHeight; i++) {
            int line = i;
            if (frame.interlaced) {
                if (iline >= frame.frameHeight) {
                    pass++;
                    switch (pass) {
                        case 2:
                            iline = 4;
                            break;
                        case 3:
                            iline = 2;
                            inc = 4;
                            break;
                        case 4:
                            iline = 1;
                            inc = 2;
                            break;

                        default:
                            break;
                    }
                }
                line = iline;
                iline += inc;
            }
            line += frame.frameY;
            if (line < height) {
                int k = line * width;
                int dx = k + frame.frameX;
                int dlim = dx + frame.frameWidth;
                // Clips the row at the screen's right edge.
                if ((k + width) < dlim) {
                    dlim = k + width;
                }
                int sx = i * frame.frameWidth;
                int index = 0;
                while (dx < dlim) {
                    if (mainPixels != null) {
                        index = ((int) mainPixels[sx++]) & 0xff;
                    }
                    if (activeColorTable != null) {
                        int c = activeColorTable[index];
                        // Color 0 marks transparency, as set in getNextFrame, so those pixels keep
                        // the color already composed underneath.
                        if (c != 0) {
                            if (pixels != null) {
                                pixels[dx] = c;
                            }
                        }
                        dx++;
                    }
                }
            }
        }

        // The output from before this render goes into restoreBitmap for a later restore disposal,
        // and then the new composition becomes frameBitmap.
        if (frameBitmap != null) {
            frameBitmap.getPixels(savedPixels, 0, width, 0, 0, width, height);
        }
        if (restoreBitmap != null) {
            restoreBitmap.setPixels(savedPixels, 0, width, 0, 0, width, height);
        }
        if (frameBitmap != null) {
            frameBitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        }
    }

    public int getLoopCount() {
        return loopCount;
    }

    /**
     * Reads ncolors RGB triplets into an opaque ARGB table that always has 256 entries, so any
     * byte index is in range and unused slots stay 0; for example, bytes 255, 128, 0 become
     * 0xFFFF8000. If the bytes run out it returns null and sets a read error.
     */
    protected int[] readColorTable(int ncolors) {
        byte[] colorTable;
        int[] result = null;
        colorTable = new byte[ncolors * 3];
        try {
            if (rawData != null) {
                rawData.get(colorTable);

                result = new int[256];

                int k = 0;

                for (int i = 0; i < ncolors; i++) {
                    int red = ((int) colorTable[k++]) & 0xff;
                    int green = ((int) colorTable[k++]) & 0xff;
                    int blue = ((int) colorTable[k++]) & 0xff;
                    result[i] = 0xff000000 | (red << 16) | (green << 8) | blue;
                }
            }
        } catch (Exception e) {
            status = STATUS_READ_ERROR;
        }
        return result;
    }

    public Bitmap getNextFrame() {
        // Returns null before advanceFrame has selected a frame, when there are no frames, or when
        // the bitmaps could not be allocated.
        if ((frameCount <= 0) || (frameIndex < 0) || (frameBitmap == null)) {
            return null;
        }

        GifFrame frame = frames.get(frameIndex);

        int savedColor = 0;

        // A frame without a local table uses the global one; with a local table, the background
        // becomes transparent if the background index equals the transparent index.
        if (frame.localColorTable == null) {
            activeColorTable = globalColorTable;
        } else {
            activeColorTable = frame.localColorTable;
            if (bgIndex == frame.transparentIndex) {
                bgColor = 0;
            }
        }

        // The transparent slot is set to 0 only for this render and restored afterwards, because
        // color tables are shared between frames.
        if (frame.hasTransparency && activeColorTable != null) {
            savedColor = activeColorTable[frame.transparentIndex];
            activeColorTable[frame.transparentIndex] = 0;
        }

        if (activeColorTable == null) {
            status = STATUS_READ_ERROR;
            return null;
        }

        renderFrame(frameIndex);

        if (frame.hasTransparency) {
            activeColorTable[frame.transparentIndex] = savedColor;
        }

        return frameBitmap;
    }

    protected boolean hasError() {
        return status != STATUS_OK;
    }

    protected void resetDecoder() {
        // Buffers and bitmaps are left as they are here; readLogicalScreenDescriptor allocates new
        // ones for each image.
        status = STATUS_OK;
        frameCount = 0;
        frameIndex = -1;
        globalColorTable = null;
        frames.clear();
    }

    /**
     * Reads one unsigned byte; past the end of the data it returns 0 and sets a read error.
     */
    protected int readByte() {
        int result = 0;
        try {
            if (rawData != null) {
                result = rawData.get() & 0xFF;
            }
        } catch (Exception e) {
            status = STATUS_READ_ERROR;
        }
        return result;
    }

    /**
     * Reads a length byte and then that many bytes into block, returning the count read, which is
     * 0 at a block terminator.
     */
    protected int readSubBlock() {
        int n = 0;

        blockSize = readByte();
        if (blockSize > 0) {
            try {
                while (n < blockSize) {
                    int count = blockSize - n;
                    if (rawData != null) {
                        rawData.get(block, n, count);
                        n += count;
                    }
                }
            } catch (Exception e) {
                status = STATUS_READ_ERROR;
            }
        }
        return n;
    }

    /**
     * Dispatches on each block's leading byte until the end marker or an error: extensions by
     * their label, image descriptors to readImage. An unknown leading byte sets a read error.
     */
    protected void readContents() {
        boolean done = false;
        while (!(done || hasError())) {
            int code = readByte();
            switch (code) {
                case 33:
                    code = readByte();

                    switch (code) {
                        case 249:
                            // This extension starts a new frame record that the following image
                            // fills in.
                            currentFrame = new GifFrame();
                            readGraphicControlExt();
                            break;

                        case 1:
                            skipSubBlocks();
                            break;

                        case 255:
                            readSubBlock();
                            // Only an application block whose first 11 bytes match the name below
                            // is parsed for a loop count; others are skipped.
                            StringBuilder app = new StringBuilder();
                            for (int i = 0; i < 11; i++) {
                                app.append((char) block[i]);
                            }
                            if (app.toString().equals("NETSCAPE2.0")) {
                                readNetscapeExt();
                            } else {
                                skipSubBlocks();
                            }
                            break;

                        default:
                            skipSubBlocks();
                    }
                    break;

                case 44:
                    readImage();
                    break;

                case 59:
                    done = true;
                    break;

                default:
                    status = STATUS_READ_ERROR;
            }
        }
    }

    protected void readHeader() {
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            id.append((char) readByte());
        }
        // Only the first three of the six signature bytes are checked.
        if (!id.toString().startsWith("GIF")) {
            status = STATUS_READ_ERROR;
            return;
        }
        readLogicalScreenDescriptor();
        if (hasGlobalColorTable && !hasError()) {
            globalColorTable = readColorTable(globalColorTableSize);
            // bgIndex indexes a 256-entry table, so any byte value is in range.
            if(globalColorTable != null) bgColor = globalColorTable[bgIndex];
        }
    }

    protected void readGraphicControlExt() {
        if (currentFrame == null) return;
        readByte();
        int packed = readByte();
        // Disposal comes from bits 2 to 4 of the packed byte; for example, 0x09 gives disposal 2
        // with transparency. A value of 0 is stored as 1.
        currentFrame.disposalMethod = (packed & 0x1c) >> 2;
        if (currentFrame.disposalMethod == 0) {
            currentFrame.disposalMethod = 1;
        }
        currentFrame.hasTransparency = (packed & 1) != 0;
        // The delay is stored in hundredths of a second, so a value of 5 becomes 50 ms.
        currentFrame.delayMs = readShort() * 10;
        currentFrame.transparentIndex = readByte();
        readByte();
    }

    protected void readImage() {
        // An image with no preceding control extension gets a frame with default fields, and its
        // disposal of 0 fails renderFrame's greater-than-zero check.
        if (currentFrame == null) currentFrame = new GifFrame();
        currentFrame.frameX = readShort();
        currentFrame.frameY = readShort();

        currentFrame.frameWidth = readShort();
        currentFrame.frameHeight = readShort();

        // Rejects frames whose area exceeds the screen, using long arithmetic so the product
        // cannot overflow.
        if ((long) currentFrame.frameWidth * currentFrame.frameHeight > (long) width * height) {
            status = STATUS_BAD_FORMAT;
            return;
        }

        int packed = readByte();

        hasLocalColorTable = (packed & 0x80) != 0;

        // Local table size is 2^(n+1) for the low three bits n; for example, n = 5 gives 64
        // colors.
        localColorTableSize = (int) Math.pow(2, (packed & 0x07) + 1);


        currentFrame.interlaced = (packed & 0x40) != 0;

        if (hasLocalColorTable) {
            currentFrame.localColorTable = readColorTable(localColorTableSize);
        } else {
            currentFrame.localColorTable = null;
        }

        // Records where the LZW data begins so renderFrame can seek back and decode it again.
        if (rawData != null) {
            currentFrame.bufferOffset = rawData.position();
        }

        // Decodes once only to move past the image data, then skips any remaining sub-blocks up to
        // the terminator.
        decodeFrameData(null, mainPixels);
        skipSubBlocks();

        if (hasError()) {
            return;
        }

        // Only images parsed without error are counted and kept.
        frameCount++;

        frames.add(currentFrame);
    }

    protected void readLogicalScreenDescriptor() {
        width = readShort();
        height = readShort();

        int packed = readByte();
        hasGlobalColorTable = (packed & 0x80) != 0;

        // 2 << n equals 2^(n+1); for example, low bits 7 give 256 colors.
        globalColorTableSize = 2 << (packed & 7);
        bgIndex = readByte();
        pixelAspect = readByte();

        long pixelCount = (long) width * height;
        // Requires a positive size whose width*height fits in an int before allocating three
        // buffers and two ARGB bitmaps of that size.
        if (width <= 0 || height <= 0 || pixelCount > Integer.MAX_VALUE) {
            status = STATUS_BAD_FORMAT;
            return;
        }

        try {
            mainPixels = new byte[width * height];
            mainScratch = new int[width * height];
            savedPixels = new int[width * height];
            this.restoreBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            this.frameBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError e) {
            mainPixels = null;
            mainScratch = null;
            savedPixels = null;
            this.restoreBitmap = null;
            this.frameBitmap = null;
            status = STATUS_READ_ERROR;
        }
    }

    protected void readNetscapeExt() {
        do {
            readSubBlock();
            // Sub-block id 1 carries a little-endian loop count; for example, bytes 0x05, 0x00
            // give 5.
            int app = (int) block[0];
            if (app == 1) {
                loopCount = (block[1] & 0xff) | ((block[2] & 0xff) << 8);
            }
        } while ((blockSize > 0) && !hasError());
    }

    /**
     * Metadata for one image. Its pixels are not kept and are decoded again from bufferOffset each
     * time the frame is rendered.
     */
    static class GifFrame {

        public int frameX;
        public int frameY;

        public int frameWidth;
        public int frameHeight;

        public boolean interlaced;
        public boolean hasTransparency;

        public int disposalMethod;

        public int transparentIndex;

        public int delayMs;

        public int bufferOffset;

        public int[] localColorTable;

        private GifFrame() {}
    }
}
