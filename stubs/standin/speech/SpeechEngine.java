// Stand-in for the speech-evaluation engine SDK that scored read-aloud answers (an outside SDK no registry serves).
// It scores a recording (a 16-bit mono PCM WAV) from the audio itself: 20 ms frames louder than a floor count as
// voice; the voice heard against the time the text takes to read (about 0.4 s a word) gives integrity, the voice's
// share of the span from its first to its last frame gives fluency, and its loudness gives pronunciation. Silence
// scores 0. The reply has the engine's shape: {"eof": 1, "result": {overall, pronunciation, fluency, integrity}}.
package standin.speech;

import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

public final class SpeechEngine {

    private static final int HEADER = 44;
    private static final double VOICE_RMS = 300;
    private static final int MS_PER_WORD = 400;

    private SpeechEngine() {
    }

    /** Scores text read aloud into wav (null or unreadable: nothing heard). */
    public static JsonObject evaluate(File wav, String text) {
        ByteBuffer pcm = ByteBuffer.allocate(0);
        try {
            if (wav != null && wav.length() > HEADER) {
                pcm = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
            }
        } catch (IOException e) {
            pcm = ByteBuffer.allocate(0);
        }
        int frame = pcm.capacity() > HEADER ? pcm.getInt(24) / 50 : 1;
        int frames = Math.max(0, pcm.capacity() - HEADER) / 2 / frame;
        int voiced = 0;
        int first = -1;
        int last = -1;
        double loudness = 0;
        for (int f = 0; f < frames; f++) {
            double sum = 0;
            for (int i = 0; i < frame; i++) {
                double s = pcm.getShort(HEADER + 2 * (f * frame + i));
                sum += s * s;
            }
            double rms = Math.sqrt(sum / frame);
            if (rms >= VOICE_RMS) {
                voiced++;
                loudness += 20 * Math.log10(rms);
                first = first < 0 ? f : first;
                last = f;
            }
        }
        int words = Math.max(1, text == null ? 1 : text.trim().split("\\s+").length);
        int integrity = Math.min(100, voiced * 20 * 100 / (words * MS_PER_WORD));
        int fluency = voiced == 0 ? 0 : 100 * voiced / (last - first + 1);
        // about 50 dB (a murmur) to 80 dB (a clear voice) of a 16-bit sample
        int pron = voiced == 0 ? 0 : (int) Math.max(0, Math.min(100, (loudness / voiced - 50) * 100 / 30));
        JsonObject result = new JsonObject();
        result.addProperty("overall", Math.round(0.4f * pron + 0.3f * fluency + 0.3f * integrity));
        result.addProperty("pronunciation", pron);
        result.addProperty("fluency", fluency);
        result.addProperty("integrity", integrity);
        JsonObject reply = new JsonObject();
        reply.addProperty("eof", 1);
        reply.add("result", result);
        return reply;
    }
}
