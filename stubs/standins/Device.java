package standins;

import android.media.AudioRecord;
import android.media.MediaFormat;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.nio.ByteBuffer;

/**
 * Device stand-ins for recording with audio, set up with one call: an AAC encoder listed and
 * registered with Robolectric's pass-through codec, and a microphone that serves the PCM it is
 * handed, over and over, paced to real time (16-bit mono at 44.1 kHz).
 */
public final class Device {

    private static final String AAC = "audio/mp4a-latm";
    private static final int BYTES_PER_SECOND = 44100 * 2;

    public static void setUp (final byte[] pcm) {
        final MediaFormat format = MediaFormat.createAudioFormat(AAC, 44100, 1);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("standins.aac.encoder")
                .setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format)
                        .setIsEncoder(true)
                        .build())
                .build());
        // The audio encoder queues reads of 1024 bytes
        ShadowMediaCodec.addEncoder(AAC, new ShadowMediaCodec.CodecConfig(1024, 1024, new ShadowMediaCodec.CodecConfig.Codec() {
            public void process (ByteBuffer in, ByteBuffer out) { out.put(in); }
        }));
        ShadowAudioRecord.setSourceProvider(new ShadowAudioRecord.AudioRecordSourceProvider() {
            public ShadowAudioRecord.AudioRecordSource get (AudioRecord audioRecord) {
                return new Microphone(pcm);
            }
        });
    }

    /// MICROPHONE
    private static class Microphone implements ShadowAudioRecord.AudioRecordSource {

        private final byte[] pcm;
        private int position;

        Microphone (byte[] pcm) {
            this.pcm = pcm;
        }

        public int readInDirectBuffer (ByteBuffer buffer, int sizeInBytes, boolean isBlocking) {
            final int size = Math.min(sizeInBytes, buffer.remaining());
            for (int i = 0; i < size; i++, position = (position + 1) % pcm.length) buffer.put(pcm[position]);
            try {
                Thread.sleep(size * 1000L / BYTES_PER_SECOND);
            } catch (InterruptedException ex) {}
            return size;
        }
    }
}
