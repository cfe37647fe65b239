/*
 * Provides mixers whose playback lines append 16-bit little-endian PCM to a WAV file and whose
 * capture lines read a looping WAV file or make a sine tone, with each write or read sleeping so
 * that the frame count keeps pace with wall-clock time.
 */
package quarivia;

import java.io.*;
import java.util.*;
import javax.sound.sampled.*;
import javax.sound.sampled.spi.MixerProvider;

// STAND-IN sound card (registered in META-INF/services/javax.sound.sampled.spi.MixerProvider).
// Mixers: "QuariVia stand-in" and each name listed in -Dquarivia.stubaudio.devices=a,b. A mixer's
// playback line (SourceDataLine) writes a WAV file, its capture line (TargetDataLine) reads a WAV
// file (looped) or makes a sine tone, paced in real time. System properties, ".<mixer name>" first:
//   quarivia.stubaudio.out[.name]   WAV file that playback writes (none: the sound is dropped)
//   quarivia.stubaudio.in[.name]    WAV file that capture reads
//   quarivia.stubaudio.tone[.name]  tone frequency in Hz for capture when no input file (none: silence)
// Real sound devices still work next to it.
public class StandInAudio extends MixerProvider {
    static final String DEFAULT = "QuariVia stand-in";
    static final Map<String, Mixer.Info> infos = new HashMap<>();

    static synchronized Mixer.Info info(String name) {
        return infos.computeIfAbsent(name, n -> new Mixer.Info(n, "QuariVia", "stand-in sound device", "1") { });
    }

    static String prop(String kind, String dev) {
        String p = "quarivia.stubaudio." + kind;
        return System.getProperty(p + "." + dev, System.getProperty(p, ""));
    }

    public Mixer.Info[] getMixerInfo() {
        List<Mixer.Info> l = new ArrayList<>(List.of(info(DEFAULT)));
        for (String n : System.getProperty("quarivia.stubaudio.devices", "").split(","))
            if (n.trim().length() > 0) l.add(info(n.trim()));
        return l.toArray(new Mixer.Info[0]);
    }

    public Mixer getMixer(Mixer.Info info) {
        if (!Arrays.asList(getMixerInfo()).contains(info)) throw new IllegalArgumentException("no such mixer");
        return new Dev(info);
    }

