/*
 * Picks and describes platform video decoders for a given MIME type by walking MediaCodecList,
 * skipping encoders, blocklisted codecs, codecs not reported as hardware accelerated and codecs
 * with secure playback, then measuring each remaining one at three fixed sizes. getMaxFps turns a
 * codec's reported capabilities into one frame rate per size, and getMaxSupportedInstances turns
 * them into an instance count. getOptimalDecoderForMime wraps these values in a HardwareDecoder
 * and keeps the one with the highest 1080p rate. The static AVC and HEVC helpers build on that
 * choice, while queryDecoderCapabilites only logs a broader per-codec report. Instances are
 * immutable and share no state.
 */
package com.sytatra.airserver.android.tv.decoder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;
import android.util.Range;
import android.util.Size;

import com.sytatra.airserver.android.tv.utils.QLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HardwareDecoder {
    private static final String TAG = "HardwareDecoder";

    /**
     * Fixed probe sizes used by the measuring code; the getMaxResolution methods return these same
     * objects.
     */
    static final Size uhdResolution = new Size(3840, 2160);
    static final Size fhdResolution = new Size(1920, 1080);
    static final Size hdResolution = new Size(1280, 720);
    public final String codecName;
    public final String mimeType;
    /**
     * Highest frame rate found for each probe size, or 0 when the size is unsupported or the size
     * check failed.
     */
    public final double uhdFps;
    public final double fhdFps;
    public final double hdFps;
    /**
     * Concurrent instances the codec reports; this is 1 before API 23 or when the query throws.
     */
    public final int maxInstances;

    /**
     * The fps arguments are unboxed on assignment, so passing null throws NullPointerException.
     */
    public HardwareDecoder(String name, String mimeType, Double uhdFps, Double fhdFps, Double hdFps, int maxInstances) {
        this.codecName = name;
        this.mimeType = mimeType;
        this.uhdFps = uhdFps;
        this.fhdFps = fhdFps;
        this.hdFps = hdFps;
        this.maxInstances = maxInstances;
    }

    @Override
    public String toString() {
        // Calls both getMaxResolution methods, so the text shows the derived sizes alongside the
        // raw rates.
        return "codecName: " + codecName  + ", mimeType: " + mimeType + ", maxInstances: " + maxInstances +
                ", uhdFps: " + uhdFps + ", fhdFps: " + fhdFps + ", hdFps: " + hdFps + ", maxResolutionWith60Fps: " + getMaxResolutionWith60Fps() + ", maxResolutionWith50Fps: " + getMaxResolutionWith50Fps();
    }

    /**
     * Starts from 0 and reads frame rates only when the codec accepts the size; a throwing
     * isSizeSupported counts as unsupported. The advertised range's upper bound is then replaced,
     * on API 23 and up, by the achievable range's upper bound when one exists. For example, an
     * advertised 0 to 120 with an achievable 30 to 62 yields 62, while on an older release the
     * same codec yields 120.
     */
    private static Double getMaxFps(String codecName, MediaCodecInfo.VideoCapabilities videoCap, Size size) {
        Double maxFps = 0d;
        boolean isCodecSizeSupported = false;
        try {
            isCodecSizeSupported = videoCap.isSizeSupported(size.getWidth(), size.getHeight());

        } catch (Throwable t) {
            t.printStackTrace();
        }

        if (isCodecSizeSupported) {
            Range<Double> range = videoCap.getSupportedFrameRatesFor(size.getWidth(), size.getHeight());

            if (range != null) {
                maxFps = range.getUpper();
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    Range<Double> rangeReal = videoCap.getAchievableFrameRatesFor(size.getWidth(), size.getHeight());
                    if (rangeReal != null) {
                        maxFps = rangeReal.getUpper();
                    }
                } catch (Throwable t) {
                    // A failed achievable lookup keeps the advertised upper bound instead of
                    // resetting the rate to 0.
                    QLog.e(TAG, codecName + " could not lookup getAchievableFrameRatesFor " + size, t);
                }
            }
        }

        return maxFps;
    }

    /**
     * getMaxSupportedInstances exists only from API 23, so older releases report 1, and any
     * exception also falls through to 1.
     */
    private static int getMaxSupportedInstances(MediaCodecInfo.CodecCapabilities codecCap) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                return 1;
            } else {
                return codecCap.getMaxSupportedInstances();
            }
        } catch (Throwable t) {
        }

        return 1;
    }

    /**
     * Walks down from 2160p to 720p and returns the first size whose measured rate reaches 50,
     * falling back to a new 1024x576 size when none does; rates of 30, 50 and 60 give 1080p.
     */
    public Size getMaxResolutionWith50Fps() {
        return uhdFps >= 50 ? uhdResolution : (fhdFps >= 50 ? fhdResolution : (hdFps >= 50 ? hdResolution : new Size(1024, 576)));
    }

    /**
     * Same cascade with a threshold of 60, so rates of 30, 50 and 60 give 720p here.
     */
    public Size getMaxResolutionWith60Fps() {
        return uhdFps >= 60 ? uhdResolution : (fhdFps >= 60 ? fhdResolution : (hdFps >= 60 ? hdResolution : new Size(1024, 576)));
    }

    /**
     * Each supports check needs both the rate threshold and more than one reported instance, so a
     * codec at 120 fps with maxInstances of 1 reports false.
     */
    public boolean supportsHD60() {
        return (hdFps >= 60 && maxInstances > 1);
    }

    public boolean supportsFHD60() {
        return (fhdFps >= 60 && maxInstances > 1);
    }

    public boolean supportsUHD50() {
        return (uhdFps >= 50 && maxInstances > 1);
    }

    public boolean supportsUHD60() {
        return (uhdFps >= 60 && maxInstances > 1);
    }

    /**
     * Blocks one exact codec name only on API 30, and blocks every codec whose name starts with
     * one of the listed prefixes, logging each block. Both scanning methods use the result to mark
     * a codec as not accelerated.
     */
    private static boolean isBlocklistedDecoder(String name) {
        boolean isBlocked = name.equals("OMX.amlogic.avc.decoder.awesome2") && Build.VERSION.SDK_INT == Build.VERSION_CODES.R;
        isBlocked = isBlocked || name.startsWith("c2.android.") || name.startsWith("OMX.google.") || name.startsWith("OMX.SEC.");
        if (isBlocked) {
            QLog.i(TAG, "Blocking codec " + name + " based on blocklist rule");
        }
        return isBlocked;
    }

    /**
     * Returns null when no decoder qualifies. Results are keyed by codec name, so a second
     * matching type on the same codec overwrites the first entry.
     */
    public static HardwareDecoder getOptimalDecoderForMime(String mimeType) {
        Map<String, HardwareDecoder> result = new HashMap<>();

        MediaCodecList allCodecs = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
        for (MediaCodecInfo codecInfo : allCodecs.getCodecInfos()) {
            if (codecInfo.isEncoder()) {
                continue;
            }

            String codecName = codecInfo.getName();
            boolean isHardwareSupported = true;
            // Before API 29 there is no acceleration flag, so every decoder that is not
            // blocklisted counts as hardware.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                isHardwareSupported = codecInfo.isHardwareAccelerated();
            }

            if (isBlocklistedDecoder(codecName)) {
                isHardwareSupported = false;
            }
            if (isHardwareSupported) {
                String[] supportedTypes = codecInfo.getSupportedTypes();
                for (String type : supportedTypes) {
                    // MIME types are compared case-insensitively.
                    if (type.equalsIgnoreCase(mimeType)) {
                        MediaCodecInfo.CodecCapabilities codecCapabilities = codecInfo.getCapabilitiesForType(type);
                        MediaCodecInfo.VideoCapabilities videoCapabilitiesFound = codecCapabilities.getVideoCapabilities();
                        if (!codecCapabilities.isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_SecurePlayback)) {
                            // A failure while measuring or reading the instance count drops only
                            // this codec, and the loop continues with the next one.
                            try {
                                Double uhdFps = getMaxFps(codecName, videoCapabilitiesFound, uhdResolution);
                                Double fhdFps = getMaxFps(codecName, videoCapabilitiesFound, fhdResolution);
                                Double hdFps = getMaxFps(codecName, videoCapabilitiesFound, hdResolution);

                                result.put(codecName, new HardwareDecoder(codecName, mimeType, uhdFps, fhdFps, hdFps, getMaxSupportedInstances(codecCapabilities)));

                            } catch (Throwable t) {
                                QLog.e(TAG, codecName + ": error querying size: " + fhdResolution, t);
                            }
                        }
                    }
                }
            }
        }

        if (result.size() > 0) {
            List<Map.Entry<String, HardwareDecoder>> resultList = new ArrayList<>(result.entrySet());
            // Sorts by the 1080p rate, highest first, ignoring the 2160p and 720p rates. The sort
            // is stable, so equal rates keep HashMap iteration order, which gives ties no fixed
            // winner.
            Collections.sort(resultList, (o1, o2) -> Double.compare(o2.getValue().fhdFps, o1.getValue().fhdFps));

            return resultList.get(0).getValue();
        }

        return null;
    }

    /**
     * Reserves one instance of the best AVC decoder: 4 reported instances give 3, and 1 or 2 give
     * 1. Returns 0 when no AVC decoder qualifies or the lookup throws.
     */
    public static int getMaxHardwareDecoderCount() {
        try {
            HardwareDecoder avcDecoder = getOptimalDecoderForMime("video/avc");
            if (avcDecoder != null) {
                return Math.max(1, avcDecoder.maxInstances - 1);
            }
        } catch (Throwable t) {
        }

        return 0;
    }

    /**
     * When no HEVC decoder qualifies, the null result throws on dereference and the catch returns
     * false. Otherwise the method needs 50 fps at 2160p and more than one instance.
     */
    public static boolean supportsHevc() {
        try {
            HardwareDecoder hevcDecoder = getOptimalDecoderForMime("video/hevc");
            return hevcDecoder.supportsUHD50();
        } catch (Throwable t) {
        }

        return false;
    }

    /**
     * Creates and immediately releases the two named codecs. The method returns true only if both
     * can be created, and a failure on the first one skips the second.
     */
    public static boolean systemSupportsFallbackToSoftwareDecoding() {
        try {
            MediaCodec.createByCodecName("OMX.google.h264.decoder").release();
            MediaCodec.createByCodecName("OMX.google.vp8.decoder").release();

            return true;
        } catch (Throwable t) {
        }

        return false;
    }

    /**
     * Only the two listed codec names, matched case-insensitively, return false; every other name
     * returns true.
     */
    public boolean supportsMultipleHardwareDecodingInstances() {
        try {
            if ("OMX.MS.AVC.Decoder".equalsIgnoreCase(codecName) || "OMX.MTK.VIDEO.DECODER.AVC".equalsIgnoreCase(codecName) ) {
                return false;
            }
            return true;
        } catch (Throwable t) {}

        return false;
    }

    /**
     * Returns false when no AVC decoder qualifies. There is no catch on this path, so exceptions
     * from the codec lookup reach the caller.
     */
    public static boolean systemSupportsMultipleHardwareDecodingInstances() {
        HardwareDecoder avcDecoder = getOptimalDecoderForMime("video/avc");
        if (avcDecoder != null) {
            return avcDecoder.supportsMultipleHardwareDecodingInstances();
        }

        return false;
    }

    /**
     * Formats a frame-rate range as truncated ints: 30 to 30 gives "30", 0 to 60 gives "60", and
     * 24 to 59.94 gives "24-59".
     */
    private static String toString(Range<Double> range) {
        int lower = range.getLower().intValue();
        int higher = range.getUpper().intValue();
        if (lower == higher) {
            return "" + lower;
        } else if (lower == 0) {
            return "" + higher;
        } else {
            return lower + "-" + higher;
        }

    }

    /**
     * Logs one line for each decoder of the given type, including blocklisted ones, which show
     * accelerated: false. Unlike getOptimalDecoderForMime, it keeps secure codecs and also probes
     * portrait sizes.
     */
    public static void queryDecoderCapabilites(String mimeType) {
        QLog.d(TAG, "called queryDecoderCapabilites for mime: " + mimeType);

        MediaCodecList allCodecs = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
        MediaCodecInfo [] infos = allCodecs.getCodecInfos();

        // Portrait sizes are probed alongside the landscape ones, so the report lists each
        // orientation separately.
        ArrayList<Size> sizes = new ArrayList<>(Arrays.asList(uhdResolution, fhdResolution,
                new Size(1080, 1920), hdResolution, new Size(720, 1280)
        ));

        for (MediaCodecInfo codecInfo: infos) {
            if (codecInfo.isEncoder()) {
                continue;
            }

            for (String type: codecInfo.getSupportedTypes()) {
                if (!type.equalsIgnoreCase(mimeType)) {
                    continue;
                }

                String codecName = codecInfo.getName();
                MediaCodecInfo.CodecCapabilities codecCapabilities = codecInfo.getCapabilitiesForType(type);
                MediaCodecInfo.VideoCapabilities videoCapabilitiesFound = codecCapabilities.getVideoCapabilities();

                boolean adaptivePlayback = codecCapabilities.isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_AdaptivePlayback);
                boolean intraRefresh = codecCapabilities.isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_IntraRefresh);
                boolean partialFrame = codecCapabilities.isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_PartialFrame);

                boolean isAccelerated = true;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    isAccelerated = codecInfo.isHardwareAccelerated();
                }

                if (isBlocklistedDecoder(codecName)) {
                    isAccelerated = false;
                }

                StringBuilder msgBuilder = new StringBuilder();
                msgBuilder.append(codecName + " accelerated: " + isAccelerated +
                        ", maxInstances: " + getMaxSupportedInstances(codecCapabilities) +
                        ", adaptivePlayback: " + adaptivePlayback +
                        ", intraRefresh: " + intraRefresh +
                        ", partialFrame: " + partialFrame);

                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        // Performance points exist only from API 29. A failure here is logged, and
                        // the rest of the report still runs.
                        List<MediaCodecInfo.VideoCapabilities.PerformancePoint> points = videoCapabilitiesFound.getSupportedPerformancePoints();
                        if (points != null) {
                            for (MediaCodecInfo.VideoCapabilities.PerformancePoint point : points) {
                                msgBuilder.append(", performancePoint: " + point);
                            }
                        }
                    }
                } catch (Throwable t) {
                    QLog.e(TAG, "getSupportedPerformancePoints failed", t);
                }

                ArrayList<String> supportedSizes = new ArrayList<>();
                ArrayList<String> notSupportedSizes = new ArrayList<>();

                // Each size is probed on its own, so an exception leaves only that size out of
                // both lists.
                for (Size size: sizes) {
                    try {
                        boolean isCodecSizeSupported = videoCapabilitiesFound.isSizeSupported(size.getWidth(), size.getHeight());
                        if (isCodecSizeSupported) {
                            Range<Double> rangeReal = null;

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                try {
                                    rangeReal = videoCapabilitiesFound.getAchievableFrameRatesFor(size.getWidth(), size.getHeight());
                                } catch (Throwable t) {
                                    QLog.e(TAG, codecName + " could not lookup getAchievableFrameRatesFor " + size, t);
                                }
                            }

                            // When there is an achievable range, the entry shows both ranges, e.g.
                            // 1920x1080@60 max: @30-62; otherwise it shows only the advertised
                            // range.
                            if (rangeReal != null) {
                                supportedSizes.add(size.getWidth() + "x" + size.getHeight() + "@" + toString(videoCapabilitiesFound.getSupportedFrameRatesFor(size.getWidth(), size.getHeight())) +
                                        " max: " + "@" + toString(rangeReal));
                            } else {
                                supportedSizes.add(size.getWidth() + "x" + size.getHeight() + "@" + toString(videoCapabilitiesFound.getSupportedFrameRatesFor(size.getWidth(), size.getHeight())));
                            }
                        } else {
                            notSupportedSizes.add(size.getWidth() + "x" + size.getHeight());
                        }

                    } catch (Throwable t) {
                        QLog.e(TAG, codecName + ": error querying size: " + size, t);
                    }
                }

                // Empty supported or unsupported lists are left out of the line.
                if (supportedSizes.size() != 0) {
                    msgBuilder.append(", supported: " + String.join(", ", supportedSizes));
                }

                if (notSupportedSizes.size() != 0) {
                    msgBuilder.append(", not supported: " + String.join(", ", notSupportedSizes));
                }

                QLog.i(TAG, "Analyzing ", msgBuilder);
            }
        }
    }
}
