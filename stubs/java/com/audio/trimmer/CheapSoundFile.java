/*
 * Stand-in for the outside trimmer library (com.audio.trimmer), which no registry serves.
 * Written from RingCatNhac's calls: it reads the frames of an MPEG audio Layer III (MP3) file
 * and writes a run of whole frames to a new file.
 */
package com.audio.trimmer;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

public class CheapSoundFile {

    public interface ProgressListener {
        /**
         * fractionComplete runs from 0 to 1; returning false stops the reading.
         */
        boolean reportProgress(double fractionComplete);
    }

    private static final int[] BITRATES_V1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final int[] BITRATES_V2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
    private static final int[] RATES_V1 = {44100, 48000, 32000};

    private final File mInputFile;
    private int mSampleRate;
    private int mSamplesPerFrame;
    private int mNumFrames;
    private long[] mFrameOffsets = new long[1024];
    private int[] mFrameLens = new int[1024];

    private CheapSoundFile(File inputFile) {
        mInputFile = inputFile;
    }

    /**
     * Reads the file's frames. Returns null when the listener stops it; throws IOException when
     * the file holds no MP3 frame.
     */
    public static CheapSoundFile create(String fileName, ProgressListener progressListener) throws IOException {
        CheapSoundFile soundFile = new CheapSoundFile(new File(fileName));
        return soundFile.read(progressListener) ? soundFile : null;
    }

    public int getSampleRate() {
        return mSampleRate;
    }

    public int getSamplesPerFrame() {
        return mSamplesPerFrame;
    }

    public int getNumFrames() {
        return mNumFrames;
    }

    /**
     * Copies frames startFrame .. startFrame + numFrames - 1 (those that exist) to outputFile.
     */
    public void WriteFile(File outputFile, int startFrame, int numFrames) throws IOException {
        int first = Math.max(0, startFrame);
        int end = Math.min(mNumFrames, startFrame + numFrames);
        byte[] buffer = new byte[2048];
        try (RandomAccessFile in = new RandomAccessFile(mInputFile, "r");
             FileOutputStream out = new FileOutputStream(outputFile)) {
            for (int i = first; i < end; i++) {
                in.seek(mFrameOffsets[i]);
                in.readFully(buffer, 0, mFrameLens[i]);
                out.write(buffer, 0, mFrameLens[i]);
            }
        }
    }

    private boolean read(ProgressListener listener) throws IOException {
        long fileSize = mInputFile.length();
        byte[] frame = new byte[2048];
        long pos = 0;
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(mInputFile), 16384))) {
            // An ID3v2 tag: "ID3", version, flags, then a size of four 7-bit bytes.
            in.mark(10);
            if (fileSize >= 10) {
                in.readFully(frame, 0, 10);
                if (frame[0] == 'I' && frame[1] == 'D' && frame[2] == '3') {
                    long size = ((frame[6] & 0x7f) << 21) | ((frame[7] & 0x7f) << 14) | ((frame[8] & 0x7f) << 7) | (frame[9] & 0x7f);
                    if ((frame[5] & 0x10) != 0) size += 10;
                    skipFully(in, size);
                    pos = 10 + size;
                } else {
                    in.reset();
                }
            }
            while (pos + 4 <= fileSize) {
                in.mark(4);
                in.readFully(frame, 0, 4);
                int len = frameLength(frame);
                if (len == 0 || pos + len > fileSize) {
                    // Not a frame header (or a cut-off last frame): look again one byte on.
                    in.reset();
                    skipFully(in, 1);
                    pos++;
                    continue;
                }
                in.readFully(frame, 4, len - 4);
                // A first frame carrying a Xing, Info or VBRI header holds no audio and describes
                // the whole file, so it is not counted.
                String head = new String(frame, 0, Math.min(len, 64), "ISO-8859-1");
                boolean infoFrame = mNumFrames == 0 && (head.contains("Xing") || head.contains("Info") || head.contains("VBRI"));
                if (!infoFrame) {
                    addFrame(pos, len);
                    if (mNumFrames % 256 == 0 && listener != null && !listener.reportProgress((double) pos / fileSize)) {
                        return false;
                    }
                }
                pos += len;
            }
        } catch (EOFException e) {
            // a tag size beyond the end: nothing more to read
        }
        if (mNumFrames == 0) {
            throw new IOException("No MP3 frame in " + mInputFile);
        }
        return listener == null || listener.reportProgress(1.0);
    }

    /**
     * Length in bytes of the Layer III frame whose header is h[0..3], or 0 when it is not one
     * (or, after the first frame, has another version or sample rate).
     */
    private int frameLength(byte[] h) {
        if ((h[0] & 0xff) != 0xff || (h[1] & 0xe0) != 0xe0) return 0;
        int version = (h[1] >> 3) & 3;      // 0: MPEG 2.5, 1: reserved, 2: MPEG 2, 3: MPEG 1
        int layer = (h[1] >> 1) & 3;        // 1: Layer III
        int bitrateIndex = (h[2] >> 4) & 15;
        int rateIndex = (h[2] >> 2) & 3;
        int padding = (h[2] >> 1) & 1;
        if (version == 1 || layer != 1 || bitrateIndex == 0 || bitrateIndex == 15 || rateIndex == 3) return 0;
        int sampleRate = RATES_V1[rateIndex] >> (version == 3 ? 0 : version == 2 ? 1 : 2);
        int samplesPerFrame = version == 3 ? 1152 : 576;
        if (mNumFrames > 0 && (sampleRate != mSampleRate || samplesPerFrame != mSamplesPerFrame)) return 0;
        int bitrate = (version == 3 ? BITRATES_V1 : BITRATES_V2)[bitrateIndex] * 1000;
        mSampleRate = sampleRate;
        mSamplesPerFrame = samplesPerFrame;
        return samplesPerFrame / 8 * bitrate / sampleRate + padding;
    }

    private void addFrame(long offset, int len) {
        if (mNumFrames == mFrameLens.length) {
            mFrameOffsets = Arrays.copyOf(mFrameOffsets, mNumFrames * 2);
            mFrameLens = Arrays.copyOf(mFrameLens, mNumFrames * 2);
        }
        mFrameOffsets[mNumFrames] = offset;
        mFrameLens[mNumFrames] = len;
        mNumFrames++;
    }

    private static void skipFully(DataInputStream in, long n) throws IOException {
        while (n > 0) {
            int skipped = in.skipBytes((int) Math.min(n, Integer.MAX_VALUE));
            if (skipped <= 0) throw new EOFException();
            n -= skipped;
        }
    }
}