    static final AudioFormat[] FORMATS = {
        new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED, 16, 1, 2, AudioSystem.NOT_SPECIFIED, false),
        new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED, 16, 2, 4, AudioSystem.NOT_SPECIFIED, false) };
    static final Line.Info OUT = new DataLine.Info(SourceDataLine.class, FORMATS, 32, 1 << 20);
    static final Line.Info IN = new DataLine.Info(TargetDataLine.class, FORMATS, 32, 1 << 20);

    // common Line plumbing
    abstract static class Base implements Line {
        boolean open;
        public boolean isOpen() { return open; }
        public Control[] getControls() { return new Control[0]; }
        public boolean isControlSupported(Control.Type t) { return false; }
        public Control getControl(Control.Type t) { throw new IllegalArgumentException("no controls"); }
        /**
         * Listeners are ignored, so no OPEN, CLOSE, START or STOP events are ever sent, unlike
         * Java Sound lines, which notify registered listeners of these changes.
         */
        public void addLineListener(LineListener l) { }
        public void removeLineListener(LineListener l) { }
    }

    static class Dev extends Base implements Mixer {
        final Mixer.Info info;
        Dev(Mixer.Info i) { info = i; }
        public Mixer.Info getMixerInfo() { return info; }
        public Line.Info getLineInfo() { return new Line.Info(Mixer.class); }
        public Line.Info[] getSourceLineInfo() { return new Line.Info[] { OUT }; }
        public Line.Info[] getTargetLineInfo() { return new Line.Info[] { IN }; }
        public Line.Info[] getSourceLineInfo(Line.Info i) { return i.matches(OUT) ? getSourceLineInfo() : new Line.Info[0]; }
        public Line.Info[] getTargetLineInfo(Line.Info i) { return i.matches(IN) ? getTargetLineInfo() : new Line.Info[0]; }
        public boolean isLineSupported(Line.Info i) { return i.matches(OUT) || i.matches(IN); }
        public Line getLine(Line.Info i) throws LineUnavailableException {
            if (!isLineSupported(i)) throw new IllegalArgumentException("unsupported line " + i);
            return new Ln(info.getName(), i.matches(OUT));
        }
        public int getMaxLines(Line.Info i) { return AudioSystem.NOT_SPECIFIED; }
        /**
         * These always return empty arrays, even while lines are open, unlike a Java Sound Mixer,
         * which reports its currently open source and target lines here.
         */
        public Line[] getSourceLines() { return new Line[0]; }
        public Line[] getTargetLines() { return new Line[0]; }
        public void synchronize(Line[] l, boolean b) { throw new IllegalArgumentException(); }
        public void unsynchronize(Line[] l) { }
        public boolean isSynchronizationSupported(Line[] l, boolean b) { return false; }
        public void open() { open = true; }
        public void close() { open = false; }
    }

    // one line: playback into a WAV file or capture from a WAV file / tone
    static class Ln extends Base implements SourceDataLine, TargetDataLine {
        final String dev; final boolean out;
        AudioFormat fmt = FORMATS[0];
        RandomAccessFile wav; AudioInputStream src; double tone; long frames, startNanos; boolean running;
        Ln(String d, boolean o) { dev = d; out = o; }

        public Line.Info getLineInfo() { return out ? OUT : IN; }
        public void open() throws LineUnavailableException { open(new AudioFormat(16000, 16, 1, true, false)); }
        public void open(AudioFormat f, int size) throws LineUnavailableException { open(f); }
        public synchronized void open(AudioFormat f) throws LineUnavailableException {
            if (f.getSampleSizeInBits() != 16 || f.getChannels() > 2 || f.isBigEndian()) throw new LineUnavailableException("16-bit little-endian PCM only");
            fmt = f; frames = 0; startNanos = System.nanoTime();
            try {
                String file = prop(out ? "out" : "in", dev);
                if (out && file.length() > 0) wav = Rtp.wavOpen(file, (int) f.getSampleRate(), f.getChannels());
                if (!out && file.length() > 0) src = AudioSystem.getAudioInputStream(f, AudioSystem.getAudioInputStream(new File(file)));
                String t = prop("tone", dev);
                tone = t.length() > 0 ? Double.parseDouble(t) : 0;
            } catch (Exception e) { throw (LineUnavailableException) new LineUnavailableException(e.toString()).initCause(e); }
            open = true;
        }
        public synchronized void close() {
            open = running = false;
            try { if (wav != null) wav.close(); if (src != null) src.close(); } catch (IOException e) { }
            wav = null; src = null;
        }

        // waits until the real-time clock has reached the frames handed over (less the lead)
        void pace(long leadMs) {
            long ms = frames * 1000 / (long) fmt.getSampleRate() - (System.nanoTime() - startNanos) / 1000000 - leadMs;
            if (ms > 0) try { Thread.sleep(ms); } catch (InterruptedException e) { }
        }

        public int write(byte[] b, int off, int len) {
            len -= len % fmt.getFrameSize();
            try { if (wav != null) Rtp.wavWrite(wav, b, off, len); } catch (IOException e) { }
            frames += len / fmt.getFrameSize();
            pace(200);
            return len;
        }

        public int read(byte[] b, int off, int len) {
            len -= len % fmt.getFrameSize();
            int n = 0;
            try {
                while (src != null && n < len) {
                    int r = src.read(b, off + n, len - n);
                    if (r < 0) { src.close(); src = AudioSystem.getAudioInputStream(fmt, AudioSystem.getAudioInputStream(new File(prop("in", dev)))); }
                    else n += r;
                }
            } catch (Exception e) { src = null; }
            for (int i = n; i < len; i += 2) {
                long f = frames + (i - n) / fmt.getFrameSize();
                int v = tone > 0 ? (int) (10000 * Math.sin(2 * Math.PI * tone * f / fmt.getSampleRate())) : 0;
                b[off + i] = (byte) v; b[off + i + 1] = (byte) (v >> 8);
            }
            frames += len / fmt.getFrameSize();
            pace(0);
            return len;
        }

        /**
         * Returns at once, whereas a Java Sound SourceDataLine's drain blocks until all queued
         * data has been played.
         */
        public void drain() { }
        public void flush() { }
        public void start() { running = true; }
        public void stop() { running = false; }
        public boolean isRunning() { return running; }
        public boolean isActive() { return running; }
        public AudioFormat getFormat() { return fmt; }
        public int getBufferSize() { return (int) fmt.getSampleRate() * fmt.getFrameSize() / 5; }
        public int available() { return out ? getBufferSize() : 0; }
        public int getFramePosition() { return (int) frames; }
        public long getLongFramePosition() { return frames; }
        public long getMicrosecondPosition() { return frames * 1000000 / (long) fmt.getSampleRate(); }
        public float getLevel() { return AudioSystem.NOT_SPECIFIED; }
    }
}
