/*
 * Registers fake codecs with ShadowMediaCodecList and checks how HardwareDecoder chooses among
 * them. The expected pick is the fastest hardware decoder that needs no secure playback;
 * c2.android and OMX.google decoders are passed over, and the chosen decoder's instance limit sets
 * the hardware decoder count. The tests also cover the software fallback probe, single-instance
 * decoders, and the resolution ladders built from the three frame rates a HardwareDecoder holds.
 */
package com.sytatra.airserver.android.tv.decoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;
import android.util.Size;

import com.sytatra.airserver.android.tv.utils.QLog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

@RunWith(RobolectricTestRunner.class)
public class HardwareDecoderTest {

    /** Counts the codecs released, which the host's MediaCodec does not tell. */
    @Implements(MediaCodec.class)
    public static class ReleaseCountingMediaCodec extends ShadowMediaCodec {
        /**
         * Static and never reset here; the one test using this shadow reads it right after the
         * calls that release codecs.
         */
        static int released;

        @Implementation
        protected void native_release() {
            released++;
        }
    }

    @Before
    public void loadCore() {
        QLog.setup(RuntimeEnvironment.getApplication());
    }

    private static void addDecoder(String name, String mime, int level, boolean hardware, String... features) {
        // Each fake decoder offers one profile and level pair: High profile for AVC, Main for any
        // other MIME, at the level given.
        CodecProfileLevel profileLevel = new CodecProfileLevel();
        profileLevel.profile = mime.equals(MediaFormat.MIMETYPE_VIDEO_AVC) ? CodecProfileLevel.AVCProfileHigh : CodecProfileLevel.HEVCProfileMain;
        profileLevel.level = level;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName(name)
                .setIsHardwareAccelerated(hardware)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(mime, 3840, 2160))
                        .setProfileLevels(new CodecProfileLevel[] {profileLevel})
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible})
                        .setRequiredFeatures(features)
                        .build())
                .build());
    }

    @Test
    public void picksTheFastestHardwareDecoderOfTheType() {
        // The c2.android decoder has the top level but is logged as not accelerated; "slow" is
        // level 3.1, "secure" requires secure playback, and OMX.soft is software, which leaves
        // "fast" as the expected pick.
        addDecoder("c2.android.avc.decoder", MediaFormat.MIMETYPE_VIDEO_AVC, CodecProfileLevel.AVCLevel52, true);
        addDecoder("OMX.vendor.avc.slow", MediaFormat.MIMETYPE_VIDEO_AVC, CodecProfileLevel.AVCLevel31, true);
        addDecoder("OMX.vendor.avc.fast", MediaFormat.MIMETYPE_VIDEO_AVC, CodecProfileLevel.AVCLevel51, true);
        addDecoder("OMX.vendor.avc.secure", MediaFormat.MIMETYPE_VIDEO_AVC, CodecProfileLevel.AVCLevel52, true,
                MediaCodecInfo.CodecCapabilities.FEATURE_SecurePlayback);
        addDecoder("OMX.soft.avc", MediaFormat.MIMETYPE_VIDEO_AVC, CodecProfileLevel.AVCLevel52, false);

        // The MIME lookup ignores case: "VIDEO/AVC" finds the video/avc decoders.
        HardwareDecoder decoder = HardwareDecoder.getOptimalDecoderForMime("VIDEO/AVC");
        assertEquals("OMX.vendor.avc.fast", decoder.codecName);
        assertTrue(decoder.fhdFps >= 60);
        // The hardware decoder count is one less than the chosen decoder's instance limit, but
        // never below one.
        assertEquals(Math.max(1, decoder.maxInstances - 1), HardwareDecoder.getMaxHardwareDecoderCount());
        assertTrue(HardwareDecoder.systemSupportsMultipleHardwareDecodingInstances());
        // No HEVC codec is registered, so the HEVC lookup gives null and supportsHevc is false.
        assertNull(HardwareDecoder.getOptimalDecoderForMime(MediaFormat.MIMETYPE_VIDEO_HEVC));
        assertFalse(HardwareDecoder.supportsHevc());

        HardwareDecoder.queryDecoderCapabilites(MediaFormat.MIMETYPE_VIDEO_AVC);
        // The log names the slow decoder and the 3840x2160 size it cannot handle.
        assertTrue(ShadowLog.getLogsForTag("HardwareDecoder").stream().anyMatch(log ->
                log.msg.contains("Analyzing OMX.vendor.avc.slow accelerated: true") && log.msg.contains("not supported: 3840x2160")));
        assertTrue(ShadowLog.getLogsForTag("HardwareDecoder").stream().anyMatch(log ->
                log.msg.contains("Analyzing c2.android.avc.decoder accelerated: false")));
    }

    @Test
    @Config(shadows = ReleaseCountingMediaCodec.class)
    public void withoutADecoderNothingIsSupported() {
        // With no codecs registered, the fallback probe still succeeds and releases two MediaCodec
        // instances.
        assertTrue(HardwareDecoder.systemSupportsFallbackToSoftwareDecoding());
        assertEquals(2, ReleaseCountingMediaCodec.released);

        // An OMX.google decoder is not picked even when marked as hardware, so the count is zero
        // and multiple instances are unsupported.
        addDecoder("OMX.google.h264.decoder", MediaFormat.MIMETYPE_VIDEO_AVC, CodecProfileLevel.AVCLevel51, true);
        assertNull(HardwareDecoder.getOptimalDecoderForMime(MediaFormat.MIMETYPE_VIDEO_AVC));
        assertEquals(0, HardwareDecoder.getMaxHardwareDecoderCount());
        assertFalse(HardwareDecoder.systemSupportsMultipleHardwareDecodingInstances());
    }

    @Test
    public void singleInstanceDecodersAndTheResolutionLadders() {
        // An MTK AVC decoder counts as single-instance.
        addDecoder("OMX.MTK.VIDEO.DECODER.AVC", MediaFormat.MIMETYPE_VIDEO_AVC, CodecProfileLevel.AVCLevel51, true);
        assertFalse(HardwareDecoder.systemSupportsMultipleHardwareDecodingInstances());

        // The three rates are read as UHD, FHD and HD frames per second: with 60, 120 and 240
        // every 60 Hz check passes, and the 60 Hz ladder tops out at 3840x2160.
        HardwareDecoder uhd = new HardwareDecoder("a", "video/hevc", 60.0, 120.0, 240.0, 2);
        assertEquals(new Size(3840, 2160), uhd.getMaxResolutionWith60Fps());
        assertTrue(uhd.supportsUHD60() && uhd.supportsUHD50() && uhd.supportsFHD60() && uhd.supportsHD60());
        HardwareDecoder fhd = new HardwareDecoder("b", "video/hevc", 50.0, 60.0, 60.0, 2);
        // With UHD at 50 and FHD at 60, the 50 Hz ladder reaches 3840x2160 but the 60 Hz one stops
        // at 1920x1080.
        assertEquals(new Size(3840, 2160), fhd.getMaxResolutionWith50Fps());
        assertEquals(new Size(1920, 1080), fhd.getMaxResolutionWith60Fps());
        HardwareDecoder hd = new HardwareDecoder("c", "video/hevc", 0.0, 30.0, 50.0, 1);
        // HD at 50 gives 1280x720 for 50 Hz; no rate reaches 60, so the 60 Hz ladder ends at
        // 1024x576 and HD60 is unsupported.
        assertEquals(new Size(1280, 720), hd.getMaxResolutionWith50Fps());
        assertEquals(new Size(1024, 576), hd.getMaxResolutionWith60Fps());
        assertFalse(hd.supportsHD60());
    }
}
