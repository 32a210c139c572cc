/*
 * Builds a small pack file beside the test classes and reads it back through GameEngine's loaders.
 * writePack lays out a header, an offset table and the blocks, and lzma makes blocks headed by a
 * 0x7F byte, with or without the true size declared. The first test reads an object block, two
 * LZMA blocks and a string block, and the second checks the shipped cosine table against Math.cos.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.LZMAOutputStream;

/**
 * Reads a pack written here through GameEngine's own loaders.
 */
public class PackReaderTest {

    /**
     * A declaredSize of -1 writes an LZMA stream whose header carries no size.
     */
    private static byte[] lzma(byte[] data, long declaredSize) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x7F);
        LZMAOutputStream lzma = new LZMAOutputStream(out, new LZMA2Options(), declaredSize);
        lzma.write(data);
        lzma.finish();
        return out.toByteArray();
    }

    /**
     * Low byte first; write keeps only the low eight bits, so 26 over four bytes gives 26, 0, 0,
     * 0.
     */
    private static void writeLe(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            out.write(value >> (i << 3));
        }
    }

    /**
     * One segment: block count, segment count, first block 0, offsets from byte 0, blocks.
     */
    static void writePack(String name, byte[][] blocks) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeLe(out, blocks.length, 2);
        writeLe(out, 1, 2);
        writeLe(out, 0, 2);
        // Offsets count from the start of the file: the 6-byte header, then one 4-byte offset per
        // block plus a closing one where the last block ends; with four blocks the first block
        // starts at 6 + 4 * 5 = 26.
        int offset = 6 + 4 * (blocks.length + 1);
        for (byte[] block : blocks) {
            writeLe(out, offset, 4);
            offset += block.length;
        }
        writeLe(out, offset, 4);
        for (byte[] block : blocks) {
            out.write(block);
        }
        // Written to the root of the test classpath so that the resource path "/testpack" finds
        // it.
        File dir = new File(PackReaderTest.class.getResource("/").toURI());
        try (FileOutputStream file = new FileOutputStream(new File(dir, name))) {
            file.write(out.toByteArray());
        }
    }

    @Test
    public void readsStoredLzmaAndStringBlocks() throws Exception {
        byte[] text = "a block packed with LZMA, a block packed with LZMA".getBytes("UTF-8");
        byte[] strings = {0, 2, 0, 0, 0, 4, 0, 0, 0, 9, 0, 0, 0, 'R', 'a', 'c', 'e', 'c', 'a', 'f', (byte) 0xC3, (byte) 0xA9};
        writePack("testpack", new byte[][] {
                {0, 0x12, 3, 1, 0, 2, 0, 44, 1},
                lzma(text, text.length),
                strings,
                lzma(text, -1)});

        GameEngine.loadResource("/testpack");
        assertArrayEquals(new int[] {1, 2, 300}, (int[]) GameEngine.readObject(0));
        assertArrayEquals(text, GameEngine.loadBytes(1));
        // Going back to block 0 reopens the pack.
        assertArrayEquals(new int[] {1, 2, 300}, (int[]) GameEngine.readObject(0));
        // Without the real size in its header the block cannot be unpacked.
        assertNull(GameEngine.loadBytes(3));

        GameEngine.loadChunk("/testpack", 2);
        assertEquals("Race", GameEngine.getStringAt(0));
        assertEquals("caf\u00e9", GameEngine.getStringAt(1));
    }

    @Test
    public void shippedCosineTableGivesCosineInEveryQuadrant() {
        // Angles run from a negative turn to two turns in steps of 37, and each may be off by one
        // from 4096 times the cosine.
        GameEngine.loadCosineTable("/1", 0, 0);
        for (int angle = -2048; angle <= 4096; angle += 37) {
            int expected = (int) Math.round(4096 * Math.cos(2 * Math.PI * angle / 2048));
            assertEquals("angle " + angle, expected, GameEngine.cos(angle), 1);
        }
    }
}
